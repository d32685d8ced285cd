/*
 * Drives MobilePush through ReactHost against the MainApplication inbox and Robolectric's
 * notification shadow. The first test covers checking whether notifications are on and opening the
 * app's notification settings only when they are off and an activity is current. The second covers
 * listing, counting and marking inbox messages.
 */
package jp.ad.iij.myiijmio.MobilePush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import java.util.Date;

import jp.ad.iij.myiijmio.MainActivity;
import jp.ad.iij.myiijmio.MainApplication;
import jp.ad.iij.myiijmio.ReactHost;
import jp.ad.iij.myiijmio.RecordingPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilePushTest {
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  private ReactHost host;
  private MobilePush push;

  @Before
  public void setUp() {
    host = new ReactHost(app);
    push = host.module("MobilePush");
  }

  private void notificationsEnabled(boolean enabled) {
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(enabled);
  }

  /**
   * Passes a nullable Boolean straight through, so the test can check the false and null cases.
   */
  private int unreadCount(Boolean tokenExists) {
    RecordingPromise promise = new RecordingPromise();
    push.getUnreadCount(tokenExists, promise);
    return (int) promise.value;
  }

  @Test
  public void notificationSettingsAreCheckedAndOpenedWhenOff() {
    RecordingPromise on = new RecordingPromise();
    notificationsEnabled(true);
    push.checkNotificationSettings(on);
    assertEquals(true, on.value);

    notificationsEnabled(false);
    RecordingPromise off = new RecordingPromise();
    push.checkNotificationSettings(off);
    assertEquals(false, off.value);

    RecordingPromise noActivity = new RecordingPromise();
    push.requestNotificationAuthorization(noActivity);
    // Notifications are off but no activity is current, so nothing can be opened and the result is
    // false.
    assertEquals(false, noActivity.value);

    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    host.context.onHostResume(activity);
    RecordingPromise opened = new RecordingPromise();
    push.requestNotificationAuthorization(opened);
    assertEquals(true, opened.value);
    // With an activity current, the module starts the app's notification settings screen and
    // resolves true.
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    notificationsEnabled(true);
    RecordingPromise alreadyOn = new RecordingPromise();
    push.requestNotificationAuthorization(alreadyOn);
    assertEquals(true, alreadyOn.value);
    // When notifications are already on, the module resolves true and starts nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void inboxMessagesAreListedCountedAndMarkedRead() {
    app.inboxMessageManager.addMessage(new InboxMessage("m1", "Maintenance", new Date(1764590400000L), "https://example.test/1"));
    app.inboxMessageManager.addMessage(new InboxMessage("m2", "Campaign", new Date(1764676800000L), "https://example.test/2"));

    RecordingPromise all = new RecordingPromise();
    push.getAllMessages(all);
    // Messages come back in the order they were added. Each entry is a map with id, subject, start
    // date as slash-separated text, url and read flag.
    WritableArray messages = (WritableArray) all.value;
    assertEquals(2, messages.size());
    ReadableMap first = messages.getMap(0);
    assertEquals("m1", first.getString("id"));
    assertEquals("Maintenance", first.getString("subject"));
    assertEquals("2025/12/01", first.getString("startDateUtc"));
    assertEquals("https://example.test/1", first.getString("url"));
    assertEquals(false, first.getBoolean("read"));

    assertEquals(2, unreadCount(true));
    assertEquals(0, unreadCount(false));
    // Unless tokenExists is true the count is 0, whatever the inbox holds.
    assertEquals(0, unreadCount(null));
    RecordingPromise marked = new RecordingPromise();
    push.markMessageWithIdRead("m1", marked);
    assertEquals(true, marked.value);
    // Marking one message as read lowers the unread count from 2 to 1, and the listing then shows
    // that message as read.
    assertEquals(1, unreadCount(true));

    all = new RecordingPromise();
    push.getAllMessages(all);
    assertEquals(true, ((WritableArray) all.value).getMap(0).getBoolean("read"));
  }
}
