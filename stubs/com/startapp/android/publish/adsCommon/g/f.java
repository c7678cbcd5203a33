// Stand-in for the viewability SDK (ad SDK side): a view processor over the windows that show registered ad views.
package com.startapp.android.publish.adsCommon.g;

import android.view.View;

import com.startapp.android.publish.adsCommon.j.a_2;
import com.viewability.measurement.sdk.core.processing.ViewProcessor;

import java.util.LinkedHashSet;

public class f {
  public ViewProcessor a() {
    LinkedHashSet<View> roots = new LinkedHashSet<>();
    for (View view : a_2.adViews.keySet()) {
      if (view.isAttachedToWindow()) {
        roots.add(view.getRootView());
      }
    }
    return new ViewProcessor(roots);
  }
}
