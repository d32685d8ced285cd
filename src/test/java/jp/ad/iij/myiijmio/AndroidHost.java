/*
 * Test-side start-up step that every widget test calls first with the Robolectric application,
 * before it places widgets or looks up scheduled work. AppRun calls it too.
 */
package jp.ad.iij.myiijmio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.IntentFilter;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.shadows.ShadowApplication;

/** What a device does for the app at its start that Robolectric's test host leaves out. */
public final class AndroidHost {
  private AndroidHost() {}

  /**
   * On a device androidx.startup's provider starts WorkManager; Robolectric starts no providers in
   * tests. Android hands an explicit broadcast to the named receiver only, where Robolectric also
   * hands it to every receiver whose filter takes its action, so the widget providers' manifest
   * filters are set aside and each update reaches its own provider alone.
   */
  public static void start(Application app) {
    // Must come before any WorkManager.getInstance call, because getInstance fails while no
    // WorkManager has been initialized.
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
      // An empty filter matches no action, so only a broadcast that names the provider class
      // reaches it. Receivers that are not widget providers keep their manifest filters.
      if (receiver.broadcastReceiver instanceof AppWidgetProvider) receiver.intentFilter = new IntentFilter();
    }
  }
}
