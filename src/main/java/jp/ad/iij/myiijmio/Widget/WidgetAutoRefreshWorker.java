/*
 * Refreshes the cached data-traffic figures in the background and pushes them to the widgets. It
 * reads the API domain, endpoint, token and line filters from WidgetPrefs and fetches JSON with
 * OkHttp. It flattens the mainHdd, hdcList and hddList groups into one array of flat per-line
 * objects, sorts that array by numeric id, and stores it with a timestamp back in WidgetPrefs. It
 * then sends an update broadcast to each widget provider that has placed instances. A missing
 * token ends the run as success with no request; any other failure returns retry.
 */
package jp.ad.iij.myiijmio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetAutoRefreshWorker extends Worker {
    private static final String TAG = "AutoRefreshWorker";
    /**
     * Used for the connect, read, write and whole-call timeouts alike, so callTimeout caps one
     * whole request at 45 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MS = 45_000;

    public WidgetAutoRefreshWorker(@NonNull Context context,
                                   @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Log.d(TAG, "doWork: start");

        try {
            // SharedPreferencesから取得
            String domain   = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_API_DOMAIN, null);
            String endpoint = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_END_POINT_DATA_TRAFFIC, null);
            String token    = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_TOKEN, null);
            // Only the token is checked here; the domain and endpoint are not checked. If their
            // joined text is not a valid URL, HttpUrl.parse yields null, building the request
            // throws, and the catch below returns retry.
            if (token == null) {
                Log.d(TAG, "skip: no token");
                // Returning success rather than retry keeps WorkManager from backing off and
                // retrying; the next periodic run checks for a token again.
                return Result.success();
            }

            // アプリバージョン取得
            String version = getAppVersion(ctx);

            // パラメータの取得
            String mainLineServiceCode    = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_MAIN_LINE_SERVICE_CODE, null);
            String lineServiceCodeList    = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_USER_LINE_SERVICE_CODES, null);
            String serviceCodeList        = WidgetPrefs.getString(ctx, WidgetPrefs.KEY_USER_LINES, null);

            // APIリクエスト
            HttpResult result = requestJson(domain+endpoint, token, version, mainLineServiceCode, lineServiceCodeList, serviceCodeList, DEFAULT_TIMEOUT_MS);

            // A 200 response whose body did not parse as a JSON object has a null json and falls
            // through to retry. If dataTraffic or any of the three arrays is missing,
            // getJSONObject or getJSONArray throws, which also ends in retry.
            if (result.code == 200 && result.json != null) {
                JSONArray hdcList = result.json.getJSONObject("dataTraffic").getJSONArray("hdcList");
                JSONArray hddList = result.json.getJSONObject("dataTraffic").getJSONArray("hddList");
                JSONArray mainHdd = result.json.getJSONObject("dataTraffic").getJSONArray("mainHdd");
                JSONArray formattedArray = new JSONArray();
                // mainHdd の処理
                for (int i = 0; i < mainHdd.length(); i++) {
                    // Each mainHdd or hddList group gives its serviceCode and planCode to every
                    // line in its lineServiceCodeList. A non-object element makes optJSONObject
                    // return null, and the resulting exception means retry.
                    String serviceCode = mainHdd.optJSONObject(i).getString("serviceCode");
                    String planCode = mainHdd.optJSONObject(i).getString("planCode");
                    formatDataTrafficResponse(formattedArray, mainHdd.optJSONObject(i).getJSONArray("lineServiceCodeList"), serviceCode, planCode);
                }
                // hdcList の処理
                formatDataTrafficResponse(formattedArray, hdcList, null, null);
                // hddList の処理
                for (int i = 0; i < hddList.length(); i++) {
                    String serviceCode = hddList.optJSONObject(i).getString("serviceCode");
                    String planCode = hddList.optJSONObject(i).getString("planCode");
                    formatDataTrafficResponse(formattedArray, hddList.optJSONObject(i).getJSONArray("lineServiceCodeList"), serviceCode, planCode);
                }
                // Appending runs mainHdd, then hdcList, then hddList; the sort below then reorders
                // the combined array by id.
                JSONArray merged = sortByNumericId(formattedArray);
                // SharedPreferencesに保存
                WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_TRAFFIC_DATA, merged.toString());
                WidgetPrefs.putStringApply(ctx, WidgetPrefs.KEY_TRAFFIC_DATA_TIME, String.valueOf(System.currentTimeMillis()));
                // ウィジェット更新（全プロバイダ）
                updateAllWidgets(ctx);

                Log.d(TAG, "doWork: success, lines=" + merged.length());
                return Result.success();
            }

            // Also reached for a 200 response with a body that is not JSON. The logged code is
            // then 200.
            Log.w(TAG, "doWork: API error code=" + result.code);
            return Result.retry();


        } catch (Exception e) {
            Log.e(TAG, "doWork: error", e);
            return Result.retry();
        }
    }

    /**
     * Every provider class goes through the same path, and each one is skipped when no instance of
     * it is placed.
     */
    private void updateAllWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // 全プロバイダに明示Broadcast（一覧・単回線・トグルの順）
        sendBroadcast(ctx, mgr, DataListWidgetProvider.class);
        sendBroadcast(ctx, mgr, SingleLineWidgetProvider.class);
        sendBroadcast(ctx, mgr, SingleLineWidgetToggleProvider.class);
        Log.d(TAG, "updateAllWidgets: broadcasts sent");
    }

    private void sendBroadcast(Context ctx, AppWidgetManager mgr, Class<?> provider) {
        ComponentName cn = new ComponentName(ctx, provider);
        int[] ids = mgr.getAppWidgetIds(cn);
        // With zero placed instances no broadcast is sent, so an unused provider is not woken.
        if (ids != null && ids.length > 0) {
            // An explicit intent to the provider class with ACTION_APPWIDGET_UPDATE and the ids
            // makes that provider run its normal update path for exactly those widgets.
            Intent intent = new Intent(ctx, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(intent);
            Log.d(TAG, "sendBroadcast: " + provider.getSimpleName() + " count=" + ids.length);
        }
    }

    /* ===== HTTP ===== */
    private static class HttpResult {
        /**
         * HTTP status code, kept even when the body could not be parsed.
         */
        final int code;
        /**
         * Parsed body, or null when it was empty or not a JSON object.
         */
        final JSONObject json;
        HttpResult(int code, JSONObject json) { this.code = code; this.json = json; }
    }

    /**
     * A new client is built for each request with all four timeouts set to the same value.
     */
    private OkHttpClient buildClient(long timeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    private Request buildRequest(String url, String token, String appVersion,
                                 String mainCode, String lineServiceCodeList, String serviceCodeList) {
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
        // URL にクエリ文字列を追加
        if (mainCode != null && !mainCode.isEmpty() && !mainCode.equals("null")) {
            httpUrlBuilder.addQueryParameter("mainLineServiceCode",mainCode);
        }
        if (lineServiceCodeList != null && !lineServiceCodeList.isEmpty() && !lineServiceCodeList.equals("null")) {
            // The whole stored string is sent as one value; addQueryParameter percent-encodes any
            // separators inside it.
            httpUrlBuilder.addQueryParameter("lineServiceCode",lineServiceCodeList);
        }
        if (serviceCodeList != null && !serviceCodeList.isEmpty() && !serviceCodeList.equals("null")) {
            httpUrlBuilder.addQueryParameter("serviceCode",serviceCodeList);
        }
        // Always added, whichever optional parameters were skipped.
        httpUrlBuilder.addQueryParameter("dataDetailFlag","0");

        // Token and version share one header value. For example, token T and version V give
        // "Bearer T,appVersion=V".
        String authorization = "Bearer "+token+",appVersion="+ appVersion;

        return new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("charset", "utf-8")
                .header("Cache-Control", "no-store")
                .header("Authorization", authorization)
                .get()
                .build();
    }

    private HttpResult requestJson(String url, String token, String appVersion,
                                   String mainCode, String lineServiceCodeList, String serviceCodeList, long timeoutMs) throws Exception {
        OkHttpClient client = buildClient(timeoutMs);
        Request req = buildRequest(url, token, appVersion, mainCode, lineServiceCodeList, serviceCodeList);
        // try-with-resources closes the response and its body even when reading throws.
        try (Response res = client.newCall(req).execute()) {
            int code = res.code();
            String bodyText = (res.body() != null) ? res.body().string() : "";
            JSONObject json = null;
            // Parse errors are swallowed on purpose so the status code still reaches the caller;
            // json stays null.
            try { json = new JSONObject(bodyText.trim()); } catch (Exception ignore) {}
            return new HttpResult(code, json);
        }
    }


    /**
     * Appends one flat object to targetFormattedArray per source line that has a
     * thisMonthDataList; lines without one are skipped. Non-null serviceCode and planCode override
     * the line's own values. An exception stops this source partway, keeps what was already
     * appended, and is only logged, so doWork still continues.
     */
    private void formatDataTrafficResponse(JSONArray targetFormattedArray, JSONArray source, String serviceCode, String planCode) {
        try {
            for (int i = 0; i < source.length(); i++) {
                JSONObject line = source.getJSONObject(i);
                JSONObject thisMonth = line.optJSONObject("thisMonthDataList");
                if (thisMonth == null) continue;
                JSONObject obj = new JSONObject();
                obj.put("id", line.optString("number", ""));
                obj.put("serviceCode", (serviceCode != null) ? serviceCode : line.optString("serviceCode", ""));
                obj.put("lineServiceCode", line.optString("lineServiceCode", ""));
                obj.put("plan", line.optString("planName", ""));
                obj.put("planCode", (planCode != null) ? planCode : "N");
                obj.put("tel", line.optString("telNo", ""));
                obj.put("serviceStatus", line.optString("serviceStatus", ""));
                obj.put("remain", thisMonth.optString("availableDataTraffic", "0"));
                obj.put("remainUnit", thisMonth.optString("availableDataTrafficUnit", "GB"));
                // opt keeps the raw value type, number or string. If maxDataTraffic is absent, put
                // with null leaves the amount key out entirely.
                obj.put("amount", thisMonth.opt("maxDataTraffic"));
                obj.put("amountUnit", thisMonth.optString("maxDataTrafficUnit", "GB"));
                obj.put("couponStatus", thisMonth.optInt("couponStatus", 0));
                // highSpeed is true only when couponStatus is exactly 1; a missing couponStatus
                // counts as 0.
                obj.put("highSpeed", thisMonth.optInt("couponStatus", 0) == 1);
                // True for any non-empty fiveG text, whatever its content.
                obj.put("fiveG", !thisMonth.optString("fiveG", "").isEmpty());
                obj.put("share", thisMonth.optInt("dataShare", 0) == 1);
                obj.put("term", thisMonth.optString("usePeriod", ""));
                obj.put("regulationStatus", thisMonth.optInt("regulationStatus", 0));
                obj.put("chargeAlertThreshold", thisMonth.optString("chargeAlertThreshold", "0"));
                obj.put("chargeAlert", thisMonth.optInt("chargeAlert", 0));
                targetFormattedArray.put(obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "formatDataTrafficResponse error: " + e);
        }
    }

    // id（数値）の小さい順に並び替え
    private JSONArray sortByNumericId(JSONArray src) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i=0;i<src.length();i++) list.add(src.optJSONObject(i));
        // Collections.sort is stable, so lines with equal ids keep their merge order. Ids that
        // fail Integer.parseInt count as 0: ids "3", "x", "1" sort as "x", "1", "3".
        Collections.sort(list, (p1,p2) -> {
            int i1 = 0, i2 = 0;
            try { i1 = Integer.parseInt(p1.optString("id","0")); } catch (Exception ignore) {}
            try { i2 = Integer.parseInt(p2.optString("id","0")); } catch (Exception ignore) {}
            return Integer.compare(i1, i2); // 昇順
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : list) out.put(o);
        return out;
    }

    /**
     * Returns versionName, or "unknown" when it is null, or "error" when the lookup throws. That
     * text goes into the Authorization header.
     */
    private String getAppVersion(Context context) {
        try {
            String pkg = context.getPackageName();
            android.content.pm.PackageInfo pi;
            // From API 33 the PackageInfoFlags overload is used; older releases take the int flags
            // overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pi = context.getPackageManager()
                        .getPackageInfo(pkg, android.content.pm.PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = context.getPackageManager().getPackageInfo(pkg, 0);
            }
            String v = pi.versionName;
            return (v != null) ? v : "unknown";
        } catch (Exception e) {
            return "error";
        }
    }

}
