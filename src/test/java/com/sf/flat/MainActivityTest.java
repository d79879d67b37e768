/*
 * Checks that launching the activity registers both delegates, not yet inited, and that init marks
 * each one inited and logs its app id.
 */
package com.sf.flat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sf.flat.da.DABaseDelegate;
import com.sf.flat.da.DAManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Searches every message logged under LogHelper's tag for the text.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("sf").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startCreatesBothDelegatesAndInitTakesTheAppIdsFromStrings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DABaseDelegate ks = DAManager.getInstance().getDelegate("ks");
        DABaseDelegate tencent = DAManager.getInstance().getDelegate("tencent");
        assertFalse(ks.hasInited());
        assertFalse(tencent.hasInited());

        ks.init(activity, 10, 600, "", "");
        tencent.init(activity, 10, 600, "", "");

        assertTrue(ks.hasInited());
        assertTrue(tencent.hasInited());
        // Blank ids were passed to init, so the logged ids can only have come from the string
        // resources.
        assertTrue(logged("ks initSDK " + activity.getString(R.string.kuaishouAppId)));
        assertTrue(logged("tencent initSDK " + activity.getString(R.string.tencentAppId)));
    }
}
