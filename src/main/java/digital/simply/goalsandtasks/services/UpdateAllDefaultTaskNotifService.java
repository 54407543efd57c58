package digital.simply.goalsandtasks.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;

/**
 * An {IntentService} subclass that updates the default notification of every
 * local task on a separate handler thread.
 */
public class UpdateAllDefaultTaskNotifService extends IntentService {
    static final String TAG = "UpdateAllNotifService";

    /**
     * This differs from the upload service's ID, so both foreground notifications can be shown
     * together.
     */
    private static final int ONGOING_NOTIFICATION_ID = 555;

    private static final String EXTRA_START_ID = "extra_start_id";

    /**
     * Start ID of the intent currently being handled on the worker thread.
     */
    private int mCurrentStartId;

    /**
     * Required empty constructor
     */
    public UpdateAllDefaultTaskNotifService() {
        super("UpdateAllDefaultTaskNotifService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public UpdateAllDefaultTaskNotifService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.putExtra(EXTRA_START_ID, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // the channel must exist before the notification is built
        ensureNotificationChannelExists();

        // create pending intent that will open a UI on tap
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required on API 31 and later. Tapping the notification opens
        // MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // On API 26 and later the notification must name a channel. The channel is created just
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ONGOING_NOTIFICATION_ID,
                    new Notification.Builder(this, GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES)
                            .setContentTitle(getText(R.string.notif_update_service_notification_title))
                            .setContentText(getText(R.string.notif_update_service_notification_text))
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentIntent(pendingIntent)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build());
        } else {
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.notif_update_service_notification_title))
                    .setContentText(getText(R.string.notif_update_service_notification_text))
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * on start up
     *
     * @param intent default
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mCurrentStartId = intent.getIntExtra(EXTRA_START_ID, 0);
        }
        goThroughAllTasks();
        // we do not keep the service active in the background
    }

    /**
     * Goes through all of the local tasks one by one and updates their default notif.
     */
    private void goThroughAllTasks() {
        AppData appData = GoalsAndTasksApp.getAppData();
        // The finally block closes the cursor even if a task update throws.
        Cursor cursor = Task.getAllTasks();
        try {
            cursor.moveToFirst();
            // An empty table ends the loop at once and the service stops without changes.
            while (!cursor.isAfterLast()) {
                Task taskItem = appData.cursorToTaskFixedRow(cursor);
                updateTaskDefaultNotif(appData, taskItem);
                // iterate over all of the tasks
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        // after we have updated all of the tasks, shut down
        destroyThisService();
    }

    private void updateTaskDefaultNotif(AppData appData, Task taskItem) {
        Log.i(TAG, "Called updateTaskDefaultNotif");
        // The settings changed, not the task, so the old notif is marked deleted and a new one made.
        UserNotification.clearDefaulTaskNotif(taskItem);
        UserNotification newNotif = UserNotification.makeAndWriteDefaulTaskNotif(taskItem,
                GoalsAndTasksApp.getContext());

        // The push ID of the rebuilt notification is saved on the task and then written locally
        // and to Firebase, so both copies point at the same notification.
        taskItem.setDefaultNotifPushID(newNotif.getNotificationPushID());
        appData.updateTaskOnlyLocal(taskItem);
        appData.updateTaskOnlyFirebase(taskItem);
    }

    /**
     * Shuts down this intent service when finished
     */
    private void destroyThisService() {
        // Called only after every task has been processed.
        stopSelf(mCurrentStartId);
    }

    private void ensureNotificationChannelExists() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The channel is shared with the upload service. Whichever service starts first
            // creates it.
            if (notificationManager.getNotificationChannel(GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES) == null) {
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
