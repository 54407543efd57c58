package digital.simply.goalsandtasks.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.services.UpdateAllDefaultTaskNotifService;
import digital.simply.goalsandtasks.services.UpdateAllDeviceTokenNotifService;
import digital.simply.goalsandtasks.services.UpdateDeviceTokenWorker;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.PurchaseActivitySpecialOffer;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserNotification {

    private String notificationPushID;
    private String notificationFormat;
    private String notificationReason;
    private String deviceToken;
    private String gmtHour;
    private String gmtDate;
    private String title;
    private String body;
    private String taskPushID;
    private String userKey;

    static final String TAG = "UserNotification";

    // Reasons for notifications
    public static String VALUE_NOTIF_REASON_OPEN_REMINDER = "open-reminder";
    public static String VALUE_NOTIF_REASON_OFFER_6FOR6 = "last-chance-6for6";
    public static String VALUE_NOTIF_REASON_PAST_DUE = "past-due";
    public static String VALUE_NOTIF_REASON_TASK_DEFAULT = "defaut-task";
    public static String VALUE_NOTIF_REASON_TASK_CUSTOM = "custom-task";

    // Formats for notifications
    public static String VALUE_NOTIF_FORMAT_DELETED = "deleted"; // format is deleted when the notification is marked as deleted
    public static String VALUE_NOTIF_FORMAT_EMAIL = "email"; // format is email when its an email notification
    public static String VALUE_NOTIF_FORMAT_MOBILE_PUSH = "mobile-push"; // format is mobile-push when its a mobile notification

    // Keys for the notifications in FB
    public static String KEY_NOTIF_REASON = "notificationReason";
    public static String KEY_NOTIF_FORMAT = "notificationFormat";
    public static String KEY_DEVICE_TOKEN = "deviceToken";
    public static String KEY_MESSAGE_BODY = "body";
    public static String KEY_MESSAGE_TITLE = "title";
    public static String KEY_GMT_HOUR = "gmtHour";
    public static String KEY_GMT_DATE = "gmtDate";
    public static String KEY_TASK_PUSH_ID = "task-id";

    /**
     * This marker value is not used anywhere in this class.
     */
    public static String OUT_OF_SYNC = "out-of-sync";

    private static UserNotification makeEmptyNotif() {
        UserNotification notif = new UserNotification();
        notif.setNotificationPushID("");
        return notif;
    }

    // ********************
    // ** Task Defaults **
    // ********************

    public static UserNotification makeDefaulTaskNotif(Task task, Context context) {

        Log.i(TAG, "User Notification for Task Being Initiated...");

        UserNotification taskNotif;
        if (doesThisTaskNeedANotif(task, context)) {

            Log.i(TAG, "User Notification for Task is needed...");

            // Actually build the notification
            taskNotif = new UserNotification();

            // Notification will be push notification
            taskNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

            // Reason is for a Default Task
            taskNotif.setNotificationReason(VALUE_NOTIF_REASON_TASK_DEFAULT);

            // Device token is the saved instance ID
            taskNotif.setDeviceToken(taskNotif.generateDeviceToken());

            // Get the correct time to send this notif
            Calendar taskNotifTime = taskNotif.whenShouldDefaultTaskNotifBeSent(task.getSchedule(), context);
            // The schedule's wall-clock time is turned into the same instant in GMT, so the hour
            // and date strings below are GMT values.
            taskNotifTime = taskNotif.convertToGMT(taskNotifTime);

            // Write time to notif as a string
            taskNotif.setGmtHour(taskNotif.getHourString(taskNotifTime));
            taskNotif.setGmtDate(taskNotif.getDateString(taskNotifTime));

            // Write out the actual message
            taskNotif.setTitle(taskNotif.makeNotifTitle(task, context));
            taskNotif.setBody(taskNotif.makeNotifBody(task, context));

            // Set the Task's Push ID
            taskNotif.setTaskPushID(task.getFirebaseKey());

            // Generate Push ID
            taskNotif.setNotificationPushID(generateNotifPushID());

            // Write the user key just for record keeping in FB
            taskNotif.setUserKey(User.getCurrentUserKey(context, "makeDefaulTaskNotif"));

        } else {
            taskNotif = null;
        }

        return taskNotif;
    }

    public static UserNotification makeAndWriteDefaulTaskNotif(Task task, Context context) {

        // Make the notif
        UserNotification newNotif = UserNotification.makeDefaulTaskNotif(task, context);

        // If notif was made, then write it and return the new notif push ID
        if (newNotif != null) {
            newNotif.writeNotificationToFirebase(newNotif.getNotificationPushID());
        } else { // If no notif is needed
            // An empty push ID tells the caller the task has no notification;
            // markNotifDeletedInFirebase ignores empty IDs.
            newNotif = UserNotification.makeEmptyNotif();
        }

        // Return the notif so its push ID can be stored on the task
        return newNotif;
    }

    public static UserNotification updateDefaulTaskNotif(Task oldTask, Task newTask, Context context) {

        Log.i(TAG, "called updateDefaultTaskNofif");

        UserNotification newNotif;

        // Only update notif if any values that effect the notif have changed
        if (!newTask.hasSameNotifValuesAs(oldTask)) {

            // Check to see if we need to delete a notif BEFORE we potentially override the pushID inside this method
            if (newTask.getDefaultNotifPushID() != null && !newTask.getDefaultNotifPushID().equals("")) {
                markNotifDeletedInFirebase(newTask.getDefaultNotifPushID());
            }

            // now make a new notif
            newNotif = UserNotification.makeDefaulTaskNotif(newTask, context);

            if (newNotif != null) { // if we get a good notif from above
                newNotif.writeNotificationToFirebase(newNotif.getNotificationPushID());
            } else { // if we got nothing back from making a notif
                newNotif = UserNotification.makeEmptyNotif();
            }
        } else { // no update to the notif needed if no values have changed
            // When nothing relevant changed, the task's existing push ID is carried through so the
            // caller can store it back unchanged.
            newNotif = UserNotification.makeEmptyNotif();
            newNotif.setNotificationPushID(newTask.getDefaultNotifPushID());
        }

        // Return the notif so its push ID can be stored on the task
        return newNotif;
    }

    /**
     * Marks the record deleted in Firebase instead of removing it, then clears the push ID held on
     * the task.
     */
    public static void clearDefaulTaskNotif(Task task) {
        UserNotification.markNotifDeletedInFirebase(task.getDefaultNotifPushID());
        task.setDefaultNotifPushID("");
    }

    public NotificationPOJO asPOJO() {
        return new NotificationPOJO(this);
    }

    // **********************
    // ** Task Defaults UI **
    // **********************

    // This method determines if we need to write a notif based on this tasks data and user
    // notification settings. Works in conjuction with makeDefaulTaskNotif()
    private static Boolean doesThisTaskNeedANotif(Task task, Context context) {

        Boolean aNotifIsNeeded;

        // Check to see what the pref for Task Notifs is
        int notifPref = Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifTaskType", "2"));

        Log.i(TAG, "Pref is: " + Integer.toString(notifPref));

        aNotifIsNeeded = false;

        // Easy check, if pref says don't do it, then don't do it
        if (notifPref == 4) {
            return aNotifIsNeeded;
        }

        // Second easy check, exludes completed tasks from getting notifs
        if ((task.getStatus().getId() == 4)) {
            return aNotifIsNeeded;
        }

        // First level check to filter tasks by status and pref, or set default prefs if they are not present
        if ((task.getStatus().getId() != 1) && (notifPref != 3)) {

            if ((task.getStatus().getId() == 2) && (notifPref == 2)) {

                Log.i(TAG, "Made it to 2 if statement");

            } else if (notifPref == 0) { // We have not set pref for notif and need to set these

                Log.i(TAG, "Writting Notif Prefs, which were 0");

                // Write default settings
                SharedPreferences.Editor editor = GoalsAndTasksApp.prefs.edit();
                editor.putString("notifTaskType", "2");
                editor.putString("notifDayReminder", "2");
                editor.putString("notifWeekReminder", "3");
                editor.putString("notifMonthReminder", "3");
                // apply() writes asynchronously; later reads of the prefs in this process already
                // see the new values.
                editor.apply();

            } else {
                return aNotifIsNeeded;
            }
        }

        Log.i(TAG, "made it to second if set");

        // Now check the reminder pref for the task's granularity
        if (task.getSchedule().getGranularity().equals("time")) {

            // All time specific task always get notifications
            Log.i(TAG, "Made it to end, returning True");
            aNotifIsNeeded = true;

        } else if (task.getSchedule().getGranularity().equals("day")) { // Day tasks get a notification unless the day pref is off

            if (Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifDayReminder", "2")) != 4) {
                aNotifIsNeeded = true;
            }

        } else if (task.getSchedule().getGranularity().equals("week")) { // Week tasks get a notification unless the week pref is off

            // The "off" value for the week preference is 8, because values 1 to 7 select a
            // weekday. The day and month preferences use 4 as off.
            if (Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifWeekReminder", "3")) != 8) {
                aNotifIsNeeded = true;
            }

        } else if (task.getSchedule().getGranularity().equals("month")) { // Month tasks get a notification unless the month pref is off

            if (Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifMonthReminder", "3")) != 4) {
                aNotifIsNeeded = true;
            }

        }

        return aNotifIsNeeded;
    }

    /**
     * Returns null for an unknown granularity or an unrecognised preference value. In that case
     * convertToGMT will throw, so callers depend on doesThisTaskNeedANotif having already filtered
     * those cases out.
     */
    private static Calendar whenShouldDefaultTaskNotifBeSent(Schedule schedule, Context context) {

        Calendar notifTime;

        // Day tasks can be set to have notifications sent at:
        // Morning (9AM)
        // Afternoon (1PM)
        // Evening (6PM)

        // This gets the "start" date/time of a task and returns the representative date/time of that task's Schedule
        // This schedule will make sure that we keep the date the same, but adjust time and preferences

        // For time tasks, we make no changes
        if (schedule.getGranularity().equals("time")) {

            // Just return the schedule as is
            return schedule.getDatetime();

        } else if (schedule.getGranularity().equals("day")) {

            // Get User's Day Preference
            int dayPref = Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifDayReminder", "2"));

            if (dayPref == 1) { // morning preference

                // return the same date, but with a time of 9AM
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 9);
                notifTime.set(Calendar.MINUTE, 0);

            } else if (dayPref == 2) { // afternoon preference

                // return the same date, but with a time of 1PM
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);

            } else if (dayPref == 3) { // evening preference

                // return the same date, but with a time of 6PM
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 18);
                notifTime.set(Calendar.MINUTE, 0);

            } else {
                notifTime = null;
            }

        } else if (schedule.getGranularity().equals("week")) {

            // Get User's Week Preference
            int weekPref = Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifWeekReminder", "3"));

            if (weekPref == 1) { // Monday preference

                // return the same date, but with a time of 1PM and the date for Monday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                // DAY_OF_WEEK follows Calendar numbering, where Sunday is 1, Monday is 2 and so on
                // to Saturday at 7. The date moves within the same week as the task according to
                // the calendar's first day of week, which may be earlier than the task date.
                notifTime.set(Calendar.DAY_OF_WEEK, 2);

            } else if (weekPref == 2) { // Tuesday preference

                // return the same date, but with a time of 1PM and the date for Tuesday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 3);

            } else if (weekPref == 3) { // Wednesday preference

                // return the same date, but with a time of 1PM and the date for Wednesday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 4);

            } else if (weekPref == 4) { // Thursday preference

                // return the same date, but with a time of 1PM and the date for Thursday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 5);

            } else if (weekPref == 5) { // Friday preference

                // return the same date, but with a time of 1PM and the date for Friday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 6);

            } else if (weekPref == 6) { // Saturday preference

                // return the same date, but with a time of 1PM and the date for Saturday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 7);

            } else if (weekPref == 7) { // Sunday preference

                // return the same date, but with a time of 1PM and the date for Sunday
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_WEEK, 1);

            } else {
                notifTime = null;
            }

        } else if (schedule.getGranularity().equals("month")) {

            // Get User's Month Preference
            int monthPref = Integer.parseInt(GoalsAndTasksApp.prefs.getString("notifMonthReminder", "3"));

            if (monthPref == 1) { // 1st of Month preference

                // return the same date, but with a time of 1PM and the date for the 1st
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                // Only the day of the month changes, so the notification stays in the task's
                // month, even when that puts it before the task date.
                notifTime.set(Calendar.DAY_OF_MONTH, 1);

            } else if (monthPref == 2) { // 10th of Month preference

                // return the same date, but with a time of 1PM and the date for the 10th
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_MONTH, 10);

            } else if (monthPref == 3) { // 20th of Month preference

                // return the same date, but with a time of 1PM and the date for the 20th
                notifTime = schedule.getDatetime();
                notifTime.set(Calendar.HOUR_OF_DAY, 13);
                notifTime.set(Calendar.MINUTE, 0);
                notifTime.set(Calendar.DAY_OF_MONTH, 20);

            } else {
                notifTime = null;
            }

        } else {
            Log.i(TAG, "Tried to get Notification Schedule for a Task that does not qualify for a Notification");
            return null; // this tasks does not qualify for notifications
        }

        if (notifTime == null) {
            Log.e(TAG, "Something went wrong. How did we get here?");
        }

        return notifTime;
    }

    private String makeNotifTitle(Task task, Context context) {
        // In the notification center the title will be the title, thus we will just pass on the task name
        return task.getName();
    }

    private String makeNotifBody(Task task, Context context) {

        Log.i(TAG, "called makeNotifBody - task: " + task.toString());

        // The body has the form "<goal name> <Task> | <duration> <on> <schedule>". If the goal
        // cannot be found, the body starts with an empty name and a leading space.
        String message; // the message gets set as we build it from all parts of the task.

        // First get the correct goal
        Goal goal = ((GoalsAndTasksApp) context.getApplicationContext()).getGoalFromID(task.getGoalID());

        if (goal == null) {
            Log.e(TAG, "Unable to get the Goal from ID while writing Notif message <=====");
            message = "";
        } else {
            message = goal.getName();
        }

        // Write in the Duration
        String durString = Task.toFormatedDuration(task.getDuration());

        // Write in the Start Date
        String timeString;

        Schedule schedule = task.getSchedule();
        timeString = schedule.toFormatedString(context);

        message = message + " " + context.getString(R.string.Task) + " | " + durString + " " + context.getString(R.string.on) + " " + timeString;

        return message;
    }

    // **********************
    // ** Custom Reminders **
    // **********************

    // This method will set the reminder for one day from now
    private static UserNotification makeOneDayNotif(Context context) {

        Log.v(TAG, "User Notification for OneDay Being Initiated...");

        // Actually build the notification
        UserNotification dayNotif = new UserNotification();

        // Notification will be push notification
        dayNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

        // Reason is for a open app reminder
        dayNotif.setNotificationReason(VALUE_NOTIF_REASON_OPEN_REMINDER);

        // Device token is the saved instance ID
        dayNotif.setDeviceToken(dayNotif.generateDeviceToken());

        // Add one day to current time in GMT Time
        Calendar dayNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Adding 24 hours and adding one day are the same here, because a GMT calendar has no
        // daylight-saving shifts.
        dayNotifTime.add(Calendar.HOUR, 24);

        // Write time to notif as a string
        dayNotif.setGmtHour(dayNotif.getHourString(dayNotifTime));
        dayNotif.setGmtDate(dayNotif.getDateString(dayNotifTime));

        // Write out the actual message
        dayNotif.setTitle(context.getResources().getString(R.string.notification_oneday_title));
        dayNotif.setBody(context.getResources().getString(R.string.notification_oneday_message));

        // Generate Push ID
        dayNotif.setNotificationPushID(generateNotifPushID());

        // Write the user key just for record keeping in FB
        dayNotif.setUserKey(User.getCurrentUserKey(context, "makeOneDayNotif"));

        return dayNotif;
    }

    public static void remindUserToOpenApp(Context context) {
    }

    // ***************************
    // ** 2 and 3 Day Reminders **
    // ***************************

    // This method will set the reminder for two days from now
    private static UserNotification makeTwoDayNotif(Context context) {

        Log.v(TAG, "User Notification for 2 days being Initiated...");

        // Actually build the notification
        UserNotification dayNotif = new UserNotification();

        // Notification will be push notification
        dayNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

        // Reason is for a open app reminder
        dayNotif.setNotificationReason(VALUE_NOTIF_REASON_OPEN_REMINDER);

        // Device token is the saved instance ID
        dayNotif.setDeviceToken(dayNotif.generateDeviceToken());

        // Add two days to current time in GMT Time
        Calendar dayNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dayNotifTime.add(Calendar.DAY_OF_YEAR, 2);

        // Write time to notif as a string
        dayNotif.setGmtHour(dayNotif.getHourString(dayNotifTime));
        dayNotif.setGmtDate(dayNotif.getDateString(dayNotifTime));

        // Write out the actual message
        dayNotif.setTitle(context.getResources().getString(R.string.notification_twoday_title));
        dayNotif.setBody(context.getResources().getString(R.string.notification_twoday_message));

        // Generate Push ID
        dayNotif.setNotificationPushID(generateNotifPushID());

        // Write the user key just for record keeping in FB
        dayNotif.setUserKey(User.getCurrentUserKey(context, "makeTwoDayNotif"));

        return dayNotif;
    }

    // This method will set the reminder for three days from now
    private static UserNotification makeThreeDayNotif(Context context) {

        Log.v(TAG, "User Notification for 2 days being Initiated...");

        // Actually build the notification
        UserNotification dayNotif = new UserNotification();

        // Notification will be push notification
        dayNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

        // Reason is for a open app reminder
        dayNotif.setNotificationReason(VALUE_NOTIF_REASON_OPEN_REMINDER);

        // Device token is the saved instance ID
        dayNotif.setDeviceToken(dayNotif.generateDeviceToken());

        // Add three days to current time in GMT Time
        Calendar dayNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dayNotifTime.add(Calendar.DAY_OF_YEAR, 3);

        // Write time to notif as a string
        dayNotif.setGmtHour(dayNotif.getHourString(dayNotifTime));
        dayNotif.setGmtDate(dayNotif.getDateString(dayNotifTime));

        // Write out the actual message
        dayNotif.setTitle(context.getResources().getString(R.string.notification_threeday_title));
        dayNotif.setBody(context.getResources().getString(R.string.notification_threeday_message));

        // Generate Push ID
        dayNotif.setNotificationPushID(generateNotifPushID());

        // Write the user key just for record keeping in FB
        dayNotif.setUserKey(User.getCurrentUserKey(context, "makeThreeDayNotif"));

        return dayNotif;
    }

    // **********************
    // ** Planner Tips **
    // **********************

    private static void makeCheckPlannerNotifs(Context context) {

        Log.v(TAG, "User Notifications for week start being Initiated...");

        // In a GMT Calendar, DAY_OF_WEEK 1 is Sunday and 5 is Thursday. The monthly calls use the
        // 1st and the 20th of the month.
        makePlannerNotifsHelper(context, Calendar.DAY_OF_WEEK, 1, Calendar.WEEK_OF_YEAR, 20, R.string.notification_planweek_title, R.string.notification_planweek_message);
        makePlannerNotifsHelper(context, Calendar.DAY_OF_WEEK, 5, Calendar.WEEK_OF_YEAR, 20, R.string.notification_reviewweek_title, R.string.notification_reviewweek_message);
        makePlannerNotifsHelper(context, Calendar.DAY_OF_MONTH, 1, Calendar.MONTH, 12, R.string.notification_planmonth_title, R.string.notification_planmonth_message);
        makePlannerNotifsHelper(context, Calendar.DAY_OF_MONTH, 20, Calendar.MONTH, 12, R.string.notification_reviewmonth_title, R.string.notification_reviewmonth_message);
    }

    private static void makePlannerNotifsHelper(Context context, int dateType, int dateValue, int addTime, int addValue, int messageTitle, int messageBody) {

        Log.v(TAG, "User Notifications for week end being Initiated...");

        // Actually build the main notification
        UserNotification weekNotif = new UserNotification();

        // Notification will be push notification
        weekNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

        // Reason is for a open app reminder
        weekNotif.setNotificationReason(VALUE_NOTIF_REASON_OPEN_REMINDER);

        // Device token is the saved instance ID
        weekNotif.setDeviceToken(weekNotif.generateDeviceToken());

        // Add a 3 day grace period from current time in GMT Time
        Calendar gracePeriod = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gracePeriod.add(Calendar.DAY_OF_YEAR, 3);

        Calendar weekNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")); // Get current time
        // Setting DAY_OF_WEEK or DAY_OF_MONTH keeps the current time of day and only moves the
        // date within the current week or month. For example, with dateType DAY_OF_MONTH and
        // dateValue 20 on the 25th, the result is the 20th of this month, which is already past,
        // so the check below moves it to the 20th of next month.
        weekNotifTime.set(dateType, dateValue); // Set the correct day

        // If the notification time is not after the grace period then move it one period ahead
        if (!weekNotifTime.after(gracePeriod)) {
            // Only one period is added, which works because the first slot is always within the
            // current week or month and the grace period is at most three days ahead of now.
            weekNotifTime.add(addTime, 1);
        }

        // Make sure user key is in the notification
        weekNotif.setUserKey(User.getCurrentUserKey(context, "makePlannerNotifsHelper"));

        // Write out the actual message
        weekNotif.setTitle(context.getResources().getString(messageTitle));
        weekNotif.setBody(context.getResources().getString(messageBody));

        // Write time to notif as a string
        weekNotif.setGmtHour(weekNotif.getHourString(weekNotifTime));
        weekNotif.setGmtDate(weekNotif.getDateString(weekNotifTime));

        // Generate Push ID and also store to notif
        weekNotif.setNotificationPushID(generateNotifPushID());
        // Write to Firebase
        weekNotif.writeNotificationToFirebase(weekNotif.getNotificationPushID());

        // Duplicate this notification for the next addValue periods
        for (int i=0; i<addValue; i++) {
            // Add the correct time between messages
            weekNotifTime.add(addTime, 1);

            // Write time to notif as a string
            weekNotif.setGmtHour(weekNotif.getHourString(weekNotifTime));
            weekNotif.setGmtDate(weekNotif.getDateString(weekNotifTime));

            //Generate Push ID and and write to firebase
            weekNotif.setNotificationPushID(generateNotifPushID());
            weekNotif.writeNotificationToFirebase(weekNotif.getNotificationPushID());
        }
    }

    // *******************
    // ** 6 for 6 Offer **
    // *******************

    public static void remindUserOffer6For6(Context context) {

        // Only the email reminder is written here. Anonymous users get nothing, since they may
        // have no email to send to.
        Log.v(TAG, "remindUserOffer6For6 called");

        Boolean userIsAnon = User.isUserAnon(context);

        // Only users that are not anonymous get the email reminder
        if (!userIsAnon) {
            // use the method to directy write to FB
            UserNotification emailNotif = UserNotification.make6For6EmailNotif(context);
            emailNotif.writeNotificationToFirebase(emailNotif.getNotificationPushID());
        }

    }

    private static UserNotification make6For6PushNotif(Context context) {

        Log.v(TAG, "User Notification for make6For6PushNotif Being Initiated...");

        // Actually build the notification
        UserNotification offerNotif = new UserNotification();

        // Notification will be push notification
        offerNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_MOBILE_PUSH);

        // Reason is for the 6 for 6 offer
        offerNotif.setNotificationReason(VALUE_NOTIF_REASON_OFFER_6FOR6);

        // Device token is the saved instance ID
        offerNotif.setDeviceToken(offerNotif.generateDeviceToken());

        // Schedule for 2 hours before offer expires
        int hoursToAddToOffer = PurchaseActivitySpecialOffer.OFFER_SIXFORSIX_VALID - 2;
        Calendar offerNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        offerNotifTime.add(Calendar.HOUR, hoursToAddToOffer);

        // Write time to notif as a string
        offerNotif.setGmtHour(offerNotif.getHourString(offerNotifTime));
        offerNotif.setGmtDate(offerNotif.getDateString(offerNotifTime));

        // Write out the actual message
        offerNotif.setTitle(context.getResources().getString(R.string.notification_6for6_title));
        offerNotif.setBody(context.getResources().getString(R.string.notification_6for6_message));

        // Generate Push ID
        offerNotif.setNotificationPushID(generateNotifPushID());

        // Write the user key just for record keeping in FB
        offerNotif.setUserKey(User.getCurrentUserKey(context, "make6For6PushNotif"));

        return offerNotif;
    }

    private static UserNotification make6For6EmailNotif(Context context) {

        Log.v(TAG, "User Notification for make6For6EmailNotif Being Initiated...");

        // Actually build the notification
        UserNotification offerNotif = new UserNotification();

        // Notification will be email notification
        offerNotif.setNotificationFormat(VALUE_NOTIF_FORMAT_EMAIL);

        // Reason is for the 6 for 6 offer
        offerNotif.setNotificationReason(VALUE_NOTIF_REASON_OFFER_6FOR6);

        // Device token will be the user email
        offerNotif.setDeviceToken(User.getCurrentUserEmail(context));

        // Schedule for 24 hours before offer expires
        int hoursToAddToOffer = PurchaseActivitySpecialOffer.OFFER_SIXFORSIX_VALID - 24;
        Calendar offerNotifTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        offerNotifTime.add(Calendar.HOUR, hoursToAddToOffer);

        // Write time to notif as a string
        offerNotif.setGmtHour(offerNotif.getHourString(offerNotifTime));
        offerNotif.setGmtDate(offerNotif.getDateString(offerNotifTime));

        // Write out the actual message
        offerNotif.setTitle(context.getResources().getString(R.string.notification_6for6_title));
        offerNotif.setBody(context.getResources().getString(R.string.notification_6for6_message));

        // Generate Push ID
        offerNotif.setNotificationPushID(generateNotifPushID());

        // Write the user key just for record keeping in FB
        offerNotif.setUserKey(User.getCurrentUserKey(context, "make6For6PushNotif"));

        return offerNotif;
    }

    // *******************
    // ** Lower Methods **
    // *******************

    // This will get the app instance ID
    private String generateDeviceToken() {
        return Utils.getSavedIID();
    }

    /**
     * push() creates a key locally that is unique and sorts by time, without writing anything, so
     * IDs can be assigned before the record exists.
     */
    public static String generateNotifPushID() {
        GoalsAndTasksApp.getAppData();
        String pushID = CloudSyncManager.getUserRef().child("notifications").push().getKey();
        return pushID;
    }

    /**
     * The whole record is written at this key, so calling it again with the same key overwrites
     * the earlier record.
     */
    private String writeNotificationToFirebase(String notificationKey) {

        // Write Object to FB
        DatabaseReference notificationFirebaseRef = CloudSyncManager.getUserRef().child("notifications").child(notificationKey);
        Utils.fbWrite(notificationFirebaseRef, this.asPOJO());

        // Return the key we wrote to
        Log.i(TAG, "User Notification for " + this.notificationReason + " written to Firebase");
        return notificationKey;
    }

    private static void markNotifDeletedInFirebase(String notifID) {

        Log.i(TAG, "called markNotifDeletedInFirebase");

        // Mark notif as deleted as a flag for the FB Cloud Function
        if ((notifID != null) && !notifID.equals("")) {
            Log.i(TAG, "markNotifDeletedInFB found a push id to delete");
            DatabaseReference notificationFirebaseRef = CloudSyncManager.getUserRef().child("notifications").child(notifID);
            // Only the format field is changed, to the "deleted" marker; the rest of the record
            // stays in place.
            notificationFirebaseRef.child(KEY_NOTIF_FORMAT).setValue(VALUE_NOTIF_FORMAT_DELETED);
        }

    }

    // *******************
    // **    Services   ***
    // *******************

    // This method starts the service that rewrites all the default task notifications in FB
    public static void updateAllDefaultTaskNotifications(Context context) {
        // Start UpdateAllDefaultTaskNotifService
        Intent taskServiceIntent = new Intent(context, UpdateAllDefaultTaskNotifService.class);

        // Start the service with proper handling for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, starting a foreground service can throw when the app is in
            // the background. Here the failure is only logged, so the rewrite does not run.
            try {
                context.startForegroundService(taskServiceIntent);
            } catch (Exception e) {
                Log.w(TAG, "Cannot start foreground service: " + e.getMessage());
            }
        } else {
            context.startService(taskServiceIntent);
        }
    }

    // This methos calls the service that updates all the device tokens in Firebase
    public static void updateAllDeviceTokens() {
        // Start UpdateAllDeviceTokenNotifService
        Intent updateTokenIntent = new Intent();
        updateTokenIntent.setClass(GoalsAndTasksApp.getContext(), UpdateAllDeviceTokenNotifService.class);
        updateTokenIntent.setAction(UpdateAllDeviceTokenNotifService.class.getName());

        // Start the service with proper handling for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                GoalsAndTasksApp.getContext().startForegroundService(updateTokenIntent);
            } catch (Exception e) {
                // If the foreground start is refused, the same work is handed to WorkManager.
                // REPLACE means that repeated calls leave only the latest request queued under
                // "update_device_tokens".
                Log.w(TAG, "Cannot start foreground service from background, using WorkManager: " + e.getMessage());
                // Use WorkManager for background execution
                OneTimeWorkRequest updateTokenWork = new OneTimeWorkRequest.Builder(UpdateDeviceTokenWorker.class)
                    .build();

                WorkManager.getInstance(GoalsAndTasksApp.getContext())
                    .enqueueUniqueWork("update_device_tokens", ExistingWorkPolicy.REPLACE, updateTokenWork);
            }
        } else {
            GoalsAndTasksApp.getContext().startService(updateTokenIntent);
        }
    }

    // ************************
    // ** Handle Date Values **
    // ************************

    // Convert the given Calendar to GMT Time
    private Calendar convertToGMT(Calendar messageDate) {
        // First build the time zone
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Set our local date into this UTC time zone obj
        cal.setTimeInMillis(messageDate.getTimeInMillis());
        return cal;
    }

    // Convert the given messageDate to a year-dayOfYear format for FB
    private String getDateString(Calendar messageDate) {
        // DAY_OF_YEAR is not zero-padded. For example, February 1 becomes "2024-32" and December
        // 31 of a leap year becomes "2024-366".
        return (Integer.toString(messageDate.get(Calendar.YEAR)) + "-" + Integer.toString(messageDate.get(Calendar.DAY_OF_YEAR)));
    }

    // Convert the given Calendar to a hour string for FB
    private String getHourString(Calendar messageDate) {
        // Get hour of day in 24-hour format (e.g., 16 for 4 PM)
        return (Integer.toString(messageDate.get(Calendar.HOUR_OF_DAY)));
    }

    // ****************
    // ** Get & Sets **
    // ****************

    public String getNotificationPushID() {
        return notificationPushID;
    }

    public void setNotificationPushID(String notificationPushID) {
        this.notificationPushID = notificationPushID;
    }

    public String getNotificationFormat() {
        return notificationFormat;
    }

    public void setNotificationFormat(String notificationFormat) {
        this.notificationFormat = notificationFormat;
    }

    public String getNotificationReason() {
        return notificationReason;
    }

    public void setNotificationReason(String notificationReason) {
        this.notificationReason = notificationReason;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getGmtHour() {
        return gmtHour;
    }

    public void setGmtHour(String gmtHour) {
        this.gmtHour = gmtHour;
    }

    public String getGmtDate() {
        return gmtDate;
    }

    public void setGmtDate(String gmtDate) {
        this.gmtDate = gmtDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTaskPushID() {
        return taskPushID;
    }

    public void setTaskPushID(String taskPushID) {
        this.taskPushID = taskPushID;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
