/*
 * Wraps the KsAdSDK ad SDK to load and show reward videos, full-screen videos, interstitials and
 * feed (express) ads for numeric position ids, reporting each result through an IDaCallback.
 * preload builds an ad entry for the requested type, caches it in mMapLoadedComm under its
 * position id and starts an SDK load guarded by a timeout. play takes the cached entry out, or
 * creates one, and either shows it at once or lets the pending load show it on success. Each entry
 * holds a preloadCB and a playCB, and playCB wins when both are set. bindActivity must run before
 * play, because showing needs mActivity and feed ads need mAdViewContainer.
 */
package com.sf.flat.da;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.SdkConfig;
import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.ReflectUtils;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.sf.script.EVHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快手代理类
 */
public class DAKuaiShouDelegate extends DABaseDelegate {
    private static void log(String s) {
        LogHelper.log("[da] ks " + s);
    }

    /**
     * Set only by bindActivity; every show call passes it to the SDK, so play before bindActivity
     * hands the SDK a null activity.
     */
    private MainActivity mActivity;
    /**
     * Host for feed ads. It is detached and re-added to the activity on each feed play, and
     * detached again by hideExpressAd.
     */
    private ViewGroup mAdViewContainer;
    private boolean inited = false;

    @Override
    public boolean hasInited() {
        return inited;
    }

    @Override
    public void init(Context context, int loadTM, int expireTM, String appId, String listID) {
        super.init(context, loadTM, expireTM, appId, listID);
        if (TextUtils.isEmpty(appId)) {
            appId = Utils.getString(context,"kuaishouAppId");
        }
        SdkConfig config = new SdkConfig.Builder()
                .appId(appId)
                .appName(Utils.getString(context.getApplicationContext(),"app_name")) // 此处为应用名
                .showNotification(true) // 展示下载通知
                .debug(false) // 是否开启调试模式
                .build();
        KsAdSDK.init(context.getApplicationContext(), config);
        inited = true;
        log("initSDK "+appId+" ldTO:"+loadTM+" expTO:"+expireTM+" --"+KsAdSDK.getSDKVersion());
    }

    @Override
    public void bindActivity(MainActivity activity, ViewGroup adViewContainer) {
        this.mActivity = activity;
        this.mAdViewContainer = adViewContainer;
    }

    /**
     * One entry per position id, whatever its ad type. preload replaces a stale entry, play
     * removes the entry it uses, and isPreloaded and dropPreload evict entries.
     */
    private Map<String, KSBaseADData> mMapLoadedComm = new HashMap<>();


    /**
     * Maps the numeric ad type to an entry class. Types 5 and 8 (reward) and 6 and 9 (full-screen)
     * differ only in orientation. Type 10 needs expressSize as JSON with integer "w" and "h". A
     * bad JSON or an unknown type returns null, which callers report as "not support". posId must
     * parse as a long, or the KSBaseADData constructor throws NumberFormatException.
     */
    private KSBaseADData createKSAD(int type, String posId, String expressSize, long extraData) {
        KSBaseADData data = null;
        switch (type) {
            case 5: // 激励视频 竖屏
            case 8: // 激励视频 横屏
                data = new KSRewardAD(type, posId, extraData);
                break;
            case 6: // 全屏视频 竖屏
            case 9: // 全屏视频 横屏
                data = new KSFullVideoAD(type, posId);
                break;
            case 10: // 信息流
                try {
                    JSONObject o = new JSONObject(expressSize);
                    int w = o.getInt("w");
                    int h = o.getInt("h");
                    data = new KSExpressAD(w, h, posId);
                } catch (JSONException e) {
                }
                break;
            case 3: // 插屏
                data = new KSInteractionAD(posId);
                break;

        }
        return data;
    }

    @Override
    public void preload(int type, String posId, IDaCallback callback, String expressSize, long extraData) {
        KSBaseADData adData = mMapLoadedComm.get(posId);
        if (adData != null) {
            if (adData.bReady) {
                callback.onLoadSuccess(adData.getAppInfo());
                return;
            }
            if (adData.bLoading) {
                adData.preloadCB = callback;
                return;
            }
        }
        adData = createKSAD(type, posId, expressSize, extraData);
        if (adData == null) {
            callback.onLoadFail("not support");
        } else {
            adData.preloadCB = callback;
            adData.preload();
            mMapLoadedComm.put(posId, adData);
        }
    }

