/*
 * Keeps the background refresh worker registered as one unique periodic work, run every 30 minutes
 * and only with a connected network. start enqueues with KEEP, so an existing schedule and its
 * timing are left alone. rescheduleIfVersionChanged re-enqueues with UPDATE only when the given
 * version differs from the one stored in its own preferences file and at least one widget is
 * placed. In both cases the version is recorded, so repeated calls with the same version do
 * nothing. cancel removes the work by the same unique name.
 */
package jp.ad.iij.myiijmio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * ウィジェット自動更新スケジューラ
 *
 * - UNIQUE_NAME: 1つのWorkとして管理(KEEP/UPDATE切替)
 * - バージョンが変わった場合のみ再スケジューリング
 * - ウィジェットが存在しない場合はスケジューリングしない
 */
public class WidgetScheduler {
    /**
     * Kept separate from WidgetPrefs, so WidgetPrefs.clearApply does not erase the recorded
     * version.
     */
    private static final String SCHEDULER_PREFS_NAME = "WidgetSchedulerPrefs";
    private static final String KEY_SCHEDULED_VERSION = "scheduledForVersion";
    /**
     * Shared by enqueue and cancel; both must use the same name to refer to the same work.
     */
    private static final String UNIQUE_NAME = "WidgetAutoRefresh";
    /**
     * The interval for the periodic request; WorkManager does not allow a periodic interval below
     * 15 minutes.
     */
    private static final long INTERVAL_MINUTES = 30;

    /** Job起動(存在していなければ新規、あれば既存を維持=KEEP) */
    public static void start(Context context) {
        Log.d("WidgetScheduler", "start");
        schedulePeriodic(context, ExistingPeriodicWorkPolicy.KEEP);
    }

    /**
     * バージョンが変化し、かつウィジェットが存在する場合のみ再スケジュール(UPDATE)
     * ウィジェットが存在しなければスケジューリングしない
     */
    public static void rescheduleIfVersionChanged(Context context, int version) {
        SharedPreferences sp = context.getSharedPreferences(SCHEDULER_PREFS_NAME, Context.MODE_PRIVATE);
        // -1 when nothing is recorded yet, so the first call with any other version counts as a
        // change.
        int scheduled = sp.getInt(KEY_SCHEDULED_VERSION, -1);
        if (scheduled == version) {
            return; // 変化なし -> 何もしない
        }
        if (!hasAnyWidgetInstance(context)) {
            Log.d("WidgetScheduler", "no widget instances - skip scheduling, but record version");
            // The version is recorded even without scheduling, so a later call with the same
            // version returns at the first check even after widgets are added.
            sp.edit().putInt(KEY_SCHEDULED_VERSION, version).apply();
            return; // ウィジェット0 → Work登録しない
        }
        Log.d("WidgetScheduler", "version changed (" + scheduled + " -> " + version + "), rescheduling");
        // UPDATE replaces the existing work's request while keeping its enqueue time; if no such
        // work exists, it is enqueued new.
        schedulePeriodic(context, ExistingPeriodicWorkPolicy.UPDATE);
        // Written only after enqueueUniquePeriodicWork returns, so an exception thrown there
        // leaves the old version stored.
        sp.edit().putInt(KEY_SCHEDULED_VERSION, version).apply();
    }

    /** Job停止 */
    public static void cancel(Context context) {
        Log.d("WidgetScheduler", "cancel");
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME);
    }

    /** ウィジェットの存在確認(全Provider) */
    private static boolean hasAnyWidgetInstance(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] dataListIds   = mgr.getAppWidgetIds(new ComponentName(ctx, DataListWidgetProvider.class));
        int[] singleLineIds = mgr.getAppWidgetIds(new ComponentName(ctx, SingleLineWidgetProvider.class));
        int[] toggleIds     = mgr.getAppWidgetIds(new ComponentName(ctx, SingleLineWidgetToggleProvider.class));
        // True if any one of the three providers has a placed instance; each array is
        // null-checked.
        return (dataListIds != null && dataListIds.length > 0)
            || (singleLineIds != null && singleLineIds.length > 0)
            || (toggleIds != null && toggleIds.length > 0);
    }

    /** 実際のPeriodicWork登録 */
    private static void schedulePeriodic(Context context, ExistingPeriodicWorkPolicy policy) {
        PeriodicWorkRequest.Builder builder =
            new PeriodicWorkRequest.Builder(
                WidgetAutoRefreshWorker.class,
                INTERVAL_MINUTES,
                TimeUnit.MINUTES
            );
        builder.setConstraints(
            new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        );
        PeriodicWorkRequest request = builder.build();
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                policy,
                request
            );
        Log.d("WidgetScheduler", "schedulePeriodic: " + INTERVAL_MINUTES + "min, policy=" + policy + ", debug=false");
    }
}
