/*
 * Puts widgets of each provider on the Robolectric home screen over traffic data written with
 * TrafficData.store and checks what their views show. The list widget's rows, errors and paging,
 * the single-line widget's selected line and resize, and the toggle widget's coupon switch are
 * covered. Providers draw on createWidget, on their static updateWidget and on broadcasts, and
 * taps go through the views' click intents; the tests read the result straight from the shadow
 * manager.
 */
package jp.ad.iij.myiijmio.Widget;

import static jp.ad.iij.myiijmio.Widget.TrafficData.line;
import static jp.ad.iij.myiijmio.Widget.TrafficData.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ad.iij.myiijmio.MainActivity;
import jp.ad.iij.myiijmio.AndroidHost;
import jp.ad.iij.myiijmio.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  /**
   * The shadow of the same manager the providers are given, used to create widgets and read their
   * views.
   */
  private final ShadowAppWidgetManager home = shadowOf(manager);

  @Before
  public void startWorkManager() {
    AndroidHost.start(app);
  }

  private String text(int widgetId, int viewId) {
    // Unlike the helper in WidgetStorageModuleTest, this one does not idle the looper; it suits
    // views drawn by createWidget or updateWidget before they return.
    return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  private int visibility(int widgetId, int viewId) {
    return home.getViewFor(widgetId).findViewById(viewId).getVisibility();
  }

  /**
   * performClick fires the view's pending intent, and idling runs the broadcast or activity start
   * it leads to before the test reads the views.
   */
  private void tap(int widgetId, int viewId) {
    home.getViewFor(widgetId).findViewById(viewId).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listWidgetShowsShownLinesAndItsErrors() {
    // L2 is hidden by its plan F and L3 by its status S, so the rows show L1 and L4 and the third
    // row stays empty.
    store(app,
        line("L1", "090-1111-2222", "N", "O", 2.46, 10, 1),
        line("L2", "080-3333-4444", "F", "O", 1, 3, 0),
        line("L3", "070-5555-6666", "N", "S", 1, 3, 0),
        line("L4", "090-7777-8888", "N", "O", 0.5, 3, 0));
    int id = home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);

    assertEquals("090-****-2222", text(id, R.id.tv_line1_tel));
    // The remaining amount is rounded to one decimal (2.46 gives 2.5GB), the maximum is shown with
    // none, and the bar shows 2.46 of 10 as 25.
    assertEquals("2.5GB", text(id, R.id.tv_line1_remain));
    assertEquals(" /10GB", text(id, R.id.tv_line1_amount));
    assertEquals(25, ((ProgressBar) home.getViewFor(id).findViewById(R.id.progress_bar1)).getProgress());
    assertEquals("090-****-8888", text(id, R.id.tv_line2_tel));
    assertEquals(View.INVISIBLE, visibility(id, R.id.line3_container));
    // The page indicator is split over two views, "1" and " / 1".
    assertEquals("1 / 1", text(id, R.id.tv_current_page) + text(id, R.id.tv_page));

    // With the token removed, the widget shows the login-needed error and its lock icon even
    // though data is stored.
    WidgetPrefs.removeKey(app, WidgetPrefs.KEY_TOKEN);
    DataListWidgetProvider.updateWidget(app, manager, id);
    assertEquals(View.VISIBLE, visibility(id, R.id.error_container));
    assertEquals("ログインが必要です", text(id, R.id.tv_error_message));
    assertEquals(View.VISIBLE, visibility(id, R.id.iv_error_lock));

    tap(id, R.id.error_container);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

    // Storing no lines gives the no-data message and hides the lock.
    store(app);
    DataListWidgetProvider.updateWidget(app, manager, id);
    assertEquals("データがありません", text(id, R.id.tv_error_message));
    assertEquals(View.GONE, visibility(id, R.id.iv_error_lock));

    // Stored data that is not valid JSON gives the general error message.
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_TRAFFIC_DATA, "{not json");
    DataListWidgetProvider.updateWidget(app, manager, id);
    assertTrue(text(id, R.id.tv_error_message).startsWith("エラーが発生しました"));
  }

  @Test
  public void listWidgetPagesWithItsButtonsAndClampsAtTheEnd() {
    // The asserts show three rows per page, so five lines make two pages, with L4 and L5 on the
    // second page and its third row hidden.
    store(app,
        line("L1", "090-0000-0001", "N", "O", 1, 3, 0), line("L2", "090-0000-0002", "N", "O", 1, 3, 0),
        line("L3", "090-0000-0003", "N", "O", 1, 3, 0), line("L4", "090-0000-0004", "N", "O", 1, 3, 0),
        line("L5", "090-0000-0005", "N", "O", 1, 3, 0));
    int id = home.createWidget(DataListWidgetProvider.class, R.layout.widget_data_list);

    tap(id, R.id.btn_next);
    assertEquals("2 / 2", text(id, R.id.tv_current_page) + text(id, R.id.tv_page));
    assertEquals("090-****-0005", text(id, R.id.tv_line2_tel));
    assertEquals(View.INVISIBLE, visibility(id, R.id.line3_container));

    // Paging past the last page keeps page 2, and the stored page, which counts from 0, stays 1
    // under KEY_WIDGET_PAGE_PREFIX plus the widget id.
    app.sendBroadcast(new Intent(app, DataListWidgetProvider.class)
        .setAction(DataListWidgetProvider.ACTION_PAGE_NEXT)
        .putExtra(DataListWidgetProvider.EXTRA_WIDGET_ID, id));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("2 / 2", text(id, R.id.tv_current_page) + text(id, R.id.tv_page));
    assertEquals(1, WidgetPrefs.getInt(app, WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + id, -1));

    tap(id, R.id.btn_prev);
    assertEquals("1 / 2", text(id, R.id.tv_current_page) + text(id, R.id.tv_page));
  }

  @Test
  public void singleLineWidgetShowsTheSelectedLineAndRedrawsOnResize() {
    store(app,
        line("L1", "090-1111-2222", "N", "O", 5, 10, 0),
        line("L2", "080-3333-4444", "N", "O", 1.25, 3, 0));
    // ids[0] has no selected line and shows the first shown line, L1; ids[1] selects L2 through
    // its per-widget key and is redrawn.
    int[] ids = home.createWidgets(SingleLineWidgetProvider.class, R.layout.widget_single_line, 2);
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + ids[1], "L2");
    SingleLineWidgetProvider.updateWidget(app, manager, ids[1]);

    assertEquals("090-****-2222", text(ids[0], R.id.tv_tel));
    assertEquals("080-****-4444", text(ids[1], R.id.tv_tel));
    // 1.25 is shown as 1.3GB.
    assertEquals("1.3GB", text(ids[1], R.id.tv_remain));
    assertEquals(" /3GB", text(ids[1], R.id.tv_amount));

    tap(ids[1], R.id.widget_root);
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // Resizing to 70 wide and 110 high, announced by the options-changed broadcast, halves the
    // phone number's text size.
    float fullSize = ((TextView) home.getViewFor(ids[0]).findViewById(R.id.tv_tel)).getTextSize();
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 70);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
    manager.updateAppWidgetOptions(ids[0], options);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setClass(app, SingleLineWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0])
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(fullSize / 2, ((TextView) home.getViewFor(ids[0]).findViewById(R.id.tv_tel)).getTextSize(), 0.01);
  }

  @Test
  public void toggleWidgetShowsTheCouponSwitch() {
    // L1 has couponStatus 1 and L2 has 0, so the two widgets must show opposite sides of the
    // switch.
    store(app, line("L1", "090-1111-2222", "N", "O", 5, 10, 1), line("L2", "080-3333-4444", "N", "O", 1, 3, 0));
    int[] ids = home.createWidgets(SingleLineWidgetToggleProvider.class, R.layout.widget_single_line_toggle, 2);
    WidgetPrefs.putStringApply(app, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + ids[1], "L2");
    SingleLineWidgetToggleProvider.updateWidget(app, manager, ids[1]);

    assertEquals(View.VISIBLE, visibility(ids[0], R.id.tv_toggle_on_text));
    assertEquals(View.VISIBLE, visibility(ids[0], R.id.toggle_thumb_on));
    assertEquals(View.GONE, visibility(ids[0], R.id.tv_toggle_off_text));
    assertEquals(View.GONE, visibility(ids[1], R.id.tv_toggle_on_text));
    assertEquals(View.VISIBLE, visibility(ids[1], R.id.tv_toggle_off_text));
    assertEquals(View.VISIBLE, visibility(ids[1], R.id.toggle_thumb_off));
  }
}
