/*
 * Runs the impression tracker in a Robolectric activity the way a hosting ad SDK would. A banner
 * and a close button are laid out on screen and registered in a_2's maps, along with an ad view
 * that is never attached. The example starts the tracker's updates, lets one second of main-looper
 * time pass, stops and tears down, then prints how many states ImpressionTransport collected.
 * Nothing is asserted.
 */
package com.b.a.a.a.impression;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.j.a_2;
import com.viewability.measurement.sdk.core.impression.transport.ImpressionTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the ad SDK hosting the tracker does: shows an ad, registers it, and tracks it for a second. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionExample {
  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout screen = new FrameLayout(activity);
    TextView banner = new TextView(activity);
    banner.setText("Ad");
    // 300 by 50 at the bottom; the 50 by 50 close button sits in the bottom-right corner, over the
    // banner.
    screen.addView(banner, new FrameLayout.LayoutParams(300, 50, Gravity.BOTTOM));
    Button close = new Button(activity);
    screen.addView(close, new FrameLayout.LayoutParams(50, 50, Gravity.BOTTOM | Gravity.END));
    activity.setContentView(screen);
    a_2.adViews.put(banner, "banner-1");
    // Listed for session banner-1 only, so it counts as an obstruction of that session alone.
    a_2.obstructions.put(close, new ArrayList<>(Collections.singletonList("banner-1")));
    // Loaded but not shown yet: its session gets the bare screen state.
    a_2.adViews.put(new TextView(activity), "interstitial-2");

    System.out.println("States the transport received:");
    ImpressionTracker.startUpdates();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    ImpressionTracker.stop();
    ImpressionTracker.getInstance().tearDown();
    // Runs the work the teardown posted before the count is printed.
    ShadowLooper.idleMainLooper();
    System.out.println(ImpressionTransport.sent.size() + " states in one second");
  }
}
