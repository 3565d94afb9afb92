/*
 * Holds the channel IDs, extra keys and icon choice shared by the receivers and the alarm
 * services. createChannels registers the default channel that due-verse and reminder notifications
 * post to. buildSilentNotific registers a minimum-importance silent channel and returns the
 * notification a foreground service shows while it runs.
 */
package zensavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cybetia.bibleme.R;

/**
 * Notification Utils
 */


public class NotificationUtils {

    /**
     * Passed to startForeground along with the silent notification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;
    private static final String DEFAULT_CHANNEL_NAME = "Main Notifications";
    public static final String DEFAULT_CHANNEL_ID = "default";

    private static final String MIN_CHANNEL_ID = "background";
    private static final String MIN_CHANNEL_NAME = "Background Tasks";

    /**
     * Intent extra that tells NotificationAlarmService to call startForeground.
     */
    public static final String IS_FOREGROUND_SERVICE = "IS_FOREGROUND_SERVICE";

    public static void createChannels(Context context) {
        // Channels exist only from API 26; on older versions notifications need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // create android channel
        NotificationManager mNotifyMgr =  (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing ID does not change its importance, so calling this
        // on every post is harmless.
        NotificationChannel androidChannel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        if (mNotifyMgr != null) {
            mNotifyMgr.createNotificationChannel(androidChannel);
        }

    }

    public static int getNotificationIcon() {
        // From API 21 the white icon is used; earlier versions get the full-colour launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_launcher_white : R.mipmap.ic_launcher;
    }


    public static Notification buildSilentNotific(Context context) {
        NotificationManager mNotifyMgr =  (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel needs API 26; the shown caller invokes this only after an API 26
        // check.
        NotificationChannel androidChannel = new NotificationChannel(MIN_CHANNEL_ID,
                MIN_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        // Null sound keeps the background-task channel silent.
        androidChannel.setSound(null, null);

        if (mNotifyMgr != null) {
            mNotifyMgr.createNotificationChannel(androidChannel);
        }

        return new NotificationCompat.Builder(context, MIN_CHANNEL_ID)
                .setSmallIcon(NotificationUtils.getNotificationIcon())
                .setContentTitle(context.getString(R.string.scheduling_notifications))
                .build();
    }
}
