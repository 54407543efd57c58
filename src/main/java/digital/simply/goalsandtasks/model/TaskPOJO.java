/*
 * Flat, database-shaped copy of a Task, used to read task nodes from a Firebase DataSnapshot and
 * turn them back into Task objects. The Task constructor flattens the schedule and status into
 * plain strings and ints, and asTask rebuilds those objects from them. dataSnapshotToTask first
 * tries automatic mapping and falls back to manualTaskConversion. The manual path reads each child
 * by name and accepts numbers stored either as numbers or as strings. When it finds a string
 * number, it passes the built Task to fixTaskDatatypes so the task is written back through the app
 * data.
 */
package digital.simply.goalsandtasks.model;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

public class TaskPOJO {
    static final String TAG = "TaskPOJO";

    /**
     * The int fields default to 0, which is the value the Task gets from automatic mapping when a
     * node lacks that child.
     */
    private int _id = 0;

    private String name = null;
    private int goalID = 0;
    private int duration = 0;
    private String schedDatetime = null;
    private String schedGranularity = null;
    private int statusID = 0;
    private String statusName = null;
    private int statusRank = 0;
    private String notes = null;
    private String firebaseKey = null;
    private String timestampCreated = null;
    private String timestampLastChanged = null;
    private String defaultNotifPushID = null;
    private int repeatingTaskID = 0;
    private String repeatingTaskKey = null;
    private int assignedID = 0;
    private String assignedKey = null;
    private String goalKey = null;

    /**
     * No-argument constructor so DataSnapshot.getValue(TaskPOJO.class) can create the object;
     * manualTaskConversion also starts from it.
     */
    public TaskPOJO() {};

    /**
     * Flattens a Task for storage: the Schedule becomes a database datetime string plus its
     * granularity, and the status is split into id, name and rank, so only strings and ints
     * remain.
     */
    public TaskPOJO(Task orig) {
        this._id = orig.getId();
        this.name = orig.getName();
        this.goalID = orig.getGoalID();
        this.duration = orig.getDuration();
        this.schedDatetime = Schedule.convertToDbDatetime(orig.getSchedule());
        this.schedGranularity = orig.getSchedule().getGranularity();
        this.statusID = orig.getStatus().getId();
        this.statusName = orig.getStatus().getName();
        this.statusRank = orig.getStatus().getRank();
        this.notes = orig.getNotes();
        this.firebaseKey = orig.getFirebaseKey();
        this.timestampCreated = orig.getTimestampCreated();
        this.timestampLastChanged = orig.getTimestampLastChanged();
        this.defaultNotifPushID = orig.getDefaultNotifPushID();
        this.repeatingTaskID = orig.getRepeatingTaskID();
        this.repeatingTaskKey = orig.getRepeatingTaskKey();
        this.assignedID = orig.getAssignedID();
        this.assignedKey = orig.getAssignedKey();
        this.goalKey = orig.getGoalKey();
    }

    /**
     * Reverses the Task constructor by rebuilding Schedule and StatusGT from the flat fields. The
     * three keys are not Task constructor parameters, so they are set afterwards through setters.
     */
    public Task asTask() {
        Task task = new Task(_id, name, goalID, duration, new Schedule(schedDatetime, schedGranularity),
                                    new StatusGT(statusID, statusName, statusRank), notes, firebaseKey,
                                    timestampCreated, timestampLastChanged, defaultNotifPushID,
                                    repeatingTaskID, assignedID);
        task.setAssignedKey(assignedKey);
        task.setRepeatingTaskKey(repeatingTaskKey);
        task.setGoalKey(goalKey);
        return task;
    }

    /**
     * Returns null when both the automatic and the manual conversion fail, so callers must handle
     * a missing task.
     */
    public static Task dataSnapshotToTask(DataSnapshot item) {
        // Nodes with numbers stored as strings can't be mapped automatically
        if (item.child("duration").getValue().getClass().equals(String.class)) {
            // An int field cannot be filled from a string value, so automatic mapping would fail
            // here; going straight to the manual path skips that attempt and its error logging.
            return manualTaskConversion(item);
        }

        Task ret = null;
        try {
            TaskPOJO pojo = item.getValue(TaskPOJO.class);
            // The node's own key becomes firebaseKey, replacing whatever mapping put there.
            pojo.firebaseKey = item.getKey();
            ret = pojo.asTask();
        }
        catch (Exception e) {
            Log.e(TAG, "dataSnapshotToTask Failed to convert FB node to Task, trying manual");
            Log.e(TAG, "Key: " + item.getKey());
            Log.e(TAG, "Ref: " + item.getRef().toString());

            // Any mapping error lands here, such as a numeric child other than duration that is
            // stored as a string.
            ret = manualTaskConversion(item);
        }

        return ret;
    }

