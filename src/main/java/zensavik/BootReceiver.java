package zensavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A reboot clears every alarm: BOOT_COMPLETED sets the due-verse and reminder alarms again,
 * through the foreground starts that a start from the background needs.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationAlarmService.startAlarm(context, true);
        ReminderAlarmService.startAlarm(context, true);
    }
}
