/*
 * Drives BiometricModule through ReactHost, with Robolectric's biometric and keyguard shadows
 * standing in for the device. The tests check the availability result and its mapped error name.
 * They also check each authenticate outcome: no activity, success, user cancel, repeated failures
 * with and without the retry flag, and the device-credential path below API 30. The helpers settle
 * each prompt by idling the main looper, because the prompt and its callbacks are delivered there.
 */
package jp.ad.iij.myiijmio.Biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import jp.ad.iij.myiijmio.MainActivity;
import jp.ad.iij.myiijmio.ReactHost;
import jp.ad.iij.myiijmio.RecordingPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Setting values on this shadow changes what the module sees from BiometricManager.
   */
  private final ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
  private ReactHost host;
  private BiometricModule module;

  @Before
  public void setUp() {
    host = new ReactHost(app);
    module = host.module("BiometricModule");
  }

  /**
   * Resolves to a map with a boolean "result" and an "error" string, which is null when
   * authentication is possible.
   */
  private ReadableMap availability() {
    RecordingPromise promise = new RecordingPromise();
    module.isBiometricAvailable(promise);
    return (ReadableMap) promise.value;
  }

  /**
   * Builds the options map. A null title leaves its key out. A nested title brings along a
   * "reason" of "reason-" plus that title, so the test can check where each value ends up:
   * "Nested" gives "reason-Nested".
   */
  private static WritableMap options(boolean isRetry, String nestedTitle, String topTitle) {
    WritableMap options = Arguments.createMap();
    options.putBoolean("isRetry", isRetry);
    if (topTitle != null) options.putString("title", topTitle);
    if (nestedTitle != null) {
      WritableMap nested = Arguments.createMap();
      nested.putString("title", nestedTitle);
      nested.putString("reason", "reason-" + nestedTitle);
      options.putMap("options", nested);
    }
    return options;
  }

  private RecordingPromise authenticate(ReadableMap options) {
    RecordingPromise promise = new RecordingPromise();
    module.authenticate(options, promise);
    // Without this idle the prompt would not yet be showing, and getCurrentPrompt would return
    // nothing to act on.
    idle();
    return promise;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void availabilityGivesTheResultAndTheMappedErrorName() {
    biometrics.setCanAuthenticate(true);
    assertEquals(true, availability().getBoolean("result"));
    assertNull(availability().getString("error"));

    biometrics.setCanAuthenticate(false);
    assertEquals(false, availability().getBoolean("result"));
    // While no authenticator type is set, a negative answer maps to BIOMETRY_NOT_AVAILABLE.
    assertEquals("BIOMETRY_NOT_AVAILABLE", availability().getString("error"));
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    assertEquals("BIOMETRY_NOT_ENROLLED", availability().getString("error"));
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
    // A code with no name mapping comes back as its decimal text. The hardware-unavailable
    // constant is 1, so the error is "1".
    assertEquals("1", availability().getString("error"));
  }

  @Test
  public void authenticateWithoutAnActivityFails() {
    // No activity has been resumed on host.context, so there is nothing to show a prompt on, and
    // the promise resolves "failed".
    assertEquals("failed", authenticate(options(false, "T", null)).value);
  }

  @Test
  public void authenticatePromptsOnTheResumedActivityAndResolvesItsOutcome() {
    biometrics.setCanAuthenticate(true);
    // onHostResume makes this activity the context's current activity, which the module needs in
    // order to show a prompt.
    host.context.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());

    RecordingPromise success = authenticate(options(false, "Nested", "Top"));
    // Title and reason in the nested map win over the top-level title and become the prompt's
    // title and subtitle.
    assertEquals("Nested", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    assertEquals("reason-Nested", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    assertEquals("success", success.value);

    RecordingPromise cancel = authenticate(options(false, null, "Top"));
    assertEquals("Top", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
    idle();
    assertEquals("cancel", cancel.value);

    RecordingPromise fallback = authenticate(options(false, null, null));
    // With no title in either place the module uses its own fixed title.
    assertEquals("本人認証", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    for (int i = 0; i < 3; i++) {
      ShadowBiometricPrompt.failCurrentSessionOnce();
      idle();
    }
    // Without the retry flag, the third failed try settles the promise with "needs_pin_fallback"
    // instead of a failure.
    assertEquals("needs_pin_fallback", fallback.value);

    RecordingPromise retry = authenticate(options(true, null, null));
    for (int i = 0; i < 3; i++) {
      ShadowBiometricPrompt.failCurrentSessionOnce();
      idle();
    }
    // With isRetry the same three failures leave the promise open. Only the error that follows
    // settles it, with "failed".
    assertNull(retry.value);
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "x");
    idle();
    assertEquals("failed", retry.value);
  }

  @Test
  public void retryBelowApi30AsksForTheDeviceCredentialThroughTheLockScreen() {
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    host.context.onHostResume(activity);
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is forced down to API 29 (Q) so the module takes its path for devices older than API
    // 30. The finally block restores it, so later tests see the real level again.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    try {
      RecordingPromise retry = authenticate(options(true, null, null));
      // The module starts the lock-screen credential screen for a result under its request code,
      // and the promise stays open until that result arrives.
      assertEquals(12345, shadowOf(activity).getNextStartedActivityForResult().requestCode);
      assertNull(retry.value);
      // Feeding back RESULT_OK under the same request code is what settles the promise with
      // "success".
      host.context.onActivityResult(activity, 12345, Activity.RESULT_OK, null);
      assertEquals("success", retry.value);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
