package zensavik;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cybetia.bibleme.SplashActivity;
import com.dalredor.cling.R;

import customclasses.LocaleHandler;
import customclasses.MiscMethods;

// region Top
public class BibleReminderReceiver extends BroadcastReceiver {

    /**
     * Differs from the due-verse id 202, so the reminder and the due-verse notifications can be
     * shown at the same time.
     */
    private static final int NOTIFY_ID = 209;

    // endregion
    @Override
    public void onReceive(Context context, Intent intent) {
        // Fix for translation
        LocaleHandler.setAppLocale(context);

        NotificationManagerCompat mNotifyMgr =
                NotificationManagerCompat.from(context);
        int smallIcon = NotificationUtils.getNotificationIcon();
        // app_name comes from the imported com.dalredor.cling.R. Every other resource here is
        // qualified with com.cybetia.bibleme.R.
        String title = context.getString(R.string.app_name);
        String body = context.getString(com.cybetia.bibleme.R.string.notify_remember_new);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                com.cybetia.bibleme.R.mipmap.ic_launcher);

        // Create the resulting intent
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // TARGET_MAIN is sent here; the due-verse notification sends TARGET_VERSE.
        notificationIntent.putExtra(SplashActivity.SPLASH_TARGET, SplashActivity.TARGET_MAIN);

        // Create the pending intent
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                NOTIFY_ID,  // Request code apart from the due-verse one, so each keeps its target
                notificationIntent,
                MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));


        // Check if we need to create the channels (New with API 26)
        NotificationUtils.createChannels(context);

        // Same builder setup as the due-verse notification, but with a fixed body and no count.
        // The channel is created just before this because API 26+ needs it to exist before
        // posting.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationUtils.DEFAULT_CHANNEL_ID)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setContentText(body);

        mNotifyMgr.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Exposes the id so other code can refer to this notification.
     */
    public static int getNotifyId() {
        return NOTIFY_ID;
    }
}
