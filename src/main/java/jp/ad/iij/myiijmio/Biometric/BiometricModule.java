package jp.ad.iij.myiijmio.Biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.Executor;

/**
 * Bridges the device's biometric and screen-lock checks to JS. Every path resolves the promise
 * with a string or map and never rejects.
 */
public class BiometricModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  private final ReactApplicationContext reactContext;
  private Promise pendingPinPromise;
  private static final int PIN_REQUEST_CODE = 12345;
  private BroadcastReceiver screenOffReceiver;
  private static final String TAG = "BiometricDebug";

  public BiometricModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Registered here so that onActivityResult receives the result of the PIN screen started with
    // PIN_REQUEST_CODE.
    this.reactContext.addActivityEventListener(this);
  }
  @Override
  public String getName() {
    return "BiometricModule";
  }

  /**
   * 本人認証の可否を返す。
   *
   * @param promise Promise
   */
  @ReactMethod
  public void isBiometricAvailable(Promise promise) {
    // 端末の生体認証可否確認
    int canAuthenticate = BiometricManager.from(this.reactContext).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

    // 生体認証可
    if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
      // Success carries a null error. Both authenticator kinds are checked, so a device with only
      // a screen lock and no enrolled biometrics also counts as available.
      promise.resolve(makeAuthorizationResponse(true, null));
      return;
    }

    // エラーコードを取得する
    String errorCode = convertErrorCode(canAuthenticate);
    // Codes without a mapped name return null and fall through, so JS receives the raw numeric
    // code as a string instead.
    if(errorCode != null) {
      promise.resolve(makeAuthorizationResponse(false, errorCode));
      return;
    }

    // 不明なエラーコード
    promise.resolve(makeAuthorizationResponse(false, String.valueOf(canAuthenticate)));
  }

  /**
   * 生体認証ダイアログを表示する。
   * isRetry: 初回認証時はfalse。一度認証失敗したうえで端末PINを使って2回目の認証をする際にtrue。
   * @param options オプション値 {isRetry, options}
   * @param promise Promise
   */
  @ReactMethod
  public void authenticate(ReadableMap options, Promise promise) {
    // Must be read before options is replaced by the nested map below, because isRetry lives only
    // at the top level.
    boolean isRetry = options.hasKey("isRetry") && options.getBoolean("isRetry");

    if(options.hasKey("options")) {
      options = options.getMap("options");
    }

    // Title and reason come from the nested "options" map when it exists, otherwise from the top
    // level.
    String title = options.hasKey("title") ? options.getString("title") : "本人認証";
    String reason = options.hasKey("reason") ? options.getString("reason") : "本人認証を行なってください。";

    FragmentActivity activity = (FragmentActivity) getCurrentActivity();
    if (activity == null) {
      promise.resolve("failed");
      return;
    }

    // The prompt is built and shown on the UI thread.
    activity.runOnUiThread(() -> {
      Executor executor = ContextCompat.getMainExecutor(activity);

      // BiometricPromptWrapper をラッパーオブジェクトにして中のBiometricPromptを保持
      final BiometricPrompt[] promptWrapper = new BiometricPrompt[1];

      // The callback reaches the prompt through the one-element array, because the prompt is
      // constructed after the callback and an anonymous class can only capture effectively final
      // locals.
      BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
        // Each authenticate call creates a new callback, so the count starts at zero for every
        // prompt.
        private int failureCount = 0;

        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
          promise.resolve("success");
        }
        
        @Override
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
          failureCount++;
          Log.d("MyBiometric", "失敗カウント: " + failureCount);
          if (!isRetry && failureCount >= 3) {
            if (promptWrapper[0] != null) {
              promptWrapper[0].cancelAuthentication();
            }
          }
        }

        @Override
        public void onAuthenticationError(int code, CharSequence errString) {
          // アプリが終了していたらresolveなどを呼ばない
          if (!getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
          }

          // A cancel with fewer than three failures, or any cancel during a retry, falls to
          // "failed" instead.
          if (code == BiometricPrompt.ERROR_CANCELED && !isRetry && failureCount >= 3) {
            promise.resolve("needs_pin_fallback");
          } else if (code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            promise.resolve("cancel");
          } else {
            promise.resolve("failed");
          }
        }
      };

      // BiometricPromptを作り、Wrapperに保持
      promptWrapper[0] = new BiometricPrompt(activity, executor, callback);

      BiometricPrompt.PromptInfo.Builder basePromptInfo = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(title)
          .setSubtitle(reason);

      // A retry allows only the device PIN, pattern or password, with no biometric option. Below
      // API 30 the prompt cannot ask for the device credential alone, so the lock screen asks.
      if(isRetry){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          confirmDeviceCredential(activity, title, reason, promise);
          return;
        }
        basePromptInfo.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      } else {
        basePromptInfo.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      }
      BiometricPrompt.PromptInfo promptInfo = basePromptInfo.build();

      promptWrapper[0].authenticate(promptInfo);
    });
  }

  /**
   * KeyguardManagerを経由してPIN / パスワードを聞く
   */
  private void confirmDeviceCredential(@NonNull FragmentActivity activity, final String title, final String reason, final Promise promise) {
    // Only one PIN request is tracked. A later call replaces the stored promise and receiver.
    KeyguardManager keyguardManager =
        (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(
        title, reason);
    Log.d("MyBiometric", "intent null? " + (authIntent == null));
    // A null intent means the device has no secure lock screen to confirm, so the request resolves
    // "failed".
    if (authIntent != null) {
      pendingPinPromise = promise;

      // 画面OFFでActivityを強制終了させるレシーバー
      screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // 画面が消えたらPIN入力画面を強制的に閉じる
          Activity current = getCurrentActivity();
          if (current != null) {
            // Closing the PIN screen this way still delivers a result to onActivityResult. That
            // result is not RESULT_OK, so the promise resolves "failed".
            current.finishActivity(PIN_REQUEST_CODE);
          }
        }
      };
      reactContext.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

      activity.startActivityForResult(authIntent, PIN_REQUEST_CODE);
    } else {
      promise.resolve("failed");
    }
  }


  /**
   * Maps availability codes to the names JS expects. Both lockout codes share one name, and null
   * means "send the numeric code".
   */
  private String convertErrorCode(int code) {
    switch (code) {
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return "BIOMETRY_NOT_ENROLLED";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        return "BIOMETRY_NOT_AVAILABLE";
      case BiometricPrompt.ERROR_LOCKOUT:
        return "BIOMETRY_LOCKED";
      case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
        return "BIOMETRY_LOCKED";
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
        return null;
      case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
        return null;
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return null;
      case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
        return "PASSCODE_NOT_SET";
      default:
        return null;
    }
  }

  /**
   * error is null on success.
   */
  private WritableMap makeAuthorizationResponse(boolean result, String error) {
    WritableMap map = Arguments.createMap();
    map.putBoolean("result", result);
    map.putString("error", error);
    return map;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results for other request codes are ignored, as is a second result after the promise has
    // been cleared.
    if (requestCode == PIN_REQUEST_CODE && pendingPinPromise != null) {
      if (screenOffReceiver != null) {
        // Unregistering a receiver that is not registered throws, so that case is logged and
        // ignored.
        try {
          reactContext.unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {
          Log.d("MyBiometric", "receiver already unregistered");
        }
        screenOffReceiver = null;
      }

      if (resultCode == Activity.RESULT_OK) {
        pendingPinPromise.resolve("success");
      } else {
        pendingPinPromise.resolve("failed");
      }
      // Cleared so a repeated result for the same request code cannot resolve a finished promise.
      pendingPinPromise = null;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    // do nothing
  }

}
