/*
 * Wraps the Tencent ad SDK behind the delegate interface. preload builds a wrapper object for a
 * code id from its ad type, starts the SDK load and caches the wrapper in mMapLoadedComm; play
 * takes that cached wrapper, or builds a new one, and shows it. Each wrapper turns SDK listener
 * events into the shared _preloadSucc, _preloadFail, _onShow and _onClick steps. These report to
 * preloadCB while the ad is only loading and to playCB once play has claimed it. Banner, express
 * and splash ads draw into the bound container view, which is re-attached through the activity
 * before showing and torn down by hideExpressAd; interstitial and reward ads are shown by the SDK
 * over the activity.
 */
package com.sf.flat.da;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial3.ExpressInterstitialAD;
import com.qq.e.ads.interstitial3.ExpressInterstitialAdListener;
import com.qq.e.ads.nativ.express2.AdEventListener;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;
import com.qq.e.ads.nativ.express2.NativeExpressADData2;
import com.qq.e.ads.nativ.express2.VideoOption2;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.managers.status.SDKStatus;
import com.qq.e.comm.util.AdError;
import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.ReflectUtils;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DATencentDelegate extends DABaseDelegate {
    /**
     * Set by bindActivity and used as the SDK context for every wrapper and as the host that
     * re-adds the container, so bindActivity must run before any preload or play.
     */
    private MainActivity mActivity;
    /**
     * Shared by banner, express and splash ads; each show clears it and re-adds it, so at most one
     * of them is on screen at a time.
     */
    private ViewGroup mAdViewContainer;

    /**
     * Guards the one-time SDK initialisation in init and is reported by hasInited.
     */
    private boolean inited = false;

    /**
     * Base for each SDK wrapper; it holds the numeric ad type passed from createTencentAD. While
     * only preloadCB is set, load outcomes go to it; once play has set playCB, success starts
     * play() and failure or timeout go to playCB instead.
     */
    private class TencentBaseAD extends DABaseData {
        int daType;

        TencentBaseAD(int adType, String codeId) {
            daType = adType;
            this.codeId = codeId;
        }

        /**
         * Returns download details for the loaded ad, or null. Only a wrapper whose getAdObj is
         * non-null gets past the checks, which among these classes means TencentRewardAD with
         * daType 5 or 8, and only on an SDK whose version code equals one of the two listed
         * values. Any exception thrown during the reflective walk also yields null.
         */
        JSONObject getAppInfo() {
            Object adObj = getAdObj();
            if (adObj == null) {
                return null;
            }

            String ver = SDKStatus.getIntegrationSDKVersion();
            String[] strs = ver.split("\\.");
            if (strs.length != 3) {
                return null;
            }
            // Packs major, minor and patch into one number: version "1.2.3" gives 1*100000000 +
            // 2*10000 + 3 = 100020003.
            int ver_code = Integer.parseInt(strs[0])*100000000 + Integer.parseInt(strs[1])*10000 + Integer.parseInt(strs[2]);
            if ((daType == 5 || daType == 8) &&
                (ver_code == 403331203 || ver_code == 403501220)) {
                try{
                    // The app info lives in the SDK's internal ad data, reachable only by reflection on these SDK versions
                    Object ad_data = ReflectUtils.getObjectField(adObj, "a");
                    if (ad_data != null) {
                        ad_data = ReflectUtils.getObjectField(ad_data, "m");
                        if (ad_data != null) {
                            ad_data = ReflectUtils.getObjectField(ad_data, "g");
                        }
                    }

                    if (ad_data != null) {
                        JSONObject app_info = (JSONObject) ReflectUtils.getObjectField(ad_data, "E");
                        if (app_info == null) return null;

                        JSONObject ret = new JSONObject();
                        // A missing productid falls back to "0". A non-numeric one makes parseLong
                        // below throw, and the catch turns that into a null result.
                        String strAppID = app_info.optString("productid", "0");
                        String corpName = app_info.optString("corporation_name", "");
                        String appName = app_info.optString("txt", "");
                        int inner_adshowtype = app_info.optInt("inner_adshowtype", 0);
                        JSONObject result = app_info.optJSONObject("ext");
                        String pkgUrl = null;
                        long pkgSize = 0;
                        String pkgName = null;
                        // Fields under "ext" take priority: appname falls back to txt and
                        // packagename falls back to pkg_name when empty, and an empty pkgurl falls
                        // back to customized_invoke_url on the outer object. Without "ext", pkgUrl
                        // and pkgName stay null and pkgSize stays 0.
                        if (result != null) {
                            appName = result.optString("appname", "");
                            if (TextUtils.isEmpty(appName)) {
                                appName = app_info.optString("txt", "");
                            }
                            pkgName = result.optString("packagename", "");
                            if (TextUtils.isEmpty(pkgName)) {
                                pkgName = result.optString("pkg_name", "");
                            }
                            pkgUrl = result.optString("pkgurl", "");
                            if (TextUtils.isEmpty(pkgUrl)) {
                                pkgUrl = app_info.optString("customized_invoke_url", "");
                            }
                            pkgSize = result.optLong("pkgsize", 0);
                        }
                        // Result keys: "l" gets the app id as a long, "a" the package URL, "b" a
                        // label, "c" the package name when non-empty and "f" the size. For
                        // example, inner_adshowtype 3, corporation "X" and app name "Y" give b =
                        // "t[3]X-Y".
                        if (TextUtils.isEmpty(strAppID)) {
                            ret.put("l",0);
                        } else {
                            ret.put("l", Long.parseLong(strAppID));
                        }
                        // An empty URL is still written when "ext" exists; "a" is left out only
                        // when there was no "ext".
                        if (pkgUrl != null) {
                            ret.put("a", pkgUrl);
                        }
                        ret.put("b", "t["+inner_adshowtype+"]"+corpName + "-" + appName);
                        if (!TextUtils.isEmpty(pkgName)) {
                            ret.put("c", pkgName);
                        }
                        ret.put("f", pkgSize);
                        return ret;
                    }
                }catch (Throwable e) {
                }
            }
            return null;
        }

        /**
         * Starts the load window. If no success or failure arrives within preloadTimeoutSec
         * seconds, the posted check fails the pending callback. It does nothing once the load has
         * settled, because both outcomes clear bLoading, or once a later load has started.
         */
        void preload(){
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            // Captured so the delayed check can tell whether this load is still the current one. A
            // later preload overwrites loadTs and so disarms this check.
            final long ts = loadTs;
            DAManager.getInstance().getHandler().postDelayed(()->{
                if (bLoading && loadTs == ts){
                    bLoading = false;
                    bReady = false;
                    // A waiting play is closed with code 5 rather than given a load failure, and
                    // it takes precedence over preloadCB.
                    if (playCB != null) {
                        playCB.onClose(5, "", null);
                        playCB = null;
                    } else if (preloadCB != null){
                        preloadCB.onLoadFail("timeout");
                        preloadCB = null;
                    }
                }
            }, preloadTimeoutSec*1000);
        }

        /**
         * Shared failure path for the SDK listeners. It reports to playCB when a play is waiting
         * and to preloadCB otherwise, then clears whichever callback it called, so a late
         * duplicate event reaches no one.
         */
        void _preloadFail(String msg) {
            bReady = false;
            bLoading = false;
            if (playCB != null) {
                playCB.onLoadFail(msg);
                playCB = null;
            } else if (preloadCB != null){
                preloadCB.onLoadFail(msg);
                preloadCB = null;
            }
        }

        /**
         * Shared success path. If play was called during loading, playCB is set and the ad is
         * shown at once; otherwise preloadCB gets the app info a single time. Clearing bLoading
         * disarms the pending timeout check.
         */
        void _preloadSucc() {
            bReady = true;
            bLoading = false;
            if (playCB != null) {
                play();
            } else if (preloadCB != null){
                preloadCB.onLoadSuccess(getAppInfo());
                preloadCB = null;
            }
        }

        /**
         * Only playCB hears about a show; preloadCB is never told of shows or clicks.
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

        /**
         * Supplies the SDK object that getAppInfo reflects into. It returns null here, so
         * getAppInfo returns null for every subclass that keeps this default.
         */
        Object getAdObj() {return null;}
    }

    /**
     * Banner wrapper sized from the screen width and the iw/ih ratio in the size JSON, and shown
     * docked to the bottom of the container.
     */
    private class TencentBannerAD extends TencentBaseAD {
        UnifiedBannerView mBannerAD;
        int pW = DAConfig.screenWidth;
        int pH;
        int intervalTime;

        TencentBannerAD(int ratWidth, int ratHeight, int it, String codeId) {
            super(2, codeId);
            // The height keeps the iw:ih ratio at full screen width, using integer division: width
            // 1080, iw 640 and ih 100 give 1080*100/640 = 168.
            pH = pW*ratHeight/ratWidth;
            intervalTime = it;
        }

        /**
         * Builds a fresh UnifiedBannerView on each call and reports success on onADReceive. Both
         * the close button and an overlay close end the show through hideExpressAd.
         */
        void preload() {
            super.preload();
            mBannerAD = new UnifiedBannerView(mActivity, codeId, new UnifiedBannerADListener(){
                @Override
                public void onNoAD(AdError adError) {
                    log("onNoAD:"+codeId+" "+adError.getErrorCode()+" msg = "+adError.getErrorMsg());
                    _preloadFail(adError.getErrorMsg());
                }

                @Override
                public void onADReceive() {
                    _preloadSucc();
                    log("onADReceive:"+codeId);
                }

                @Override
                public void onADExposure() {
                    log("onADExposure:"+codeId);
                    _onShow();
                }

                @Override
                public void onADClosed() {
                    log("onADClosed:"+codeId);
                    // Going through hideExpressAd detaches the container, closes playCB with code
                    // 2 and destroys the banner in one step.
                    hideExpressAd(2, "close2");
                }

                @Override
                public void onADClicked() {
                    log("onADClicked:"+codeId);
                    _onClick();
                }

                @Override
                public void onADLeftApplication() {
                    log("onADLeftApplication:"+codeId);
                }

                @Override
                public void onADOpenOverlay() {
                    log("onADOpenOverlay:"+codeId);
                }

                @Override
                public void onADCloseOverlay() {
                    log("onADCloseOverlay:"+codeId);
                    hideExpressAd(2, "close3");
                }
            });
            // The banner view gets the computed pixel size and the refresh interval from "it"
            // before loading starts.
            mBannerAD.setLayoutParams(new FrameLayout.LayoutParams(pW, pH));
            mBannerAD.setRefresh(intervalTime);
            mBannerAD.loadAD();
        }

        /**
         * Re-attaches the container at the bottom with full width, then adds the banner. The order
         * matters because showExpressAd adds nothing while the container has no parent.
         */
        void play() {
            preloadCB = null;
            if (playCB != null) {
                FrameLayout.LayoutParams lpFull = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpFull.gravity = Gravity.BOTTOM;
                initExpressAdContainer(lpFull);
                showExpressAd(mBannerAD);
            }
        }
    }

    /**
     * Native express ad of dpW x dpH, taken from "w" and "h", placed at posX/posY pixels, which
     * the delegate's play fills from "x" and "y".
     */
    private class TencentExpressAD extends TencentBaseAD {
        private NativeExpressADData2 mNativeExpressData;
        private NativeExpressAD2 mNativeExpressAD;
        private int dpW, dpH;
        private int posX, posY;

        TencentExpressAD(int pW, int pH, String codeId) {
            super(10, codeId);
            dpW = pW;
            dpH = pH;
        }

        void preload() {
            super.preload();
            mNativeExpressAD = new NativeExpressAD2(mActivity,codeId, new NativeExpressAD2.AdLoadListener(){
                @Override
                public void onLoadSuccess(List<NativeExpressADData2> list) {
                    log("onLoadSuccess:"+codeId+" "+list.size());
                    // An empty list counts as a load failure with the message "null"; otherwise
                    // only the first ad is used.
                    if (list.size() == 0) {
                        _preloadFail("null");
                    } else {
                        mNativeExpressData = list.get(0);
                        // Load success is not reported here. Readiness waits for onRenderSuccess,
                        // and a render failure fails the load.
                        mNativeExpressData.render();
                        mNativeExpressData.setAdEventListener(new AdEventListener() {
                            @Override
                            public void onClick() {
                                _onClick();
                                log("onClick:"+codeId);
                            }

                            @Override
                            public void onExposed() {
                                log("onExposed:"+codeId);
                                _onShow();
                            }

                            @Override
                            public void onRenderSuccess() {
                                log("onRenderSuccess:"+codeId);
                                _preloadSucc();
                            }

                            @Override
                            public void onRenderFail() {
                                log("onRenderFail:"+codeId);
                                _preloadFail("render");
                            }

                            @Override
                            public void onAdClosed() {
                                log("onAdClosed:"+codeId);
                                hideExpressAd(2, "close2");
                            }
                        });
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    log("onNoAD:"+codeId+" "+adError.getErrorCode()+" msg = "+adError.getErrorMsg());
                    _preloadFail(adError.getErrorMsg());
                }
            });
            mNativeExpressAD.setAdSize(dpW, dpH);
            // Requests a single ad, which matches the use of list.get(0) above.
            mNativeExpressAD.loadAd(1);
        }

        void play() {
            preloadCB = null;
            if (playCB != null) {
                // A missing view closes the waiting play with code 8 through hideExpressAd. This
                // works because the delegate's play has already set mShowingExpress to this
                // wrapper.
                if (mNativeExpressData == null || mNativeExpressData.getAdView() == null) {
                    hideExpressAd(8, "play_err");
                    return;
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // The margins place the wrap-content view at the pixel position set in the
                // delegate's play. They stay 0 if that size JSON lacked x or y.
                lp.leftMargin = posX;
                lp.topMargin = posY;
                initExpressAdContainer(lp);
                showExpressAd(mNativeExpressData.getAdView());
            }
        }
    }

    /**
     * Splash wrapper: it fetches a full-screen splash and later shows it inside the container,
     * re-attached at match-parent size.
     */
    private class TencentSplashAD extends TencentBaseAD {
        private SplashAD mSplashAD;

        TencentSplashAD(String codeId) {
            super(4, codeId);
        }

        void preload() {
            super.preload();
            mSplashAD = new SplashAD(mActivity, codeId, new SplashADListener(){

                @Override
                public void onADDismissed() {
                    log("onADDismissed:"+codeId);
                    // playCB is closed and cleared here first. The hideExpressAd call below then
                    // only detaches the container and drops the SDK reference, without a second
                    // onClose.
                    if (playCB != null) {
                        playCB.onClose(2, "", getAppInfo());
                        playCB = null;
                    }
                    hideExpressAd(2, "skip");
                }

                @Override
                public void onNoAD(AdError adError) {
                    log("onNoAD::"+codeId+" code = "+adError.getErrorCode()+" msg = "+adError.getErrorMsg());
                    _preloadFail(adError.getErrorMsg());
                }

                @Override
                public void onADPresent() {
                    log("onADPresent:"+codeId);
                    _onShow();
                }

                @Override
                public void onADClicked() {
                    log("onADClicked:"+codeId);
                    _onClick();
                }

                @Override
                public void onADTick(long l) {
                    log("onADTick:"+codeId+" "+l);
                }

                @Override
                public void onADExposure() {
                    log("onADExposure:"+codeId);
                }

                // Readiness comes from onADLoaded; onADExposure is only logged, and onADPresent
                // drives the show callback.
                @Override
                public void onADLoaded(long l) {
                    log("onADLoaded:"+codeId+" "+l);
                    _preloadSucc();
                }
            });
            // Fetch only, so a preloaded splash is not displayed until play calls
            // showFullScreenAd.
            mSplashAD.fetchFullScreenAdOnly();
        }

        void play() {
            preloadCB = null;
            if (playCB != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                initExpressAdContainer(lp);
                mSplashAD.showFullScreenAd(mAdViewContainer);
            }
        }
    }

    /**
     * Half-screen interstitial shown by the SDK over the activity. It never uses the container, so
     * its close goes straight to playCB instead of through hideExpressAd.
     */
    private class TencentInteractionExpressAD extends TencentBaseAD {
        private ExpressInterstitialAD mExpressInterstitialAD;

        TencentInteractionExpressAD(String codeId) {
            super(3, codeId);
        }

        void preload() {
            super.preload();
            mExpressInterstitialAD = new ExpressInterstitialAD(mActivity, codeId, new ExpressInterstitialAdListener(){

                @Override
                public void onAdLoaded() {
                    _preloadSucc();
                    // _preloadSucc runs before the log line, so a waiting play is started before
                    // the duration and level are read.
                    log("onAdLoaded: "+codeId+" vdoDuration:"+mExpressInterstitialAD.getVideoDuration()+", ECPMLevel "+mExpressInterstitialAD.getECPMLevel());
                }

                @Override
                public void onVideoCached() {
                    log("onVideoCached:"+codeId);
                }

                @Override
                public void onShow() {
                    _onShow();
                    log("onShow:"+codeId);
                }

                @Override
                public void onExpose() {
                    log("onExpose:"+codeId);
                }

                @Override
                public void onClick() {
                    _onClick();
                    log("onClick:"+codeId);
                }

                @Override
                public void onVideoComplete() {
                    bComplete = true;
                    log("onVideoComplete:"+codeId);
                }

                @Override
                public void onClose() {
                    log("onClose:"+codeId);
                    // Closes with code 2 and app info, which is null here because this wrapper
                    // keeps the default getAdObj.
                    if (playCB != null) {
                        playCB.onClose(2, "", getAppInfo());
                        playCB = null;
                    }
                }

                @Override
                public void onError(AdError adError) {
                    // Errors during load and during show both take the shared failure path, so a
                    // waiting play receives onLoadFail.
                    _preloadFail(adError.getErrorMsg());
                    log("onError:"+codeId+" "+adError.getErrorCode()+" msg = "+adError.getErrorMsg());
                }
            });

            mExpressInterstitialAD.setVideoOption(new VideoOption2.Builder()
                    .setAutoPlayMuted(true)
                    .setDetailPageMuted(true)
                    .setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.ALWAYS)
                    .build());
            mExpressInterstitialAD.loadHalfScreenAD();
        }

        void play() {
            preloadCB = null;
            if (playCB != null) {

                mExpressInterstitialAD.showHalfScreenAD(mActivity);
            }
        }
    }

    /**
     * Reward video wrapper for ad types 5 and 8. The SDK object and its listener are created once
     * in the constructor; each preload reuses them, sets fresh server-side verification data and
     * reloads.
     */
    private class TencentRewardAD extends TencentBaseAD {
        private ExpressRewardVideoAD rewardVideoAD;
        private long rewardValue;

        @Override
        Object getAdObj() {
            return rewardVideoAD;
        }

        public TencentRewardAD(int adType, String codeId, long rewardValue) {
            super(adType, codeId);
            this.rewardValue = rewardValue;

            rewardVideoAD = new ExpressRewardVideoAD(mActivity, codeId, new ExpressRewardVideoAdListener(){
                @Override
                public void onAdLoaded() {
                    log("onAdLoaded:"+codeId);
                }

                // Readiness is tied to the video being cached, not to onAdLoaded, so play starts
                // only once the video can run.
                @Override
                public void onVideoCached() {
                    log("onVideoCached:"+codeId);
                    _preloadSucc();
                }

                @Override
                public void onShow() {
                    log("onShow:"+codeId);
                    _onShow();
                }

                @Override
                public void onExpose() {
                    log("onExpose:"+codeId);
                }

                @Override
                public void onReward(Map<String, Object> map) {
                    log("onReward:"+codeId);
                    // Either a reward grant or video completion marks the view as complete, and
                    // that choice picks the close code below.
                    bComplete = true;
                }

                @Override
                public void onClick() {
                    log("onClick:"+codeId);
                    _onClick();
                }

                @Override
                public void onVideoComplete() {
                    log("onVideoComplete:"+codeId);
                    bComplete = true;
                }

                @Override
                public void onClose() {
                    log("onADClose:"+codeId+"bComplete:"+bComplete);
                    if (playCB != null) {
                        // A completed view closes with code 2; any other closes with code 8 and
                        // the message "unknown". Both carry the app info, which getAppInfo fills
                        // for this wrapper on matching SDK versions.
                        if (bComplete) {
                            playCB.onClose(2, "", getAppInfo());
                        } else {
                            playCB.onClose(8, "unknown", getAppInfo());
                        }
                        playCB = null;
                    }
                }

                @Override
                public void onError(AdError adError) {
                    log("onError:"+codeId+"code: "+ adError.getErrorCode() + ", error msg: " + adError.getErrorMsg());
                    // Unlike the shared failure path, this clears only bLoading. A waiting play is
                    // closed with code 7 and the SDK message rather than being given onLoadFail.
                    bLoading = false;
                    if (playCB != null) {
                        playCB.onClose(7, adError.getErrorMsg(), null);
                        playCB = null;
                    } else if (preloadCB != null) {
                        preloadCB.onLoadFail(adError.getErrorMsg());
                        preloadCB = null;
                    }
                }
            });
        }

        void preload() {
            super.preload();

            // Custom data for server-side verification: "t" is the token stored under
            // prop.da.uToken in the JSlocalStorage preferences, "ct" is the code id and "S" is the
            // reward value. When no token is stored, putting null removes "t" from the object.
            JSONObject extData = new JSONObject();
            try{
                SharedPreferences prefs = XFramework.getApplicationContext().getSharedPreferences("JSlocalStorage", Context.MODE_PRIVATE);
                String uToken = prefs.getString("prop.da.uToken", null);
                extData.put("t",uToken);
                extData.put("ct", codeId);
                extData.put("S", rewardValue);
            }catch (JSONException ex) {}
            String extInfo = extData.toString();
            // The device UUID is the user id in the verification options, and those options are
            // set before loadAD so they go with this load.
            String uuid = XFramework.getDeviceUUID();
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder().
                    setCustomData(extInfo).setUserId(uuid).build();
            rewardVideoAD.setServerSideVerificationOptions(options);

            rewardVideoAD.loadAD();
        }

        void play() {
            preloadCB = null;
            if (playCB != null) {
                rewardVideoAD.showAD(mActivity);
            }
        }
    }

    /**
     * Clears the shared container and moves it back under the activity with new layout params.
     * Removing it from its current parent first keeps addBannerView from being handed a view that
     * already has a parent.
     */
    private void initExpressAdContainer(ViewGroup.LayoutParams lp) {
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
            if (mAdViewContainer.getParent() != null) {
                ((ViewGroup)mAdViewContainer.getParent()).removeView(mAdViewContainer);
            }
            mActivity.addBannerView(mAdViewContainer, lp);
        }
    }

    /**
     * Adds the ad view only while the container is attached; an unbound or detached container
     * means the view is not shown.
     */
    private void showExpressAd(View ad_view) {
        if (mAdViewContainer != null && mAdViewContainer.getParent() != null) {
            mAdViewContainer.addView(ad_view);
        }
    }

    /**
     * Ends any container-based show. It detaches the container, closes the callback of each
     * showing express, banner or splash wrapper with the given code, releases their SDK objects
     * and clears the references. Callbacks already cleared are skipped, so an event that closed
     * playCB itself causes no second onClose.
     */
    private void hideExpressAd(int errcode, String errMsg) {
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
            if (mAdViewContainer.getParent() != null) {
                ((ViewGroup)mAdViewContainer.getParent()).removeView(mAdViewContainer);
            }
        }

        if (mShowingExpress != null) {
            if (mShowingExpress.playCB != null) {
                mShowingExpress.playCB.onClose(errcode, errMsg, mShowingExpress.getAppInfo());
                mShowingExpress.playCB = null;
            }
            if (mShowingExpress.mNativeExpressData != null) {
                mShowingExpress.mNativeExpressData.destroy();
            }
            mShowingExpress.mNativeExpressData = null;
            mShowingExpress = null;
        }

        if (mShowingBanner != null) {
            if (mShowingBanner.playCB != null) {
                mShowingBanner.playCB.onClose(errcode, errMsg, mShowingBanner.getAppInfo());
                mShowingBanner.playCB = null;
            }
            if (mShowingBanner.mBannerAD != null) {
                mShowingBanner.mBannerAD.destroy();
            }
            mShowingBanner = null;
        }

        if (mShowingSplash != null) {
            if (mShowingSplash.playCB != null) {
                mShowingSplash.playCB.onClose(errcode, errMsg, mShowingSplash.getAppInfo());
                mShowingSplash.playCB = null;
            }
            mShowingSplash.mSplashAD = null;
            mShowingSplash = null;
        }
    }

    /**
     * Set by play for types 2, 4 and 10 so that hideExpressAd knows what to close. Play has
     * removed these wrappers from mMapLoadedComm.
     */
    private TencentBannerAD mShowingBanner;
    private TencentExpressAD mShowingExpress;
    private TencentSplashAD mShowingSplash;

    /**
     * Cache of wrappers keyed by code id alone, so a second preload for the same code id with
     * another type finds the existing entry.
     */
    private Map<String, TencentBaseAD> mMapLoadedComm = new HashMap<>();

    /**
     * Maps the ad type to a wrapper. Types 2 and 10 read their size from the adsize JSON and
     * return null if it is invalid or a key is missing; any other unlisted type also returns null.
     */
    private TencentBaseAD createTencentAD(int ad_type, String code_id, String adsize, long rewardValue) {
        switch (ad_type) {
            case 5:
            case 8:
                return new TencentRewardAD(ad_type, code_id, rewardValue);
            case 4:
                return new TencentSplashAD(code_id);
            case 3:
                return new TencentInteractionExpressAD(code_id);
            case 2:
                int pW,pH,iT;
                try {
                    JSONObject mJSon = new JSONObject(adsize);
                    pW = mJSon.getInt("iw");
                    pH = mJSon.getInt("ih");
                    iT = mJSon.getInt("it");
                } catch (JSONException ex) {
                    return null;
                }
                return new TencentBannerAD(pW, pH, iT, code_id);
            case 10: {
                int expW, expH;
                try {
                    JSONObject mJSon = new JSONObject(adsize);
                    expW = mJSon.getInt("w");
                    expH = mJSon.getInt("h");
                } catch (JSONException ex) {
                    return null;
                }
                return new TencentExpressAD(expW, expH, code_id);
            }
        }
        return null;
    }

    private static void log(String str) {
        LogHelper.log("tencent "+ str);
    }

    @Override
    public void init(Context context, int loadTM, int expireTM, String tencentKey, String listID) {
        super.init(context, loadTM, expireTM, tencentKey, listID);
        if (!inited) {
            if (TextUtils.isEmpty(tencentKey))  {
                tencentKey = Utils.getString(context, "tencentAppId");
            }
            log("initSDK "+tencentKey+" ldTO:"+loadTM+" expTO:"+expireTM+" --"+ SDKStatus.getIntegrationSDKVersion());
            GDTADManager.getInstance().initWith(context, tencentKey);
            inited = true;
        }
    }

    @Override
    public void bindActivity(MainActivity activity, ViewGroup adViewContainer) {
        // Must run before any preload or play: the wrappers pass mActivity to their SDK objects,
        // and initExpressAdContainer adds the container to it.
        mActivity = activity;
        mAdViewContainer = adViewContainer;
    }

    @Override
    public boolean hasInited() { return inited;}

    @Override
    public void preload(int adType, String codeId, IDaCallback callback, String daSize, long rewardValue) {
        TencentBaseAD preloadAD = mMapLoadedComm.get(codeId);
        if (preloadAD != null) {
            if (preloadAD.bReady) {
                callback.onLoadSuccess(preloadAD.getAppInfo());
                return;
            } else if (preloadAD.bLoading) {
                preloadAD.preloadCB = callback;
                return;
            }
        }

        preloadAD = createTencentAD(adType,codeId, daSize, rewardValue);
        if (preloadAD == null) {
            callback.onLoadFail("not support");
        } else {
            preloadAD.preloadCB = callback;
            // Loading starts before the entry is stored. The timeout armed in
            // TencentBaseAD.preload still answers a caller if the SDK never responds.
            preloadAD.preload();
            mMapLoadedComm.put(codeId, preloadAD);
        }
    }

    @Override
    public void dropPreload(int adType, String codeId) {
        // The callbacks are cleared so that SDK events still arriving for the removed wrapper
        // reach no caller.
        TencentBaseAD drop = mMapLoadedComm.remove(codeId);
        if (drop != null) {
            log("dropPreload succ :"+codeId);
            drop.preloadCB = null;
            drop.playCB = null;
        } else {
            log("!! dropPreload fail :"+codeId);
        }
    }

    @Override
    public boolean isPreloaded(int adType, String codeId) {
        TencentBaseAD checking = mMapLoadedComm.get(codeId);
        if (checking != null) {
            // An expired entry fails its pending preloadCB with "expire" and is dropped, so the
            // next preload builds a new wrapper.
            if (checking.isExpired(preloadExpireSec)) {
                if (checking.preloadCB != null) {
                    checking.preloadCB.onLoadFail("expire");
                    checking.preloadCB = null;
                }
                mMapLoadedComm.remove(codeId);
                log("[false] isPreloaded :"+ codeId +" Expired, remove");
                return false;
            } else {
                log("[true] isPreloaded :" + codeId);
                // A cached wrapper that is still loading reports false here.
                return checking.bReady;
            }
        }
        return false;
    }

    @Override
    public void play(int adType, String codeId, IDaCallback callback, String daSize, long curTs, long rewardValue, boolean reselect) {
        TencentBaseAD comm = mMapLoadedComm.remove(codeId);
        if (comm == null) {
            comm = createTencentAD(adType,codeId, daSize, rewardValue);
            if (comm == null) {
                callback.onClose(8, "not support", null);
                return;
            }
        }

        switch (adType) {
            case 2:
                mShowingBanner = (TencentBannerAD)comm;
                break;
            case 4:
                mShowingSplash = (TencentSplashAD)comm;
                break;
            case 10:
                mShowingExpress = (TencentExpressAD)comm;
                try {
                    JSONObject mJSon = new JSONObject(daSize);
                    // The position comes from "x" and "y" in dp and is converted to pixels. A
                    // missing key or invalid JSON leaves both values unchanged.
                    int l = mJSon.getInt("x");
                    int t = mJSon.getInt("y");
                    mShowingExpress.posX = DAConfig.dpToPx(l);
                    mShowingExpress.posY = DAConfig.dpToPx(t);
                } catch (JSONException ex) {
                }
                break;
            default:
        }
        // preloadCB is dropped because the wrapper now belongs to this play. A ready ad shows at
        // once, a loading one shows from _preloadSucc, and an idle one starts loading and shows
        // when it succeeds.
        comm.pid = curTs;
        comm.preloadCB = null;
        comm.playCB = callback;
        if (comm.bReady) {
            comm.play();
        } else {
            if (!comm.bLoading) {
                comm.preload();
            }
        }
    }

    @Override
    public void closePlay() {
        hideExpressAd(2, "close");
    }

    @Override
    public void onRestart() {
        for(Map.Entry<String, TencentBaseAD> entry : mMapLoadedComm.entrySet()){
            TencentBaseAD value = entry.getValue();
            if (value.preloadCB != null) {
                log("onRestart !preloadCB:"+value.codeId);
                value.preloadCB = null;
            }
            if (value.playCB != null) {
                log("onRestart !playCB:"+value.codeId);
                value.playCB = null;
            }
        }
        hideExpressAd(2, "restart");
    }

    /**
     * Empty: this delegate keeps nothing to release for this call.
     */
    @Override
    public void closeDraw() {}
}
