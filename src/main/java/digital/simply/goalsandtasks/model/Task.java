/*
 * Models one task. Alongside the local ids for its goal, repeating task and assignee, it holds the
 * matching Firebase keys. Static helpers turn a length in minutes into localized text. Other
 * methods hand the task or its id to GoalsAndTasksApp.getAppData() for storage and queries. Two
 * comparison methods report whether user-entered or notification-related values differ between two
 * tasks. checkForMissingSharedFields fills ids that are missing or flagged as out of sync by
 * looking up the stored keys. The three link keys start as null in every constructor and are only
 * set through setters, so they must be set before that lookup runs.
 */
package digital.simply.goalsandtasks.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

/**
 * Represents a single task
 */
public class Task {

    //  logging:
    static final String TAG = "Task Class";

    /**
     * A value below 1 is treated by checkForMissingSharedFields as not yet resolved and is looked
     * up from firebaseKey.
     */
    private int id;
    private String name;
    private int goalID;
    private int duration;
    private Schedule schedule;
    private StatusGT status;
    private String notes;

    private String firebaseKey;
    private String timestampCreated;
    private String timestampLastChanged;

    private String defaultNotifPushID;
    
    /**
     * Holds RepeatingTask.OUT_OF_SYNC when it must be looked up again from repeatingTaskKey.
     */
    private int repeatingTaskID;

    /**
     * -1 marks an assignee that must be looked up again from assignedKey. After that lookup it
     * holds a collaborator id, Collaborator.NOT_SHARED or Collaborator.UNASSIGNED.
     */
    private int assignedID;
    private String assignedKey;
    private String goalKey;

    private String repeatingTaskKey;

    /** Default Constructor */
    public Task() {
        // Every reference field starts as null, including schedule, status and name, so toString
        // and the comparison methods throw a NullPointerException on a task left in this state.
        this.id = 0;
        this.name = null;
        this.goalID = 0;
        this.duration = 0;
        this.schedule = null;
        this.status = null;
        this.notes = null;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
        this.defaultNotifPushID = null;
        this.repeatingTaskID = 0;
        this.repeatingTaskKey = null;
        this.assignedID = 0;
        this.assignedKey = null;
        this.goalKey = null;
    }

    /**
     * Simple constructor: sets the created and last changed timestamps to now
     */
    public Task(String name, int goalID, int duration, Schedule schedule, StatusGT status, String notes,
                int repeatingTaskID, int assignedID) {
        super();

        // Resets every field that has no parameter. repeatingTaskID and assignedID are zeroed here
        // only to be overwritten by their parameters further down.
        this.id = 0;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
        this.defaultNotifPushID = null;
        this.repeatingTaskID = 0;
        this.repeatingTaskKey = null;
        this.assignedID = 0;
        this.assignedKey = null;
        this.goalKey = null;

        this.name = name;
        this.goalID = goalID;
        this.duration = duration;
        this.schedule = schedule;
        this.status = status;
        this.notes = notes;

        // The two timestamps come from separate calls, so they can differ if the clock moves
        // between them.
        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();

        this.repeatingTaskID = repeatingTaskID;

        this.assignedID = assignedID;
    }

    /**
     * Full Constructor.
     */
    public Task(int id, String name, int goalID, int duration, Schedule schedule, StatusGT status, String notes,
                 String firebaseKey, String timestampCreated, String timestampLastChanged, String defaultNotifPushID,
                 int repeatingTaskID, int assignedID) {

        super();

        // The full constructor never takes the three link keys, so they are null until set by
        // their setters.
        this.repeatingTaskKey = null;
        this.assignedKey = null;
        this.goalKey = null;
        
        this.id = id;
        this.name = name;
        this.goalID = goalID;
        this.duration = duration;
        this.schedule = schedule;
        this.status = status;
        this.notes = notes;

        this.firebaseKey = firebaseKey;
        this.timestampCreated = timestampCreated;
        this.timestampLastChanged = timestampLastChanged;
        this.defaultNotifPushID = defaultNotifPushID;

        this.repeatingTaskID = repeatingTaskID;

        this.assignedID = assignedID;
    }

