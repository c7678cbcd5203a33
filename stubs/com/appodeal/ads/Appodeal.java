// Stand-in for the Appodeal ad SDK, no network: an ad type counts as loaded once initialize asked for
// it with autoCache on. Ad types: 3 interstitial, 4 banner, 64 banner view, 128 rewarded video.
package com.appodeal.ads;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.appodeal.ads.utils.Log;

public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static int loaded;
    private static boolean testing;
    private static boolean wideBanners;
    private static Log.LogLevel logLevel = Log.LogLevel.none;
    private static RewardedVideoCallbacks videoCallbacks;
    private static BannerView bannerView;

    // The stand-in checks no permissions, so there is nothing to turn off.
    public static void disableLocationPermissionCheck() {}

    public static void disableWriteExternalStoragePermissionCheck() {}

    public static void setTesting(boolean testing) {
        Appodeal.testing = testing;
    }

    public static void setLogLevel(Log.LogLevel level) {
        logLevel = level;
    }

    public static void initialize(Activity activity, String appKey, int types, boolean autoCache) {
        loaded = autoCache ? types : 0;
        log("initialize " + appKey + ": types " + types + ", loaded " + loaded);
    }

    public static void set728x90Banners(boolean enabled) {
        wideBanners = enabled;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        videoCallbacks = callbacks;
    }

    /**
     * The callbacks argument is ignored, so no permission result ever reaches the caller. Appodeal
     * reports it through those callbacks.
     */
    public static void requestAndroidMPermissions(Activity activity, Object callbacks) {
        activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    public static void onResume(Activity activity, int types) {
        if (types == BANNER) {
            setBannerVisible(activity, true);
        }
    }

    public static boolean isLoaded(int types) {
        return (loaded & types) == types;
    }

    public static void show(Activity activity, int types) {
        log("show " + types);
        if (types == BANNER_VIEW) {
            setBannerVisible(activity, true);
        } else if (types == INTERSTITIAL && isLoaded(types)) {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView view = new TextView(activity);
            view.setText("Interstitial ad");
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(view);
            dialog.show();
        } else if (types == REWARDED_VIDEO && isLoaded(types) && videoCallbacks != null) {
            videoCallbacks.onRewardedVideoShown();
            videoCallbacks.onRewardedVideoFinished(0, "");
            videoCallbacks.onRewardedVideoClosed(true);
        }
    }

    public static void hide(Activity activity, int types) {
        if (types == BANNER) {
            setBannerVisible(activity, false);
        }
    }

    public static BannerView getBannerView(Activity activity) {
        if (bannerView == null || bannerView.getContext() != activity) {
            boolean wide = wideBanners && activity.getResources().getConfiguration().screenWidthDp >= 728;
            bannerView = new BannerView(activity, testing ? "Test ad" : "Ad", wide ? 90 : 50);
        }
        return bannerView;
    }

    // The banner view of this activity shows only while a banner is loaded.
    private static void setBannerVisible(Activity activity, boolean visible) {
        if (bannerView != null && bannerView.getContext() == activity) {
            bannerView.setVisibility(visible && isLoaded(BANNER) ? View.VISIBLE : View.GONE);
        }
    }

    private static void log(String message) {
        if (logLevel == Log.LogLevel.debug) {
            android.util.Log.d("Appodeal", message);
        }
    }
}
