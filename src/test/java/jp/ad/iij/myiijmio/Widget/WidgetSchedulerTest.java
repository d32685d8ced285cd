/*
 * Tests when the unique "WidgetAutoRefresh" work is queued or cancelled. Enabling any widget kind
 * starts it. Disabling one kind stops it only when no widget of any kind remains. A start-up that
 * finds a version different from the recorded one reschedules the work when a widget is placed and
 * records the new version.
 */
package jp.ad.iij.myiijmio.Widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import jp.ad.iij.myiijmio.AndroidHost;
import jp.ad.iij.myiijmio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSchedulerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

  @Before
  public void setUp() {
    AndroidHost.start(app);
  }

  private WorkInfo.State refreshState() throws Exception {
    List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WidgetAutoRefresh").get();
    // Reads the last entry, or null when the name has never been used.
    return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
  }

  /**
   * The home screen tells a provider that its first widget is placed (Robolectric's shadow tells
   * only the first provider of a test) or that its last one is gone.
   */
  private void tell(String action, Class<?> provider) {
    app.sendBroadcast(new Intent(action).setClass(app, provider));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstWidgetStartsTheRefreshAndTheLastOfAllKindsStopsIt() throws Exception {
    // createWidget sends the enable broadcast here because this is the first provider of the test,
    // and that broadcast queues the refresh.
    home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);
    assertEquals(WorkInfo.State.ENQUEUED, refreshState());
    tell(AppWidgetManager.ACTION_APPWIDGET_DISABLED, DataListWidgetProvider.class);
    assertEquals(WorkInfo.State.CANCELLED, refreshState());

    home.createWidget(SingleLineWidgetProvider.class, R.layout.widget_single_line);
    tell(AppWidgetManager.ACTION_APPWIDGET_ENABLED, SingleLineWidgetProvider.class);
    home.createWidget(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle);
    tell(AppWidgetManager.ACTION_APPWIDGET_ENABLED, SingleLineWidgetToggleProvider.class);
    assertEquals(WorkInfo.State.ENQUEUED, refreshState());
    tell(AppWidgetManager.ACTION_APPWIDGET_DISABLED, SingleLineWidgetToggleProvider.class);
    // A single-line widget is still placed, so disabling the toggle kind leaves the refresh
    // queued.
    assertEquals(WorkInfo.State.ENQUEUED, refreshState());
  }

  @Test
  public void appStartWithANewVersionReschedulesOnlyWhenAWidgetExists() throws Exception {
    // Robolectric started the app with no widget: version 1 was recorded and nothing scheduled.
    assertEquals(null, refreshState());
    home.createWidget(SingleLineWidgetProvider.class, R.layout.widget_single_line);
    // Placing the widget above already queued the work. Cancelling it means any queued state after
    // onCreate comes from the version check alone.
    WorkManager.getInstance(app).cancelUniqueWork("WidgetAutoRefresh");
    app.getSharedPreferences("WidgetSchedulerPrefs", Context.MODE_PRIVATE).edit()
        .putInt("scheduledForVersion", 0).commit();

    // Running onCreate again repeats start-up without rebooting, and the version check now finds a
    // placed widget.
    app.onCreate();
    assertEquals(WorkInfo.State.ENQUEUED, refreshState());
    assertEquals(1, app.getSharedPreferences("WidgetSchedulerPrefs", Context.MODE_PRIVATE)
        .getInt("scheduledForVersion", -1));
  }
}
