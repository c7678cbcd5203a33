/*
 * Passes impression states to a transport as JSON messages holding the session ids, the time, a
 * bare flag and the state. sendState drops a state whose text equals the last one it passed on, so
 * a repeated tree goes out once until reset() clears that memory. sendBareState skips the check
 * and leaves the memory as it is.
 */
package com.b.a.a.a.impression;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.viewability.measurement.sdk.core.impression.transport.ImpressionTransport;

/**
 * Hands states to the transport. A view tree equal to the last one sent is not sent again
 * until reset() forgets it; bare states always go.
 */
public final class ImpressionSender {
  private final ImpressionTransport transport;
  /**
   * Text of the last tree that sendState passed on; null before the first send and after reset().
   */
  private String lastState;

  public ImpressionSender(ImpressionTransport transport) {
    this.transport = transport;
  }

  public void sendBareState(JSONObject state, Collection<String> ids, double time) {
    send(state, ids, time, true);
  }

  public void sendState(JSONObject state, Collection<String> ids, double time) {
    String text = state.toString();
    if (!text.equals(this.lastState)) {
      this.lastState = text;
      send(state, ids, time, false);
    }
  }

  public void reset() {
    this.lastState = null;
  }

  private void send(JSONObject state, Collection<String> ids, double time, boolean bare) {
    Map<String, Object> message = new HashMap<>();
    message.put("sessions", ids);
    message.put("time", time);
    message.put("bare", bare);
    message.put("state", state);
    this.transport.send(new JSONObject(message));
  }
}