    @Override
    public boolean isPreloaded(int type, String posId) {
        if (!(type == 9 || type == 6 ||
                type == 8 || type == 5)) {
            return false;
        }
        KSBaseADData baseADData = mMapLoadedComm.get(posId);
        if (baseADData != null) {
            if (baseADData.isExpired(preloadExpireSec)) {
                if (baseADData.preloadCB != null) {
                    baseADData.preloadCB.onLoadFail("expire");
                    baseADData.preloadCB = null;
                }
                mMapLoadedComm.remove(posId);
                log("[false] isPreloaded :" + posId + " Expired, remove");
                return false;
            } else {
                log("[true] isPreloaded :" + posId);
                return baseADData.bReady;
            }
        }
        return false;
    }

    @Override
    public void dropPreload(int type, String posId) {
        KSBaseADData lastAd = mMapLoadedComm.remove(posId);
        if (lastAd != null) {
            log("dropPreload succ :" + posId);
        } else {
            log("!! dropPreload fail :" + posId);
        }
    }

    @Override
    public void onRestart() {
        Iterator<Map.Entry<String, KSBaseADData>> it = mMapLoadedComm.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, KSBaseADData> entity = it.next();
            KSBaseADData adData = entity.getValue();
            if (adData.preloadCB != null) {
                log("onRestart !preloadCB:" + adData.posId);
                adData.preloadCB = null;
            }
            if (adData.playCB != null) {
                log("onRestart !playCB:" + adData.posId);
                adData.playCB = null;
            }

        }
    }

    @Override
    public void play(int type, String posId, IDaCallback callback, String expressSize, long otherPage, long extraData, boolean bSentLoadEv) {
        KSBaseADData adData = mMapLoadedComm.remove(posId);
        if (adData == null) {
            adData = createKSAD(type, posId, expressSize, extraData);
            if (adData == null) {
                callback.onClose(8, "not support", null);
                return;
            }
        }
        // For a feed ad, "x" and "y" are read from expressSize and converted from dp to pixels. A
        // parse failure leaves both at 0 and still plays. This branch casts the entry to
        // KSExpressAD.
        if (type == 10) {
            mShowingExpress = (KSExpressAD) adData;
            try {
                JSONObject o = new JSONObject(expressSize);
                int x = o.getInt("x");
                int y = o.getInt("y");
                mShowingExpress.posX = DAConfig.dpToPx(x);
                mShowingExpress.posY = DAConfig.dpToPx(y);
            } catch (JSONException e) {
            }
        }
        adData.pid = otherPage;
        // Dropping preloadCB makes playCB the only receiver, so a load finishing later calls
        // play() rather than onLoadSuccess.
        adData.preloadCB = null;
        adData.playCB = callback;
        if (adData.bReady) {
            adData.play();
        } else {
            // A load already running is left alone, because its success handler calls play() once
            // playCB is set. An entry neither ready nor loading starts a load here.
            if (!adData.bLoading) {
                adData.preload();
            }
        }
    }

    @Override
    public void closePlay() {
        // Only feed ads are torn down here. It closes the showing feed ad's callback with code 2
        // and reason "close".
        hideExpressAd(2, "close");
    }

    /**
     * State shared by every ad kind. The flags bReady, bLoading and bShow, loadTs and both
     * callbacks come from DABaseData. Subclasses override getKSAdObj, preload and play.
     */
    static class KSBaseADData extends DABaseData{
        String errMsg = "";
        int daType;
        /**
         * Numeric form of the position id passed to KsScene.Builder. codeId keeps the string form.
         */
        Long posId;

        KSBaseADData(int type, String posId) {
            daType = type;
            codeId = posId;
            this.posId = Long.parseLong(posId);
        }

        /**
         * The base version returns null, so getAppInfo returns null for any subclass that does not
         * override it. Only the reward and full-screen classes do.
         */
        Object getKSAdObj() {
            return null;
        }

        /**
         * Returns null when there is no SDK ad object, when the SDK version has fewer than three
         * parts, or when reading fails. It returns an empty JSON when the internal fields cannot
         * be reached. Otherwise it holds "l" plus the download or landing fields.
         */
        JSONObject getAppInfo(){
            Object adData = getKSAdObj();
            if(adData == null) {
                return null;
            }
            String[] vArr = KsAdSDK.getSDKVersion().split("\\.");
            if (vArr.length < 3) {
                return null;
            }
            int version = Integer.parseInt(vArr[0]) * 1000000 + Integer.parseInt(vArr[1]) * 10000+ Integer.parseInt(vArr[2]) * 100;
            if (vArr.length == 4) {
                version = version + Integer.parseInt(vArr[3]);
            }
            JSONObject o = new JSONObject();
            Object adObj = null;
            Object adBaseInfo = null;
            Object adConvInfo = null;
            // 广告数据的内部字段名随 SDK 版本不同
            if(daType == 6 || daType == 9||
                    daType == 5 || daType == 8) {
                // The ad data sits in a field whose name depends on the SDK version. Versions not
                // listed leave adObj null, and the method returns the empty JSON below.
                if(version == 3030501 || version == 3030600) {
                    adObj = ReflectUtils.getObjectField(adData, "b");
                } else if(version == 3030900) {
                    adObj = ReflectUtils.getObjectField(adData, "c");
                }
            }
            if(adObj != null) {
                adBaseInfo = ReflectUtils.getObjectField(adObj, "adBaseInfo");
                adConvInfo = ReflectUtils.getObjectField(adObj, "adConversionInfo");
            }
            if(adBaseInfo == null || adConvInfo == null) {
                return o;
            }

            try {
                o.put("l",0);
                String appPkg = (String) ReflectUtils.getObjectField(adBaseInfo, "appPackageName");
                Long pkgSize = (Long) ReflectUtils.getObjectField(adBaseInfo, "packageSize");
                // A positive package size is treated as an app download: "a" gets the download URL
                // and "c" the package name. Otherwise "a" gets the H5 URL and "f" is 0. A null
                // packageSize throws on unboxing and, through the catch, makes the method return
                // null.
                if (pkgSize > 0) {
                    String dTitle = "ks[" + ReflectUtils.getObjectField(adBaseInfo, "adOperationType") + "]"+
                            ReflectUtils.getObjectField(adBaseInfo, "corporationName") + "-" +
                            ReflectUtils.getObjectField(adBaseInfo, "appName");

                    o.put("a", ReflectUtils.getObjectField(adConvInfo, "appDownloadUrl"));
                    o.put("b", dTitle);
                    o.put("c", appPkg);
                    o.put("f", pkgSize);
                }else{
                    String dTitle = "ks[" + ReflectUtils.getObjectField(adBaseInfo, "adOperationType") + "]("+
                            ReflectUtils.getObjectField(adConvInfo, "h5Type") + ")"+
                            ReflectUtils.getObjectField(adBaseInfo, "corporationName") + "-" +
                            ReflectUtils.getObjectField(adBaseInfo,"productName");
                    o.put("a", ReflectUtils.getObjectField(adConvInfo,"h5Url"));
                    o.put("b",dTitle);
                    o.put("f", 0);
                }
            } catch (Throwable e) {
                return null;
            }
            return o;
        }

        /**
         * Marks the entry as loading and starts a watchdog. If this load is still in progress after
         * timeoutSec seconds, it fails the pending callback once, with the play callback taking
         * precedence over the preload callback.
         */
        public void preloadWithTO(int timeoutSec) {
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            // The watchdog acts only if loadTs still equals this captured value. A newer
            // preloadWithTO call resets loadTs, so an older watchdog firing later does nothing to
            // the newer load.
            final long ts = loadTs;
            DAManager.getInstance().getHandler().postDelayed(() -> {
                if(bLoading && loadTs == ts){
                    bLoading = false;
                    bReady = false;
                    if(playCB != null){
                        // A play request that timed out closes with code 5. A preload-only request
                        // gets onLoadFail("timeout").
                        playCB.onClose(5, "", null);
                        playCB = null;
                    }else if(preloadCB != null){
                        preloadCB.onLoadFail("timeout");
                        preloadCB = null;
                    }
                }
            }, timeoutSec * 1000);
        }

        /**
         * Shared failure path: playCB gets onLoadFail in preference to preloadCB, and the callback
         * is cleared so it is told only once.
         */
        void _preloadFail(String errMsg) {
            bReady = false;
            bLoading = false;
            if (playCB != null) {
                playCB.onLoadFail(errMsg);
                playCB = null;
            } else if (preloadCB != null) {
                preloadCB.onLoadFail(errMsg);
                preloadCB = null;
            }
        }

        /**
         * Success with a waiting playCB shows the ad at once through play(). Otherwise the preload
         * caller gets the app info and is released.
         */
        void _preloadSucc() {
            bReady = true;
            bLoading = false;
            if (playCB != null) {
                play();
            } else if (preloadCB != null) {
                preloadCB.onLoadSuccess(getAppInfo());
                preloadCB = null;
            }
        }

        /**
         * bShow lets the dismiss handlers tell a shown ad from one that never appeared.
         */
        void _onShow() {
            bShow = true;
            if (playCB != null) {
                playCB.onStartPlay();
            }
        }

        void _onClick() {
            if (playCB != null) {
                playCB.onClick();
            }
        }
    }

    /**
     * Reward video entry. It is also its own SDK interaction listener, so play() registers this
     * object and the overrides below drive the callbacks.
     */
    private class KSRewardAD extends DAKuaiShouEvtJHelper.KsEvtRewardAdInteractionListener {
        private KsRewardVideoAd ksAdObj;
        /**
         * Passed in as extraData from preload or play and sent as "S" in the reward callback
         * extras.
         */
        private long rewardValue;

        @Override
        Object getKSAdObj() {
            return ksAdObj;
        }

        KSRewardAD(int type, String posId, long rewardValue) {
            super(type, posId);
            this.rewardValue = rewardValue;
            // Type 8 is landscape. It picks orientation 2 over 1 in the scene and a landscape play
            // config in play().
            bLandscape = type == 8;
        }

        @Override
        void preload() {
            preloadWithTO(preloadTimeoutSec);
            final KsScene.Builder builder = new KsScene.Builder(posId)
                    .screenOrientation(bLandscape ? 2 : 1);
            final Map<String, String> rewardCallbackExtraData = new HashMap<>();
            // Reward callback extras carry the device UUID as the user id, plus a JSON with the
            // stored token, the code id and the reward value. A missing token is put as null,
            // which leaves the key out of the JSON.
            rewardCallbackExtraData.put("thirdUserId", XFramework.getDeviceUUID());
            JSONObject o = new JSONObject();
            try {
                String token = XFramework.getApplicationContext().getSharedPreferences("JSlocalStorage", Context.MODE_PRIVATE)
                        .getString("prop.da.uToken", null);
                // Putting a null value removes the key in org.json, so a missing stored token
                // leaves "t" out.
                o.put("t", token);
                o.put("ct", codeId);
                o.put("S", rewardValue);
            } catch (JSONException e) {
            }
            rewardCallbackExtraData.put("extraData" , o.toString());
            builder.rewardCallbackExtraData(rewardCallbackExtraData);
            KsAdSDK.getLoadManager().loadRewardVideoAd(builder.build(), new DAKuaiShouEvtJHelper.KsEvtLoadRewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    // Repeats _preloadFail's rule: playCB first, else preloadCB, each cleared
                    // after being told.
                    super.onError(code, msg);
                    log("reward:" +posId+ " load err:" + code + msg);
                    bReady = false;
                    bLoading = false;
                    if (playCB != null) {
                        playCB.onLoadFail(msg);
                        playCB = null;
                    }else if(preloadCB != null){
                        preloadCB.onLoadFail(msg);
                        preloadCB =  null;
                    }
                }

                @Override
                public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                    super.onRewardVideoAdLoad(list);
                    // Reports the load event together with loadTs, the start time set by
                    // preloadWithTO.
                    DAManager.onLoadEvent("ks_rewardLoad", loadTs);
                    bLoading = false;
                    if (list != null && list.size() > 0) {
                        bReady = true;
                        ksAdObj = list.get(0);
                        log("reward:" +posId+ " load e:" + ksAdObj.getECPM()+getAppInfo());
                        if (playCB != null) {
                            play();
                        } else if(preloadCB != null){
                            preloadCB.onLoadSuccess(getAppInfo());
                            preloadCB = null;
                        }
                    } else {
                        // An empty or null list goes through the same failure path with code -1.
                        onError(-1, "adList null");
                    }
                }
            });
        }

        @Override
        void play() {
            if (playCB == null) {
                return;
            }
            // Event 101 is sent before the state check, so it goes out even when the ad turns out
            // unusable. Event 102 follows the show call.
            EVHelper.sendKsRewardVideoEvent(101, "p", this);
            // An ad missing or no longer enabled by the SDK closes with code 8 and "err state"
            // instead of showing.
            if (ksAdObj == null || !ksAdObj.isAdEnable()) {
                playCB.onClose(8, "err state", null);
                playCB = null;
                return;
            }

            ksAdObj.setRewardAdInteractionListener(this);
            // A null config is passed for portrait play. Only landscape builds an explicit config.
            KsVideoPlayConfig config = null;
            if (bLandscape) {
                config = new KsVideoPlayConfig.Builder().showLandscape(true).build();
            }
            ksAdObj.showRewardVideoAd(mActivity, config);
            EVHelper.sendKsRewardVideoEvent(102, String.valueOf(getAppInfo()), this);
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            log("reward:" +posId + " click");
            // Reports the click for the page id set in play() before passing it to the caller's
            // onClick.
            DAManager.getInstance().onEvent(pid, 1, null);
            _onClick();
        }

        @Override
        public void onPageDismiss() {
            super.onPageDismiss();
            log("reward:" +posId + " close");
            int closeType;
            if (bComplete) {
                closeType = 2;
            } else if (bShow) {
                closeType = 7;
            } else {
                closeType = 4;
            }
            if (playCB != null) {
                playCB.onClose(closeType, errMsg, getAppInfo());
                playCB = null;
            }
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
            super.onVideoPlayError(code, extra);
            log("reward:" +posId + " err" + code+" extra:"+extra);
            // Saved rather than reported, so the error text rides along with the close callback.
            errMsg = code +"." +extra;
        }

        @Override
        public void onVideoPlayEnd() {
            super.onVideoPlayEnd();
            log("reward:" +posId + " end");
            bComplete = true;
        }

        @Override
        public void onVideoPlayStart() {
            super.onVideoPlayStart();
            log("reward:" +posId + " start");
            _onShow();
        }

        @Override
        public void onRewardVerify() {
            super.onRewardVerify();
            // Verification counts as completion, so dismissal reports 2 even without
            // onVideoPlayEnd.
            bComplete = true;
            log("reward:" +posId + " succ");
        }
    }

    /**
     * Full-screen video entry, built like the reward entry but with no reward extras and with a
     * skip state. Type 9 is landscape.
     */
    private class KSFullVideoAD extends DAKuaiShouEvtJHelper.KsEvtFullScreenVideoAdInteractionListener {
        KsFullScreenVideoAd ksAdObj;

        @Override
        Object getKSAdObj() {
            return ksAdObj;
        }

        KSFullVideoAD(int type, String posId) {
            super(type, posId);
            bLandscape = type == 9;
        }

        @Override
        void preload() {
            preloadWithTO(preloadTimeoutSec);
            // Unlike the reward scene, no orientation is set on load. Orientation only affects the
            // play config.
            KsScene scene = new KsScene.Builder(posId).build();
            KsAdSDK.getLoadManager().loadFullScreenVideoAd(scene, new DAKuaiShouEvtJHelper.KsEvtLoadFullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    log(posId+" full load err:" + code + msg);
                    bReady = false;
                    bLoading = false;
                    if (playCB != null) {
                        playCB.onLoadFail(msg);
                        playCB = null;
                    }else if(preloadCB != null){
                        preloadCB.onLoadFail(msg);
                        preloadCB =  null;
                    }
                }

                @Override
                public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list) {
                    super.onFullScreenVideoAdLoad(list);
                    log(posId+" full load");
                    DAManager.onLoadEvent("ks_fullLoad", loadTs);
                    bLoading = false;
                    if (list != null && list.size() > 0) {
                        bReady = true;
                        ksAdObj = list.get(0);
                        if (playCB != null) {
                            play();
                        } else if(preloadCB != null){
                            preloadCB.onLoadSuccess(getAppInfo());
                            preloadCB = null;
                        }
                    } else {
                        onError(-1, "adList null");
                    }
                }
            });
        }

        @Override
        void play() {
            if (playCB == null) {
                return;
            }
            EVHelper.sendKsFullVideoEvent(101, "p", this);
            if (ksAdObj == null || !ksAdObj.isAdEnable()) {
                playCB.onClose(8, "err state", null);
                playCB = null;
                return;
            }

            ksAdObj.setFullScreenVideoAdInteractionListener(this);
            KsVideoPlayConfig config = null;
            if (bLandscape) {
                config = new KsVideoPlayConfig.Builder().showLandscape(true).build();
            }
            ksAdObj.showFullScreenVideoAd(mActivity, config);
            EVHelper.sendKsFullVideoEvent(102, String.valueOf(getAppInfo()), this);
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            log(posId+" full click");
            DAManager.getInstance().onEvent(pid, 1, null);
            _onClick();
        }

        @Override
        public void onPageDismiss() {
            super.onPageDismiss();
            log(posId+" full close");
            int closeType;
            if (bCancel) {
                closeType = 3;
            } else if (bComplete) {
                closeType = 2;
            } else if (bShow) {
                closeType = 7;
            } else {
                closeType = 4;
            }

            if (playCB != null) {
                playCB.onClose(closeType, errMsg,getAppInfo());
                playCB = null;
            }
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
            super.onVideoPlayError(code, extra);
            log(posId+" full err" + code+" extra:"+extra);
            errMsg = code +"."+extra;
        }

        @Override
        public void onVideoPlayEnd() {
            super.onVideoPlayEnd();
            log(posId+" full end");
            bComplete = true;
        }

        @Override
        public void onVideoPlayStart() {
            super.onVideoPlayStart();
            log(posId+" full start");
            _onShow();
        }

        @Override
        public void onSkippedVideo() {
            super.onSkippedVideo();
            // 全屏视频跳过播放
            bCancel = true;
            log(posId+" full cancel");
        }
    }

    /**
     * Interstitial entry (type 3). It uses the shared _preloadSucc and _preloadFail paths and
     * builds its own interaction listener on each play.
     */
    private class KSInteractionAD extends DAKuaiShouEvtJHelper.KsEvtInteractionListener {
        private KsInterstitialAd ksAdObj;

        KSInteractionAD(String posId) {
            super(posId);
        }

        @Override
        void preload() {
            preloadWithTO(preloadTimeoutSec);
            KsScene scene = new KsScene.Builder(posId).build();
            KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
                @Override
                public void onError(int code, String msg) {
                    log("load err "+codeId + " " + code + " msg:" + msg);
                    _preloadFail(msg);
                }

                @Override
                public void onRequestResult(int i) {
                    // Only logged, so the request result does not change the entry's state.
                    log("load "+codeId+" r:"+i);
                }

                @Override
                public void onInterstitialAdLoad(List<KsInterstitialAd> adList) {
                    log("load ok"+codeId);
                    if (adList != null && adList.size() > 0) {
                        ksAdObj = adList.get(0);
                        _preloadSucc();
                    } else {
                        _preloadFail("null");
                    }
                }
            });

        }

        @Override
        void play() {
            // Clears the preload caller, since once play runs only playCB gets results. A missing
            // ad object returns without calling back, so the caller gets nothing.
            preloadCB = null;
            if (playCB == null || ksAdObj == null) {
                return;
            }

            ksAdObj.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    log("onAdClicked " + codeId);
                    _onClick();
                }

                @Override
                public void onAdShow() {
                    log("onAdShow " + codeId);
                    _onShow();
                }

                @Override
                public void onAdClosed() {
                    log("onAdClosed " + codeId);
                    if (playCB != null) {
                        playCB.onClose(2, "", getAppInfo());
                        playCB = null;
                    }
                }

                @Override
                public void onPageDismiss() {
                    log("onPageDismiss " + codeId);
                    if (playCB != null) {
                        playCB.onClose(2, "", getAppInfo());
                        playCB = null;
                    }
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    log("onVideoPlayError " +codeId +" "+ code + ":" + extra);
                    // A playback error ends the play with code 7 and "code:extra" as the message.
                    if(playCB != null){
                        playCB.onClose(7, code+":"+extra, getAppInfo());
                        playCB = null;
                    }
                }

                @Override
                public void onVideoPlayEnd() {
                    log("onVideoPlayEnd " + codeId);
                }

                @Override
                public void onVideoPlayStart() {
                    log("onVideoPlayStart " + codeId);
                }

                @Override
                public void onSkippedAd() {
                    log("onSkippedAd " + codeId);
                }
            });

            // Interstitials always play with sound on.
            KsVideoPlayConfig config = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build();
            ksAdObj.showInterstitialAd(mActivity, config);
        }
    }

    /**
     * The feed ad currently on screen. play sets it before showing, and hideExpressAd closes its
     * callback and clears it.
     */
    private KSExpressAD mShowingExpress;

    /**
     * Feed ad entry (type 10). Its width and height, given in dp, are stored in pixels and used to
     * scale the shared container.
     */
    private class KSExpressAD extends DAKuaiShouEvtJHelper.KsEvtExpressListener {
        KsFeedAd ksAdObj;
        private int pW;
        private int pH;
        private int posX;
        private int posY;

        KSExpressAD(int width, int height, String codeId) {
            super(codeId);
            pW = DAConfig.dpToPx(width);
            pH = DAConfig.dpToPx(height);
        }

        @Override
        void preload() {
            preloadWithTO(preloadTimeoutSec);
            // Requests a single ad, and only the first one in the list is used.
            KsScene scene = new KsScene.Builder(posId).adNum(1).build();
            KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    log("load err " + codeId + " " + code + " msg:" + message);
                    _preloadFail(message);
                }

                @Override
                public void onFeedAdLoad(List<KsFeedAd> list) {
                    log("load succ "+codeId);
                    if (list != null && !list.isEmpty()) {
                        ksAdObj = list.get(0);
                        _preloadSucc();
                    } else {
                        _preloadFail("null");
                    }
                }
            });
        }

        @Override
        void play() {
            preloadCB = null;
            if (playCB == null) {
                return;
            }
            // A missing ad object is closed through hideExpressAd with code 8. That path reaches
            // playCB only if this entry is mShowingExpress, as play() in the delegate arranges.
            if (ksAdObj == null) {
                hideExpressAd(8, "play_err");
                return;
            }

            View adView = ksAdObj.getFeedView(mActivity);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The whole container is scaled so the view fills the requested width. For example,
            // with pW 540 px and a 1080 px screen, scale is 0.5. Pivot at top-centre keeps the
            // scaled content centred and pinned to topMargin. posY is applied unscaled.
            float scale =  ((float)pW) / DAConfig.screenWidth;
            mAdViewContainer.setPivotY(0);
            mAdViewContainer.setPivotX(DAConfig.screenWidth/2);
            mAdViewContainer.setScaleX(scale);
            mAdViewContainer.setScaleY(scale);
            params.topMargin = posY;
            // Re-attaches the container before the ad view is added, because showExpressAd only
            // adds to an attached container.
            initExpressAdContainer(params);

            ksAdObj.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    log("onAdClicked " + codeId);
                    _onClick();
                }

                @Override
                public void onAdShow() {
                    log("onAdShow " + codeId);
                    _onShow();
                }

                @Override
                public void onDislikeClicked() {
                    log("onDislikeClicked " + codeId);
                    // A dislike tap hides the ad and closes the caller with code 2 and "close2".
                    hideExpressAd(2, "close2");
                }
            });

            showExpressAd(adView);
        }
    }

    /**
     * Empties the container and moves it from any current parent into the activity's banner area
     * with the given params. It does nothing until bindActivity has supplied a container.
     */
    private void initExpressAdContainer(ViewGroup.LayoutParams params) {
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
            if (mAdViewContainer.getParent() != null) {
                ((ViewGroup) mAdViewContainer.getParent()).removeView(mAdViewContainer);
            }
            mActivity.addBannerView(mAdViewContainer, params);
        }
    }

    /**
     * The view is added only while the container has a parent, so calling this before
     * initExpressAdContainer silently shows nothing.
     */
    private void showExpressAd(View adView) {
        if (mAdViewContainer != null) {
            if (mAdViewContainer.getParent() != null) {
                mAdViewContainer.addView(adView);
            }
        }
    }

    /**
     * Detaches the container first, then closes the showing feed ad's callback, if any, with the
     * given code. Both the SDK ad object and mShowingExpress are cleared, so the same ad cannot be
     * shown again. A second call does nothing beyond the view cleanup.
     */
    private void hideExpressAd(int closeDAType, String errMsg) {
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
            if (mAdViewContainer.getParent() != null) {
                ((ViewGroup) mAdViewContainer.getParent()).removeView(mAdViewContainer);
            }
        }
        if( mShowingExpress != null) {
            if(mShowingExpress.playCB != null) {
                mShowingExpress.playCB.onClose(closeDAType, errMsg, mShowingExpress.getAppInfo());
                mShowingExpress.playCB = null;
            }
            mShowingExpress.ksAdObj = null;
            mShowingExpress = null;
        }
    }

    @Override
    public void closeDraw() {
    }
}
