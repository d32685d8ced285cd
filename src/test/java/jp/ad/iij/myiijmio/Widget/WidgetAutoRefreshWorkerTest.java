/*
 * Runs WidgetAutoRefreshWorker directly against a local API stub. A good response stores every
 * line in a fixed order, with its coupon status and a fetch time, and redraws placed widgets.
 * Without a token the worker succeeds without sending a request. A rejected token or a body that
 * is not JSON makes it ask for a retry, and the previously stored data is left as it was.
 */
package jp.ad.iij.myiijmio.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
public class WidgetAutoRefreshWorkerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ApiStubServer api = new ApiStubServer("token-1");

  @Before
  public void setUp() throws Exception {
    AndroidHost.start(app);
    api.addService("H1", "K");
    api.addService("H2", "K");
    // Lines go to the stub in the order L3, L1, L2 across two services, so the stored order below
    // cannot simply be the arrival order. The main line is L2.
    api.addLine("3", "H1", "L3", "plan", "090-3333-0003", "O", 1.5, 3, 0);
    api.addLine("1", "H1", "L1", "plan", "090-1111-0001", "O", 7.25, 20, 1);
    api.addLine("2", "H2", "L2", "plan", "090-2222-0002", "O", 0.5, 2, 0);
    api.start();
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_API_DOMAIN, api.getBaseUrl());
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_END_POINT_DATA_TRAFFIC, ApiStubServer.DATA_TRAFFIC_PATH);
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_MAIN_LINE_SERVICE_CODE, "L2");
  }

  @After
  public void tearDown() {
    api.stop();
  }

  private ListenableWorker.Result refresh() {
    // Builds the worker outside WorkManager and calls doWork on this thread, so its Result can be
    // compared directly.
    return TestListenableWorkerBuilder.from(app, WidgetAutoRefreshWorker.class).build().doWork();
  }

  @Test
  public void refreshStoresTheLinesSortedAndRedrawsPlacedWidgets() throws Exception {
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_TOKEN, "token-1");
    ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
    int id = home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);

    assertEquals(ListenableWorker.Result.success(), refresh());
    // Idling delivers the widget redraw that the worker posted.
    shadowOf(Looper.getMainLooper()).idle();

    JSONArray stored = new JSONArray(WidgetPrefs.getString(app, WidgetPrefs.KEY_TRAFFIC_DATA, null));
    assertEquals(3, stored.length());
    assertEquals("L1", stored.getJSONObject(0).getString("lineServiceCode"));
    // The stored order is L1, L2, L3. The middle entry is checked through its service H2, the only
    // service holding L2.
    assertEquals("H2", stored.getJSONObject(1).getString("serviceCode"));
    assertEquals("L3", stored.getJSONObject(2).getString("lineServiceCode"));
    assertEquals(1, stored.getJSONObject(0).getInt("couponStatus"));
    assertNotNull(WidgetPrefs.getString(app, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, null));
    // A remain of 7.25 is drawn with one decimal as "7.3GB", and the amount of 20 as " /20GB" with
    // a leading space.
    assertEquals("7.3GB", ((TextView) home.getViewFor(id).findViewById(R.id.tv_line1_remain)).getText().toString());
    assertEquals(" /20GB", ((TextView) home.getViewFor(id).findViewById(R.id.tv_line1_amount)).getText().toString());
  }

  @Test
  public void withoutATokenItSucceedsWithoutARequest() {
    assertEquals(ListenableWorker.Result.success(), refresh());
    // No token means no request at all. The stub's counter stays at 0 and the worker still reports
    // success.
    assertEquals(0, api.getRequestCount());
  }

  @Test
  public void anHttpErrorOrABodyThatIsNotJsonRetriesAndKeepsTheOldData() throws Exception {
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_TRAFFIC_DATA, "[]");
    // The stub only accepts "token-1", so this token fails its single request and the worker asks
    // for a retry.
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_TOKEN, "expired");
    assertEquals(ListenableWorker.Result.retry(), refresh());
    assertEquals(1, api.getRequestCount());

    // Port 0 on the loopback address lets the system choose a free port. The context "/" answers
    // every path, including the traffic endpoint.
    HttpServer maintenance = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    maintenance.createContext("/", exchange -> {
      byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
      // Status 200 with an HTML body: a successful status alone does not make the worker store
      // anything.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    maintenance.start();
    try {
      WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_API_DOMAIN,
          "http://127.0.0.1:" + maintenance.getAddress().getPort());
      assertEquals(ListenableWorker.Result.retry(), refresh());
    } finally {
      maintenance.stop(0);
    }
    // Both failures leave the stored "[]" untouched.
    assertEquals("[]", WidgetPrefs.getString(app, WidgetPrefs.KEY_TRAFFIC_DATA, null));
  }
}
