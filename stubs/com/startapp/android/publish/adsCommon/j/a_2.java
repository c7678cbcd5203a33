// Stand-in for the viewability SDK (ad SDK side): the ad-view cache. The host registers views in the static maps.
package com.startapp.android.publish.adsCommon.j;

import android.view.View;

import com.b.a.a.a.impression.ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class a_2 {
  /** Ad views with their session ids. */
  public static final Map<View, String> adViews = new LinkedHashMap<>();
  /** Friendly obstructions with the sessions they may cover. */
  public static final Map<View, ArrayList<String>> obstructions = new HashMap<>();
  public static final Set<View> ignored = new HashSet<>();

  private final Map<View, String> shown = new HashMap<>();
  private final ArrayList<String> treeSessions = new ArrayList<>();
  private final ArrayList<String> bareSessions = new ArrayList<>();
  private View found;

  /** Sessions whose ad view is in a window want the view tree; the others only the screen. */
  public void d() {
    for (Map.Entry<View, String> entry : adViews.entrySet()) {
      if (entry.getKey().isAttachedToWindow()) {
        shown.put(entry.getKey(), entry.getValue());
        treeSessions.add(entry.getValue());
      }
      else {
        bareSessions.add(entry.getValue());
      }
    }
  }

  public ArrayList<String> b() {
    return treeSessions;
  }

  public ArrayList<String> c() {
    return bareSessions;
  }

  public int c(View view) {
    return ignored.contains(view) ? ViewType.IGNORED : ViewType.VIEW;
  }

  public String a(View view) {
    found = view;
    return shown.get(view);
  }

  public ArrayList<String> b(View view) {
    return obstructions.get(view);
  }

  /** The ad view just placed in the tree leaves this pass's cache. */
  public void f() {
    shown.remove(found);
  }

  public void e() {
    shown.clear();
    treeSessions.clear();
    bareSessions.clear();
  }
}
