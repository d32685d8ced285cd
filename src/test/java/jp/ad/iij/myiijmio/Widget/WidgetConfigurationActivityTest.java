/*
 * Tests the widget configuration screen opened with a widget id. The first stored line is shown
 * masked. Tapping the row opens a bottom sheet of stored lines. Picking one stores its line code
 * for that widget, redraws the widget and finishes with RESULT_OK and the id. With no stored lines
 * the screen finishes OK at once. Without an id it finishes cancelled.
 */
package jp.ad.iij.myiijmio.Widget;

import static jp.ad.iij.myiijmio.Widget.TrafficData.line;
import static jp.ad.iij.myiijmio.Widget.TrafficData.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import jp.ad.iij.myiijmio.AndroidHost;
import jp.ad.iij.myiijmio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

  @Before
  public void startWorkManager() {
    AndroidHost.start(app);
  }

  private WidgetConfigurationActivity open(Intent intent) {
    // setup takes the activity through create, start and resume, so its onCreate decisions are
    // already made when it returns.
    return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
  }

  @Test
  public void pickingALineInTheSheetStoresItAndRedrawsTheWidget() {
    store(app, line("L1", "090-1111-2222", "N", "O", 5, 10, 0), line("L2", "080-3333-4444", "N", "O", 1, 3, 0));
    int id = home.createWidget(SingleLineWidgetProvider.class, R.layout.widget_single_line);
    WidgetConfigurationActivity activity =
        open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // With nothing chosen yet, the first stored line is shown, with the middle group of the number
    // masked: "090-1111-2222" becomes "090-****-2222".
    assertEquals("090-****-2222", ((TextView) activity.findViewById(R.id.tvSelectedLine)).getText().toString());

    activity.findViewById(R.id.rowSelectedLine).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    LineSelectionBottomSheetFragment sheet = (LineSelectionBottomSheetFragment)
        activity.getSupportFragmentManager().findFragmentByTag("line_selection");
    ListView list = sheet.requireView().findViewById(R.id.lineListView);
    assertEquals(2, list.getAdapter().getCount());
    // Position 1 is the second stored line, L2.
    list.performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("080-****-4444", ((TextView) activity.findViewById(R.id.tvSelectedLine)).getText().toString());
    // The choice is stored under the selected-line key prefix plus the widget id, so each widget
    // keeps its own line.
    assertEquals("L2", WidgetPrefs.getString(app, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + id, null));
    assertEquals("080-****-4444", ((TextView) home.getViewFor(id).findViewById(R.id.tv_tel)).getText().toString());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
  }

  @Test
  public void withoutLinesItFinishesOkAndWithoutAWidgetIdCancelled() {
    // Id 7 is any id. Storage is empty in this test, so the screen has no line to offer.
    WidgetConfigurationActivity noLines = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
    assertTrue(noLines.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(noLines).getResultCode());

    WidgetConfigurationActivity noId = open(new Intent());
    assertTrue(noId.isFinishing());
    // An intent without a widget id ends with RESULT_CANCELED instead of RESULT_OK.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
  }
}
