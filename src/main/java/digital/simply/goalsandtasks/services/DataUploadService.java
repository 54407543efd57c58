package digital.simply.goalsandtasks.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.GoalMember;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Foreground service that uploads all local data to Firebase.
 */
public class DataUploadService extends IntentService {
    static final String TAG = "DataUploadService sync";

    private static final String ACTION_UPLOAD = "digital.simply.goalsandtasks.services.action.LOCAL_UPLOAD";
    public static final String EXTRA_USERKEY = "digital.simply.goalsandtasks.services.extra.USERKEY";
    public static final String KEY_DATA_UPLOAD_NEEDED = "data_upload_needed";

    /**
     * This ID must not be 0, because startForeground rejects 0.
     */
    private static final int ONGOING_NOTIFICATION_ID = 123;

    /**
     * Starts the upload if the data upload flag is set and the auth counter is above 3.
     * @param key FirebaseAuth user key
     * @param authCounter auth state listener count
     * @param app main Application running the app for context
     * @param syncManager sync manager whose Firebase listeners are removed before the upload
     */
    public static void checkForDataUploadNeeded(String key, int authCounter,
                                                GoalsAndTasksApp app, CloudSyncManager syncManager) {
        // Both conditions must hold. The flag records that a full upload is pending, and the
        // counter must exceed 3 (at least 4 auth state callbacks) before the upload starts.
        if (GoalsAndTasksApp.getDataUploadNeededFlag() && authCounter > 3)  {
            // Listeners are removed before the wipe below, so that the nulled nodes and the
            // re-uploaded records are not fed back into the local database as remote changes.
            syncManager.removeFirebaseEventListeners(key);
            startDataUploadNeeded(key, app);
        }
    }

