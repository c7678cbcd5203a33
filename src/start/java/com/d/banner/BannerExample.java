/*
 * Calls a rotator built with a key, showing each ad kind only when its loaded check says so. It
 * then calls a rotator built with a null key, invoking every show method regardless, and prints
 * the dialogs and banner views that result. All results go to standard output; nothing is
 * asserted.
 */
package com.d.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Uses BannerRotator as a caller of this library would: interstitial, rewarded video, then a null key.
@RunWith(RobolectricTestRunner.class)
public class BannerExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prints each video close with its end flag; both rotators share it.
        VideoClosedListener listener = end -> System.out.println("listener: video closed, end = " + end);

        BannerRotator ads = new BannerRotator("example-key", true, true, false);
        ads.init(activity, listener);
        System.out.println("isInterstitialLoaded: " + ads.isInterstitialLoaded());
        if (ads.isInterstitialLoaded()) {
            ads.showInterstitial(activity);
            System.out.println("interstitial on screen: " + ShadowDialog.getLatestDialog().isShowing());
        }
        System.out.println("isRewardedVideoLoaded: " + ads.isRewardedVideoLoaded());
        if (ads.isRewardedVideoLoaded()) {
            ads.showRewardedVideo(activity);
        }

        System.out.println("with a null app key:");
        BannerRotator none = new BannerRotator(null, true, true, false);
        none.init(activity, listener);
        System.out.println("isInterstitialLoaded: " + none.isInterstitialLoaded());
        System.out.println("isRewardedVideoLoaded: " + none.isRewardedVideoLoaded());
        // Called without a loaded check, so the printed dialog and child counts below show what
        // these calls did.
        none.showInterstitial(activity);
        none.showRewardedVideo(activity);
        // Counts every dialog so far, including any shown by the first rotator.
        System.out.println("dialogs shown so far: " + ShadowDialog.getShownDialogs().size());
        FrameLayout container = new FrameLayout(activity);
        none.showBanner(activity, container);
        System.out.println("banners in the container after showBanner: " + container.getChildCount());
    }
}
