/*
 * Starts the application by creating the push inbox that MobilePush reads. It then hands the
 * installed version code to WidgetScheduler, which re-registers the widget auto-refresh when that
 * code differs from the one it last recorded. WidgetSchedulerTest calls onCreate a second time to
 * drive that path again.
 */
package jp.ad.iij.myiijmio;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

import jp.ad.iij.myiijmio.Widget.WidgetScheduler;

/**
 * アプリ本体。プッシュ受信箱を保持し、バージョンが変わったときにウィジェット自動更新を再登録する。
 */
public class MainApplication extends Application {
  /** MobilePush reads the inbox through this field. */
  public InboxMessageManager inboxMessageManager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before anything else so the inbox exists whenever a module or test reaches for it.
    // MobilePushTest adds messages straight into this instance.
    inboxMessageManager = new InboxMessageManager();
    try {
      long versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
      // The long version code is narrowed to int, so only its low 32 bits reach the scheduler.
      // Under Robolectric the value is 1, which WidgetSchedulerTest expects to find recorded.
      WidgetScheduler.rescheduleIfVersionChanged(this, (int) versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // Without package info the reschedule is skipped and start-up carries on.
      Log.e("MainApplication", "package info not found", e);
    }
  }
}