    /**
     * Starts this service to perform action.
     *
     * @see IntentService
     */
    public static void startDataUploadNeeded(String key, GoalsAndTasksApp app) {
        // This key tracks the sync state in crash reports: "about to start", then "in progress",
        // then "done".
        FirebaseCrashlytics.getInstance().setCustomKey("DataSync", "about to start");
        Intent intent = new Intent(app, DataUploadService.class);
        intent.putExtra(EXTRA_USERKEY, key);
        // From API 26 a background app may only launch this service as a foreground service, which
        // must then call startForeground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ContextCompat.startForegroundService(app, intent);
            } catch (Exception e) {
                Log.w(TAG, "Cannot start foreground service: " + e.getMessage());
                // If the system refuses the foreground start, the flag is set again so that a
                // later check retries the upload.
                GoalsAndTasksApp.setDataUploadNeededFlag(true);
            }
        } else {
            app.startService(intent);
        }
    }

    public DataUploadService() {
        super("DataUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "DataUploadService has been created and will now begin uploading all local data.");

        // On API 26 and later the channel must exist before startForeground posts a notification
        // that names it.
        ensureNotificationChannelExists();

        // create pending intent that will open a UI on tap
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. Tapping the
        // notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // From API 31 the notification is shown immediately rather than deferred. From API 29 the
        // data sync foreground type is passed along with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForeground(ONGOING_NOTIFICATION_ID,
                    new Notification.Builder(this, GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES)
                            .setContentTitle(getText(R.string.upload_service_notification_title))
                            .setContentText(getText(R.string.upload_service_notification_text))
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentIntent(pendingIntent)
                            .setTicker(getText(R.string.upload_service_notification_ticker))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                            .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_NOTIFICATION_ID,
                    new Notification.Builder(this, GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES)
                        .setContentTitle(getText(R.string.upload_service_notification_title))
                        .setContentText(getText(R.string.upload_service_notification_text))
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentIntent(pendingIntent)
                        .setTicker(getText(R.string.upload_service_notification_ticker))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(ONGOING_NOTIFICATION_ID,
                        new Notification.Builder(this, GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_SERVICES)
                                .setContentTitle(getText(R.string.upload_service_notification_title))
                                .setContentText(getText(R.string.upload_service_notification_text))
                                .setSmallIcon(R.drawable.ic_notif)
                                .setContentIntent(pendingIntent)
                                .setTicker(getText(R.string.upload_service_notification_ticker))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .build());
            } else {
                // Before API 26 there are no channels, so the builder is used without a channel
                // ID.
                CharSequence ticker = getText(R.string.upload_service_notification_ticker);
                CharSequence title = getText(R.string.upload_service_notification_title);
                CharSequence text = getText(R.string.upload_service_notification_text);
                Notification notification = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentIntent(pendingIntent)
                        .setTicker(ticker)
                        .build();

                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * @param intent carrying the user key extra
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent called");
        String userKey = intent.getStringExtra(EXTRA_USERKEY);
        // A null or empty key would address no user node, so the upload is skipped and only
        // logged.
        if (userKey != null && !userKey.equals("")) {
            Log.i(TAG, "Starting Service with key: " + userKey);
            startUploadHandler(userKey);
        } else {
            Log.e(TAG, "The Service could not access userKey. Abort.");
        }
    }

    /**
     * Cycles through all local data and uploads it to Firebase.
     * @param userKey FirebaseAuth user key
     */
    private void startUploadHandler(String userKey) {
        Log.i(TAG, "startUploadHandler called");

        DatabaseReference userRef = CloudSyncManager.getUserRef(userKey);

        // The goals, tasks, repeating tasks, collaborators, goal members, profile and notification
        // prefs nodes are cleared before anything is written, so the cloud copy ends up holding
        // only what is in the local database. Records deleted locally do not survive the upload.
        userRef.child("goals").setValue(null); // wipe out old data first
        userRef.child("tasks").setValue(null);
        userRef.child("repeating-tasks").setValue(null);
        userRef.child("collaborators").setValue(null);
        userRef.child("goal-members").setValue(null);
        userRef.child("profile").setValue(null);
        userRef.child("notification-prefs").setValue(null);

        FirebaseCrashlytics.getInstance().setCustomKey("DataSync", "in progress");
        // The flag is cleared once the wipe has been issued and before any record is written. A
        // failure later in the chain does not set it again here.
        GoalsAndTasksApp.setDataUploadNeededFlag(false);

        // start the data update process with goals
        AppData appData = GoalsAndTasksApp.getAppData();
        // The steps run in a fixed chain on the worker thread: goals, tasks, repeating tasks,
        // collaborators, goal members, profile, notification prefs, then close. Each step calls
        // the next, so the stages never overlap.
        doGoals(userKey, appData);
    }

    private void doGoals(String userKey, AppData appData) {
        Log.i(TAG, "Starting Goal Upload.");
        String goalStatus = "";

        Cursor cGoal = appData.db.rawQuery("SELECT * FROM goals", null);
        cGoal.moveToFirst();

        while (!cGoal.isAfterLast()) {
            boolean writeToLocalDb = false;
            ContentValues cv = new ContentValues();

            // grab localData row from the cursor and turn it into a goal
            Goal goalObj = appData.cursorToGoal(cGoal);
            // A missing creation or change timestamp is filled with the current UTC time both in
            // the upload and in the local row, so the two copies agree.
            if (goalObj.getTimestampCreated() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                goalObj.setTimestampCreated(Schedule.createUTCTimestamp());
                cv.put("timestamp_created", goalObj.getTimestampCreated());
                writeToLocalDb = true;
            }
            if (goalObj.getTimestampLastChanged() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                goalObj.setTimestampLastChanged(Schedule.createUTCTimestamp());
                cv.put("timestamp_last_changed", goalObj.getTimestampLastChanged());
                writeToLocalDb = true;
            }

            DatabaseReference goalRef;
            // A row without a Firebase key has never been uploaded. It gets a fresh push key, and
            // the key is stored locally so the next upload targets the same node instead of
            // creating a duplicate.
            if (goalObj.getFirebaseKey() == null) {
                // get a new key and push this new goal to production
                goalRef = CloudSyncManager.getNewGoalRef(userKey);
                goalObj.setFirebaseKey(goalRef.getKey()); // update with the key from the db
                cv.put("firebase_key", goalObj.getFirebaseKey());
                writeToLocalDb = true;
            } else {
                // get our old key and sync this old goal to production
                goalRef = CloudSyncManager.getUsersGoalsRef(userKey).child(goalObj.getFirebaseKey());
            }
            Utils.fbWrite(goalRef, goalObj);
            goalRef.setValue(goalObj);

            // update goal in local db if necessary
            if (writeToLocalDb) {
                // All fixes for this row (timestamps and the new key) go into one update keyed by
                // the local _id. Rows that needed no fix are not written locally.
                appData.db.update("goals", cv, "_id=" + goalObj.getId(), null);
            }

            // One dot is added per uploaded row, so the log line shows the count. Three goals log
            // as "Processing Goals...".
            goalStatus += ".";
            cGoal.moveToNext();
        }
        // The cursor is closed only after the loop finishes normally. The cursor in the tasks
        // service is closed in a finally block instead.
        cGoal.close(); // don't forget to close the cursor after we are done

        Log.i(TAG, "Processing Goals" + goalStatus);
        Log.i(TAG, "Goal Upload Complete.");
        takeABreath();
        // now move on to the tasks upload
        doTasks(userKey, appData);
    }

    private void doTasks(String userKey, AppData appData) {
        Log.i(TAG, "Starting Tasks Upload.");
        String taskStatus = "";

        // Unlike the other record types, tasks come from Task.getAllTasks rather than a raw query
        // on this service's database handle.
        Cursor cTask = Task.getAllTasks();
        cTask.moveToFirst();

        int taskCount = 0;

        while (!cTask.isAfterLast()) {
            boolean writeToLocalDb = false;

            // grab localData row from the cursor and turn it into a task
            Task taskObj = appData.cursorToTaskFixedRow(cTask);
            ContentValues cv = new ContentValues();

            taskCount++;
            // With 250 tasks the loop pauses after the 100th and 200th, adding 4 seconds on top of
            // the pause after the loop.
            if (taskCount%100 == 0) {
                // pause after every 100 tasks
                takeABreath();
            }

            if (taskObj.getTimestampCreated() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                taskObj.setTimestampCreated(Schedule.createUTCTimestamp());
                cv.put("timestamp_created", taskObj.getTimestampCreated());
                writeToLocalDb = true;
            }
            if (taskObj.getTimestampLastChanged() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                taskObj.setTimestampLastChanged(Schedule.createUTCTimestamp());
                cv.put("timestamp_last_changed", taskObj.getTimestampLastChanged());
                writeToLocalDb = true;
            }

            DatabaseReference taskRef;
            if (taskObj.getFirebaseKey() == null) {
                // get a new key and push this new task to production
                taskRef = CloudSyncManager.getNewTaskRef(userKey);
                taskObj.setFirebaseKey(taskRef.getKey()); // update with the key from the db
                cv.put("firebase_key", taskObj.getFirebaseKey());
                writeToLocalDb = true;
            } else {
                // get our old key and sync this old task to production
                taskRef = CloudSyncManager.getUsersTasksRef(userKey).child(taskObj.getFirebaseKey());
            }

            // transform into a POJO for Firebase
            Utils.fbWrite(taskRef, taskObj.asPOJO());

            // update task in local db if necessary
            if (writeToLocalDb) {
                appData.db.update("tasks", cv, "_id=" + taskObj.getId(), null);
            }
            taskStatus += ".";
            cTask.moveToNext();
        }
        cTask.close();

        takeABreath();

        Log.i(TAG, "Processing Tasks " + Integer.toString(taskCount) + taskStatus);
        Log.i(TAG, "Task Upload Complete.");
        // move on to the repeating tasks upload
        doRepeatingTasks(userKey, appData);
    }

    private void doRepeatingTasks(String userKey, AppData appData) {
        Log.i(TAG, "Starting Repeating Tasks Upload.");
        String repeatingTaskStatus = "";

        Cursor cRepeatingTask = appData.db.rawQuery("SELECT * FROM repeating_tasks", null);
        cRepeatingTask.moveToFirst();

        while (!cRepeatingTask.isAfterLast()) {

            // grab localData row from the cursor and turn it into a repeating task
            RepeatingTask repeatingTaskObj = appData.cursorToRepeatingTaskFixedRow(cRepeatingTask);
            ContentValues cv = new ContentValues();

            boolean writeToLocalDb = false;
            DatabaseReference repeatingTaskRef;
            // Repeating tasks get only a key fix. Their timestamps are uploaded as they are, and
            // the key column is rt_firebase_key.
            if (repeatingTaskObj.getFirebaseKey() == null) {
                // get a new key and push this new task to production
                repeatingTaskRef = CloudSyncManager.getNewRepeatingTaskRef(userKey);
                repeatingTaskObj.setFirebaseKey(repeatingTaskRef.getKey()); // update with the key from the db
                cv.put("rt_firebase_key", repeatingTaskObj.getFirebaseKey());
                writeToLocalDb = true;
            } else {
                // get our old key and sync this old task to production
                repeatingTaskRef = CloudSyncManager.getUsersRepeatingTasksRef(userKey).child(repeatingTaskObj.getFirebaseKey());
            }

            // transform into a POJO for Firebase
            Utils.fbWrite(repeatingTaskRef, repeatingTaskObj.asPOJO());

            // update task in local db if necessary
            if (writeToLocalDb) {
                appData.db.update("repeating_tasks", cv, "_id=" + repeatingTaskObj.getId(), null);
            }

            repeatingTaskStatus += ".";
            cRepeatingTask.moveToNext();
        }
        cRepeatingTask.close();

        takeABreath();

        Log.i(TAG, "Processing Repeating Tasks" + repeatingTaskStatus);
        Log.i(TAG, "Repeating Task Upload Complete.");
        // move on to the collaborators upload
        doCollab(userKey, appData);
    }

    private void doCollab(String userKey, AppData appData) {
        Log.i(TAG, "Starting Collab Upload.");
        String collabStatus = "";

        Cursor cCollab = appData.db.rawQuery("SELECT * FROM collaborators", null);
        cCollab.moveToFirst();

        while (!cCollab.isAfterLast()) {
            Boolean writeToLocalDb = false;
            ContentValues cv = new ContentValues();
            // grab localData row from the cursor and turn it into a collaborator
            Collaborator collabObj = appData.cursorToCollaboratorFixedRow(cCollab);

            if (collabObj.getTimestampCreated() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                collabObj.setTimestampCreated(Schedule.createUTCTimestamp());
                // Collaborator columns carry the collab_ prefix, and goal member columns carry
                // gm_. The column names must match the local schema of each table.
                cv.put("collab_timestamp_created", collabObj.getTimestampCreated());
                writeToLocalDb = true;
            }
            if (collabObj.getTimestampLastChanged() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                collabObj.setTimestampLastChanged(Schedule.createUTCTimestamp());
                cv.put("collab_timestamp_last_changed", collabObj.getTimestampLastChanged());
                writeToLocalDb = true;
            }

            DatabaseReference collabRef;
            if (collabObj.getFirebaseKey() == null) {
                // get a new key and push this new collaborator to production
                collabRef = CloudSyncManager.getNewCollaboratorRef(userKey);
                collabObj.setFirebaseKey(collabRef.getKey()); // update with the key from the db
                cv.put("collab_firebase_key", collabObj.getFirebaseKey());
                writeToLocalDb = true;
            } else {
                // get our old key and sync this old collaborator to production
                collabRef = CloudSyncManager.getUsersCollaboratorsRef(userKey).child(collabObj.getFirebaseKey());
            }
            Utils.fbWrite(collabRef, collabObj);

            // update collaborator in local if necessary
            if (writeToLocalDb) {
                appData.db.update("collaborators", cv, "_id=" + collabObj.getId(), null);
            }

            collabStatus += ".";
            cCollab.moveToNext();
        }
        cCollab.close();
        takeABreath();

        Log.i(TAG, "Processing Collabs" + collabStatus);
        Log.i(TAG, "Collab Upload Complete.");
        // move on to the goal-member upload
        doGoalMembers(userKey, appData);
    }

    private void doGoalMembers(String userKey, AppData appData) {
        Log.i(TAG, "Starting Goal Members Upload.");
        String goalMemberStatus = "";

        Cursor cGoalMember = appData.db.rawQuery("SELECT * FROM goal_members", null);
        cGoalMember.moveToFirst();

        while (!cGoalMember.isAfterLast()) {
            boolean writeToLocalDb = false;
            ContentValues cv = new ContentValues();
            // grab localData row from the cursor and turn it into a GoalMember
            GoalMember goalMemberObj = appData.cursorToGoalMemberFixedRow(cGoalMember);

            if (goalMemberObj.getTimestampCreated() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                goalMemberObj.setTimestampCreated(Schedule.createUTCTimestamp());
                cv.put("gm_timestamp_created", goalMemberObj.getTimestampCreated());
                writeToLocalDb = true;
            }
            if (goalMemberObj.getTimestampLastChanged() == null) {
                // fix outgoing logicalData missing the UTC timestamp
                goalMemberObj.setTimestampLastChanged(Schedule.createUTCTimestamp());
                cv.put("gm_timestamp_last_changed", goalMemberObj.getTimestampLastChanged());
                writeToLocalDb = true;
            }

            DatabaseReference goalMemberRef;
            if (goalMemberObj.getFirebaseKey() == null) {
                // get a new key and push this new goal member to production
                goalMemberRef = CloudSyncManager.getNewGoalMembersRef(userKey);
                goalMemberObj.setFirebaseKey(goalMemberRef.getKey()); // update with the key from the db
                cv.put("gm_firebase_key", goalMemberObj.getFirebaseKey());
                writeToLocalDb = true;
            } else {
                // get our old key and sync this old GoalMember to production
                goalMemberRef = CloudSyncManager.getUsersGoalMembersRef(userKey).child(goalMemberObj.getFirebaseKey());
            }
            Utils.fbWrite(goalMemberRef, goalMemberObj);

            // update goal member in local if necessary
            if (writeToLocalDb) {
                appData.db.update("goal_members", cv, "_id=" + goalMemberObj.getId(), null);
            }

            goalMemberStatus += ".";
            cGoalMember.moveToNext();
        }
        cGoalMember.close();
        takeABreath();

        Log.i(TAG, "Processing Goal Members" + goalMemberStatus);
        Log.i(TAG, "Goal Members Upload Complete.");
        // move on to the profile upload
        doProfile(userKey, appData);
    }

    private void doProfile(String userKey, AppData appData) {
        Log.i(TAG, "Starting Profile Upload.");
        // read the current user from shared preferences
        User currentUser = User.getCurrentUserFromSharedPrefs(GoalsAndTasksApp.getContext());
        // The profile is written only when the user stored in shared preferences has the same key
        // as the one passed to the service. Otherwise nothing is uploaded and the mismatch is
        // logged.
        if (currentUser.getUserKey().equals(userKey)) {
            DatabaseReference profileRef = CloudSyncManager.getUsersProfileRef(userKey);
            Utils.fbWrite(profileRef, currentUser);
        } else {
            Log.e(TAG, "There is a problem getting local profile data.");
            Log.e(TAG, "Service has key: " + userKey + " while context has key: " + currentUser.getUserKey());
        }

        takeABreath();

        Log.i(TAG, "Profile Upload Complete.");
        // move on to the notification preferences upload
        doNotificationPrefs(currentUser, userKey, appData);
    }

    private void doNotificationPrefs(User currentUser, String userKey, AppData appData) {
        Log.i(TAG, "Starting Notification Prefs Upload.");
        // Notification prefs are only set up under the same key match as the profile.
        if (currentUser.getUserKey().equals(userKey)) {
            currentUser.setUpNotifPrefs();
        } else {
            Log.e(TAG, "There is a problem getting local notif pref data.");
            Log.e(TAG, "Service has key: " + userKey + " while context has key: " + currentUser.getUserKey());
        }

        takeABreath();

        Log.i(TAG, "Notification Prefs Upload Complete.");
        // shut down stuff
        doClose();
    }

    private void doClose() {
        takeABreath();

        FirebaseCrashlytics.getInstance().setCustomKey("DataSync", "done");
        Log.i(TAG, "Closing down Service.");
        // Stops the service once every stage has been issued.
        stopSelf();
    }

    private void ensureNotificationChannelExists() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The channel is created only once. Later calls find it and leave its name and
            // importance as they are.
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

    /**
     * Sleeps for 2 seconds between upload steps.
     */
    private void takeABreath() {
        Log.v(TAG, "wait...");
        try {
            // This runs on the IntentService worker thread, so the sleep blocks the upload chain
            // and not the UI.
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
