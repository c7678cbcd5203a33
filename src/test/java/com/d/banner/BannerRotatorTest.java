/*
 * Drives BannerRotator under Robolectric and moves the main looper's clock by hand, so every delay
 * the rotator posts can be checked to the millisecond. Each rotator is made through start, which
 * calls init with a listener that stores its flag in closed and then shows the banner in
 * container. The tests cover the rotation timing, pausing and resuming, moving to another
 * container and hiding, the close report from a rewarded video, and a null app key.
 */
package com.d.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerRotatorTest {
    private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private FrameLayout container = new FrameLayout(activity);
    /**
     * Written only by the listener given to init; the rewarded-video test clears it before
     * building the second rotator, so any true seen after that comes from the second one.
     */
    private boolean closed;

    private BannerRotator start(String appKey, boolean autoCache) {
        BannerRotator ads = new BannerRotator(appKey, autoCache, false, false);
        ads.init(activity, end -> closed = end);
        ads.showBanner(activity, container);
        return ads;
    }

    private String shown(FrameLayout layout) {
        if (layout.getChildCount() == 0) {
            return "none";
        }
        View view = layout.getChildAt(0);
        // A child that exists but is not VISIBLE reads as "hidden", which is different from
        // "none". The cast expects the first child to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "hidden";
    }

    private void after(long ms) {
        // Runs the main-looper tasks that fall due within ms of virtual time, so posted delays
        // fire without any real waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void rotatesStopsOnPauseAndLeaves() {
        BannerRotator ads = start("key", true);
        assertEquals("Ad", shown(container));
        after(29999);
        assertEquals("Ad", shown(container));
        // One more millisecond makes 30 000 ms, and the banner swaps to the fallback.
        after(1);
        assertEquals("Fallback ad", shown(container));
        // The fallback stays for 15 000 ms before the main banner comes back.
        after(15000);
        assertEquals("Ad", shown(container));
        ads.pause();
        // A paused rotator lets a full minute pass without swapping.
        after(60000);
        assertEquals("Ad", shown(container));
        ads.resume(activity);
        // Resuming starts a new 30 000 ms count: 29 999 ms after resume the first banner is still
        // shown.
        after(29999);
        assertEquals("Ad", shown(container));
        after(1);
        assertEquals("Fallback ad", shown(container));

        FrameLayout other = new FrameLayout(activity);
        // The banner moves to the new container and leaves the old one empty.
        ads.showBanner(activity, other);
        assertEquals("none", shown(container));
        assertEquals("Ad", shown(other));
        ads.hideBanner(activity);
        after(60000);
        assertEquals("none", shown(other));
    }

    @Test
    public void checksAgainAfterFiveSecondsWhenNothingIsReady() {
        start("key", false);
        // With autoCache off, Appodeal.initialize marks nothing as loaded, so the banner is in
        // place but not visible.
        assertEquals("hidden", shown(container));
        after(4999);
        assertEquals("hidden", shown(container));
        // The check repeats at 5 000 ms. By then the fallback view has become ready, which it does
        // on the looper's first turn, so the fallback is shown.
        after(1);
        assertEquals("Fallback ad", shown(container));
    }

    @Test
    public void rewardedVideoCloseReachesListenerAndNullKeyDoesNothing() {
        BannerRotator ads = start("key", true);
        // Appodeal.show fires the close callback at once with true, so closed is set before this
        // call returns.
        ads.showRewardedVideo(activity);
        assertTrue(closed);

        closed = false;
        container = new FrameLayout(activity);
        // With a null key no banner is added and nothing counts as loaded, so showing a video
        // never reaches the listener.
        BannerRotator none = start(null, true);
        assertEquals("none", shown(container));
        assertFalse(none.isInterstitialLoaded() || none.isRewardedVideoLoaded());
        none.showRewardedVideo(activity);
        assertFalse(closed);
    }
}
