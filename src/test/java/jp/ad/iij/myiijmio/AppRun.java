/*
 * Runs the whole widget path once and prints what each widget shows. A local API stub is filled
 * with services and lines, and the WidgetStorage module stores the domain, endpoints, token,
 * version and main line. One widget of each kind is placed and drawn from storage alone, and their
 * texts are printed. The periodic refresh is then forced through WorkManager's test driver and the
 * texts are printed again. Nothing is asserted: the output is meant to be read.
 */
package jp.ad.iij.myiijmio;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import apistub.ApiStubServer;
import jp.ad.iij.myiijmio.Widget.DataListWidgetProvider;
import jp.ad.iij.myiijmio.Widget.SingleLineWidgetProvider;
import jp.ad.iij.myiijmio.Widget.SingleLineWidgetToggleProvider;
import jp.ad.iij.myiijmio.Widget.WidgetStorageModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start as its users run it, with Robolectric as the host (README: the run command).
 * Robolectric boots MainApplication; the JavaScript, after login, stores the API's domain and
 * endpoints, a token and the app version through WidgetStorage; a person places one widget of each
 * kind; the scheduled refresh runs; each widget's text is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

  @Test
  public void run() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // MainApplication.onCreate has already run at boot, so only the host's missing pieces are
    // added here.
    AndroidHost.start(app);
    ApiStubServer api = new ApiStubServer("token-of-the-user");
    api.addService("H1", "K");
    // L1 alone starts with coupon status 1 (the last argument). The third line sits under D3, and
    // no service is added for D3.
    api.addLine("1", "H1", "L1", "Share 20GB", "090-1111-0001", "O", 12.34, 20, 1);
    api.addLine("2", "H1", "L2", "Share 20GB", "090-2222-0002", "O", 3.5, 20, 0);
    api.addLine("3", "D3", "L3", "Data 5GB", "080-3333-0003", "O", 0.8, 5, 0);
    api.start();
    try {
      // The module is fetched by the name JavaScript uses, through the same package factory the
      // app registers.
      WidgetStorageModule storage = new ReactHost(app).module("WidgetStorage");
      // The base URL and the data-traffic and coupon-status paths are stored together. Each
      // promise is dropped unchecked.
      storage.setApiDomain(api.getBaseUrl(), ApiStubServer.DATA_TRAFFIC_PATH, ApiStubServer.COUPON_STATUS_PATH,
          new RecordingPromise());
      storage.setToken("token-of-the-user", new RecordingPromise());
      storage.setAppVersion("1.0.0", new RecordingPromise());
      storage.setMainLineServiceCode("L1", new RecordingPromise());

      ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
      int list = home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);
      int single = home.createWidget(SingleLineWidgetProvider.class, R.layout.widget_single_line);
      // The first placed widget starts the unique "WidgetAutoRefresh" work, which the refresh step
      // below depends on.
      int toggle = home.createWidget(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle);
      print("before the refresh", home, list, single, toggle);

      // get(0) throws if no work was ever enqueued under that name. Reaching this line is
      // therefore itself a check that placing widgets scheduled the refresh.
      UUID refresh = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WidgetAutoRefresh").get().get(0).getId();
      WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(refresh);
      // A periodic request runs only once both its constraints and its period delay are marked
      // met.
      WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(refresh);
      // Idling the main looper delivers any widget updates that were posted after the worker
      // stored new data.
      shadowOf(Looper.getMainLooper()).idle();
      print("after the refresh", home, list, single, toggle);
    } finally {
      // Stops the stub server even when a step above throws.
      api.stop();
    }
  }

  /**
   * Prints one line per widget: the provider's simple class name, then the texts of its drawn view
   * in tree order.
   */
  private static void print(String when, ShadowAppWidgetManager home, int... widgetIds) {
    System.out.println("== " + when);
    for (int id : widgetIds) {
      List<String> texts = new ArrayList<>();
      collect(home.getViewFor(id), texts);
      System.out.println(home.getAppWidgetProviderFor(id).getClass().getSimpleName() + ": " + texts);
    }
  }

  /**
   * Walks the view depth-first. A view that is not VISIBLE is skipped together with all its
   * children, so hidden rows add nothing. Empty texts are left out, and newlines become spaces so
   * each widget prints on one line.
   */
  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString().replace('\n', ' '));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }
}
