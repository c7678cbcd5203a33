// Stand-in for the viewability SDK's clock: milliseconds of the device's uptime clock.
package com.viewability.measurement.sdk.core;

import android.os.SystemClock;

public final class Clock {
  public static double now() {
    return SystemClock.uptimeMillis();
  }
}
