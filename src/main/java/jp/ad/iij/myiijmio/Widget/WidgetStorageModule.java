/*
 * A React Native native module named "WidgetStorage" through which JavaScript writes and reads the
 * values the home-screen widgets draw from, all stored through WidgetPrefs. The stored values are
 * the API domain and endpoints, token, app version, line codes, and the cached traffic JSON with
 * its save time. Per-widget page, selected line and last toggle time live under a key prefix
 * joined with the widget id. Every method wraps its work in try/catch and settles its promise
 * once, resolving with true or the read value, or rejecting with a code such as SET_ERROR or
 * GET_ERROR. updateToggle, updateAllWidgets and deleteWidgetData first change the stored data and
 * only then send update broadcasts through sendUpdateBroadcast, so the redrawn widgets read the
 * new values.
 */
package jp.ad.iij.myiijmio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSからウィジェット用の設定データを保存・取得するNativeModule。
 */
public class WidgetStorageModule extends ReactContextBaseJavaModule {

  private static final String TAG = "WidgetStorageModule";

  public WidgetStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this exact name, so renaming it breaks every caller on
    // the JS side.
    return "WidgetStorage";
  }

  @ReactMethod
  public void setApiDomain(String apiDomain,
                           String endPointDataTraffic,
                           String endPointCouponStatus,
                           Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      // The three keys are written one after another; if a later write throws, the earlier ones
      // stay written while the promise is rejected.
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_API_DOMAIN, apiDomain);
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_END_POINT_DATA_TRAFFIC, endPointDataTraffic);
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_END_POINT_COUPON_STATUS, endPointCouponStatus);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void setAppVersion(String appVersion, Promise promise) {
    try {
      WidgetPrefs.putStringApply(getReactApplicationContext(), WidgetPrefs.KEY_APP_VERSION, appVersion);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void setToken(String token, Promise promise) {
    try {
      WidgetPrefs.putStringApply(getReactApplicationContext(), WidgetPrefs.KEY_TOKEN, token);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void setMainLineServiceCode(String code, Promise promise) {
    try {
      WidgetPrefs.putStringApply(getReactApplicationContext(), WidgetPrefs.KEY_MAIN_LINE_SERVICE_CODE, code);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void setDataTrafficApiParams(String userLineServiceCodes, String userLines, Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      // A null argument leaves the stored value untouched, so JS can update just one of the two
      // parameters by passing null for the other.
      if (userLineServiceCodes != null) {
        WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_USER_LINE_SERVICE_CODES, userLineServiceCodes);
      }
      if (userLines != null) {
        WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_USER_LINES, userLines);
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void setTrafficData(String json, Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_TRAFFIC_DATA, json);
      // The save time is stored as a millisecond string, the same form
      // WidgetUtils.formatUpdateTime parses into "更新 HH:mm".
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_TRAFFIC_DATA_TIME,
          String.valueOf(System.currentTimeMillis()));
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void getTrafficData(Promise promise) {
    try {
      // Resolves null when no traffic data has been stored yet.
      String data = WidgetPrefs.getString(getReactApplicationContext(), WidgetPrefs.KEY_TRAFFIC_DATA, null);
      promise.resolve(data);
    } catch (Exception e) {
      promise.reject("GET_ERROR", e);
    }
  }

  @ReactMethod
  public void setWidgetPage(String widgetId, int page, Promise promise) {
    try {
      // The key is the prefix with widgetId appended, so each placed widget instance keeps its own
      // page independently.
      WidgetPrefs.putIntApply(getReactApplicationContext(), WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + widgetId, page);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void getWidgetPage(String widgetId, Promise promise) {
    try {
      // A widget with no stored page reads as page 0.
      int page = WidgetPrefs.getInt(getReactApplicationContext(), WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + widgetId, 0);
      promise.resolve(page);
    } catch (Exception e) {
      promise.reject("GET_ERROR", e);
    }
  }

  @ReactMethod
  public void setSelectedLine(String widgetId, String lineServiceCode, Promise promise) {
    try {
      WidgetPrefs.putStringApply(getReactApplicationContext(), WidgetPrefs.KEY_SELECTED_LINE_PREFIX + widgetId, lineServiceCode);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void getSelectedLine(String widgetId, Promise promise) {
    try {
      // Resolves null when no line has been chosen for this widget, or after removeSelectedLine.
      String line = WidgetPrefs.getString(getReactApplicationContext(), WidgetPrefs.KEY_SELECTED_LINE_PREFIX + widgetId, null);
      promise.resolve(line);
    } catch (Exception e) {
      promise.reject("GET_ERROR", e);
    }
  }

  @ReactMethod
  public void removeSelectedLine(String widgetId, Promise promise) {
    try {
      WidgetPrefs.removeKey(getReactApplicationContext(), WidgetPrefs.KEY_SELECTED_LINE_PREFIX + widgetId);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("REMOVE_ERROR", e);
    }
  }

  @ReactMethod
  public void setLastToggleTime(String widgetId, Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      long now = System.currentTimeMillis();
      // Stored as a decimal string rather than a number; getLastToggleTime parses it back.
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_LAST_TOGGLE_PREFIX + widgetId, String.valueOf(now));
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SET_ERROR", e);
    }
  }

  @ReactMethod
  public void getLastToggleTime(String widgetId, Promise promise) {
    try {
      // The default "0" makes a never-toggled widget report 0. The long is passed as a double
      // because the bridge carries numbers as doubles. A stored value that is not a number throws
      // NumberFormatException and rejects with GET_ERROR.
      String val = WidgetPrefs.getString(getReactApplicationContext(), WidgetPrefs.KEY_LAST_TOGGLE_PREFIX + widgetId, "0");
      promise.resolve((double) Long.parseLong(val));
    } catch (Exception e) {
      promise.reject("GET_ERROR", e);
    }
  }

  /**
   * 指定lineServiceCodeのcouponStatusを更新し、トグルウィジェットに反映する。
   * @param lineServiceCode 更新対象のlineServiceCode
   * @param couponStatus 新しいcouponStatus値
   */
  @ReactMethod
  public void updateToggle(String lineServiceCode, int couponStatus, Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      String trafficJson = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_TRAFFIC_DATA, null);
      // Missing traffic data is not an error: the promise resolves false and no widget is
      // refreshed.
      if (trafficJson == null) {
        promise.resolve(false);
        return;
      }

      // A stored string that is not a JSON array throws JSONException and rejects with
      // UPDATE_ERROR.
      JSONArray lines = new JSONArray(trafficJson);
      boolean found = false;
      // The loop does not stop at the first match, so every entry carrying this lineServiceCode is
      // updated, including duplicates. A null lineServiceCode throws and rejects.
      for (int i = 0; i < lines.length(); i++) {
        JSONObject line = lines.getJSONObject(i);
        // optString yields "" for an entry without the key, so such entries never match a
        // non-empty code.
        if (lineServiceCode.equals(line.optString("lineServiceCode"))) {
          line.put("couponStatus", couponStatus);
          found = true;
        }
      }

      if (!found) {
        promise.resolve(false);
        return;
      }

      // The whole array is written back, with only the couponStatus fields changed.
      WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_TRAFFIC_DATA, lines.toString());

      AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
      // Only the toggle widget is refreshed here; other widget types keep their current drawing
      // until their own next update.
      sendUpdateBroadcast(ctx, manager, SingleLineWidgetToggleProvider.class);
      promise.resolve(true);
    } catch (Exception e) {
      Log.e(TAG, "updateToggle error: " + e.getMessage());
      promise.reject("UPDATE_ERROR", e);
    }
  }

  /**
   * 全ウィジェットを再描画する。
   */
  @ReactMethod
  public void updateAllWidgets(Promise promise) {
    try {
      broadcastWidgetUpdates();
      Log.d(TAG, "updateAllWidgets: done");
      promise.resolve(true);
    } catch (Exception e) {
      Log.e(TAG, "updateAllWidgets error: " + e.getMessage());
      promise.reject("UPDATE_ERROR", e);
    }
  }

  private void sendUpdateBroadcast(Context ctx, AppWidgetManager manager, Class<?> cls) {
    // The IDs of every placed widget of this provider class are looked up. When none are placed,
    // nothing is sent.
    int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, cls));
    if (ids != null && ids.length > 0) {
      Intent intent = new Intent(ctx, cls);
      // An explicit intent aimed at the provider class with the standard update action and ID list
      // makes that provider redraw the listed widgets.
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
      ctx.sendBroadcast(intent);
      Log.d(TAG, "sendUpdateBroadcast: " + cls.getSimpleName() + " ids=" + ids.length);
    }
  }

  @ReactMethod
  public void getWidgetPrefs(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      WritableMap map = Arguments.createMap();
      map.putString("token", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_TOKEN, null));
      map.putString("apiDomain", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_API_DOMAIN, null));
      map.putString("endPointDataTraffic", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_END_POINT_DATA_TRAFFIC, null));
      map.putString("endPointCouponStatus", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_END_POINT_COUPON_STATUS, null));
      map.putString("userLines", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_USER_LINES, null));
      map.putString("userLineServiceCodes", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_USER_LINE_SERVICE_CODES, null));
      // appVersion falls back to "unknown", unlike the other fields, which fall back to null.
      map.putString("appVersion", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_APP_VERSION, "unknown"));
      map.putString("mainLineServiceCode", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_MAIN_LINE_SERVICE_CODE, null));
      // The cached traffic data is returned under the key "lines" as the raw JSON string; JS must
      // parse it itself.
      map.putString("lines", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_TRAFFIC_DATA, null));
      map.putString("trafficDataTime", WidgetPrefs.getString(ctx, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, null));
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("WIDGET_PREFS_ERROR", e);
    }
  }

  /**
   * ウィジェット関連の全データを削除し、全ウィジェットを再描画する。
   */
  @ReactMethod
  public void deleteWidgetData(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      // Storage is cleared before broadcasting so that the widgets redraw from the emptied
      // storage.
      WidgetPrefs.clearApply(ctx);
      broadcastWidgetUpdates();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("CLEAR_ERROR", e);
    }
  }

  /**
   * Refreshes all three provider classes; a class with no placed widgets is skipped inside
   * sendUpdateBroadcast.
   */
  private void broadcastWidgetUpdates() {
    Context ctx = getReactApplicationContext();
    AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
    sendUpdateBroadcast(ctx, manager, DataListWidgetProvider.class);
    sendUpdateBroadcast(ctx, manager, SingleLineWidgetProvider.class);
    sendUpdateBroadcast(ctx, manager, SingleLineWidgetToggleProvider.class);
  }
}
