/*
 * Shows one line's remaining data, capacity, progress and coupon switch from JSON cached in
 * WidgetPrefs, and turns taps on the switch row into a coupon-status POST. updateWidget reads the
 * token and trafficData, picks the line saved for the widget id or else the first filtered line,
 * scales text and switch sizes to the widget's dp size, and attaches an ACTION_TOGGLE broadcast to
 * the toggle row. onReceive handles that broadcast: it finds the cached line, enforces a per-line
 * cooldown kept in prefs, sends the inverted status from a background thread, and on success
 * writes the new status back into the cached array and redraws every instance. onEnabled and
 * onDisabled start and stop the shared WidgetScheduler.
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
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.ad.iij.myiijmio.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ウィジェットAPI - 単一回線表示ウィジェットプロバイダー（高速クーポンON/OFFトグル対応）
 *
 * 1回線の「残量 / 容量」「更新時刻」「進捗バー」「高速クーポン トグルスイッチ」を表示する。
 *
 * トグル仕様:
 * - クーポン状態変更 API を POST で呼び出し、成功時のみ {@code trafficData} の該当回線を更新して再描画
 * - レート制御: 同一回線（{@code lineServiceCode}）に対し {@value #ACTION_TOGGLE} は {@value #TOGGLE_COOLDOWN_MS}ms
 *   以内の連打を抑止
 */
public class SingleLineWidgetToggleProvider extends AppWidgetProvider {

    private static final String TAG = "SingleLineToggleProvider";

    /**
     * Matched in onReceive; the PendingIntent built in updateWidget names this class explicitly
     * and carries this action.
     */
    public static final String ACTION_TOGGLE = "jp.ad.iij.myiijmio.WIDGET_TOGGLE";
    /**
     * onReceive reads only the widget id and line service code; it takes serviceCode and
     * couponStatus from the cached trafficData, so a tap acts on the latest cached state even if
     * the widget was drawn earlier.
     */
    public static final String EXTRA_WIDGET_ID = "widgetId";
    public static final String EXTRA_LINE_SERVICE_CODE = "lineServiceCode";
    public static final String EXTRA_SERVICE_CODE = "serviceCode";
    public static final String EXTRA_COUPON_STATUS = "couponStatus";

    /** 1回線あたりのトグル再実行インターバル(ms) */
    private static final long TOGGLE_COOLDOWN_MS = 60_000L;

    /**
     * Passed as the last argument of WidgetUtils.computeScale; it is below the 0.35 floor that
     * updateWidget applies to the switch.
     */
    private static final float MIN_SCALE = 0.3f;
    /**
     * Baseline dp size given to computeScale, and the width also serves as the fallback for
     * getWidthDp and fitRemainTextSizeDp.
     */
    private static final int BASELINE_WIDTH_DP = 140;
    private static final int BASELINE_HEIGHT_DP = 170;

    /**
     * Measured in updateWidget so the switch can shrink to leave room for this label on the same
     * row.
     */
    private static final String TOGGLE_LABEL = "\u9ad8\u901f\u901a\u4fe1";
    /**
     * showError compares the message to this constant by equality to decide on the lock icon, so
     * callers must pass this exact constant.
     */
    private static final String MSG_LOGIN_REQUIRED = "\u30ed\u30b0\u30a4\u30f3\u304c\u5fc5\u8981\u3067\u3059";
    private static final String MSG_NO_DATA = "\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093";
    private static final String MSG_ERROR =
            "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\n\u6642\u9593\u3092\u304a\u3044\u3066\n\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044";

