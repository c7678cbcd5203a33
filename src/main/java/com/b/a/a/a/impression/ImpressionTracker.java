/*
 * Drives a repeating viewability refresh on the main looper: startUpdates posts one update
 * immediately, then periodicTask posts another update and re-posts itself every 200 ms until
 * cancelUpdates clears updateHandler. Each update walks the view tree through the ViewProcessor,
 * with this object as the child visitor that adds each visible, non-ignored view to a JSON state
 * tree, and hands the result to the ImpressionSender. All mutable state sits in the one static
 * instance shared by the static runnables.
 */
package com.b.a.a.a.impression;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.startapp.android.publish.adsCommon.g.f;
import com.startapp.android.publish.adsCommon.j.a_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.viewability.measurement.sdk.core.Clock;
import com.viewability.measurement.sdk.core.impression.transport.ImpressionTransport;
import com.viewability.measurement.sdk.core.processing.ViewProcessor;
import com.viewability.measurement.sdk.core.util.JsonUtils;
import com.viewability.measurement.sdk.core.util.ViewUtils;

public final class ImpressionTracker
  implements ViewProcessor.ChildVisitor
{
  private static ImpressionTracker instance = new ImpressionTracker();
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Non-null only while updates are scheduled; periodicTask checks it on every tick, so clearing
   * it in cancelUpdates ends the loop even if a tick is already queued.
   */
  private static Handler updateHandler = null;
  private static final Runnable periodicTask = new Runnable() {
    @Override
    public final void run() {
      if (ImpressionTracker.updateHandler != null) {
        ImpressionTracker.updateHandler.post(ImpressionTracker.updateTask);
        ImpressionTracker.updateHandler.postDelayed(ImpressionTracker.periodicTask, 200L);
      }
    }
  };

  private static final Runnable updateTask = new Runnable() {
    @Override
    public final void run() {
      ImpressionTracker tracker = getInstance();
      // viewCount restarts at zero for each walk; visit adds one per view it attaches to the tree.
      tracker.viewCount = 0;
      tracker.lastUpdateTime = Clock.now();
      tracker.viewabilityTracker.d();
      double time = Clock.now();
      ViewProcessor processor = tracker.builderProvider.a();
      JSONObject state;
      if (tracker.viewabilityTracker.c().size() > 0) {
        // This path sends only the root state from getState(null), with no child traversal.
        state = processor.getState(null);
        tracker.sender.sendBareState(state, tracker.viewabilityTracker.c(), time);
      }
      if (tracker.viewabilityTracker.b().size() > 0) {
        state = processor.getState(null);
        // Passing ROOT makes traverse tell iterateChildren that this is the top-level call; visit
        // then recurses through traverse for each non-leaf child.
        tracker.traverse(null, processor, state, ViewType.ROOT);
        JsonUtils.finalizeState(state);
        tracker.sender.sendState(state, tracker.viewabilityTracker.b(), time);
      }
      else {
        // When b() is empty no tree is built and the sender is reset instead of being sent a
        // state.
        tracker.sender.reset();
      }
      tracker.viewabilityTracker.e();
      Clock.now();
      if (tracker.pending.size() > 0) {
        for (Object item : tracker.pending) {
        }
      }
    }
  };

  private double lastUpdateTime;
  private List<Object> pending = new ArrayList<>();

  private a_2 viewabilityTracker = new a_2();
  private f builderProvider = new f();
  private ImpressionSender sender = new ImpressionSender(new ImpressionTransport());
  private int viewCount;

  ImpressionTracker() {
  }

  public static ImpressionTracker getInstance() {
    return instance;
  }

  public static void startUpdates()
  {
    if (updateHandler == null) {
      updateHandler = new Handler(Looper.getMainLooper());
      updateHandler.post(updateTask);
      updateHandler.postDelayed(periodicTask, 200L);
    }
  }

  public final void tearDown() {
    cancelUpdates();
    this.pending.clear();
    // The reset is posted to the main looper, the same thread updateTask runs on, so it waits
    // behind messages already queued there.
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        ImpressionTracker.this.sender.reset();
      }
    });
  }

  @Override
  public final void visit(View view, ViewProcessor processor, JSONObject parentState)
  {
    // An invisible view is skipped together with its whole subtree.
    if (!ViewUtils.isVisible(view)) {
      return;
    }
    int type = this.viewabilityTracker.c(view);
    if (type == ViewType.IGNORED) {
      return;
    }
    JSONObject childState = processor.getState(view);
    JsonUtils.addChild(parentState, childState);

    String sessionId = this.viewabilityTracker.a(view);
    int leaf = 0;
    // A view for which a(view) gives an id is a leaf: its id is written and its children are not
    // walked. Otherwise any ids from b(view) are attached and recursion continues with this view's
    // type.
    if (sessionId != null)
    {
      leaf = 1;
      JsonUtils.putId(childState, sessionId);
      this.viewabilityTracker.f();
    }

    if (leaf == 0) {
      ArrayList<String> ids = this.viewabilityTracker.b(view);
      if (ids != null)
      {
        JsonUtils.putIds(childState, ids);
      }
      traverse(view, processor, childState, type);
    }
    this.viewCount += 1;
  }

  private void traverse(View view, ViewProcessor processor, JSONObject state, int type) {
    processor.iterateChildren(view, state, this, type == ViewType.ROOT);
  }


  public static void stop() {
    cancelUpdates();
  }

  private static void cancelUpdates() {
    if (updateHandler != null) {
      // Only periodicTask is removed, so an updateTask already posted still runs once.
      updateHandler.removeCallbacks(periodicTask);
      updateHandler = null;
    }
  }
}
