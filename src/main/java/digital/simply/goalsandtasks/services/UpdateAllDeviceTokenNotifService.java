package digital.simply.goalsandtasks.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;

/**
 * IntentService that rewrites the device token field on every notification stored under the
 * current user's "notifications" node with the current FCM registration token. It runs as a
 * foreground service for its whole lifetime.
 */
public class UpdateAllDeviceTokenNotifService extends IntentService {

    private static final int ONGOING_NOTIFICATION_ID = 444;

    public UpdateAllDeviceTokenNotifService() {
        super("UpdateAllDeviceTokenNotifService");
    }

    public UpdateAllDeviceTokenNotifService(String name) {
        super(name);
    }

    public void onCreate() {
        super.onCreate();

        // Ensure notification channel exists (required for Android 8.0+)
        ensureNotificationChannelExists();

        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Set the info for the views that show in the notification panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES)
                    .setContentTitle(getText(R.string.notif_update_service_notification_title))  // the label of the entry
                    .setContentText(getText(R.string.notif_update_service_notification_text))  // the contents of the entry
                    .setSmallIcon(R.drawable.ic_notif)  // the status bar icon
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // startForeground must run in onCreate, before onHandleIntent, so the foreground
            // notification is up right after the service starts. Both branches reuse
            // ONGOING_NOTIFICATION_ID, so at most one such notification is shown.
            startForeground(ONGOING_NOTIFICATION_ID, notification);  // Start foreground service.
        } else {
            // Before Android 8.0 there are no channels, so the builder takes no channel id. This
            // branch shows a different text resource from the channel branch.
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.notif_update_service_notification_title))  // the label of the entry
                    .setContentText(getText(R.string.notif_update_service_notification_text_id))  // the contents of the entry
                    .setSmallIcon(R.drawable.ic_notif)  // the status bar icon
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .build();
            // Start foreground service.
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        queryFirebase();
    }

    /**
     * The writes happen asynchronously on Firebase callbacks, after onHandleIntent has returned.
     * The service may therefore stop before the token fetch or the query completes.
     */
    private void queryFirebase() {
        GoalsAndTasksApp.getAppData();
        GoalsAndTasksApp.getApplication().getApplicationContext();

        DatabaseReference userRef = CloudSyncManager.getUserRef();

        final DatabaseReference notifsRef = userRef.child("notifications");

        // Get new FCM registration token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // If the token fetch fails, nothing is written and the stored tokens stay
                        // as they were.
                        if (!task.isSuccessful()) {
                            Log.w("UpdateAllDeviceToken", "Fetching FCM token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String newToken = task.getResult();

                        // The children are read once, not observed, so notifications added later
                        // are not updated by this run.
                        notifsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                goThroughAllNotifs(dataSnapshot, newToken, notifsRef);
                            }

                            // A cancelled read is ignored, and no token is written in that case.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                });
    }

    /**
     * Writes one child per notification key, for example notifications/<key>/<KEY_DEVICE_TOKEN>,
     * and leaves other fields untouched. An empty snapshot writes nothing. Each setValue runs
     * independently, so a failure partway can leave some tokens updated and others not.
     */
    private void goThroughAllNotifs(DataSnapshot dataSnapshot, String newToken, DatabaseReference notifsRef) {
        for (DataSnapshot notifSnapshot: dataSnapshot.getChildren()) {
            String notifKey = notifSnapshot.getKey();
            notifsRef.child(notifKey).child(UserNotification.KEY_DEVICE_TOKEN).setValue(newToken);
        }
    }

    /**
     * Ensures the notification channel exists for services.
     * This method is safe to call multiple times.
     */
    private void ensureNotificationChannelExists() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Check if channel already exists
            android.app.NotificationChannel existingChannel = notificationManager.getNotificationChannel(GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES);
            // Channel settings cannot be changed once the channel is created, so the channel is
            // built only when it is missing.
            if (existingChannel == null) {
                // Create the channel if it doesn't exist
                NotificationChannel channel = new NotificationChannel(
                    GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES,
                    getString(R.string.notification_channel_service_name),
                    NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.notification_channel_service_description));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
