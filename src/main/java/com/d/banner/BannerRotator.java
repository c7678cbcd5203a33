/*
 * Wraps the Appodeal ads library behind an app key; with a null key every public method returns at
 * once, or returns false. showBanner builds two candidate views, an Appodeal banner and a
 * FallbackBannerView, and rotateTask puts one at a time into the container, preferring the next
 * one that is ready, then reschedules itself on the handler. hideBanner, pause and resume stop or
 * restart that cycle. A rewarded video close is reported to the VideoClosedListener passed to
 * init.
 */
package com.d.banner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.utils.Log;
import com.ads.fallback.FallbackBannerView;

public class BannerRotator {

    private String appKey;
    private boolean autoCache;
    private boolean testMode;
    private boolean logEnabled;
    private Handler handler;
    private View[] banners;
    private Activity activity;
    private ViewGroup container;
    private VideoClosedListener callback;

    public BannerRotator(String appKey, boolean autoCache, boolean testMode, boolean logEnabled) {
        this.appKey = appKey;
        this.autoCache = autoCache;
        this.testMode = testMode;
        this.logEnabled = logEnabled;

        // Handler() binds to the looper of the constructing thread, so rotateTask runs there and
        // the rotator must be built on the UI thread because that task adds and removes views.
        handler = new Handler();
    }

    public void init(Activity activity, VideoClosedListener callback) {
        if (appKey == null) {
            return;
        }

        this.callback = callback;

        Appodeal.disableLocationPermissionCheck();
        Appodeal.disableWriteExternalStoragePermissionCheck();

        Appodeal.setTesting(testMode);
        Appodeal.setLogLevel(logEnabled ? Log.LogLevel.debug : Log.LogLevel.none);
        // The ad types are OR-ed into one bitmask; autoCache is passed straight through.
        Appodeal.initialize(activity, appKey, Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO, autoCache);

        Appodeal.set728x90Banners(true);
        Appodeal.setRewardedVideoCallbacks(videoCallbacks);

        // Runtime permissions exist only from API 23 (M); on older releases the permission is
        // granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Appodeal.requestAndroidMPermissions(activity, null);
            }
        }
    }

    public void resume(Activity activity) {
        if (appKey == null) {
            return;
        }
        // Rotation restarts only while a banner is shown, and the first rotation after resume
        // waits 30 s instead of running at once.
        if (container != null && banners != null) {
            Appodeal.onResume(activity, Appodeal.BANNER);
            handler.postDelayed(rotateTask, 30 * 1000);
        }
    }

    public void pause() {
        if (appKey == null) {
            return;
        }
        handler.removeCallbacks(rotateTask);
    }

    public boolean isInterstitialLoaded() {
        if (appKey == null) {
            return false;
        }
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    public void showInterstitial(Activity activity) {
        if (appKey == null) {
            return;
        }
        Appodeal.show(activity, Appodeal.INTERSTITIAL);
    }

    public boolean isRewardedVideoLoaded() {
        if (appKey == null) {
            return false;
        }
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    public void showRewardedVideo(Activity activity) {
        if (appKey == null) {
            return;
        }
        Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
    }

    public void showBanner(Activity activity, ViewGroup container) {
        if (appKey == null) {
            return;
        }
        // Hiding first removes the previous views and cancels rotation, so a second showBanner
        // does not leave old views in a container.
        hideBanner(activity);
        this.activity = activity;
        this.container = container;
        banners = new View[] {Appodeal.getBannerView(activity), new FallbackBannerView(activity)};
        // Layout params are set only for a FrameLayout container: the Appodeal view wraps its
        // height and is centred vertically, while the fallback fills the container. Other
        // containers keep the views' default params.
        if (container instanceof FrameLayout) {
            for (View banner : banners) {
                boolean appodeal = (banner instanceof BannerView);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        appodeal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
                if (appodeal) {
                    params.gravity = Gravity.CENTER_VERTICAL;
                }
                banner.setLayoutParams(params);
            }
        }
        // Runs directly so the first banner appears without waiting for the handler.
        rotateTask.run();
    }

    public void hideBanner(Activity activity) {
        if (appKey == null) {
            return;
        }
        handler.removeCallbacks(rotateTask);
        Appodeal.hide(activity, Appodeal.BANNER);
        // When a different activity is passed, the banner is also hidden in the one it was last
        // shown in.
        if (this.activity != null && activity != this.activity) {
            Appodeal.hide(this.activity, Appodeal.BANNER);
        }
        if (container != null && banners != null) {
            for (View banner : banners) {
                container.removeView(banner);
            }
        }
        this.activity = null;
        this.container = null;
        this.banners = null;
    }

    private int index;
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Clearing pending copies first keeps at most one rotation scheduled, whether run
            // comes from showBanner or from the handler.
            handler.removeCallbacks(rotateTask);
            if (activity == null || container == null || banners == null) {
                return;
            }
            for (View banner : banners) {
                container.removeView(banner);
            }
            int length = banners.length;
            if (length == 0) {
                return;
            }
            if (index < 0 || index > length) {
                index = 0;
            }
            View block = banners[index];
            boolean show = false;
            long timeout = 5 * 1000;
            // At most length candidates are tried, starting from index. With two views, index 0,
            // the Appodeal banner not loaded and the fallback ready: i=0 moves index to 1, the
            // fallback is shown for 15 s, and index wraps back to 0. If neither is ready, index
            // wraps back to its start and that view is used with a 5 s retry.
            for (int i = 0; i < length; i++) {
                if (block instanceof BannerView) {
                    if (Appodeal.isLoaded(Appodeal.BANNER)) {
                        timeout = 30 * 1000;
                        show = true;
                        break;
                    }
                } else if (block instanceof FallbackBannerView) {
                    if (((FallbackBannerView) block).isReady()) {
                        timeout = 15 * 1000;
                        show = true;
                        break;
                    }
                }
                index = (index + 1) % length;
                block = banners[index];
            }
            // The chosen view is added even when nothing was ready; an Appodeal view also needs an
            // explicit show call to display.
            container.addView(block);
            if (block instanceof BannerView) {
                Appodeal.show(activity, Appodeal.BANNER_VIEW);
            }
            // Index advances only after a successful show, so the next rotation starts at the
            // other view, while a failed pass retries from the same position.
            if (show) {
                index = (index + 1) % length;
            }
            handler.postDelayed(rotateTask, timeout);
        }
    };

    private RewardedVideoCallbacks videoCallbacks = new RewardedVideoCallbacks() {
        @Override
        public void onRewardedVideoLoaded(boolean precache) {}

        @Override
        public void onRewardedVideoFailedToLoad() {}

        @Override
        public void onRewardedVideoShown() {}

        @Override
        public void onRewardedVideoFinished(double amount, String name) {}

        @Override
        public void onRewardedVideoClosed(boolean finished) {
            // Only the close event is forwarded; the finished flag is ignored and the listener
            // always receives true.
            callback.onClosed(true);
        }

        @Override
        public void onRewardedVideoExpired() {}

        @Override
        public void onRewardedVideoClicked() {}
    };

}
