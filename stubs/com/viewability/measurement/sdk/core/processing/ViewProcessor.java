// Stand-in for the viewability SDK's view processor: screen rectangles of views and walks of the view tree.
package com.viewability.measurement.sdk.core.processing;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewProcessor {
  public interface ChildVisitor {
    void visit(View view, ViewProcessor processor, JSONObject parentState);
  }

  private final Collection<View> roots;

  public ViewProcessor(Collection<View> roots) {
    this.roots = roots;
  }

  /** The view's rectangle on screen; a null view stands for the screen itself. */
  public JSONObject getState(View view) {
    Map<String, Object> state = new HashMap<>();
    int[] xy = new int[2];
    if (view == null) {
      DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
      state.put("width", metrics.widthPixels);
      state.put("height", metrics.heightPixels);
    }
    else {
      view.getLocationOnScreen(xy);
      state.put("width", view.getWidth());
      state.put("height", view.getHeight());
    }
    state.put("x", xy[0]);
    state.put("y", xy[1]);
    state.put("childViews", new JSONArray());
    return new JSONObject(state);
  }

  /** Visits the children of a view group, or with root the root views of the app's windows. */
  public void iterateChildren(View view, JSONObject state, ChildVisitor visitor, boolean root) {
    if (root) {
      for (View child : roots) {
        visitor.visit(child, this, state);
      }
    }
    else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        visitor.visit(group.getChildAt(i), this, state);
      }
    }
  }
}
