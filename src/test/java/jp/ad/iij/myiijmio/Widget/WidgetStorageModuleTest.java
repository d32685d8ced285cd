/*
 * Drives the WidgetStorage native module as JS would, through a ReactHost built on the Robolectric
 * application, and checks what each call settles its RecordingPromise with. Values written by the
 * setters come back through getWidgetPrefs, and per-widget page, selected line and toggle time are
 * read back per widget id. The traffic data the module keeps is shared with the widget providers.
 * updateToggle, updateAllWidgets and deleteWidgetData are judged by the views that the shadow
 * AppWidgetManager holds for widgets the tests create. AndroidHost.start runs before the module is
 * built in every test.
 */
package jp.ad.iij.myiijmio.Widget;

import static jp.ad.iij.myiijmio.Widget.TrafficData.line;
import static jp.ad.iij.myiijmio.Widget.TrafficData.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;

import jp.ad.iij.myiijmio.AndroidHost;
import jp.ad.iij.myiijmio.R;
import jp.ad.iij.myiijmio.ReactHost;
import jp.ad.iij.myiijmio.RecordingPromise;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetStorageModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the application's AppWidgetManager: createWidget puts a provider's widget on the
   * home screen, and getViewFor gives the view last set for a widget id.
   */
  private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
  private WidgetStorageModule storage;

  @Before
  public void setUp() {
    AndroidHost.start(app);
    // Each test gets a fresh module, looked up by the name JS uses for it.
    storage = new ReactHost(app).module("WidgetStorage");
  }

  /**
   * Fails the test unless the promise has already settled without a reject code, so it only suits
   * methods that settle before they return.
   */
  private static Object resolved(RecordingPromise promise) {
    assertTrue(promise.settled);
    assertNull(promise.rejectCode);
    return promise.value;
  }

  /**
   * getWidgetPrefs resolves with a map of every stored setting; the tests use it to read back what
   * the setters and setTrafficData wrote.
   */
  private ReadableMap widgetPrefs() {
    RecordingPromise promise = new RecordingPromise();
    storage.getWidgetPrefs(promise);
    return (ReadableMap) resolved(promise);
  }

  private String text(int widgetId, int viewId) {
    // Redraws posted to the main looper must run before the view is read, or the text would still
    // be the old one.
    shadowOf(Looper.getMainLooper()).idle();
    return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  @Test
  public void settingsAreReadBackByGetWidgetPrefs() {
    // Before any setter runs, appVersion reads as "unknown", not null.
    assertEquals("unknown", widgetPrefs().getString("appVersion"));
    storage.setApiDomain("https://api.example.test", "/traffic", "/coupon", new RecordingPromise());
    storage.setAppVersion("2.1.0", new RecordingPromise());
    storage.setToken("t-1", new RecordingPromise());
    storage.setMainLineServiceCode("L1", new RecordingPromise());
    storage.setDataTrafficApiParams("L1,L2", "H1", new RecordingPromise());
    RecordingPromise params = new RecordingPromise();
    // Passing null as the first argument leaves the stored userLineServiceCodes ("L1,L2") as it
    // was, while userLines still becomes "H2", and the call still resolves true.
    storage.setDataTrafficApiParams(null, "H2", params);
    assertEquals(true, resolved(params));

    ReadableMap prefs = widgetPrefs();
    assertEquals("https://api.example.test", prefs.getString("apiDomain"));
    assertEquals("/traffic", prefs.getString("endPointDataTraffic"));
    assertEquals("/coupon", prefs.getString("endPointCouponStatus"));
    assertEquals("2.1.0", prefs.getString("appVersion"));
    assertEquals("t-1", prefs.getString("token"));
    assertEquals("L1", prefs.getString("mainLineServiceCode"));
    assertEquals("L1,L2", prefs.getString("userLineServiceCodes"));
    assertEquals("H2", prefs.getString("userLines"));
  }

  @Test
  public void trafficDataIsStampedAndReturned() {
    // The JSON string is kept as given: getTrafficData returns it unchanged, and the same call
    // also stores a trafficDataTime.
    storage.setTrafficData("[{\"lineServiceCode\":\"L1\"}]", new RecordingPromise());
    RecordingPromise data = new RecordingPromise();
    storage.getTrafficData(data);
    assertEquals("[{\"lineServiceCode\":\"L1\"}]", resolved(data));
    assertEquals("[{\"lineServiceCode\":\"L1\"}]", widgetPrefs().getString("lines"));
    assertNotNull(widgetPrefs().getString("trafficDataTime"));
  }

  @Test
  public void perWidgetStateIsKeptPerWidget() {
    RecordingPromise page = new RecordingPromise();
    // Widget ids travel as strings; a widget with no stored page resolves 0.
    storage.getWidgetPage("5", page);
    assertEquals(0, resolved(page));
    storage.setWidgetPage("5", 2, new RecordingPromise());
    page = new RecordingPromise();
    storage.getWidgetPage("5", page);
    assertEquals(2, resolved(page));

    storage.setSelectedLine("5", "L2", new RecordingPromise());
    RecordingPromise selected = new RecordingPromise();
    storage.getSelectedLine("5", selected);
    assertEquals("L2", resolved(selected));
    // After removal the selected line resolves null rather than an empty string.
    storage.removeSelectedLine("5", new RecordingPromise());
    selected = new RecordingPromise();
    storage.getSelectedLine("5", selected);
    assertNull(resolved(selected));

    RecordingPromise toggled = new RecordingPromise();
    storage.getLastToggleTime("5", toggled);
    // The toggle time resolves as a double: 0.0 when never set, a positive stamp after
    // setLastToggleTime.
    assertEquals(0.0, resolved(toggled));
    storage.setLastToggleTime("5", new RecordingPromise());
    toggled = new RecordingPromise();
    storage.getLastToggleTime("5", toggled);
    assertTrue((double) resolved(toggled) > 0);
    // Writing a value that is not a number straight under the per-widget key makes the read reject
    // with GET_ERROR instead of falling back to 0.
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_LAST_TOGGLE_PREFIX + "5", "soon");
    toggled = new RecordingPromise();
    storage.getLastToggleTime("5", toggled);
    assertEquals("GET_ERROR", toggled.rejectCode);
  }

  @Test
  public void updateToggleChangesEveryEntryOfTheLineAndRedrawsToggleWidgets() throws Exception {
    RecordingPromise noData = new RecordingPromise();
    // With no traffic data stored at all, updateToggle resolves false.
    storage.updateToggle("L1", 1, noData);
    assertEquals(false, resolved(noData));

    // Two entries share L1, so the asserts show that every matching entry gets the new
    // couponStatus and that L2, at index 2, keeps 0.
    store(app, line("L1", "090-1111-2222", "N", "O", 5, 10, 0), line("L1", "090-1111-2222", "N", "O", 5, 10, 0),
        line("L2", "080-3333-4444", "N", "O", 1, 3, 0));
    // The toggle widget is created before updateToggle so that the redraw has a widget to update;
    // afterwards it shows its ON text.
    int id = home.createWidget(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle);
    RecordingPromise updated = new RecordingPromise();
    storage.updateToggle("L1", 1, updated);
    assertEquals(true, resolved(updated));
    JSONArray stored = new JSONArray(WidgetPrefs.getString(app, WidgetPrefs.KEY_TRAFFIC_DATA, null));
    assertEquals(1, stored.getJSONObject(0).getInt("couponStatus"));
    assertEquals(1, stored.getJSONObject(1).getInt("couponStatus"));
    assertEquals(0, stored.getJSONObject(2).getInt("couponStatus"));
    assertEquals("ON", text(id, R.id.tv_toggle_on_text));
    assertEquals(View.VISIBLE, home.getViewFor(id).findViewById(R.id.tv_toggle_on_text).getVisibility());

    RecordingPromise unknown = new RecordingPromise();
    // An unknown line code also resolves false, even when data is stored.
    storage.updateToggle("L9", 1, unknown);
    assertEquals(false, resolved(unknown));
  }

  @Test
  public void updateAllWidgetsRedrawsAndDeleteWidgetDataLogsThemOut() {
    store(app, line("L1", "090-1111-2222", "N", "O", 5, 10, 0));
    // Both widgets are drawn while only L1 is stored; the data is then replaced by L2 without a
    // redraw, so L2's masked number can only appear if updateAllWidgets redraws both provider
    // types.
    int list = home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);
    int single = home.createWidget(SingleLineWidgetProvider.class, R.layout.widget_single_line);
    store(app, line("L2", "080-3333-4444", "N", "O", 1, 3, 0));

    storage.updateAllWidgets(new RecordingPromise());
    assertEquals("080-****-4444", text(list, R.id.tv_line1_tel));
    assertEquals("080-****-4444", text(single, R.id.tv_tel));

    RecordingPromise deleted = new RecordingPromise();
    // deleteWidgetData clears the stored lines and redraws every widget with the login-needed
    // message.
    storage.deleteWidgetData(deleted);
    assertEquals(true, resolved(deleted));
    assertNull(widgetPrefs().getString("lines"));
    assertEquals("ログインが必要です", text(list, R.id.tv_error_message));
    assertEquals("ログインが必要です", text(single, R.id.tv_error_message));
  }
}
