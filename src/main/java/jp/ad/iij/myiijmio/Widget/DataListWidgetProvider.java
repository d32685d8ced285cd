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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ad.iij.myiijmio.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen widget that lists lines PAGE_SIZE at a time, with per-widget paging kept in
 * WidgetPrefs.
 */
public class DataListWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "DataListWidgetProvider";
    /**
     * Must match the three row slots in the layout (line1 to line3). setLineView fills at most
     * three rows.
     */
    private static final int PAGE_SIZE = 3;

    // 基準サイズ: 250x170dp
    private static final int BASELINE_WIDTH_DP = 250;
    private static final int BASELINE_HEIGHT_DP = 170;
    private static final float MIN_SCALE = 0.3f;

    public static final String ACTION_PAGE_NEXT = "jp.ad.iij.myiijmio.WIDGET_PAGE_NEXT";
    public static final String ACTION_PAGE_PREV = "jp.ad.iij.myiijmio.WIDGET_PAGE_PREV";
    public static final String ACTION_DEBUG_CORRUPT = "jp.ad.iij.myiijmio.WIDGET_DEBUG_CORRUPT";
    public static final String EXTRA_WIDGET_ID = "widgetId";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled: start WorkManager");
        WidgetScheduler.start(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // 自アプリの他ウィジェットが1つも残っていなければWorkManagerを停止
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // The scheduler is shared with the single-line widgets. It is cancelled only when no
        // widget of either of those kinds remains.
        int[] singleIds = awm.getAppWidgetIds(
                new ComponentName(context, SingleLineWidgetProvider.class));
        int[] toggleIds = awm.getAppWidgetIds(
                new ComponentName(context, SingleLineWidgetToggleProvider.class));

        boolean noOtherWidgets = (singleIds == null || singleIds.length == 0)
                && (toggleIds == null || toggleIds.length == 0);

        if (noOtherWidgets) {
            Log.d(TAG, "WorkManager cancel");
            WidgetScheduler.cancel(context);
        }
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate: count=" + appWidgetIds.length);
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts (update, options changed, enabled,
        // disabled) to their callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (ACTION_PAGE_NEXT.equals(action) || ACTION_PAGE_PREV.equals(action)) {
            // -1 marks a missing extra, and such an intent is ignored.
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
            if (widgetId == -1) return;

            // This key is also read and rewritten by updateWidget.
            String prefsKey = WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + widgetId;
            int currentPage = WidgetPrefs.getInt(context, prefsKey, 0);
            // Next is not capped here. updateWidget clamps a page past the end and saves the
            // corrected value.
            int newPage = ACTION_PAGE_NEXT.equals(action) ? currentPage + 1 : currentPage - 1;
            if (newPage < 0) newPage = 0;

            WidgetPrefs.putIntApply(context, prefsKey, newPage);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    /** debug用: 全ウィジェット種別を再描画させる */
    private static void debugRefreshAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = {
                DataListWidgetProvider.class,
                SingleLineWidgetProvider.class,
                SingleLineWidgetToggleProvider.class,
        };
        for (Class<?> provider : providers) {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                Intent update = new Intent(context, provider);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(update);
            }
        }
    }

    /**
     * Every path ends in updateAppWidget, including the error paths and the catch.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "updateWidget: id=" + appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_data_list);

        // アイコン設定（角丸）
        Bitmap iconBitmap = WidgetUtils.getRoundedBitmap(context, R.drawable.app_icon, 20, 0.25f);
        views.setImageViewBitmap(R.id.iv_app_icon, iconBitmap);

        // 幅・高さスケール算出 (最小 0.3)
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        float scale = WidgetUtils.computeScale(context, options, BASELINE_WIDTH_DP, BASELINE_HEIGHT_DP, MIN_SCALE);

        // ヘッダー文字サイズ（タイトル + 更新時間）
        views.setTextViewTextSize(R.id.tv_header_title, TypedValue.COMPLEX_UNIT_DIP, 13f * scale);
        // Sizes are base dp times scale. At scale 0.5, the title is 6.5dp and the time is 4.5dp.
        views.setTextViewTextSize(R.id.tv_update_time, TypedValue.COMPLEX_UNIT_DIP, 9f * scale);

        // ヘッダーpadding
        WidgetUtils.padScaled(context, views, R.id.header_container, 14f, 10f, 14f, 10f, scale);
        WidgetUtils.padScaled(context, views, R.id.tv_update_time, 12f, 0f, 12f, 8f, scale);

        // ページネーション文字サイズ
        views.setTextViewTextSize(R.id.tv_current_page, TypedValue.COMPLEX_UNIT_DIP, 16f * scale);
        views.setTextViewTextSize(R.id.tv_page, TypedValue.COMPLEX_UNIT_DIP, 14f * scale);

        // 本体コンテナpadding
        WidgetUtils.padScaled(context, views, R.id.body_container, 12f, 4f, 12f, 4f, scale);

        // 各回線ブロックpadding
        WidgetUtils.padScaled(context, views, R.id.line1_row, 0f, 0f, 0f, 4f, scale);
        WidgetUtils.padScaled(context, views, R.id.line2_row, 0f, 0f, 0f, 4f, scale);
        WidgetUtils.padScaled(context, views, R.id.line3_row, 0f, 0f, 0f, 4f, scale);

        // プログレスバー高さ
        WidgetUtils.setHeightScaled(views, R.id.progress_bar1, 6f, scale);
        WidgetUtils.setHeightScaled(views, R.id.progress_bar2, 6f, scale);
        WidgetUtils.setHeightScaled(views, R.id.progress_bar3, 6f, scale);

        // ページネーションボタンpadding + サイズ
        WidgetUtils.padScaled(context, views, R.id.pagination_container, 0f, 6f, 0f, 0f, scale);
        WidgetUtils.setSizeScaled(views, R.id.btn_prev, 28f, 28f, scale);
        WidgetUtils.setSizeScaled(views, R.id.btn_next, 28f, 28f, scale);

        try {
            String trafficDataJson = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA, null);
            String updateTime = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, null);
            String token = WidgetPrefs.getString(context, WidgetPrefs.KEY_TOKEN, null);

            // The time is set before the error checks, so error views still show it.
            String formattedTime = WidgetUtils.formatUpdateTime(updateTime);
            int currentPage = WidgetPrefs.getInt(context, WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + appWidgetId, 0);

            views.setTextViewText(R.id.tv_update_time, formattedTime);

            // エラー状態チェック
            if (token == null) {
                // A missing token takes precedence over missing data. showError shows the lock
                // icon only for this exact message.
                showError(context, views, appWidgetId, "ログインが必要です");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            List<JSONObject> lines = new ArrayList<>();
            if (trafficDataJson != null) {
                // Malformed JSON throws and ends in the generic error message.
                JSONArray dataArray = new JSONArray(trafficDataJson);
                lines = WidgetUtils.filterLines(dataArray);
            }

            if (lines.isEmpty()) {
                showError(context, views, appWidgetId, "データがありません");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // コンテンツ表示
            views.setViewVisibility(R.id.content_container, View.VISIBLE);
            views.setViewVisibility(R.id.error_container, View.GONE);
            views.setViewVisibility(R.id.iv_app_icon, View.GONE);

            // ページネーション計算
            int totalPages = (int) Math.ceil((double) lines.size() / PAGE_SIZE);
            int savedPage = currentPage;
            // lines is non-empty here, so totalPages is at least 1 and the clamped page is never
            // negative.
            if (currentPage >= totalPages) currentPage = totalPages - 1;
            if (currentPage < 0) currentPage = 0;
            // 範囲外だったページ番号は補正値で保存し直す
            if (currentPage != savedPage) {
                WidgetPrefs.putIntApply(context, WidgetPrefs.KEY_WIDGET_PAGE_PREFIX + appWidgetId, currentPage);
            }

            // 現在ページに表示する行を取得
            int startIdx = currentPage * PAGE_SIZE;
            int endIdx = Math.min(startIdx + PAGE_SIZE, lines.size());
            List<JSONObject> pageLines = lines.subList(startIdx, endIdx);

            // 回線表示 (最大3)
            if (pageLines.size() > 0) {
                setLineView(views, pageLines.get(0), scale,
                        R.id.line1_container, R.id.tv_line1_tel, R.id.tv_line1_label,
                        R.id.tv_line1_remain, R.id.tv_line1_amount, R.id.progress_bar1);
            } else {
                // INVISIBLE keeps the row's space in the layout, unlike GONE.
                views.setViewVisibility(R.id.line1_container, View.INVISIBLE);
            }

            if (pageLines.size() > 1) {
                setLineView(views, pageLines.get(1), scale,
                        R.id.line2_container, R.id.tv_line2_tel, R.id.tv_line2_label,
                        R.id.tv_line2_remain, R.id.tv_line2_amount, R.id.progress_bar2);
            } else {
                views.setViewVisibility(R.id.line2_container, View.INVISIBLE);
            }

            if (pageLines.size() > 2) {
                setLineView(views, pageLines.get(2), scale,
                        R.id.line3_container, R.id.tv_line3_tel, R.id.tv_line3_label,
                        R.id.tv_line3_remain, R.id.tv_line3_amount, R.id.progress_bar3);
            } else {
                views.setViewVisibility(R.id.line3_container, View.INVISIBLE);
            }

            // ページネーション表示
            views.setViewVisibility(R.id.pagination_container, View.VISIBLE);
            views.setTextViewText(R.id.tv_current_page, String.valueOf(currentPage + 1));
            views.setTextViewText(R.id.tv_page, " / " + totalPages);

            // Prev ボタン (常時表示、無効時はalpha 0.3で押せない状態を表現)
            views.setViewVisibility(R.id.btn_prev, View.VISIBLE);
            if (currentPage > 0) {
                views.setFloat(R.id.btn_prev, "setAlpha", 1.0f);
                Intent prevIntent = new Intent(context, DataListWidgetProvider.class);
                prevIntent.setAction(ACTION_PAGE_PREV);
                prevIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
                // PendingIntents that differ only in extras count as the same one. The request
                // codes appWidgetId*10 and *10+1 keep each widget's buttons apart, and
                // FLAG_UPDATE_CURRENT refreshes their extras.
                PendingIntent prevPending = PendingIntent.getBroadcast(context, appWidgetId * 10, prevIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.btn_prev, prevPending);
            } else {
                views.setFloat(R.id.btn_prev, "setAlpha", 0.3f);
                // A null intent removes the click handler, so the dimmed button does nothing.
                views.setOnClickPendingIntent(R.id.btn_prev, null); // 無効化
            }

            // Next ボタン (常時表示、無効時はalpha 0.3で押せない状態を表現)
            views.setViewVisibility(R.id.btn_next, View.VISIBLE);
            if (currentPage < totalPages - 1) {
                views.setFloat(R.id.btn_next, "setAlpha", 1.0f);
                Intent nextIntent = new Intent(context, DataListWidgetProvider.class);
                nextIntent.setAction(ACTION_PAGE_NEXT);
                nextIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
                PendingIntent nextPending = PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, nextIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.btn_next, nextPending);
            } else {
                views.setFloat(R.id.btn_next, "setAlpha", 0.3f);
                views.setOnClickPendingIntent(R.id.btn_next, null); // 無効化
            }

            // debug ボタンは非表示
            views.setViewVisibility(R.id.btn_debug_corrupt,
                    View.GONE);

        } catch (Exception e) {
            // Any failure above replaces the content with the generic error. The views are still
            // pushed below.
            Log.e(TAG, "updateWidget error", e);
            showError(context, views, appWidgetId, "エラーが発生しました。\n時間をおいて再度お試しください");
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void setLineView(RemoteViews views, JSONObject itemData, float scale,
                                     int containerId, int telId, int labelId,
                                     int remainId, int amountId, int progressBarId) {
        views.setViewVisibility(containerId, View.VISIBLE);

        // Prefers "tel", then "lineServiceCode", then "--".
        String label = itemData.optString("tel", itemData.optString("lineServiceCode", "--"));
        label = WidgetUtils.maskPhoneNumber(label);
        double remain = itemData.optDouble("remain", 0);
        double amount = itemData.optDouble("amount", 0);

        int progress = 0;
        if (amount > 0) {
            // With remain 2.5 and amount 10, progress is 25. It is capped at 100 when remain
            // exceeds amount, and is 0 when amount is 0 or missing.
            progress = (int) Math.min(Math.round((remain / amount) * 100), 100);
        }

        views.setTextViewText(telId, label);

        // 残量は小数点1桁 + "GB"
        String remainText = String.format(Locale.getDefault(), "%.1f", remain) + "GB";
        // For example, 2.46 shows as "2.5GB". The decimal separator follows the device locale.
        views.setTextViewText(remainId, remainText);
        // The amount is truncated, not rounded, so 10.9 shows as "10GB".
        views.setTextViewText(amountId, " /" + ((long) amount) + "GB");
        views.setProgressBar(progressBarId, 100, progress, false);
    }

    private static void showError(Context context, RemoteViews views, int appWidgetId, String message) {
        views.setViewVisibility(R.id.content_container, View.GONE);
        views.setViewVisibility(R.id.error_container, View.VISIBLE);
        views.setViewVisibility(R.id.iv_app_icon, View.VISIBLE);
        views.setTextViewText(R.id.tv_error_message, message);

        // Compared with the exact text passed from updateWidget, so changing either string hides
        // the lock icon.
        views.setViewVisibility(R.id.iv_error_lock,
                "ログインが必要です".equals(message) ? View.VISIBLE : View.GONE);

        // エラー表示タップ → アプリ起動
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.error_container, pendingIntent);
        }
    }

}
