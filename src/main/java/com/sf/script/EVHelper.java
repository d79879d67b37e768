/*
 * Logs Kuaishou reward and full-screen video events with the event code, the ad's codeId and a
 * message.
 */
package com.sf.script;

import com.sf.flat.da.DABaseData;
import com.sf.flat.support.utils.LogHelper;

public class EVHelper {
    public static void sendKsRewardVideoEvent(int evt, String msg, DABaseData ad) {
        // ad must not be null; a null codeId prints as "null".
        LogHelper.log("[ev] ks reward " + evt + " " + ad.codeId + " " + msg);
    }

    public static void sendKsFullVideoEvent(int evt, String msg, DABaseData ad) {
        LogHelper.log("[ev] ks full " + evt + " " + ad.codeId + " " + msg);
    }
}
