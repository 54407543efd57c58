/*
 * Static helpers that build a Notification.Builder for a channel id, build a NotificationChannel,
 * and start a DataUploadService in the foreground with a given service type; the two no-argument
 * methods have empty bodies.
 */
package digital.simply.goalsandtasks.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import digital.simply.goalsandtasks.services.DataUploadService;

public final class RepeatingTask$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel m(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void m() {
    }

    /**
     * Passes the id, notification and type straight to startForeground on the given service.
     */
    public static void m(DataUploadService dataUploadService, int id, Notification notification, int foregroundServiceType) {
        dataUploadService.startForeground(id, notification, foregroundServiceType);
    }

    public static void m$1() {
    }
}
