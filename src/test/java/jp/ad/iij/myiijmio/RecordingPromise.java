/*
 * Captures how a module settled a call, so a test can read the value or reject code after the call
 * returns or after a looper idle.
 */
package jp.ad.iij.myiijmio;

import com.facebook.react.bridge.Promise;

/** The Promise that the tests hand to a @ReactMethod, as React Native's host would. */
public class RecordingPromise implements Promise {
  /**
   * Volatile so that a result written on another thread is seen by the test thread when it reads
   * or polls these fields.
   */
  public volatile Object value;
  public volatile String rejectCode;
  public volatile boolean settled;

  @Override
  public void resolve(Object value) {
    this.value = value;
    settled = true;
  }

  @Override
  public void reject(String code, Throwable throwable) {
    // The throwable is dropped and value stays null, so a rejected call reads as unresolved unless
    // rejectCode is checked.
    rejectCode = code;
    settled = true;
  }
}
