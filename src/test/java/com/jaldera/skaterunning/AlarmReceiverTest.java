/*
 * Robolectric test that broadcasts an alarm intent to AlarmReceiver and checks the notification it
 * posts, or that none is posted when the message extra is missing.
 */
package com.jaldera.skaterunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.jaldera.hbsuffer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void fireAlarm(String message) {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class)
				.putExtra("unityClass", Activity.class.getName()).putExtra("title", "Skate!")
				.putExtra("message", message).putExtra("id", 7));
		// Idling the main looper delivers the broadcast before the caller's assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmPostsNotificationOnlyWithAllExtras() {
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService("notification"));
		fireAlarm(null);
		assertTrue(notifications.getAllNotifications().isEmpty());
		fireAlarm("Come back");
		// The id extra, 7, is expected as the notification id.
		Notification notification = notifications.getNotification(7);
		assertEquals("Skate!", shadowOf(notification).getContentTitle());
		assertEquals("Come back", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		// Comparing flags with assertEquals means auto-cancel must be the only flag set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		// Tapping the notification must open the class named by the unityClass extra.
		assertEquals(Activity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
