/*
 * Turns a broadcast into a status-bar notification. The title, message, id and the name of the
 * activity class to open all come from intent extras. The receiver does nothing unless the class
 * name, title and message are all present. Android versions before Jelly Bean fill in the
 * notification by calling setLatestEventInfo through reflection, and later versions use
 * Notification.Builder.
 */
package com.jaldera.skaterunning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaldera.hbsuffer.R;

import java.lang.reflect.Method;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String strAppName = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String strClassName = intent.getStringExtra("unityClass");
        String strTitle = intent.getStringExtra("title");
        String strMessage = intent.getStringExtra("message");
        // A missing id is not checked; it defaults to 0.
        if ((strClassName == null) || (strTitle == null) || (strMessage == null))
            return;

        int intId = intent.getIntExtra("id", 0);

        Class cls = null;
        try {
            // A lookup failure is only logged, and cls stays null.
            cls = Class.forName(strClassName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Request code 0 is used for every alarm, and FLAG_UPDATE_CURRENT updates any matching
        // pending intent rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(context, cls), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.ic_launcher,
                strAppName, System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // older platforms: fill in the notification through the legacy API
            Class notificationClass = notification.getClass();
            try {
                // If reflection fails, the error is only logged and the notification is posted
                // without a title or text.
                Method setLatestEventInfo = notificationClass.getDeclaredMethod(
                        "setLatestEventInfo", Context.class, CharSequence.class,
                        CharSequence.class, PendingIntent.class);
                setLatestEventInfo.invoke(notification, context,
                        strTitle, strMessage, pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notification = new Notification.Builder(context)
                    .setAutoCancel(true).setContentTitle(strTitle)
                    .setContentText(strMessage)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis()).build();
        }
        notification.defaults |= Notification.DEFAULT_SOUND;
        // This assignment replaces any flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Posting again with the same id replaces the earlier notification instead of adding a new
        // one.
        notificationManager.notify(intId, notification);
    }
}
