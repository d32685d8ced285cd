/*
 * Builds stored traffic data for widget tests in the same shape the refresh job stores it. store
 * also writes a token and a fetch time, so providers and the configuration activity find a
 * logged-in state with lines ready.
 */
package jp.ad.iij.myiijmio.Widget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stored traffic data in the flat form that the refresh job writes. */
final class TrafficData {
  private TrafficData() {}

  static JSONObject line(String lineServiceCode, String tel, String planCode, String serviceStatus,
                         double remain, double amount, int couponStatus) {
    try {
      // serviceCode is "S-" plus the line code, so L1 becomes "S-L1" and matches the service code
      // the toggle test gives the stub. remain is stored as text, while amount and couponStatus
      // stay numbers.
      return new JSONObject().put("lineServiceCode", lineServiceCode).put("serviceCode", "S-" + lineServiceCode)
          .put("tel", tel).put("planCode", planCode).put("serviceStatus", serviceStatus)
          .put("remain", String.valueOf(remain)).put("amount", amount).put("couponStatus", couponStatus);
    } catch (JSONException e) {
      // Put fails only on a non-finite double, which would be a broken fixture, so it is raised as
      // an assertion failure.
      throw new AssertionError(e);
    }
  }

  /** Logs in with a token and stores the lines, as the app does after a refresh. */
  static void store(Context context, JSONObject... lines) {
    JSONArray array = new JSONArray();
    for (JSONObject line : lines) array.put(line);
    // "token-1" is the token the tests' API stubs are constructed with, so requests made after
    // store are accepted.
    WidgetPrefs.putStringApply(context, WidgetPrefs.KEY_TOKEN, "token-1");
    WidgetPrefs.putStringApply(context, WidgetPrefs.KEY_TRAFFIC_DATA, array.toString());
    WidgetPrefs.putStringApply(context, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, "0");
  }
}