    /**
     * Runs when the first instance of this provider is added.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled: start WorkManager");
        WidgetScheduler.start(context);
    }

    /**
     * Runs when the last instance of this provider is removed; the other two providers share the
     * scheduler, so it is stopped only if they have no instances either.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        // 他ウィジェット（リスト表示・単一回線表示）が残っていなければ WorkManager を停止
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] dataListIds = mgr.getAppWidgetIds(new ComponentName(context, DataListWidgetProvider.class));
        int[] singleLineIds = mgr.getAppWidgetIds(new ComponentName(context, SingleLineWidgetProvider.class));
        // A null id array counts the same as an empty one.
        if ((dataListIds == null || dataListIds.length == 0)
                && (singleLineIds == null || singleLineIds.length == 0)) {
            Log.d(TAG, "WorkManager cancel");
            WidgetScheduler.cancel(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate: count=" + appWidgetIds.length);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Sizes are derived from the options bundle, so a resize must redraw the whole widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate and the other callbacks;
        // only the custom toggle action is handled below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (ACTION_TOGGLE.equals(action)) {
            // -1 marks a missing extra; a broadcast without a widget id or line code is dropped.
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
            String lineServiceCode = intent.getStringExtra(EXTRA_LINE_SERVICE_CODE);

            if (widgetId == -1 || lineServiceCode == null) {
                return;
            }

            // 対象回線・サービスコード・現在のクーポン状態は保存済み trafficData から取得
            JSONObject storedLine = findStoredLine(context, lineServiceCode);
            if (storedLine == null) {
                Log.w(TAG, "toggle ignored: line not found");
                return;
            }
            // A missing couponStatus reads as 0 (off), so the toggle then sends 1.
            final String targetServiceCode = storedLine.optString("serviceCode", "");
            int currentCouponStatus = storedLine.optInt("couponStatus", 0);

            // 同一回線への連続トグルを抑止
            String cooldownKey = WidgetPrefs.KEY_LAST_TOGGLE_PREFIX + lineServiceCode;
            // The default "0" makes elapsed huge for a line never toggled. Example:
            // last=1,000,000, now=1,030,000 gives elapsed 30,000 < 60,000, so the tap is dropped
            // and 30000ms remaining is logged.
            String lastTimeStr = WidgetPrefs.getString(context, cooldownKey, "0");
            long lastTime = Long.parseLong(lastTimeStr);
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            if (elapsed < TOGGLE_COOLDOWN_MS) {
                Log.d(TAG, "toggle cooldown: " + (TOGGLE_COOLDOWN_MS - elapsed) + "ms remaining");
                return;
            }
            // The timestamp is stored before the request, so a failed, aborted or still-running
            // call also blocks another tap on the same line for 60 s.
            WidgetPrefs.putStringApply(context, cooldownKey, String.valueOf(now));

            // サーバー側トグル: 現在のstatusの逆を送信
            final int newCouponStatus = (currentCouponStatus == 1) ? 0 : 1;

            // Network I/O cannot run on the main thread, where onReceive is called, so the POST
            // and the redraw run on a new thread.
            new Thread(() -> {
                try {
                    String apiDomain = WidgetPrefs.getString(context, WidgetPrefs.KEY_API_DOMAIN, null);
                    String changeCouponUrl = WidgetPrefs.getString(context, WidgetPrefs.KEY_END_POINT_COUPON_STATUS, null);
                    String token = WidgetPrefs.getString(context, WidgetPrefs.KEY_TOKEN, null);
                    String appVersion = WidgetPrefs.getString(context, WidgetPrefs.KEY_APP_VERSION, "unknown");
                    // If any required setting is absent the toggle ends silently with no redraw,
                    // though the cooldown has already been recorded.
                    if (apiDomain == null || changeCouponUrl == null || token == null) return;

                    // A new client with 30 s connect and read timeouts is built for each toggle.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS).build();
                    String json = new JSONObject()
                            .put("serviceCode", targetServiceCode)
                            .put("lineServiceCode", lineServiceCode)
                            .put("couponStatus", newCouponStatus)
                            .toString();
                    // The URL is the stored domain followed by the stored endpoint path; the
                    // Authorization header carries both the bearer token and the app version.
                    Request req = new Request.Builder()
                            .url(apiDomain + changeCouponUrl)
                            .header("Accept", "application/json")
                            .header("Content-Type", "application/json")
                            .header("charset", "utf-8")
                            .header("Cache-Control", "no-store")
                            .header("Authorization", "Bearer " + token + ",appVersion=" + appVersion)
                            .post(RequestBody.create(json, MediaType.parse("application/json"))).build();

                    // try-with-resources closes the response body; a non-2xx reply only logs, so
                    // the cached status and the shown switch stay unchanged.
                    try (Response resp = client.newCall(req).execute()) {
                        if (resp.isSuccessful()) {
                            Log.d(TAG, "toggle success: " + newCouponStatus);
                            // WidgetPrefs 上の trafficData の該当行 couponStatus を同期
                            String trafficJson = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA, null);
                            if (trafficJson != null) {
                                JSONArray trafficArray = new JSONArray(trafficJson);
                                // Walks the full unfiltered array and changes only the first entry
                                // with a matching line code, then writes the whole array back.
                                for (int i = 0; i < trafficArray.length(); i++) {
                                    JSONObject obj = trafficArray.getJSONObject(i);
                                    if (lineServiceCode.equals(obj.optString("lineServiceCode"))) {
                                        obj.put("couponStatus", newCouponStatus);
                                        break;
                                    }
                                }
                                WidgetPrefs.putStringApply(context, WidgetPrefs.KEY_TRAFFIC_DATA, trafficArray.toString());
                            }
                            // 全ウィジェットインスタンスを再レンダー（同一プロバイダの複数ウィジェット設置対応）
                            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, SingleLineWidgetToggleProvider.class));
                            // Each instance is rebuilt from the prefs just written, so any widget
                            // showing this line picks up the new switch state.
                            for (int id : ids) updateWidget(context, mgr, id);
                        } else {
                            Log.w(TAG, "toggle failed: " + resp.code());
                        }
                    }
                } catch (Exception e) {
                    // JSON, I/O and HTTP errors all end here and are only logged.
                    Log.e(TAG, "toggle error", e);
                }
            }).start();
        }
    }

    /**
     * ウィジェットを更新
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "updateWidget: id=" + appWidgetId);

        // The options bundle holds the current widget size that the WidgetUtils scaling helpers
        // read.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_single_line_toggle);

        // アプリアイコン（角丸化はビットマップレベルで適用）
        Bitmap icon = WidgetUtils.getRoundedBitmap(context, R.drawable.app_icon,
                20, 0.25f);
        views.setImageViewBitmap(R.id.iv_app_icon, icon);

        // ベースライン値 × compressedScale で全タイポ・パディングを同期スケール
        float compressedScale = WidgetUtils.computeScale(context, options,
                BASELINE_WIDTH_DP, BASELINE_HEIGHT_DP, 0, MIN_SCALE);
        // Base sizes (11, 10, 10 dp) are multiplied by the same scale so the text keeps its
        // proportions.
        views.setTextViewTextSize(R.id.tv_tel, TypedValue.COMPLEX_UNIT_DIP, 11f * compressedScale);
        views.setTextViewTextSize(R.id.tv_remain_label, TypedValue.COMPLEX_UNIT_DIP, 10f * compressedScale);
        views.setTextViewTextSize(R.id.tv_amount, TypedValue.COMPLEX_UNIT_DIP, 10f * compressedScale);

        // ウィジェット幅からトグルスイッチのスケールを算出（ラベルと並べて溢れないよう縮小）
        float widthDp = WidgetUtils.getWidthDp(context, options, BASELINE_WIDTH_DP);

        float toggleBoldSp = 13f * compressedScale;
        float labelNaturalW = WidgetUtils.measureBoldTextDp(context,
                TOGGLE_LABEL, toggleBoldSp);
        float switchBaseW = 58f;
        float thumbBaseSize = 26f;
        // ラベルとスイッチの間隔
        float labelPad = 6f;
        // Example: width 100dp gives availableW 72; with a 40dp label, (72-6-40)/58 ≈ 0.45, within
        // [0.35, 1] and below a scale of 1, so the switch becomes about 26dp wide.
        float availableW = widthDp - 2 * 14f;  // 左右パディング分を除いた幅
        float toggleScale = (availableW - labelPad - labelNaturalW) / switchBaseW;
        // The 0.35 floor is applied last, so it wins even when compressedScale falls below it.
        toggleScale = Math.max(0.35f, Math.min(1f, Math.min(toggleScale, compressedScale)));

        views.setViewLayoutWidth(R.id.toggle_switch, switchBaseW * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        // Switch height (34) and thumb size (26) use the same factor as the width, so the switch
        // keeps its shape.
        views.setViewLayoutHeight(R.id.toggle_switch, 34f * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.toggle_thumb_on, thumbBaseSize * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.toggle_thumb_on, thumbBaseSize * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.toggle_thumb_off, thumbBaseSize * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.toggle_thumb_off, thumbBaseSize * toggleScale, TypedValue.COMPLEX_UNIT_DIP);
        // スイッチを除いた残り幅にラベル文字サイズを収める
        float toggleLabelMin = 5f;
        // Width left for the label after the scaled switch; in the example above, 72-6-26 = 40dp,
        // and the label size is reduced to fit it but not below 5.
        float finalToggleAvailW = availableW - labelPad - switchBaseW * toggleScale;
        float fitToggleSp = WidgetUtils.fitBoldTextSizeDp(context,
                TOGGLE_LABEL,
                toggleBoldSp, finalToggleAvailW, toggleLabelMin);
        views.setTextViewTextSize(R.id.tv_toggle_label, TypedValue.COMPLEX_UNIT_DIP, fitToggleSp);

        // 更新時刻・トグル ON/OFFテキスト
        views.setTextViewTextSize(R.id.tv_update_time, TypedValue.COMPLEX_UNIT_DIP, 9f * compressedScale);
        views.setTextViewTextSize(R.id.tv_toggle_on_text, TypedValue.COMPLEX_UNIT_DIP, 11f * compressedScale);
        views.setTextViewTextSize(R.id.tv_toggle_off_text, TypedValue.COMPLEX_UNIT_DIP, 11f * compressedScale);

        // 進捗バーの高さ、コンテンツパディング
        WidgetUtils.setHeightScaled(views, R.id.progress_bar, 6f, compressedScale);
        WidgetUtils.padScaled(context, views, R.id.block_info,
                14f, 12f, 14f, 12f, compressedScale);
        WidgetUtils.padScaled(context, views, R.id.row_remain,
                0f, 0f, 0f, 8f, compressedScale);
        WidgetUtils.padScaled(context, views, R.id.toggle_row,
                14f, 12f, 14f, 12f, compressedScale);
        WidgetUtils.padScaled(context, views, R.id.tv_update_time,
                14f, 0f, 14f, 10f, compressedScale);

        // Any JSON parse failure below falls through to the generic error message.
        try {
            String trafficData = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA, null);
            String trafficDataTime = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, null);
            String token = WidgetPrefs.getString(context, WidgetPrefs.KEY_TOKEN, null);
            String updateTimeStr = WidgetUtils.formatUpdateTime(trafficDataTime);

            // Without a token the login message is shown, which also shows the lock icon, and the
            // widget is pushed immediately.
            if (token == null) {
                showError(context, views, appWidgetId,
                        MSG_LOGIN_REQUIRED);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            JSONObject lineObj = null;
            if (trafficData != null) {
                JSONArray trafficArray = new JSONArray(trafficData);
                // Each widget id stores its own chosen line under the prefix plus the id.
                String selectedLine = WidgetPrefs.getString(context, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + appWidgetId, null);

                // The selection is searched only among lines kept by filterLines.
                List<JSONObject> lines = WidgetUtils.filterLines(trafficArray);

                if (selectedLine != null) {
                    for (JSONObject obj : lines) {
                        if (selectedLine.equals(obj.optString("lineServiceCode"))) {
                            lineObj = obj;
                            break;
                        }
                    }
                }

                // When no line is chosen or the chosen line is no longer present, the first
                // filtered line is shown.
                if (lineObj == null && !lines.isEmpty()) {
                    lineObj = lines.get(0);
                }
            }

            // Reached when trafficData is absent or filterLines returned nothing.
            if (lineObj == null) {
                showError(context, views, appWidgetId,
                        MSG_NO_DATA);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // 成功時のコンテンツ表示
            views.setViewVisibility(R.id.content_container, android.view.View.VISIBLE);
            views.setViewVisibility(R.id.error_container, android.view.View.GONE);
            // The app icon is hidden in the content view and shown again by showError.
            views.setViewVisibility(R.id.iv_app_icon, android.view.View.GONE);

            // Falls back to the line code, then to "--", before masking.
            String tel = WidgetUtils.maskPhoneNumber(lineObj.optString("tel", lineObj.optString("lineServiceCode", "--")));
            double remain = lineObj.optDouble("remain", 0);
            double amount = lineObj.optDouble("amount", 0);
            boolean couponOn = lineObj.optInt("couponStatus", 0) == 1;

            // Example: remain 2.5, amount 10 gives 25; remain 12, amount 10 gives 120 capped to
            // 100; amount 0 leaves 0 and avoids dividing by zero.
            int percentage = 0;
            if (amount > 0) {
                percentage = (int) Math.min(Math.round(remain / amount * 100), 100);
            }

            // リクエストパラメータを事前に取得 (PendingIntent生成に使用)
            String lineServiceCodeVal = lineObj.optString("lineServiceCode", "");
            String serviceCodeVal = lineObj.optString("serviceCode", "");
            int couponStatusVal = lineObj.optInt("couponStatus", 0);

            views.setTextViewText(R.id.tv_tel, tel);
            // Formatted with the default locale to one decimal, the same text passed to
            // fitRemainTextSizeDp below.
            views.setTextViewText(R.id.tv_remain, String.format(Locale.getDefault(), "%.1f", remain) + "GB");
            views.setTextViewText(R.id.tv_update_time, updateTimeStr);
            views.setProgressBar(R.id.progress_bar, 100, percentage, false);
            // The cast truncates capacity, e.g. 10.9 shows as 10GB.
            views.setTextViewText(R.id.tv_amount, " /" + (int) amount + "GB");

            // tv_remain をブロック幅・圧縮スケール・実GBテキストで一括依存フィット
            views.setTextViewTextSize(R.id.tv_remain, TypedValue.COMPLEX_UNIT_DIP,
                    WidgetUtils.fitRemainTextSizeDp(context, options,
                            BASELINE_WIDTH_DP, compressedScale, 24f, 10f,
                            String.format(Locale.getDefault(), "%.1f", remain) + "GB",
                            " /" + (int) amount + "GB"));

            // トグルスイッチの状態
            if (couponOn) {
                // Exactly one of each pair of on/off text and thumb is visible, matched to the
                // background drawable.
                views.setInt(R.id.toggle_switch, "setBackgroundResource", R.drawable.widget_toggle_on);
                views.setViewVisibility(R.id.tv_toggle_on_text, android.view.View.VISIBLE);
                views.setViewVisibility(R.id.tv_toggle_off_text, android.view.View.GONE);
                views.setViewVisibility(R.id.toggle_thumb_on, android.view.View.VISIBLE);
                views.setViewVisibility(R.id.toggle_thumb_off, android.view.View.GONE);
            } else {
                views.setInt(R.id.toggle_switch, "setBackgroundResource", R.drawable.widget_toggle_off);
                views.setViewVisibility(R.id.tv_toggle_on_text, android.view.View.GONE);
                views.setViewVisibility(R.id.tv_toggle_off_text, android.view.View.VISIBLE);
                views.setViewVisibility(R.id.toggle_thumb_on, android.view.View.GONE);
                views.setViewVisibility(R.id.toggle_thumb_off, android.view.View.VISIBLE);
            }

            // toggle_row全体タップ → トグル操作
            Intent toggleIntent = new Intent(context, SingleLineWidgetToggleProvider.class);
            toggleIntent.setAction(ACTION_TOGGLE);
            toggleIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
            toggleIntent.putExtra(EXTRA_LINE_SERVICE_CODE, lineServiceCodeVal);
            toggleIntent.putExtra(EXTRA_SERVICE_CODE, serviceCodeVal);
            toggleIntent.putExtra(EXTRA_COUPON_STATUS, couponStatusVal);
            // The request code is the widget id, so each widget keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras on each redraw, so the intent carries the
            // line currently shown.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The whole row is the tap target, not just the switch.
            views.setOnClickPendingIntent(R.id.toggle_row, pendingIntent);

        } catch (Exception e) {
            // The error view replaces the content, and the final updateAppWidget below still
            // pushes it.
            Log.e(TAG, "updateWidget error", e);
            showError(context, views, appWidgetId,
                    MSG_ERROR);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /** 保存済み trafficData から指定回線を検索する（見つからなければ null） */
    private static JSONObject findStoredLine(Context context, String lineServiceCode) {
        String trafficJson = WidgetPrefs.getString(context, WidgetPrefs.KEY_TRAFFIC_DATA, null);
        if (trafficJson == null) return null;
        try {
            // Only lines kept by filterLines can be found, so a toggle for a line outside that set
            // is ignored; a parse error also returns null.
            for (JSONObject obj : WidgetUtils.filterLines(new JSONArray(trafficJson))) {
                if (lineServiceCode.equals(obj.optString("lineServiceCode"))) return obj;
            }
        } catch (Exception e) {
            Log.e(TAG, "trafficData parse error", e);
        }
        return null;
    }

    /** エラー表示に切り替える（ログイン要求時のみ鍵アイコンも表示） */
    private static void showError(Context context, RemoteViews views, int appWidgetId, String message) {
        // The content and error containers are switched so that only one is visible.
        views.setViewVisibility(R.id.content_container, android.view.View.GONE);
        views.setViewVisibility(R.id.error_container, android.view.View.VISIBLE);
        views.setViewVisibility(R.id.iv_app_icon, android.view.View.VISIBLE);
        views.setTextViewText(R.id.tv_error_message, message);
        // ログイン要求のときのみ鍵アイコンを表示
        views.setViewVisibility(R.id.iv_error_lock,
                MSG_LOGIN_REQUIRED.equals(message) ? android.view.View.VISIBLE : android.view.View.GONE);

        // エラータップでアプリ起動
        android.content.Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, the error container gets no tap action.
        if (launchIntent != null) {
            // The widget id as request code keeps a separate launch PendingIntent for each widget.
            PendingIntent pendingLaunch = PendingIntent.getActivity(context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.error_container, pendingLaunch);
        }
    }
}
