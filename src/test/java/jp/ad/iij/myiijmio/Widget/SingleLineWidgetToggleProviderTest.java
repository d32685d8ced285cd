/*
 * Tests the toggle widget against a local API stub. A tap on the toggle row sends a coupon switch
 * for the first stored line. The server's new status lands both in stored traffic data and in the
 * widget's on and off texts. A second tap right after sends no request. A tap after logout sends
 * nothing and leaves storage unchanged.
 */
package jp.ad.iij.myiijmio.Widget;

import static jp.ad.iij.myiijmio.Widget.TrafficData.line;
import static jp.ad.iij.myiijmio.Widget.TrafficData.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;

import apistub.ApiStubServer;
import jp.ad.iij.myiijmio.AndroidHost;
import jp.ad.iij.myiijmio.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SingleLineWidgetToggleProviderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
  private final ApiStubServer api = new ApiStubServer("token-1");

  @Before
  public void setUp() throws Exception {
    AndroidHost.start(app);
    // Each stub line and its stored copy carry the same numbers. L1 starts with coupon status 0
    // and L2 with 1, so a flip of L1 is visible as 0 going to 1.
    api.addLine("1", "S-L1", "L1", "plan", "090-1111-2222", "O", 5, 10, 0);
    api.addLine("2", "S-L2", "L2", "plan", "080-3333-4444", "O", 1, 3, 1);
    api.start();
    store(app, line("L1", "090-1111-2222", "N", "O", 5, 10, 0), line("L2", "080-3333-4444", "N", "O", 1, 3, 1));
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_API_DOMAIN, api.getBaseUrl());
    // Only the coupon-status path is stored, because the toggle needs no traffic endpoint.
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_END_POINT_COUPON_STATUS, ApiStubServer.COUPON_STATUS_PATH);
  }

  @After
  public void tearDown() {
    api.stop();
  }

  private void tapToggle(int widgetId) {
    // Clicks the row in the view the widget last drew, then idles so that the click broadcast
    // reaches the provider.
    home.getViewFor(widgetId).findViewById(R.id.toggle_row).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads couponStatus of the stored entry with that line code, and returns -1 when no entry
   * matches.
   */
  private int storedCoupon(String lineServiceCode) throws Exception {
    JSONArray data = new JSONArray(WidgetPrefs.getString(app, WidgetPrefs.KEY_TRAFFIC_DATA, "[]"));
    for (int i = 0; i < data.length(); i++) {
      if (lineServiceCode.equals(data.getJSONObject(i).getString("lineServiceCode"))) {
        return data.getJSONObject(i).getInt("couponStatus");
      }
    }
    return -1;
  }

  @Test
  public void tapFlipsTheCouponOnTheServerAndTheWidgetThenCoolsDown() throws Exception {
    int id = home.createWidget(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle);
    tapToggle(id);
    // The switch finishes asynchronously, so the test polls every 20 ms for up to 10 s
    // (10,000,000,000 ns) until the on text is visible.
    long deadline = System.nanoTime() + 10_000_000_000L;
    while (home.getViewFor(id).findViewById(R.id.tv_toggle_on_text).getVisibility() != View.VISIBLE
        && System.nanoTime() < deadline) {
      Thread.sleep(20);
    }
    assertEquals(1, api.getCouponStatus("L1"));
    assertEquals(1, storedCoupon("L1"));
    assertEquals(View.GONE, home.getViewFor(id).findViewById(R.id.tv_toggle_off_text).getVisibility());

    tapToggle(id);
    // The second tap falls inside the cool-down. After 300 ms the server has still seen only the
    // first request, and L1 stays at 1.
    Thread.sleep(300);
    assertEquals(1, api.getRequestCount());
    assertEquals(1, api.getCouponStatus("L1"));
  }

  @Test
  public void aTapThatArrivesAfterLogoutSendsNothing() throws Exception {
    int id = home.createWidget(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle);
    // Removing the token after the widget is placed puts the tap on the logged-out path.
    WidgetPrefs.removeKey(app, WidgetPrefs.KEY_TOKEN);
    tapToggle(id);
    Thread.sleep(300);
    assertEquals(0, api.getRequestCount());
    assertEquals(0, storedCoupon("L1"));
  }
}
