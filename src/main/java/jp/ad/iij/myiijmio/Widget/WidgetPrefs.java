/*
 * Holds every key name and the static accessors for one private SharedPreferences file that the
 * worker and the configuration screen both use. Each call opens the file by name through the
 * Context. Writes use apply(), so readers in the same process see new values at once while disk
 * writes happen in the background. Per-widget keys join a prefix and the widget id:
 * "selectedLine_" plus 42 gives "selectedLine_42".
 */
package jp.ad.iij.myiijmio.Widget;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * ウィジェット / Worker 共通で利用するキーと簡易アクセス集約クラス.
 */
public final class WidgetPrefs {
    private WidgetPrefs(){}

    /**
     * File name for all keys below; renaming it leaves earlier stored values unreachable.
     */
    public static final String PREFS_NAME = "WidgetPrefs";

    // メインキー群
    public static final String KEY_API_DOMAIN              = "apiDomain";
    public static final String KEY_END_POINT_DATA_TRAFFIC  = "endPointDataTraffic";
    public static final String KEY_END_POINT_COUPON_STATUS = "endPointCouponStatus";
    public static final String KEY_APP_VERSION             = "appVersion";
    public static final String KEY_TOKEN                   = "token";
    public static final String KEY_MAIN_LINE_SERVICE_CODE  = "mainLineServiceCode";
    public static final String KEY_USER_LINE_SERVICE_CODES = "userLineServiceCodes";
    public static final String KEY_USER_LINES              = "userLines";
    public static final String KEY_TRAFFIC_DATA            = "trafficData";
    public static final String KEY_TRAFFIC_DATA_TIME       = "trafficDataTime";

    // ウィジェット単位のキー (接頭辞)
    public static final String KEY_SELECTED_LINE_PREFIX    = "selectedLine_"; // + appWidgetId
    public static final String KEY_LAST_TOGGLE_PREFIX      = "lastToggle_";
    public static final String KEY_WIDGET_PAGE_PREFIX      = "widgetPage_";

    private static SharedPreferences sp(@NonNull Context ctx){
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value is passed to putString as it is.
     */
    public static void putStringApply(@NonNull Context ctx, @NonNull String key, String value){
        sp(ctx).edit().putString(key, value).apply();
    }
    public static String getString(@NonNull Context ctx, @NonNull String key, String def){
        return sp(ctx).getString(key, def);
    }
    public static void putIntApply(@NonNull Context ctx, @NonNull String key, int value){
        sp(ctx).edit().putInt(key, value).apply();
    }
    public static int getInt(@NonNull Context ctx, @NonNull String key, int def){
        return sp(ctx).getInt(key, def);
    }
    public static void removeKey(@NonNull Context ctx, @NonNull String key){
        sp(ctx).edit().remove(key).apply();
    }
    /**
     * Deletes every key in this file, including the token and the cached traffic data.
     */
    public static void clearApply(@NonNull Context ctx){
        sp(ctx).edit().clear().apply();
    }
}
