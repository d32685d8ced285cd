/*
 * Draws one line's remaining data allowance on a home-screen widget. It reads the cached traffic
 * JSON, the login token and the line chosen for each widget from WidgetPrefs, and scales text
 * sizes, heights and paddings to the widget's current size. onEnabled starts the shared
 * WidgetScheduler. onDisabled cancels it only when no DataListWidgetProvider or
 * SingleLineWidgetToggleProvider widgets remain. updateWidget builds either the content state or
 * the error state through showError, then pushes the views to the widget.
 */
package jp.ad.iij.myiijmio.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import jp.ad.iij.myiijmio.R;

import org.json.JSONObject;

public class SingleLineWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "SingleLineWidgetProvider";

    /**
     * Design size in dp. It goes to WidgetUtils.computeScale together with MIN_SCALE, and the
     * hard-coded sizes below are values at this size, multiplied by the resulting scale.
     */
    private static final int BASELINE_WIDTH_DP  = 140;
    private static final int BASELINE_HEIGHT_DP = 110;
    private static final float MIN_SCALE = 0.30f;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled: start WorkManager");
        WidgetScheduler.start(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] listIds = manager.getAppWidgetIds(new ComponentName(context, DataListWidgetProvider.class));
        int[] toggleIds = manager.getAppWidgetIds(new ComponentName(context, SingleLineWidgetToggleProvider.class));
        // The scheduler is shared with the other two widget types. Android calls onDisabled after
        // this provider's last widget is removed, so cancelling depends only on the other two
        // having none.
        if ((listIds == null || listIds.length == 0) &&
            (toggleIds == null || toggleIds.length == 0)) {
            Log.d(TAG, "WorkManager cancel");
            WidgetScheduler.cancel(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize changes the options bundle, so the widget is rebuilt to rescale its text and
        // padding.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // A new RemoteViews is built on every call, so each pass has to set every visibility, text
        // and click target again.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_single_line);

        // icon rounded
        Bitmap rounded = WidgetUtils.getRoundedBitmap(context, R.drawable.app_icon, 20, 0.25f);
        views.setImageViewBitmap(R.id.iv_app_icon, rounded);

        // --- baseline scale ---
        float scale = WidgetUtils.computeScale(context, options, BASELINE_WIDTH_DP, BASELINE_HEIGHT_DP, MIN_SCALE);

        // --- scaled text sizes ---
        views.setTextViewTextSize(R.id.tv_tel,         TypedValue.COMPLEX_UNIT_DIP, 11 * scale);
        // Base sizes are multiplied by the scale. For example, a scale of 0.5 turns the 10dp label
        // into 5dp.
        views.setTextViewTextSize(R.id.tv_remain_label, TypedValue.COMPLEX_UNIT_DIP, 10 * scale);
        views.setTextViewTextSize(R.id.tv_amount,      TypedValue.COMPLEX_UNIT_DIP, 10 * scale);
        views.setTextViewTextSize(R.id.tv_update_time, TypedValue.COMPLEX_UNIT_DIP,  9 * scale);

        // --- scaled dimensions ---
        WidgetUtils.setHeightScaled(views, R.id.progress_bar, 6f, scale);

        // --- scaled paddings ---
        WidgetUtils.padScaled(context, views, R.id.tv_tel,      14, 12, 14, 4, scale);
        WidgetUtils.padScaled(context, views, R.id.row_remain,  14, 0, 14, 8, scale);
        WidgetUtils.padScaled(context, views, R.id.tv_update_time, 14, 5, 14, 12, scale);

        try {
            String trafficData     = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA,      null);
            String trafficDataTime = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, null);
            String token           = WidgetPrefs.getString(context, WidgetPrefs.KEY_TOKEN,             null);

            String updateTime = WidgetUtils.formatUpdateTime(trafficDataTime);

            // A missing token is checked before any data. The exact message text also turns on the
            // lock icon in showError.
            if (token == null) {
                showError(context, views, "ログインが必要です");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            JSONObject target = null;
            if (trafficData != null) {
                // The selection key includes the widget id, so each widget instance keeps its own
                // line.
                String selectedKey = WidgetPrefs.getString(context, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + appWidgetId, null);
                org.json.JSONArray array = new org.json.JSONArray(trafficData);
                java.util.List<JSONObject> lines = WidgetUtils.filterLines(array);
                if (selectedKey != null) {
                    for (JSONObject obj : lines) {
                        if (selectedKey.equals(obj.optString("lineServiceCode"))) {
                            target = obj;
                            break;
                        }
                    }
                }
                // If no line was chosen, or the chosen code is no longer in the filtered list, the
                // first filtered line is shown.
                if (target == null && !lines.isEmpty()) target = lines.get(0);
            }

            // Reached when no traffic data is cached or the filter leaves no lines.
            if (target == null) {
                showError(context, views, "データがありません");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // Without a tel field, the line service code is masked instead, and "--" is used when
            // both are absent.
            String tel     = WidgetUtils.maskPhoneNumber(target.optString("tel", target.optString("lineServiceCode", "--")));
            double remain  = target.optDouble("remain", 0.0);
            double amount  = target.optDouble("amount", 0.0);
            int progressValue = 0;
            if (amount > 0) {
                // For example, remain 2.5 and amount 10 give 25. Remain above amount is capped at
                // 100, and an amount of 0 leaves the bar at 0 with no division.
                progressValue = (int) Math.min(Math.round((remain / amount) * 100), 100);
            }

            views.setViewVisibility(R.id.content_container, View.VISIBLE);
            views.setViewVisibility(R.id.error_container,   View.GONE);
            views.setViewVisibility(R.id.iv_app_icon,       View.GONE);

            views.setTextViewText(R.id.tv_tel,    tel);
            views.setTextViewText(R.id.tv_remain, String.format(Locale.getDefault(), "%.1f", remain) + "GB");
            // The total is cut to whole GB, so an amount of 10.7 shows " /10GB".
            views.setTextViewText(R.id.tv_amount, " /" + (long) amount + "GB");

            // ▼ ウィジェットサイズに応じて残量テキストサイズを調整（狭い時にはみ出さない）
            String remainStr = String.format(Locale.getDefault(), "%.1f", remain) + "GB";
            String amountStr = " /" + (long) amount + "GB";
            // Only tv_remain gets its size from this fit. The function receives both strings and
            // the base sizes 24 and 10, so a narrow widget can shrink the figure instead of
            // letting it overflow.
            float remainSizeDp = WidgetUtils.fitRemainTextSizeDp(
                    context,
                    options,
                    BASELINE_WIDTH_DP,
                    scale,
                    /*remainSp=*/24f,
                    /*unitSp=*/10f,
                    remainStr,
                    amountStr
            );
            views.setTextViewTextSize(R.id.tv_remain, TypedValue.COMPLEX_UNIT_DIP, remainSizeDp);

            views.setTextViewText(R.id.tv_update_time, updateTime);
            views.setProgressBar(R.id.progress_bar, 100, progressValue, false);

            // タップでアプリ起動
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // Using appWidgetId as the request code keeps a separate PendingIntent for each
                // widget, so FLAG_UPDATE_CURRENT for one widget does not replace another's.
                PendingIntent pi = PendingIntent.getActivity(
                        context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.widget_root, pi);
            }

        } catch (Exception e) {
            // Any failure, including unparsable traffic JSON, switches the views to the error
            // state. They are still pushed below.
            Log.e(TAG, "updateWidget error", e);
            showError(context, views, "エラーが発生しました。\n時間をおいて\n再度お試しください");
        }
        // Runs after success or after the catch, so the widget always receives the views built on
        // this pass.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * エラー表示
     */
    private static void showError(Context context, RemoteViews views, String msg) {
        views.setViewVisibility(R.id.content_container, View.GONE);
        views.setViewVisibility(R.id.error_container,   View.VISIBLE);
        views.setViewVisibility(R.id.iv_app_icon,       View.VISIBLE);

        views.setTextViewText(R.id.tv_error_message, msg);
        // The lock icon appears only when msg equals the login-required string exactly.
        views.setViewVisibility(R.id.iv_error_lock,
                ("ログインが必要です".equals(msg)) ? View.VISIBLE : View.GONE);

        // タップでアプリ起動
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // Request code 0 is shared by all widgets, and the tap target here is error_container,
            // not the widget root.
            PendingIntent pi = PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.error_container, pi);
        }
    }
}
