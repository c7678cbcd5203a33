// Stand-in for the viewability SDK's JSON helpers for view states.
package com.viewability.measurement.sdk.core.util;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
  public static void addChild(JSONObject parent, JSONObject child) {
    parent.optJSONArray("childViews").put(child);
  }

  public static void putId(JSONObject state, String id) {
    try {
      state.put("adSessionId", id);
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static void putIds(JSONObject state, Collection<String> ids) {
    try {
      state.put("isFriendlyObstructionFor", new JSONArray(ids));
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /** Drops the empty child lists of a finished tree, so leaves carry none. */
  public static void finalizeState(JSONObject state) {
    JSONArray children = state.optJSONArray("childViews");
    if (children.length() == 0) {
      state.remove("childViews");
    }
    for (int i = 0; i < children.length(); i++) {
      finalizeState(children.optJSONObject(i));
    }
  }
}
