/*
 * Tests the impression tracker against a Robolectric activity whose content holds one registered
 * ad group, "s1", with two text views. Each test first clears the static maps and
 * ImpressionTransport.sent and tears the tracker down afterwards, so tests don't leak into each
 * other. update runs one start-stop cycle and flattens one sent message's state tree with nodes,
 * and find returns the first node that carries a key. The tests cover what the tree holds, that
 * stop ends the periodic updates, and that the teardown's reset comes after an update that was
 * already queued.
 */
package com.b.a.a.a.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.j.a_2;
import com.viewability.measurement.sdk.core.impression.transport.ImpressionTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {
  /**
   * The same list the transport appends to; setUp clears it.
   */
  private final List<JSONObject> sent = ImpressionTransport.sent;
  private Activity activity;
  private FrameLayout content;

  @Before
  public void setUp() {
    sent.clear();
    a_2.adViews.clear();
    a_2.obstructions.clear();
    a_2.ignored.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    content = new FrameLayout(activity);
    FrameLayout ad = group(2);
    a_2.adViews.put(ad, "s1");
    activity.setContentView(content);
    // Lets layout and posted work finish before any test reads the tree.
    ShadowLooper.idleMainLooper();
  }

  @After
  public void tearDown() {
    ImpressionTracker.getInstance().tearDown();
    // Runs the teardown's posted work so the next test starts clean.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void treeHoldsVisibleViewsAdLeavesAndObstructions() throws Exception {
    Button close = new Button(activity);
    content.addView(close);
    a_2.obstructions.put(close, new ArrayList<>(Collections.singletonList("s1")));
    FrameLayout hidden = group(2);
    FrameLayout skipped = group(2);
    // The first tree shows the close button and both extra groups.
    List<JSONObject> first = update(0);
    JSONObject ad = find(first, "adSessionId");
    assertEquals("s1", ad.getString("adSessionId"));
    // The ad's own two children are not listed under it; the ad is a leaf.
    assertFalse(ad.has("childViews"));
    assertEquals("[\"s1\"]", find(first, "isFriendlyObstructionFor").getJSONArray("isFriendlyObstructionFor").toString());

    hidden.setVisibility(View.INVISIBLE);
    a_2.ignored.add(skipped);
    // Hiding one group and ignoring the other drops 6 nodes: each group plus its two children.
    assertEquals(first.size() - 6, update(1).size());
  }

  @Test
  public void stopEndsThe200msChain() throws Exception {
    // Registered but never attached, so each update sends one message marked bare for it.
    a_2.adViews.put(new View(activity), "s2");
    ImpressionTracker.startUpdates();
    ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
    ImpressionTracker.stop();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    int bare = 0;
    for (JSONObject message : sent) {
      bare += message.getBoolean("bare") ? 1 : 0;
    }
    // With the 200 ms chain, 450 ms covers updates at 0, 200 and 400; none follow stop, so there
    // are 3.
    assertEquals(3, bare);
  }

  @Test
  public void tearDownResetsSenderAfterQueuedUpdate() {
    ImpressionTracker.startUpdates();
    ImpressionTracker.getInstance().tearDown();
    ShadowLooper.idleMainLooper();
    // The same tree again: sent only because the reset came after the queued update.
    ImpressionTracker.startUpdates();
    ImpressionTracker.stop();
    ShadowLooper.idleMainLooper();
    // One message from the first start and one from the second.
    assertEquals(2, sent.size());
  }

  private FrameLayout group(int children) {
    FrameLayout group = new FrameLayout(activity);
    for (int i = 0; i < children; i++) {
      group.addView(new TextView(activity));
    }
    content.addView(group);
    return group;
  }

  private List<JSONObject> update(int message) throws Exception {
    ImpressionTracker.startUpdates();
    ImpressionTracker.stop();
    ShadowLooper.idleMainLooper();
    // message picks the update within a test: 0 for the first, 1 for the second.
    return nodes(sent.get(message).getJSONObject("state"), new ArrayList<JSONObject>());
  }

  private static List<JSONObject> nodes(JSONObject state, List<JSONObject> out) {
    out.add(state);
    JSONArray children = state.optJSONArray("childViews");
    // optJSONArray returns null on a leaf, which ends the recursion there.
    for (int i = 0; children != null && i < children.length(); i++) {
      nodes(children.optJSONObject(i), out);
    }
    return out;
  }

  private static JSONObject find(List<JSONObject> nodes, String key) {
    for (JSONObject node : nodes) {
      if (node.has(key)) {
        return node;
      }
    }
    // null when no node has the key.
    return null;
  }
}
