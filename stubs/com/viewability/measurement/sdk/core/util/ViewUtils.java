// Stand-in for the viewability SDK's view helpers.
package com.viewability.measurement.sdk.core.util;

import android.view.View;

public final class ViewUtils {
  public static boolean isVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }
}
