/*
 * Runs when an alarm set by NotificationJobService or NotificationAlarmService fires. It reads the
 * accumulated verse titles and their count from the intent extras and posts one notification
 * listing them. Tapping the notification opens SplashActivity with the verse target. Because every
 * post uses the same ID, a newer due-verse notification replaces the one already shown.
 */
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

import com.cybetia.bibleme.R;
import com.cybetia.bibleme.SplashActivity;

import customclasses.LocaleHandler;
import customclasses.MiscMethods;

import java.util.Locale;

/**
 * Posts the notification for verses due for review
 */

// region Top
public class BibleNotifyReceiver extends BroadcastReceiver {

    /**
     * Extra key shared with the alarm setters, which put the number of titles accumulated so far.
     */
    public static final String LINE_COUNT = "LINE_COUNT";
    /**
     * A fixed ID, so each post replaces the previous due-verse notification rather than stacking.
     */
    private static final int NOTIFY_ID = 202;

    // endregion
    @Override
    public void onReceive(Context context, Intent intent) {
        // Fix for translation
        LocaleHandler.setAppLocale(context);

        // Get the booknames
        String books = intent.getStringExtra("BOOK");
        // Defaults to 1 when the extra is missing, which keeps the singular wording.
        int lineCount = intent.getIntExtra(LINE_COUNT, 1);

        NotificationManagerCompat mNotifyMgr =
                NotificationManagerCompat.from(context);
        int smallIcon = NotificationUtils.getNotificationIcon();
        // The count leads the title, then the verse word in its plural form chosen by
        // formatPlural, then the due text; e.g. a count of 3 gives "3 " followed by the plural.
        String title = String.format(Locale.getDefault(),
                "%d %s %s",
                lineCount,
                MiscMethods.formatPlural(context.getString(R.string.main_activity_verse),lineCount),
                context.getString(R.string.notify_due));
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // Create the resulting intent
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // SplashActivity reads SPLASH_TARGET. This receiver sends TARGET_VERSE and the reminder
        // receiver sends TARGET_MAIN.
        notificationIntent.putExtra(SplashActivity.SPLASH_TARGET, SplashActivity.TARGET_VERSE);

        // Create the pending intent
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,  // Request code, unused for now
                notificationIntent,
                MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));


        // Check if we need to create the channels (New with API 26)
        NotificationUtils.createChannels(context);

        // Channels are created just before this because the builder names DEFAULT_CHANNEL_ID,
        // which must exist on API 26+.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationUtils.DEFAULT_CHANNEL_ID)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(books))
                .setContentText(books);

        // BigTextStyle lets the newline-separated titles show in full when expanded.
        mNotifyMgr.notify(NOTIFY_ID, mBuilder.build());
    }

}