    /**
     * Reads every child by name and casts it; Firebase returns numeric fields as Long, or as
     * String when they were stored as text. Any missing child, failed cast or unparsable number
     * lands in the catch and yields null.
     */
    private static Task manualTaskConversion(DataSnapshot item) {
        Task ret = null;
        TaskPOJO pojo = new TaskPOJO();
        // Set when a numeric field was stored as a string, so the node gets rewritten
        Boolean needDatatypeFix = false;
        try {
            Object val = item.child("_id").getValue();
            // retrievedData is true when the value is text. For example, "42" is parsed to 42 and
            // marks the node for rewriting, while a stored 42 arrives as a Long that is unboxed
            // and then narrowed to int.
            Boolean retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo._id = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo._id = (int)(long)(Long)val;
            }

            pojo.name = (String)item.child("name").getValue();
            val = item.child("goalID").getValue();
            retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo.goalID = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo.goalID = (int)(long)(Long)val;
            }

            val = item.child("duration").getValue();
            retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo.duration = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo.duration = (int)(long)(Long)val;
            }
            pojo.schedDatetime = (String)item.child("schedDatetime").getValue();
            pojo.schedGranularity = (String)item.child("schedGranularity").getValue();
            val = item.child("statusID").getValue();
            retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo.statusID = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo.statusID = (int)(long)(Long)val;
            }
            pojo.statusName = (String)item.child("statusName").getValue();
            // statusRank is only accepted as a number; a string here makes the cast throw and the
            // method return null.
            pojo.statusRank = (int)(long)(Long)item.child("statusRank").getValue();
            pojo.notes = (String)item.child("notes").getValue();
            // firebaseKey comes from the node's own key, as in the automatic path.
            pojo.firebaseKey = item.getKey();
            pojo.timestampCreated = (String)item.child("timestampCreated").getValue();
            pojo.timestampLastChanged = (String)item.child("timestampLastChanged").getValue();
            pojo.defaultNotifPushID = (String)item.child("defaultNotifPushID").getValue();
            val = item.child("repeatingTaskID").getValue();
            retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo.repeatingTaskID = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo.repeatingTaskID = (int)(long)(Long)val;
            }
            pojo.repeatingTaskKey = (String)item.child("repeatingTaskKey").getValue();
            val = item.child("assignedID").getValue();
            retrievedData = val.getClass().equals(String.class);
            if (retrievedData) {
                pojo.assignedID = Integer.parseInt((String)val);
                needDatatypeFix = true;
            }
            else {
                pojo.assignedID = (int)(long)(Long)val;
            }
            pojo.assignedKey = (String)item.child("assignedKey").getValue();
            pojo.goalKey = (String)item.child("goalKey").getValue();

            ret = pojo.asTask();
            // The write-back runs only after asTask has built the whole task, so the rewrite never
            // starts from a half-read node.
            if (needDatatypeFix) {
                fixTaskDatatypes(ret);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "manualTaskConversion failed to convert FB node to Task");
            Log.e(TAG, "Key: " + item.getKey());
            Log.e(TAG, "Ref: " + item.getRef().toString());
            e.printStackTrace();
            // Reset to null even when asTask already produced a task, because fixTaskDatatypes may
            // have thrown after that.
            ret = null;
        }
        return ret;
    }

    /**
     * Hands the converted task, whose numbers are now ints, to the app data's updateTaskSimple so
     * the stored node can be saved with numeric types.
     */
    private static void fixTaskDatatypes(Task inTask) {
        GoalsAndTasksApp.getAppData().updateTaskSimple(inTask);
    }

    /**
     * The getters expose the flat fields under the node's child names, e.g. get_id for _id.
     */
    public int get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public int getGoalID() {
        return goalID;
    }

    public int getDuration() {
        return duration;
    }

    public String getSchedDatetime() {
        return schedDatetime;
    }

    public String getSchedGranularity() {
        return schedGranularity;
    }

    public int getStatusID() {
        return statusID;
    }

    public String getStatusName() {
        return statusName;
    }

    public int getStatusRank() {
        return statusRank;
    }

    public String getNotes() {
        return notes;
    }

    public String getTimestampCreated() {
        return timestampCreated;
    }

    public String getTimestampLastChanged() {
        return timestampLastChanged;
    }

    public String getDefaultNotifPushID() {
        return defaultNotifPushID;
    }

    public int getRepeatingTaskID() {
        return repeatingTaskID;
    }

    public int getAssignedID() {
        return assignedID;
    }

    public String getAssignedKey() {
        return assignedKey;
    }

    public String getGoalKey() {
        return goalKey;
    }

    public String getRepeatingTaskKey() {
        return repeatingTaskKey;
    }
}
