/*
 * Checks WidgetUtils' static helpers against fixed inputs: masking of phone numbers, formatting of
 * update times, which lines are shown, the scale taken from a widget's size options and the bold
 * text size that fits a width.
 */
package jp.ad.iij.myiijmio.Widget;

import static jp.ad.iij.myiijmio.Widget.TrafficData.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void numbersAreMaskedAndLinesFilteredByPlanAndStatus() throws Exception {
    // The middle group becomes four asterisks; a number with no last group is returned unchanged,
    // and null gives null.
    assertEquals("090-****-5678", WidgetUtils.maskPhoneNumber("090-1234-5678"));
    assertEquals("090-1234-", WidgetUtils.maskPhoneNumber("090-1234-"));
    assertNull(WidgetUtils.maskPhoneNumber(null));
    // A time that cannot be parsed formats as an empty string.
    assertEquals("", WidgetUtils.formatUpdateTime("yesterday"));

    // Plan codes G and J and an empty status hide a line; a line with plan N, or with no planCode
    // at all, is shown, and order is kept.
    JSONObject noPlan = line("L5", "090-0000-0005", "N", "O", 1, 3, 0);
    noPlan.remove("planCode");
    JSONArray lines = new JSONArray()
        .put(line("L1", "090-0000-0001", "G", "O", 1, 3, 0))
        .put(line("L2", "090-0000-0002", "J", "O", 1, 3, 0))
        .put(line("L3", "090-0000-0003", "N", "O", 1, 3, 0))
        .put(line("L4", "090-0000-0004", "N", "", 1, 3, 0))
        .put(noPlan);
    List<JSONObject> shown = WidgetUtils.filterLines(lines);
    assertEquals(2, shown.size());
    assertEquals("L3", shown.get(0).getString("lineServiceCode"));
    assertEquals("L5", shown.get(1).getString("lineServiceCode"));
  }

  @Test
  public void scaleKeepsBetweenItsFloorAndOneAndTextFitsItsWidth() {
    // A 10-wide widget would scale far below the floor, so 0.3 is returned; 400 by 400 is above
    // both base sizes and is capped at 1.
    Bundle tiny = new Bundle();
    tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 10);
    tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 500);
    assertEquals(0.3f, WidgetUtils.computeScale(app, tiny, 140, 110, 0.3f), 0.001f);
    Bundle large = new Bundle();
    large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    large.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
    assertEquals(1f, WidgetUtils.computeScale(app, large, 140, 110, 0.3f), 0.001f);
    Bundle header = new Bundle();
    header.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
    header.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 70);
    // The width alone would give 1, but the 70-high size limits this form, which takes one more
    // size (30), to 0.5.
    assertEquals(0.5f, WidgetUtils.computeScale(app, header, 250, 110, 30, 0.3f), 0.001f);

    // The size scales with the width: half the natural width gives 7 from 14, a tenth would give
    // 1.4 and is raised to the minimum 5, and a width of 0 leaves 14.
    float natural = WidgetUtils.measureBoldTextDp(app, "ABCDEFGH", 14f);
    assertEquals(7f, WidgetUtils.fitBoldTextSizeDp(app, "ABCDEFGH", 14f, natural / 2, 5f), 0.01f);
    assertEquals(5f, WidgetUtils.fitBoldTextSizeDp(app, "ABCDEFGH", 14f, natural / 10, 5f), 0.01f);
    assertEquals(14f, WidgetUtils.fitBoldTextSizeDp(app, "ABCDEFGH", 14f, 0, 5f), 0.01f);
  }
}
