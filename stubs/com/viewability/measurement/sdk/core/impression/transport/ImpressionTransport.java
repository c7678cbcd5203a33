// Stand-in for the viewability SDK's transport: it keeps every message sent and prints it.
package com.viewability.measurement.sdk.core.impression.transport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImpressionTransport {
  public static final List<JSONObject> sent = new ArrayList<>();

  public void send(JSONObject message) {
    sent.add(message);
    System.out.println(message);
  }
}
