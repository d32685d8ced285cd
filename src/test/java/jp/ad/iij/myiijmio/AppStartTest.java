/*
 * Checks at boot that the application built its inbox, that the package's launch intent resolves
 * to MainActivity, and that the package registers exactly three modules in a fixed order.
 */
package jp.ad.iij.myiijmio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void appStartsWithItsInboxLauncherAndTheThreeModules() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // Non-null here means onCreate already ran when Robolectric booted the application.
    assertNotNull(app.inboxMessageManager);

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

    // ReactHost keeps modules in a LinkedHashMap, so this compares names in the order AppPackage
    // lists them.
    assertEquals(Arrays.asList("BiometricModule", "MobilePush", "WidgetStorage"),
        new ArrayList<>(new ReactHost(app).modules.keySet()));
  }
}
