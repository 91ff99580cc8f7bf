/*
 * Exposes Google Mobile Ads formats to the script side of the app as jsmethod_ calls: a native
 * template ad, a banner, an interstitial and rewarded ads, plus a simple alert dialog. Each call
 * reads its options from the UZModuleContext and builds an ad request. It then either inserts the
 * ad view into the current window or shows the ad from its load callback. Replies go back through
 * moduleContext.success as JSON objects carrying status, event_type and info. Rewarded ads can
 * load and show in one call (jsmethod_show_jili), or in two: jsmethod_show_jili_fetch loads into
 * the static rewardedAd and jsmethod_show_jili_show later shows it, so fetch must come first.
 */
package com.cynovio.jike_admob_aar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModule extends UZModule {

    /**
     * Non-null while an alert is on screen; jsmethod_showAlert uses it as a guard so that only one
     * dialog exists at a time.
     */
    private AlertDialog.Builder mAlert;
    /**
     * Replaced on every jsmethod_show_cp call; its load listener reads this field when the load
     * completes.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Static, so jsmethod_show_jili_show shows what the last fetch loaded. A shown ad cannot load
     * again, so every fetch creates a new one with its own pos_id.
     */
    private static RewardedAd rewardedAd;
    public APIModule(UZWebView webView) {
        super(webView);
    }

    /*
     * 读取参数 appKey，目前未被使用
     * */
    public void jsmethod_init_sdk(UZModuleContext moduleContext) {
        String appKey = moduleContext.optString("appKey");
    }
    /*
     * 弹框popup
     * */
    public void jsmethod_showAlert(final UZModuleContext moduleContext){
        // A second call made while the dialog is still open returns without any reply.
        if(mAlert!=null){
            return;
        }
        String msg = moduleContext.optString("msg");

        mAlert = new AlertDialog.Builder(context());
        mAlert.setTitle("这是标题");
        mAlert.setMessage(msg);
        // Not cancelable, so the positive button is the only way to close the dialog, and that
        // handler is the only place that resets mAlert to null.
        mAlert.setCancelable(false);

        mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the guard here lets the next jsmethod_showAlert call open a new dialog.
                mAlert = null;
                JSONObject ret = new JSONObject();
                try {
                    ret.put("buttonIndex", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The single reply is always buttonIndex 1, because the dialog has only one
                // button.
                moduleContext.success(ret, true);
            }
        });

        mAlert.show();
    }
    /**
     * Loads a native ad and inserts it into the window only after it arrives. On a load failure
     * the code only logs, so nothing is added and no reply is sent.
     */
    public void jsmethod_show_ys(final UZModuleContext moduleContext){

        JSONObject rect = moduleContext.optJSONObject("rect");//获取高宽以及相对于父页面的位置参数
        // A missing rect becomes an empty object, so every optInt below falls back to its default.
        if(rect == null){
            rect = new JSONObject();
        }
        final int x = rect.optInt("x", 0);
        final int y = rect.optInt("y", 0);

        // Width defaults to MATCH_PARENT and height to 300. For example, rect {x:10} gives a
        // full-width, 300-high ad with a left margin of 10 and a top margin of 0.
        final int w = rect.optInt("w", RelativeLayout.LayoutParams.MATCH_PARENT);
        final int h = rect.optInt("h", 300);

        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed", true);

        boolean needVerScroll = moduleContext.optBoolean("needVerScroll", true);

        String posId = moduleContext.optString("pos_id","");
        // "1" selects the small template, and any other value (such as "2" or "") selects the
        // medium one.
        final String style = moduleContext.optString("style","1");

        AdLoader adLoader = new AdLoader.Builder(context(), posId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        Log.d("dgw_ys", "onUnifiedNativeAdLoaded：");
                        // A fresh container is inflated for each loaded ad, so repeated calls add
                        // separate views.
                        int id = UZResourcesIDFinder.getResLayoutID("mo_zygooglead_activity_container");
                        RelativeLayout adContainer = (RelativeLayout) View.inflate(moduleContext.getContext(), id, null);
                        TemplateView adTemplateView = null;
                        if(style.equals("1")){
                            adTemplateView = adContainer.findViewById(UZResourcesIDFinder.getResIdID("mo_zygooglead_container_small"));

                        }else{
                            adTemplateView = adContainer.findViewById(UZResourcesIDFinder.getResIdID("mo_zygooglead_container_medium"));
                        }
                        adTemplateView.setVisibility(View.VISIBLE);
                        adTemplateView.setNativeAd(unifiedNativeAd);
                        // The size and position come from the rect read when the call was made,
                        // not when the ad loaded.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                        lp.leftMargin = x;
                        lp.topMargin = y;
                        insertViewToCurWindow(adContainer, lp, fixedOn, fixed, needVerScroll);

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("dgw_ys", "onAdFailedToLoad："+errorCode);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Adds a standard BANNER-size AdView at x/y with the given w/h. The view is inserted before
     * the request completes, so the space is taken even if the load fails.
     */
    public void jsmethod_show_hf(final UZModuleContext moduleContext){
        int x = moduleContext.optInt("x",0);//相对于父页面容器的x坐标
        int y = moduleContext.optInt("y",0);//y坐标
        int w = moduleContext.optInt("w");//宽度
        int h = moduleContext.optInt("h");//高度
        String posId = moduleContext.optString("pos_id");

        AdView adView = new AdView(context());//创建对象
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(posId);
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.d("dgw", "jsmethod_show_hf"+w+h);
        // w and h have no explicit default here, unlike x and y.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,h);
        lp.leftMargin = x;
        lp.topMargin = y;

        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed",true);

        insertViewToCurWindow(adView, lp, fixedOn, fixed);// 将广告添加到原生窗口中
        adView.loadAd(adRequest);
    /*
        * 设置广告监听，外部无需使用
        * */
        adView.setAdListener(new AdListener() {//加载广告事件监听
            // 广告加载成功回调
            @Override
            public void onAdLoaded() {
                Log.d("dgw_hf","onAdLoaded");
            }

            // 广告点击回调
            @Override
            public void onAdClicked() {
            }

            // 广告加载失败回调
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("dgw_hf","onAdFailedToLoad:"+i);
            }

            // 广告页面关闭事件回调
            @Override
            public void onAdClosed() {
            }

            // 广告打开回调
            @Override
            public void onAdOpened() {

            }
        });
    }

    /**
     * Creates a new interstitial on every call and shows it as soon as it loads. Failures are only
     * logged, and no reply is sent to the script.
     */
    public void jsmethod_show_cp(final UZModuleContext moduleContext){
        String posId = moduleContext.optString("pos_id");
        Log.d("dgw","jsmethod_show_cp");
        mInterstitialAd =new InterstitialAd(context());
        mInterstitialAd.setAdUnitId(posId);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("dgw","onAdLoaded");
                // Showing from onAdLoaded guarantees the ad is loaded at the moment show is
                // called.
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("dgw_onAdFailedToLoad",""+i);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });

    }

    /**
     * Shows the rewarded ad loaded by jsmethod_show_jili_fetch and forwards each display event to
     * the same callback.
     */
    public void jsmethod_show_jili_show(final UZModuleContext moduleContext){
        // A single JSON object is reused for every event; each event overwrites event_type and
        // info, while status stays 1.
        final JSONObject ret = new JSONObject();
        try {
            ret.put("status", 1);
            ret.put("event_type", "");
            ret.put("info", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also true while a fetch is still in progress, because fetch assigns the new, unloaded ad
        // before its load finishes.
        if(rewardedAd == null || !rewardedAd.isLoaded()){
            Log.d("dgw","rewardedAd 没有被加载:"+(rewardedAd == null)+"#"+(rewardedAd != null && rewardedAd.isLoaded())) ;
            try {
                ret.put("event_type", "onRewardedAdFailedToShow");
                // The flags read null#loaded. For example, "true#false" means nothing was fetched,
                // and "false#false" means an ad exists but has not finished loading.
                ret.put("info", "rewardedAd 没有被加载:"+(rewardedAd == null)+"#"+(rewardedAd != null && rewardedAd.isLoaded()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns at once, so no show is attempted.
            moduleContext.success(ret, false);
            return ;
        }
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                // Ad opened.
                Log.d("dgw","jsmethod_show_jili_onRewardedAdOpened");
                try {
                    ret.put("event_type", "onRewardedAdOpened");
                    ret.put("info", "激励广告开始成功展示！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onRewardedAdClosed() {
                // Ad closed.
                Log.d("dgw","jsmethod_show_jili_onRewardedAdClosed");
                try {
                    ret.put("event_type", "onRewardedAdClosed");
                    ret.put("info", "激励广告被关闭！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Closing is the only event replied with true, the same flag the alert uses for
                // its single final reply; opened, earned and failed use false.
                moduleContext.success(ret, true);
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // User earned reward.
                Log.d("dgw","jsmethod_show_jili_onUserEarnedReward");
                try {
                    ret.put("event_type", "onUserEarnedReward");
                    ret.put("info", "激励广告观看成功完毕,可以获得奖励！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                // Ad failed to display.
                Log.d("dgw","jsmethod_show_jili_onRewardedAdFailedToShow");
                try {
                    ret.put("event_type", "onRewardedAdFailedToShow");
                    ret.put("info", "激励广告获取成功,展示失败:"+errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        // context() must be an Activity, or this cast throws ClassCastException.
        rewardedAd.show((Activity) context(), adCallback);
    }

    /*
     * 激励类广告加载
     * */
    public void jsmethod_show_jili_fetch(final UZModuleContext moduleContext){
        // The ad is bound to this pos_id when it is constructed, so showing it uses whatever unit
        // the last fetch named.
        String posId = moduleContext.optString("pos_id");
        Log.d("dgw","jsmethod_show_jili_fetch");
        final JSONObject ret = new JSONObject();
        try {
            ret.put("status", 1);
            ret.put("event_type", "");
            ret.put("info", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Assigned before loadAd, so a show call made during loading finds an ad whose isLoaded()
        // is false.
        rewardedAd = new RewardedAd(context(),
                posId);
         RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
             @Override
             public void onRewardedAdLoaded() {
                 try {
                     ret.put("event_type", "onRewardedAdLoaded");
                     ret.put("info", "激励广告获取成功");
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                 // Replies with false so the callback can also receive later events.
                 moduleContext.success(ret, false);
                 Log.d("dgw","jsmethod_show_jili_onRewardedAdLoaded");
             }

             @Override
             public void onRewardedAdFailedToLoad(int errorCode) {
                 Log.d("dgw","jsmethod_onRewardedAdFailedToLoad:"+errorCode);
                 try {
                     ret.put("event_type", "onRewardedAdFailedToLoad");
                     ret.put("info", "激励广告获取失败"+errorCode);
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                 moduleContext.success(ret, false);
             }
         };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

    }
    /**
     * Loads and shows in one step. The callback first gets onRewardedAdLoaded, then the display
     * events from the inner RewardedAdCallback, all written into the same ret object.
     */
    public void jsmethod_show_jili(final UZModuleContext moduleContext){
        String posId = moduleContext.optString("pos_id");
        Log.d("dgw","jsmethod_show_jili");
        final JSONObject ret = new JSONObject();
        try {
            ret.put("status", 1);
            ret.put("event_type", "");
            ret.put("info", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This also replaces the ad that jsmethod_show_jili_show would display.
        rewardedAd = new RewardedAd(context(),
                posId);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                try {
                    ret.put("event_type", "onRewardedAdLoaded");
                    ret.put("info", "激励广告获取成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The loaded reply is sent before show is called, so the script sees
                // onRewardedAdLoaded before onRewardedAdOpened.
                moduleContext.success(ret, false);
                Log.d("dgw","jsmethod_show_jili_onRewardedAdLoaded");
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        Log.d("dgw","jsmethod_show_jili_onRewardedAdOpened");
                        try {
                            ret.put("event_type", "onRewardedAdOpened");
                            ret.put("info", "激励广告开始成功展示！");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        Log.d("dgw","jsmethod_show_jili_onRewardedAdClosed");
                        try {
                            ret.put("event_type", "onRewardedAdClosed");
                            ret.put("info", "激励广告被关闭！");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // User earned reward.
                        Log.d("dgw","jsmethod_show_jili_onUserEarnedReward");
                        try {
                            ret.put("event_type", "onUserEarnedReward");
                            ret.put("info", "激励广告观看成功完毕,可以获得奖励！");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        Log.d("dgw","jsmethod_show_jili_onRewardedAdFailedToShow");
                        try {
                            ret.put("event_type", "onRewardedAdFailedToShow");
                            ret.put("info", "激励广告获取成功,展示失败:"+errorCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }
                };
                // As in jsmethod_show_jili_show, context() must be an Activity.
                rewardedAd.show((Activity) context(), adCallback);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.d("dgw","jsmethod_onRewardedAdFailedToLoad:"+errorCode);
                try {
                    ret.put("event_type", "onRewardedAdFailedToLoad");
                    ret.put("info", "激励广告获取失败"+errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

    }
}