    /**
     * Make a copy of this task (the repeating task, assigned and goal keys are not copied)
     * @return the copied instance
     */
    public Task copy() {
        // Goes through the full constructor, so the three link keys end up null. The schedule and
        // status objects are shared with the original rather than duplicated, so changing one of
        // them through the copy also changes the original.
        return new Task(this.id,
                this.name,
                this.goalID, this.duration, this.schedule, this.status, this.notes,
                this.firebaseKey, this.timestampCreated, this.timestampLastChanged, this.defaultNotifPushID,
                this.repeatingTaskID,
                this.assignedID
                );
    }

    public TaskPOJO asPOJO() {
        return new TaskPOJO(this);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGoalID() {
        return goalID;
    }

    public void setGoalID(int goalID) {
        this.goalID = goalID;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDefaultNotifPushID() {
        return defaultNotifPushID;
    }

    public void setDefaultNotifPushID(String defaultNotifPushID) {
        this.defaultNotifPushID = defaultNotifPushID;
    }


    public int getAssignedID() {
        return assignedID;
    }

    public void setAssignedID(int assignedID) {
        this.assignedID = assignedID;
    }

    public String getAssignedKey() {
        return assignedKey;
    }

    public void setAssignedKey(String assignedKey) {
        this.assignedKey = assignedKey;
    }

    public String getGoalKey() {
        return goalKey;
    }

    public void setGoalKey(String goalKey) {
        this.goalKey = goalKey;
    }

    public String getRepeatingTaskKey() {
        return repeatingTaskKey;
    }

    public void setRepeatingTaskKey(String repeatingTaskKey) {
        this.repeatingTaskKey = repeatingTaskKey;
    }

    /**
     * Treats duration as a number of minutes and uses the full unit words, so 61 becomes "1 hour,
     * 1 minute".
     */
    public static String toFormatedDuration(int duration) {
        Context context = GoalsAndTasksApp.getContext();
        int min = duration;
        return toFormatedDurationHelper(min, context.getString(R.string.minute), context.getString(R.string.minutes),
                context.getString(R.string.hour), context.getString(R.string.hours));
    }

    /**
     * Same split as toFormatedDuration but with the short unit words, so 150 becomes "2 hrs, 30
     * mins".
     */
    public static String toFormatedDurationWithAbrev(int duration) {
        Context context = GoalsAndTasksApp.getContext();
        int min = duration;
        return toFormatedDurationHelper(min, context.getString(R.string.min), context.getString(R.string.mins),
                context.getString(R.string.hr), context.getString(R.string.hrs));
    }

    private static String toFormatedDurationHelper(int duration, String minuteOne, String minuteMany, String hourOne, String hourMany) {
        // Whole hours come from truncating duration / 60, and the leftover minutes come from
        // duration % 60 (converting minutes to minutes changes nothing). For example, 125 gives
        // hour 2 and min 5, which produces "2 hours, 5 minutes".
        long hour = TimeUnit.MINUTES.toHours(duration);
        long min = TimeUnit.MINUTES.toMinutes(duration % 60);
        String hr = Long.toString(hour);
        String mn = Long.toString(min);

        String answer = mn;

        // Minutes use the singular word only when there is exactly 1. Zero minutes on its own
        // still uses the plural, for example "0 minutes". When there are whole hours, zero
        // leftover minutes are dropped, so 120 gives "2 hours".
        if (hour < 1) {
            if (min == 0) {
                answer = mn + " " + minuteMany;
            } else if (min == 1) {
                answer = mn + " " + minuteOne;
            } else {
                answer = mn + " " + minuteMany;
            }
        } else if (hour == 1) {
            if (min == 0) {
                answer = hr + " " + hourOne;
            } else if (min == 1) {
                answer = hr + " " + hourOne + ", " + mn + " " + minuteOne;
            } else {
                answer = hr + " " + hourOne + ", " + mn + " " + minuteMany;

            }
        } else {
            if (min == 0) {
                answer = hr + " " + hourMany;
            } else if (min == 1) {
                answer = hr + " " + hourMany + ", " + mn + " " + minuteOne;
            } else {
                answer = hr + " " + hourMany + ", " + mn + " " + minuteMany;

            }
        }

        return answer;
    }

    /**
     * Uses hours and minutes exactly as passed, without carrying minutes over into hours. For
     * example, 1 and 75 gives "1 hour, 75 minutes".
     */
    public static String toFormatedDuration(int hours, int minutes) {
        String hr = Long.toString(hours);
        String mn = Long.toString(minutes);

        Context context = GoalsAndTasksApp.getContext();
        String minuteOne = context.getString(R.string.minute);
        String minuteMany = context.getString(R.string.minutes);
        String hourOne = context.getString(R.string.hour);
        String hourMany = context.getString(R.string.hours);

        String answer = mn;

        if (hours < 1) {
            if (minutes == 0) {
                answer = mn + " " + minuteMany;
            } else if (minutes == 1) {
                answer = mn + " " + minuteOne;
            } else {
                answer = mn + " " + minuteMany;
            }
        } else if (hours == 1) {
            if (minutes == 0) {
                answer = hr + " " + hourOne;
            } else if (minutes == 1) {
                answer = hr + " " + hourOne + ", " + mn + " " + minuteOne;
            } else {
                answer = hr + " " + hourOne + ", " + mn + " " + minuteMany;

            }
        } else {
            if (minutes == 0) {
                answer = hr + " " + hourMany;
            } else if (minutes == 1) {
                answer = hr + " " + hourMany + ", " + mn + " " + minuteOne;
            } else {
                answer = hr + " " + hourMany + ", " + mn + " " + minuteMany;

            }
        }

        return answer;
    }

    /**
     * Builds the shortest wording. Under an hour it shows the total minutes. Exactly 60 or any
     * whole or half hour becomes a decimal hour count. Anything else becomes hours plus leftover
     * minutes. For example, 45 gives "45 mins", 90 gives "1.5 hrs", and 125 gives "2 hrs, 5 mins".
     */
    public static String toFormatedDurationShort(int duration) {
        long min = TimeUnit.MINUTES.toMinutes(duration % 60);
        String minutes = Integer.toString(duration);

        Double hours = duration/60.0;
        // The "#,###.#" pattern keeps at most one fraction digit, drops a trailing .0, and groups
        // thousands. For example, 120 minutes gives "2" and 90 gives "1.5". The separators follow
        // the default locale.
        DecimalFormat decimalFormatHours = new DecimalFormat("#,###.#" );
        String hoursD = decimalFormatHours.format(hours);

        long hour = TimeUnit.MINUTES.toHours(duration);
        String mn = Long.toString(min);

        Context context = GoalsAndTasksApp.getContext();
        String minuteOne = context.getString(R.string.min);
        String minuteMany = context.getString(R.string.mins);
        String hourOne = context.getString(R.string.hr);
        String hourMany = context.getString(R.string.hrs);

        String answer = mn;

        // For durations under 60 the hour value is 0, so the text is built from the whole duration
        // and the hour variables are ignored.
        if (duration < 60) {
            if (duration == 0) {
                answer = minutes + " " + minuteMany;
            } else if (duration == 1) {
                answer = minutes + " " + minuteOne;
            } else {
                answer = minutes + " " + minuteMany;
            }
        // Exactly 60 minutes, == 1 hour
        } else if (duration == 60) {
            // hoursD is "1" here, which is why the singular hour word is used.
            answer = hoursD + " " + hourOne;
        // Whole or half hours, e.g. 90 --> 1.5 hours
        } else if (min == 0 || min == 30) {
            // Use decimal formatted hour duration
            answer = hoursD + " " + hourMany;
        // Has extra minutes besides the hours
        } else if (min == 1) {
            // Reached when exactly one minute is left over, for example 61 gives "1 hr, 1 min" and
            // 121 gives "2 hrs, 1 min".
            if (hour == 1) {
                answer = Long.toString(hour) + " " + hourOne + ", " + Long.toString(min) + " " + minuteOne;
            } else {
                answer = Long.toString(hour) + " " + hourMany + ", " + Long.toString(min) + " " + minuteOne;
            }
        // Has extra minutes besides the hours
        } else {
            if (hour == 1) {
                answer = Long.toString(hour) + " " + hourOne + ", " + Long.toString(min) + " " + minuteMany;
            } else {
                answer = Long.toString(hour) + " " + hourMany + ", " + Long.toString(min) + " " + minuteMany;
            }
        }

        return answer;
    }


    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public StatusGT getStatus() {
        return status;
    }

    public void setStatus(StatusGT status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getFirebaseKey() {
        return firebaseKey;
    }

    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    public String getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public String getTimestampLastChanged() {
        return timestampLastChanged;
    }

    public void setTimestampLastChanged(String timestampLastChanged) {
        this.timestampLastChanged = timestampLastChanged;
    }

    public int getRepeatingTaskID() {
        return repeatingTaskID;
    }

    public void setRepeatingTaskID(int repeatingTaskID) {
        this.repeatingTaskID = repeatingTaskID;
    }

    @Override
    public String toString() {
        // Reads schedule and status directly, so it throws a NullPointerException if either is
        // null. The schedule is written out through the application context.
        return "Task [id=" + Integer.toString(id) + ", name=" + name + ", goalID=" + Integer.toString(goalID) + ", duration=" + Integer.toString(duration)
                + ", schedule=" + schedule.toFormatedString(GoalsAndTasksApp.getContext())
                + ", status=" + status.toString() + ", notes=" + notes
                + ", firebaseKey=" + firebaseKey + ", timestampCreated=" + timestampCreated + ", timestampLastChanged=" + timestampLastChanged
                + ", defaultNotifPushID=" + defaultNotifPushID + ", repeatingTaskID=" + Integer.toString(repeatingTaskID)
                + ", assignedID="
                + Integer.toString(assignedID)
                + "]";
    }

    /**
     * Compares the user provided values of two objects to see if they are the same
     * @param compareTask the instance that is checked if it has the same value
     * @return true if the two represent the same task, false if they don't
     */
    public Boolean hasSameUserValuesAs(Task compareTask) {
        //  Check this for differences to input from user
        if (this.name.equals(compareTask.getName())
                && this.goalID == (compareTask.getGoalID())
                && this.duration == compareTask.getDuration()
                && this.schedule.isSame(compareTask.getSchedule())
                && this.status.isSame(compareTask.getStatus())
                && stringSame(this.notes, compareTask.getNotes())
                && this.assignedID == compareTask.getAssignedID()
                && this.repeatingTaskID == compareTask.getRepeatingTaskID()) {

            return true;
        }

        //  If there was a difference, then return false
        return false;
    }
    public Boolean hasSameNotifValuesAs(Task compareTask) {
        //  Check this for differences in the values used by notifications
        if (this.name.equals(compareTask.getName())
                && this.goalID == (compareTask.getGoalID())
                && this.duration == compareTask.getDuration()
                && this.schedule.isSame(compareTask.getSchedule())
                && this.status.isSame(compareTask.getStatus())
                ) {
            return true;
        }

        //  If there was a difference, then return false
        return false;
    }

    private Boolean stringSame(String s1, String s2) {

        //  If one is null...
        if (s1 == null) {
            if (s2 == null) {
                return true;
            } else {
                return false;
            }
        //  If s1 is not null...
        } else {
            return s1.equals(s2);
        }
    }







    public void insertIntoDatabase() {
        GoalsAndTasksApp.getAppData().insertTask(this);
    }

    public void updateInDatabase() {
        GoalsAndTasksApp.getAppData().updateTask(this);
    }

    public static void deleteTaskInDatabase(int taskID) {
        // Loads the task by id first so that the delete goes through the same path as
        // deleteInDatabase. This relies on getTask returning a task for that id.
        Task task = getTask(taskID);
        task.deleteInDatabase();
    }

    public void deleteInDatabase() {
        GoalsAndTasksApp.getAppData().deleteTask(this);
    }

    public static Cursor getAllTasks() {
        // Returns the query's cursor directly, so closing it is left to the caller, and the same
        // holds for the other cursor queries below.
        return GoalsAndTasksApp.getAppData().queryTasks();
    }

    public static Cursor getUniqueTasks() {
        return GoalsAndTasksApp.getAppData().queryTasksSingleRepeats();
    }

    public static Cursor getTasksBelongingToGoal(int goalID) {
        return GoalsAndTasksApp.getAppData().queryTasksForGoal(goalID);
    }

    public static Cursor getTasksFilteredByGoal(int goalID) {
        return GoalsAndTasksApp.getAppData().queryTasksForGoalSingleRepeats(goalID);
    }

    public static Task getTask(int taskID) {
        return GoalsAndTasksApp.getAppData().getTask(taskID);
    }



    /**
     * Resolves ids that are out of sync from their firebase keys
     * @return true if the task was updated
     */
    public boolean checkForMissingSharedFields() {
        // Order matters. The assignee check runs before the goal id is repaired, so when goalID is
        // still below 1 it looks the goal up by goalKey instead. The result is true whenever any
        // field was found out of sync, even if its lookup then failed. For example, a goalID of 0
        // with an unknown goalKey stays 0 and still returns true, and it will do so again on every
        // later call.
        Boolean updated = false;

        if (this.assignedID == -1) {
            Log.i(TAG, "checkForMissingSharedFields: assigned id is out of sync");
            updated = true;

            // Resolves the assignee by the user's Firebase key stored in assignedKey.
            Collaborator collab = GoalsAndTasksApp.getAppData().getCollaboratorFromUserFBKey(this.assignedKey);
            if (collab == null) {
                Log.i(TAG, "checkForMissingSharedFields: couldn't find collaborator");
                //  Get the goal
                Goal goal = this.goalID < 1
                        ? GoalsAndTasksApp.getAppData().getGoalFromFBKey(this.goalKey)
                        : Goal.getfromID(this.goalID);
                // With no matching collaborator, the fallback depends on the goal. A missing or
                // unshared goal marks the task as not shared, and a shared goal marks it as
                // unassigned.
                if (goal == null || goal.getIs_shared() == Goal.NOT_SHARED) {
                    this.assignedID = Collaborator.NOT_SHARED;
                } else {
                    this.assignedID = Collaborator.UNASSIGNED;
                }
            } else {
                Log.i(TAG, "checkForMissingSharedFields: found collaborator. userFB: " + collab.getUserFirebaseKey() +
                        " and ID: " + collab.getId());
                this.assignedID = collab.getId();
            }
        }

        if (this.repeatingTaskID == RepeatingTask.OUT_OF_SYNC) {
            Log.i(TAG, "checkForMissingSharedFields: repeating id is out of sync");
            updated = true;

            RepeatingTask rt = GoalsAndTasksApp.getAppData().getRepeatingTaskFromFBKey(this.repeatingTaskKey);
            if (rt == null) {
                // On a failed lookup repeatingTaskID is left at OUT_OF_SYNC, so the next call
                // tries again.
                Log.e(TAG, "Was not able to find the Repeating Task that this task needs!!!");
            } else {
                this.repeatingTaskID = rt.getId();
            }
        }

        if (this.goalID < 1) {
            Log.i(TAG, "checkForMissingSharedFields: goal id is out of sync");
            updated = true;

            Goal goal = GoalsAndTasksApp.getAppData().getGoalFromFBKey(this.goalKey);
            if (goal == null) {
                Log.e(TAG, "checkForMissingSharedFields: no goal found with fbKey: " + this.goalKey);
                // A negative goalID is turned into 0 when no goal matches, so the next call still
                // sees it as below 1 and tries again.
                this.goalID = 0;
            } else {
                Log.i(TAG, "checkForMissingSharedFields: id fixed");
                this.goalID = goal.getId();
            }
        }

        if (this.id < 1) {
            Log.i(TAG, "checkForMissingSharedFields: id is out of sync");
            updated = true;

            Task task = GoalsAndTasksApp.getAppData().getTaskFromFBKey(this.firebaseKey);
            if (task == null) {
                Log.i(TAG, "checkForMissingSharedFields: no id found");
                // As with the goal, an id that cannot be found is set to 0, so it is still treated
                // as unresolved on the next call.
                this.id = 0;
            } else {
                Log.i(TAG, "checkForMissingSharedFields: id fixed");
                this.id = task.getId();
            }
        }

        return updated;
    }

}
