package digital.simply.goalsandtasks.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//---------------------------------------------------------------------------------------------
//  AppData
//
// Model layer: reads and writes the local SQLite database and mirrors changes to the
// Firebase database, including the shared-goal nodes.
//---------------------------------------------------------------------------------------------
public class AppData {

    static final String                 TAG = "AppData";

    /**
     * Set by the constructor; DBHelper uses it to open the database, read status names and reach
     * shared preferences, and the Firebase writes pass it when looking up the current user key.
     */
    Context context;
    /**
     * Reassigned from dbhelper by nearly every method before use; a few collaborator and
     * goal-member queries read it as the last call left it, which works because the constructor
     * has already opened it.
     */
    public SQLiteDatabase db;
    /**
     * One helper per instance; getReadableDatabase and getWritableDatabase on it return the open
     * database, creating or upgrading the file the first time either is called.
     */
    public DBHelper dbhelper;

    private static final String DB_NAME = "goalsandtasks.db";

    // DBVersion numbers has to change to implement schema changes apart from default tables
    // If DB_VERSION is increased, still need to update helper class below
    public static final int DB_VERSION = 9;

    /**
     * Status text for goals in use; upgradeV2 and upgradeV3 write it into existing goal rows.
     */
    public static final String ACTIVE = "active";
    private static final String COMPLETE = "complete";

    // GOALS TABLE VALUES
    public static final String T_GOALS = "goals";
    /**
     * Every table's id column is named "_id", which is why GOALS_ID and KEY_VALUE_ID also work
     * against the statuses table further down.
     */
    public static final String GOALS_ID = "_id";
    public static final String GOALS_NAME = "goal_name";
    public static final String GOALS_COLOR = "goal_color";
    public static final String GOALS_PERCENTAGE = "goal_percentage";
    public static final String GOALS_HOURS_PER_WEEK = "goal_hours_per_week";
    /**
     * Holds text; the goal queries treat the value 'deleted' as removed and keep every other
     * value.
     */
    public static final String GOALS_STATUS = "goal_status";
    /**
     * Compared with Goal.IS_SHARED to decide whether goal updates and deletions also go to the
     * shared-goal node.
     */
    public static final String GOALS_IS_SHARED = "goal_is_shared";
    public static final String GOALS_PARENT = "goal_parent"; // Not implemented yet
    /**
     * Same column name "firebase_key" as in the tasks and statuses tables; the task queries select
     * only the task's column, so the name stays unambiguous in their cursors.
     */
    public static final String GOALS_FIREBASE_KEY = "firebase_key";
    public static final String GOALS_TIMESTAMP_CREATED = "timestamp_created";
    public static final String GOALS_TIMESTAMP_LAST_CHANGED = "timestamp_last_changed";

    /**
     * Goal deletion is soft: the status text becomes this value and the row, with its id, stays.
     */
    private static final String DELETED = "deleted";

    // TASKS TABLE VALUES
    public static final String T_TASKS = "tasks";
    public static final String TASKS_ID = "_id";
    public static final String TASKS_NAME = "task_name";
    /**
     * Every task query inner-joins this column against goals._id, so a task whose goal row is
     * absent drops out of those lists.
     */
    private static final String TASKS_GOAL = "task_goal"; // Stores the ID of the goal.
    public static final String TASKS_DURATION = "task_duration";
    /**
     * Holds a statuses row id. This class treats 4 as done and 5 as deleted, and groups 6 with
     * them as not open. In a database built through the DBHelper steps alone, ids 1 to 4 are the
     * setupV1 statuses, 5 the upgradeV3 deleted status and 6 the status from StatusGT.getCanceled
     * added by upgradeV5.
     */
    public static final String TASKS_STATUS = "task_status";
    private static final String TASKS_NOTES = "task_notes";
    /**
     * Text in the form Schedule.convertToDbDatetime produces; every range query compares it as a
     * string with >=, <= or BETWEEN, both ends included.
     */
    public static final String TASKS_SCHED_DATETIME = "task_sched_datetime"; // (replaces the following five columns)
    /**
     * One of 'time', 'day', 'week', 'month' or 'year' in the queries below; together with the
     * datetime it says how precisely a task is scheduled.
     */
    public static final String TASKS_SCHED_GRANULARITY = "task_sched_granularity";
    private static final String TASKS_SCHED_YEAR = "task_sched_year";
    private static final String TASKS_SCHED_MONTH = "task_sched_month";
    private static final String TASKS_SCHED_WEEK = "task_sched_week";
    private static final String TASKS_SCHED_DAY = "task_sched_day";
    private static final String TASKS_SCHED_TIME = "task_sched_time";
    public static final String TASKS_FIREBASE_KEY = "firebase_key";
    public static final String TASKS_TIMESTAMP_CREATED = "timestamp_created";
    public static final String TASKS_TIMESTAMP_LAST_CHANGED = "timestamp_last_changed";
    public static final String TASKS_PARENT_ID = "parent_id";	// reference ID of parent task.
    public static final String TASKS_IS_PARENT = "is_parent_task";	// flag set to indicate that this task has one or more child tasks.
    public static final String TASKS_DEFAULT_NOTIFICATION = "task_default_notif"; // Push ID of the default notification made when the task was created.
    /**
     * Text column added by upgradeV6; the queries treat 0 or NULL as a one-off task and anything
     * else as an occurrence of that repeating set.
     */
    public static final String TASKS_REPEATING_ID = "task_repeating_id"; // ID associated with the repeating task set.
    /**
     * Text column added by upgradeV7, which is why queryTime casts it before comparing
     * numerically.
     */
    public static final String TASKS_ASSIGNED_ID = "task_assigned_id"; // Collaborator of the task: 0 for not shared, 1 for unassigned, 2 for the user, any other integer is that collaborator.

    // REPEATING TASKS TABLE VALUES
    public static final String T_REPEATING_TASKS = "repeating_tasks";
    public static final String REPEATING_TASKS_ID = "_id";
    public static final String REPEATING_TASKS_TYPE = "rt_type";
    public static final String REPEATING_TASKS_COUNT = "rt_count";
    public static final String REPEATING_TASKS_FREQ = "rt_freq";
    public static final String REPEATING_TASKS_UNTIL_TYPE = "rt_until_type";
    public static final String REPEATING_TASKS_UNTIL_VALUE = "rt_until_value";
    public static final String REPEATING_TASKS_START_DATETIME = "rt_start_datetime";
    public static final String REPEATING_TASKS_START_GRANULARITY = "rt_start_granularity";
    public static final String REPEATING_TASKS_MONTHLY_TYPE = "rt_monthly_type";
    /**
     * Has its own column name, unlike the shared "firebase_key" of goals, tasks and statuses.
     */
    public static final String REPEATING_TASKS_FIREBASE_KEY = "rt_firebase_key";

    // RESCHEDULE LOG TABLE VALES
    public static final String T_RESCHEDULE_LOG = "reschedule_log";
    public static final String RESCHEDULE_LOG_ID = "_id";
    public static final String RESCHEDULE_LOG_TASK_ID = "reschedule_task_id";
    public static final String RESCHEDULE_LOG_OLD_YEAR = "reschedule_old_year";
    public static final String RESCHEDULE_LOG_OLD_MONTH = "reschedule_old_month";
    public static final String RESCHEDULE_LOG_OLD_WEEK = "reschedule_old_week";
    public static final String RESCHEDULE_LOG_OLD_DAY = "reschedule_old_day";
    public static final String RESCHEDULE_LOG_OLD_TIME = "reschedule_old_time";
    /**
     * These two reuse the task column names, so the version-2 reschedule log has columns named
     * task_sched_datetime and task_sched_granularity.
     */
    public static final String RESCHEDULE_LOG_OLD_DATETIME = "task_sched_datetime";
    public static final String RESCHEDULE_LOG_OLD_GRANULARITY = "task_sched_granularity";
    public static final String RESCHEDULE_LOG_TIMESTAMP = "rescedule_timestamp";

    // STATUSES TABLE VALUES
    public static final String T_STATUSES = "statuses";
    public static final String STATUSES_ID = "_id";
    public static final String STATUSES_NAME = "status_name";
    /**
     * Ascending rank orders the task lists; upgradeV3 gives the deleted status rank 100, and
     * queryUserStatuses keeps only ranks below 100.
     */
    public static final String STATUSES_RANK = "status_rank";
    public static final String STATUSES_FIREBASE_KEY = "firebase_key";
    public static final String STATUSES_TIMESTAMP_CREATED = "timestamp_created";
    public static final String STATUSES_TIMESTAMP_LAST_CHANGED = "timestamp_last_changed";

    // KEY VALUE STORE FOR AUXILIARY APP DATA
    public static final String KEY_CURRENT_TASK = "current_task";
    public static final String KEY_CURRENT_GOAL = "current_goal";
    public static final String KEY_CURRENT_USER_EMAIL = "current_user_email";
    public static final String KEY_APP_OPEN_COUNT = "app_open_count";
    public static final String KEY_TASK_CREATED_COUNT = "task_created_count";
    public static final String KEY_NORMAL_TASK_CREATED_COUNT = "normal_task_created_count";
    public static final String KEY_TASK_COMPLETED_COUNT = "task_completed_count";
    public static final String KEY_TASK_RESCHEDULE_COUNT = "task_reschedule_count";
    public static final String KEY_WEEKLY_BUDGET_HOURS = "weekly_budget_hours";
    public static final String T_KEY_VALUE = "key_value";
    public static final String KEY_VALUE_ID = "_id";
    public static final String KEY_VALUE_KEY = "key";
    /**
     * The value column is text, so numbers saved through ContentValues come back as strings and
     * are read with Integer.parseInt.
     */
    public static final String KEY_VALUE_VALUE = "value";

    // COLLABORATORS TABLE VALUES
    public static final String T_COLLABORATORS = "collaborators";
    public static final String COLLABORATORS_ID = "_id";
    public static final String COLLABORATORS_NICKNAME = "collab_nickname";
    public static final String COLLABORATORS_EMAIL = "collab_email";
    /**
     * The collaborator's own Firebase user key; collaborators are matched across devices by it,
     * and it keys their entry in a shared goal's member info.
     */
    public static final String COLLABORATORS_USER_FIREBASE_KEY = "collab_user_firebase_key";
    /**
     * Key of this collaborator's record under the current user's Firebase node, generated by
     * insertCollaborator.
     */
    public static final String COLLABORATORS_FIREBASE_KEY = "collab_firebase_key";
    public static final String COLLABORATORS_TIMESTAMP_CREATED = "collab_timestamp_created";
    public static final String COLLABORATORS_TIMESTAMP_LAST_CHANGED = "collab_timestamp_last_changed";

    // GOAL MEMBERS TABLE VALUES
    public static final String T_GOAL_MEMBERS = "goal_members";
    public static final String GOAL_MEMBERS_ID = "_id";
    public static final String GOAL_MEMBERS_GOAL_ID = "gm_goal_id";
    public static final String GOAL_MEMBERS_COLLAB_ID = "gm_collab_id";
    /**
     * Holds a GoalMember constant such as OWNER, MEMBER, LEFT, DECLINED or UNKNOWN, compared as a
     * number in the member queries.
     */
    public static final String GOAL_MEMBERS_STATUS = "gm_status";
    public static final String GOAL_MEMBERS_FIREBASE_KEY = "gm_firebase_key";
    public static final String GOAL_MEMBERS_TIMESTAMP_CREATED = "gm_timestamp_created";
    public static final String GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED = "gm_timestamp_last_changed";

    public static String PLK1A = "vScLygvkGrz70bzQ2UJ6JDUfyaOMj3dbMsCf0IW8vrJH";
    public static String PLK2A = "t334UYgt9YC/f17GDroVFMXsgzxDZm6ry4y2k2iDitM9";
    public static String PLK3A = "nlseLv6mcu9hXK8vAFvm5b6z1kFjA/QmqBK5NAht2UVn";


    /**
     * Opening the writable database here makes DBHelper run onCreate on a new file, or onUpgrade
     * when DB_VERSION is above the file's version, so the schema is current before any other
     * method runs.
     */
    public AppData(Context c) {
        context = c;
        dbhelper = new DBHelper();
        db = dbhelper.getWritableDatabase();
    }

    /**
     * Empties the five per-user tables and writes nothing to Firebase. Statuses and key_value rows
     * stay, so counters, saved ids and the current user email survive. Because the id columns are
     * plain INTEGER PRIMARY KEY, new rows in the emptied tables get ids starting again at 1.
     */
    public void flushUserDataFromLocalDatabase() {
        Log.i(TAG, "flushUserDataFromLocalDatabase called");

        db = dbhelper.getWritableDatabase();
        db.execSQL("delete from " + T_GOALS);
        db.execSQL("delete from " + T_TASKS);
        db.execSQL("delete from " + T_REPEATING_TASKS);
        db.execSQL("delete from " + T_COLLABORATORS);
        db.execSQL("delete from " + T_GOAL_MEMBERS);

    }

    // GOALS CRUD Functions

    public Cursor queryGoals() {
        // Returns the goals whose status is not 'deleted', most weekly hours first and then by
        // name. A goal with a NULL status is left out too, since NULL != 'deleted' is not true in
        // SQL. The caller closes the cursor.
        Log.i(TAG,"called: queryGoals");
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = GOALS_HOURS_PER_WEEK + " DESC, " + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        String goalsQueryString = "SELECT * FROM " + T_GOALS +
                " WHERE " + GOALS_STATUS
                + " != '" + DELETED + "' "
                + "ORDER BY " + orderByNullLast;

        Cursor goalsCursor = db.rawQuery(goalsQueryString, null);
        Log.i(TAG,"queryGoals run");

        return goalsCursor;
    }

    /**
     * Returns all goals from SQLite as a List.
     *
     * @return List of Goal objects (non-deleted)
     */
    public List<Goal> queryGoalsAsList() {
        // Each row goes through cursorToGoal, which only repositions a cursor that has not moved
        // yet, so this loop's moveToNext controls the position. The finally block closes the
        // cursor even if a conversion throws, and no rows gives an empty list.
        Log.i(TAG, "called: queryGoalsAsList");
        List<Goal> goals = new ArrayList<>();
        Cursor cursor = queryGoals();
        try {
            if (cursor.moveToFirst()) {
                do {
                    goals.add(cursorToGoal(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        Log.i(TAG, "queryGoalsAsList returning " + goals.size() + " goals");
        return goals;
    }

    /**
     * Same non-deleted goals as queryGoals, ordered by ascending local id instead; for rows
     * inserted without an explicit id that is insertion order.
     */
    public Cursor queryGoalsByID() {
        Log.i(TAG, "called: queryGoals");
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = GOALS_ID + " ASC";

        String goalsQueryString = "SELECT * FROM " + T_GOALS +
                " WHERE " + GOALS_STATUS
                + " != '" + DELETED + "' "
                + "ORDER BY " + orderByNullLast;

        Cursor goalsCursor = db.rawQuery(goalsQueryString, null);
        Log.i(TAG,"queryGoals run");

        return goalsCursor;
    }

    /**
     * Counts the goals in the application's in-memory list, not the database, so it reflects
     * whatever that list last loaded.
     */
    private int countGoals() {
        return GoalsAndTasksApp.getApplication().getGoalsList().size();
    }

    /**
     * Selects by id with no status filter, so a deleted goal is returned too; the cursor may be
     * empty and the caller closes it.
     */
    public Cursor getGoal(int id) {
        Log.i(TAG,"called: getGoal with id " + Integer.toString(id));
        db = dbhelper.getReadableDatabase();
        Cursor goalsCursor = db.query(T_GOALS, null, GOALS_ID + " = " + Integer.toString(id), null, null, null, null);

        return goalsCursor;
    }


    /**
     * Null for an id with no row, otherwise the goal whether deleted or not; the finally block
     * closes the cursor after either return.
     */
    public Goal getGoalById(int id) {
        Log.i(TAG,"called: getGoalById with id " + Integer.toString(id));

        Cursor goalCursor = getGoal(id);
        try {
            if(goalCursor.getCount()>0)
            {
                return cursorToGoal(goalCursor);
            }else
            {
                return null;
            }
        } finally {
            goalCursor.close();
        }
    }

    /**
     * Looks the goal up by Firebase key through a bound argument; a null key becomes the text
     * "null" through String.valueOf. If several rows share the key, cursorToGoal takes the first.
     * Null when none match.
     */
    protected Goal getGoalFromFBKey(String firebaseKey) {
        Log.i(TAG, "getGoalFromFBKey called on key: " + firebaseKey);
        db = dbhelper.getReadableDatabase();
        Cursor goalCursor = db.query(T_GOALS, null, GOALS_FIREBASE_KEY + " = ?", new String[]{String.valueOf(firebaseKey)}, null, null, null);

        Goal returnGoal = null;
        if(goalCursor.getCount()>0)
        {
            returnGoal = cursorToGoal(goalCursor);
        }
        goalCursor.close();
        return returnGoal;
    }

    /**
     * Reads the current row, first moving to row 0 if the cursor has not been positioned, so
     * single-row lookups can pass a fresh cursor and loops a positioned one. Columns are read by
     * name, so the cursor must carry the goals columns; reading an empty cursor throws.
     */
    public Goal cursorToGoal(Cursor cursor) {
        if (cursor.isBeforeFirst())
        { cursor.moveToFirst();}

        int goalID = cursor.getInt(cursor.getColumnIndex(GOALS_ID));
        String name = cursor.getString(cursor.getColumnIndex(GOALS_NAME));
        int color = cursor.getInt(cursor.getColumnIndex(GOALS_COLOR));
        int percent = cursor.getInt(cursor.getColumnIndex(GOALS_PERCENTAGE));
        double hoursPerWeek = cursor.getDouble(cursor.getColumnIndex(GOALS_HOURS_PER_WEEK));
        String status = cursor.getString(cursor.getColumnIndex(GOALS_STATUS));
        int isShared = cursor.getInt(cursor.getColumnIndex(GOALS_IS_SHARED));
        String firebaseKey = cursor.getString(cursor.getColumnIndex(GOALS_FIREBASE_KEY));
        String timestampCreated = cursor.getString(cursor.getColumnIndex(GOALS_TIMESTAMP_CREATED));
        String timestampLastChanged = cursor.getString(cursor.getColumnIndex(GOALS_TIMESTAMP_LAST_CHANGED));

        Goal goal = new Goal(goalID, name, color, percent, hoursPerWeek, status, isShared, firebaseKey, timestampCreated, timestampLastChanged);

        return goal;
    }

    /**
     * Creates the goal locally and under the current user in Firebase. The push key is taken first
     * so it is stored in both the row and the object, and the local insert comes before setValue
     * so the Firebase copy carries the new local id. A failed insert returns -1, which then
     * becomes the goal's id.
     */
    public long insertGoal(Goal goal){

        Log.i(TAG,"called: insertGoal");
        ContentValues row = new ContentValues();
        row.put(GOALS_NAME, goal.getName());
        row.put(GOALS_COLOR, goal.getColor());
        row.put(GOALS_HOURS_PER_WEEK, goal.getHoursPerWeek());
        row.put(GOALS_PERCENTAGE, goal.getPercent());
        row.put(GOALS_STATUS, goal.getStatus());
        row.put(GOALS_IS_SHARED, goal.getIs_shared());
        row.put(GOALS_TIMESTAMP_CREATED, goal.getTimestampCreated());
        row.put(GOALS_TIMESTAMP_LAST_CHANGED, goal.getTimestampLastChanged());

        DatabaseReference myGoalRef = CloudSyncManager.getNewGoalRef(User.getCurrentUserKey(context, "insertGoal"));
        goal.setFirebaseKey(myGoalRef.getKey());
        row.put(GOALS_FIREBASE_KEY, myGoalRef.getKey());

        db = dbhelper.getWritableDatabase();
        long insertId = db.insert(T_GOALS, null, row);
        goal.setId((int)insertId);

        // The whole Goal object is written, with the caller's timestamps and the id just assigned.
        myGoalRef.setValue(goal);
        Analytics.logEventNewGoal(goal);

        return insertId;
    }


    /**
     * Stores a goal read from a shared-goal copy, keeping the incoming Firebase key so every
     * member's copy shares it. matchedGoal, found by that key, chooses between a new row and
     * updating the existing one. The goal is then written under the current user's goals node, the
     * app's goal list is refreshed, and the local id is returned.
     */
    public int importGoal(Goal goal, Goal matchedGoal) {
        Log.i(TAG, "called: importGoal");
        ContentValues row = new ContentValues();
        row.put(GOALS_NAME, goal.getName());
        row.put(GOALS_COLOR, goal.getColor());
        row.put(GOALS_HOURS_PER_WEEK, goal.getHoursPerWeek());
        row.put(GOALS_PERCENTAGE, goal.getPercent());
        row.put(GOALS_STATUS, goal.getStatus());
        row.put(GOALS_IS_SHARED, goal.getIs_shared());
        row.put(GOALS_TIMESTAMP_CREATED, goal.getTimestampCreated());
        row.put(GOALS_TIMESTAMP_LAST_CHANGED, goal.getTimestampLastChanged());
        row.put(GOALS_FIREBASE_KEY, goal.getFirebaseKey());

        // When matchedGoal is null, then insert a new row -- otherwise this is a rejoin and should update the local entry
        db = dbhelper.getWritableDatabase();
        int insertedId;
        if (matchedGoal == null) {
            Log.e(TAG, "NOT an re-join");
            long insertID = db.insert(T_GOALS, null, row);
            insertedId = (int) insertID;
        } else {
            Log.e(TAG, "IS an re-join");
            // update the matchedGoal appropriate database row
            db.update(T_GOALS, row, GOALS_ID + "=" + matchedGoal.getId(), null);
            insertedId = matchedGoal.getId();
        }

        // Set before the Firebase write so the user's copy records this device's local id.
        goal.setId(insertedId);

        DatabaseReference myGoalRef = CloudSyncManager.getUsersGoalsRef(User.getCurrentUserKey(context, "importGoal"));
        myGoalRef.child(goal.getFirebaseKey()).setValue(goal);

        GoalsAndTasksApp.getApplication().refreshGoalsList();

        return insertedId;
    }

    /**
     * Restores a goal read from Firebase without writing back. A non-zero id is kept so task and
     * member rows pointing at it stay linked; if that id is taken the insert fails and returns -1,
     * the situation determineGoalConflict reports as 4.
     */
    protected long insertGoalOnlyLocal(Goal goal) {
        Log.i(TAG, "called: insertGoalOnlyLocal -- " + goal.getName());
        ContentValues row = new ContentValues();
        if (goal.getId() != 0) { row.put(GOALS_ID, goal.getId());}
        row.put(GOALS_NAME, goal.getName());
        row.put(GOALS_COLOR, goal.getColor());
        row.put(GOALS_HOURS_PER_WEEK, goal.getHoursPerWeek());
        row.put(GOALS_PERCENTAGE, goal.getPercent());
        row.put(GOALS_STATUS, goal.getStatus());
        row.put(GOALS_IS_SHARED, goal.getIs_shared());
        row.put(GOALS_FIREBASE_KEY, goal.getFirebaseKey());
        row.put(GOALS_TIMESTAMP_CREATED, goal.getTimestampCreated());
        row.put(GOALS_TIMESTAMP_LAST_CHANGED, goal.getTimestampLastChanged());
        db = dbhelper.getWritableDatabase();
        long insertId = db.insert(T_GOALS, null, row);
        return insertId;
    }

    public void insertGoalWithConflict(Goal goal) {
        // Assumption here is that the goal is not in SQLite, else this will create a duplicate goal
        Log.i(TAG,"called: insertGoalWithConflict");
        ContentValues row = new ContentValues();
        row.put(GOALS_NAME, goal.getName());
        row.put(GOALS_COLOR, goal.getColor());
        row.put(GOALS_HOURS_PER_WEEK, goal.getHoursPerWeek());
        row.put(GOALS_PERCENTAGE, goal.getPercent());
        row.put(GOALS_STATUS, goal.getStatus());
        row.put(GOALS_IS_SHARED, goal.getIs_shared());
        row.put(GOALS_FIREBASE_KEY, goal.getFirebaseKey());
        row.put(GOALS_TIMESTAMP_CREATED, goal.getTimestampCreated());
        row.put(GOALS_TIMESTAMP_LAST_CHANGED, goal.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        // SQLite picks a new id here; it is then written as text under the goal's _id child in the
        // user's node so the Firebase copy points at this row.
        long newID = db.insert(T_GOALS, null, row);

        DatabaseReference myGoalRef = CloudSyncManager.getUsersGoalsRef(User.getCurrentUserKey(context, "insertGoalWithConflict"));
        myGoalRef.child(goal.getFirebaseKey()).child(GOALS_ID).setValue(Long.toString(newID));
    }

    /**
     * Removes the goal for this user, then, if it is shared, re-reads it and writes the shared
     * copy. getGoalById has no status filter, so the re-read finds the row now marked deleted and
     * the shared copy carries that status. The goal's tasks are not touched here.
     */
    public void deleteGoal(int goalID) {
        deleteGoalOnlyForThisUser(goalID);
        Goal deletedGoal = getGoalById(goalID);
        if(deletedGoal.getIs_shared() == Goal.IS_SHARED ){
            writeSharedGoal(deletedGoal);
        }
    }

    /**
     * Marks the goal deleted in the user's Firebase node and locally, then logs the event; the
     * shared-goal node is not written. deleteGoalInFirebase sets the status itself, so reading the
     * row before the local change still sends 'deleted'.
     */
    protected void deleteGoalOnlyForThisUser(int goalID) {
        Log.i(TAG,"called: deleteGoal");
        deleteGoalInFirebase(goalID);
        deleteGoalOnlyLocal(goalID);
        Analytics.logEventDeleteGoal();
    }

    /**
     * Soft delete: only the status text changes, so goal ids held by task and member rows keep
     * resolving.
     */
    public void deleteGoalOnlyLocal(int id){
        Log.i(TAG,"called: deleteGoal -- row changed to deleted status in Goals table, id " + Integer.toString(id));
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(GOALS_STATUS, DELETED);
        db.update(T_GOALS, row, GOALS_ID + "=" + id, null);
    }

    /**
     * Writes the whole goal with status 'deleted' under its key in the user's node; an id with no
     * row yields a null goal and the next call throws.
     */
    private void deleteGoalInFirebase(int id) {
        Log.i(TAG,"called: deleteGoalInFirebase");
        Goal goalToDelete = getGoalById(id);
        DatabaseReference myGoalRef = CloudSyncManager.getUsersGoalsRef(User.getCurrentUserKey(context, "deleteGoalInFirebase"))
                .child(goalToDelete.getFirebaseKey());
        goalToDelete.setStatus(DELETED);
        myGoalRef.setValue(goalToDelete);
    }

    /**
     * Saves an edited goal locally, in the user's node and, for a shared goal, in the shared copy,
     * all carrying the same fresh last-changed time.
     */
    public void updateGoal(Goal g) {
        Log.i(TAG,"called: updateGoal");

        // Set the user update time. Note this needs to happen before calling change function.
        g.setTimestampLastChanged(Schedule.createUTCTimestamp());

        updateGoalOnlyLocal(g);
        updateGoalOnlyFirebase(g);
        if(g.getIs_shared() == Goal.IS_SHARED){
            writeSharedGoal(g);
        }
        Analytics.logEventEditGoal();
    }

    /**
     * Overwrites the editable columns of the row with this id; the Firebase key and created time
     * are never changed here, and an id with no row updates nothing.
     */
    public void updateGoalOnlyLocal(Goal goal){
        Log.i(TAG,"called: updateGoalOnlyLocal");
        ContentValues row = new ContentValues();
        row.put(GOALS_NAME, goal.getName());
        row.put(GOALS_HOURS_PER_WEEK, goal.getHoursPerWeek());
        row.put(GOALS_PERCENTAGE, goal.getPercent());
        row.put(GOALS_COLOR, goal.getColor());
        row.put(GOALS_STATUS, goal.getStatus());
        row.put(GOALS_IS_SHARED, goal.getIs_shared());
        row.put(GOALS_TIMESTAMP_LAST_CHANGED, goal.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        db.update(T_GOALS, row, GOALS_ID + "=" + goal.getId(), null);
    }

    /**
     * setValue replaces the whole child under the goal's Firebase key with the object's fields.
     */
    public void updateGoalOnlyFirebase(Goal goal){
        Log.i(TAG,"called: updateGoalOnlyFirebase");
        DatabaseReference myGoalRef = CloudSyncManager.getUsersGoalsRef(User.getCurrentUserKey(context, "updateGoalOnlyFirebase"))
                .child(goal.getFirebaseKey());
        myGoalRef.setValue(goal);
    }

    /**
     * Compares a goal read from Firebase with the local row of the same id. Returns 0 when no row
     * has that id and 4 when one does but with another Firebase key. For the same key it returns 1
     * when the user-editable values match, 2 when the local last-changed text sorts after the
     * synced one, and 3 otherwise, so equal timestamps give 3.
     */
    public int determineGoalConflict(Goal syncedGoal) {
        Log.i(TAG,"called: determineGoalConflict");
        int currentStatus = 0;
        db = dbhelper.getReadableDatabase();
        Cursor goalCursor = db.query(T_GOALS, null, GOALS_ID + " = " + Integer.toString(syncedGoal.getId()), null, null, null, null);

        if (goalCursor.getCount() == 0) {
            currentStatus = 0;
        } else
        {
            Goal testGoal = cursorToGoal(goalCursor);
            if (testGoal.getFirebaseKey().equals(syncedGoal.getFirebaseKey()))
            {
                if (testGoal.hasSameUserValuesAs(syncedGoal))
                {
                    currentStatus = 1;
                } else if (testGoal.getTimestampLastChanged().compareTo(syncedGoal.getTimestampLastChanged()) > 0)
                { currentStatus = 2; }
                else { currentStatus = 3; }
            } else { currentStatus = 4;} // Another goal holds the same local ID.
        }
        goalCursor.close();
        return currentStatus;
    }

    /**
     * Returns the local id for a Firebase key; the key must exist, since reading the first row of
     * an empty cursor throws.
     */
    protected int getGoalDBIdFromFBKey(String firebaseKey)
    {
        db = dbhelper.getReadableDatabase();
        Cursor goalCursor = db.query(T_GOALS, null, GOALS_FIREBASE_KEY + " = ?", new String[]{String.valueOf(firebaseKey)}, null, null, null);

        Log.e(TAG, "1111 goal cursor length: " + Integer.toString(goalCursor.getCount()));

        int goalID;
        goalCursor.moveToFirst();
        goalID = goalCursor.getInt(goalCursor.getColumnIndex(GOALS_ID));
        goalCursor.close();
        return goalID;
    }

    // End Goals CRUD

    // GOALS QUERY Functions

    public void resetGoalHoursPerWeek(int goalID){
        // Zeroes hours and percent through updateGoal, so the change is stamped, written to
        // Firebase and, for a shared goal, to the shared copy.
        Log.i(TAG,"called: resetGoalHoursPerWeek");  // Updated for v9 (hours-per-week)
        Goal goal = getGoalById(goalID);
        goal.setHoursPerWeek(0);
        goal.setPercent(0);
        updateGoal(goal);
    }

    /**
     * Totals durations of done tasks (status 4) per goal, giving name, color and TotalTimeSpent. A
     * goal without done tasks has no row because of the inner join, and goal status is not
     * filtered, so deleted goals with done tasks appear.
     */
    public Cursor queryGoalTimeSpent() {
        db = dbhelper.getReadableDatabase();

        String goalsQueryString = "SELECT g." + GOALS_NAME + ", g." + GOALS_COLOR + ", SUM(t." + TASKS_DURATION + ") AS TotalTimeSpent FROM " +
                T_TASKS + " t, " + T_GOALS + " g " +
                "WHERE t." + TASKS_GOAL + " = g." + GOALS_ID +  " AND " +
                "t." + TASKS_STATUS + " = 4 " +   // 4 is a complete status
                "GROUP BY g." + GOALS_ID +
                " ORDER BY g." + GOALS_HOURS_PER_WEEK + " DESC, g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        Cursor goalsCursor = db.rawQuery(goalsQueryString, null);

        return goalsCursor;
    }

    /**
     * Sums durations of one goal's tasks whose datetime lies in [start, end], compared as text.
     * complete picks done tasks only, or open ones (not 4, 5 or 6). Returns 0 when nothing
     * matches, since GROUP BY then yields no row.
     */
    public int queryGoalTime(int id, String start, String end, Boolean complete, String granularity) {
        db = dbhelper.getReadableDatabase();

        String statusClause = "";
        if(complete){
            statusClause = " AND " +
                    "t." + TASKS_STATUS + " = 4";
        }
                else{
                    statusClause = " AND " +
                            "t." + TASKS_STATUS + " != 4 AND " +
                            "t." + TASKS_STATUS + " != 5 AND " +
                            "t." + TASKS_STATUS + " != 6";
                }

        // The granularity filter widens upward: 'day' counts time and day tasks, 'week' adds week
        // tasks, 'month' adds month tasks, and any other value adds no filter. Example: open tasks
        // of 30 at time granularity and 60 at week granularity in range give 30 for 'day' and 90
        // for 'week'.
        String granularityClause = "";
        if (granularity.equals("day")){
            granularityClause = " AND (t." + TASKS_SCHED_GRANULARITY
                    + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'day' "
                    +") ";
        }else if (granularity.equals("week")){
            granularityClause = " AND (t." + TASKS_SCHED_GRANULARITY
                    + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'day'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'week' "
                    +") ";
        }else if (granularity.equals("month")){
            granularityClause = " AND (t." + TASKS_SCHED_GRANULARITY
                    + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'day'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'week'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                    + " = 'month' "
                    +") ";
        }


        String goalsQueryString = "SELECT SUM(t." + TASKS_DURATION + ") AS TotalTime FROM " +
                T_TASKS + " t, " + T_GOALS + " g " +
                "WHERE t." + TASKS_GOAL + " = g." + GOALS_ID + " AND " +
                "g." + GOALS_ID + " = " + Integer.toString(id) +
                statusClause +
                granularityClause +
                " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "' " +
                " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' " +
                " GROUP BY g." + GOALS_ID;
        Cursor goalsCursor = db.rawQuery(goalsQueryString, null);

        int timeSpent;
        if(goalsCursor.getCount() != 0){
            goalsCursor.moveToFirst();
            timeSpent = goalsCursor.getInt(goalsCursor.getColumnIndex("TotalTime"));
        } else {
            timeSpent = 0;
        }
        goalsCursor.close();

        return timeSpent;
    }

    /**
     * Sums durations across goals for tasks scheduled in [start, end]. The sign of sortBy picks
     * the statuses: below zero done only, above zero open only (not 4, 5 or 6), zero anything but
     * 5 and 6.
     */
    public int queryTime(String start, String end, int sortBy, String granularity, Boolean complete) {
        db = dbhelper.getReadableDatabase();

        String whereClause = "";
            if(sortBy<0){
                whereClause = " t." + TASKS_STATUS + " = 4";
            }else if(sortBy>0){
                whereClause = " t." + TASKS_STATUS + " != 4 AND" +
                                " t." + TASKS_STATUS + " != 5 AND" +
                                " t." + TASKS_STATUS + " != 6";
            }else{
                whereClause = " t." + TASKS_STATUS + " != 5 AND" +
                                " t." + TASKS_STATUS + " != 6";
            };

        // complete decides how granularity is matched, not which statuses count: true includes
        // every finer granularity as in queryGoalTime, false keeps only the exact granularity
        // given.
        if(complete) {
            if (granularity.equals("day")) {
                whereClause = whereClause + " AND (t." + TASKS_SCHED_GRANULARITY
                        + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'day' "
                        + ") ";
            } else if (granularity.equals("week")) {
                whereClause = whereClause + " AND (t." + TASKS_SCHED_GRANULARITY
                        + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'day'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'week' "
                        + ") ";
            } else if (granularity.equals("month")) {
                whereClause = whereClause + " AND (t." + TASKS_SCHED_GRANULARITY
                        + " = 'time'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'day'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'week'" + " " + " OR t." + TASKS_SCHED_GRANULARITY
                        + " = 'month' "
                        + ") ";
            }
        }else{
            whereClause = whereClause + " AND t." + TASKS_SCHED_GRANULARITY
                    + " = '" + granularity
                    + "' ";
            }

        // Assigned ids 0, 1 and 2 (not shared, unassigned, the user) are kept, and tasks of other
        // collaborators are left out. The column was added as text, so it is compared as a number.
        whereClause = whereClause +  " AND CAST(t." + TASKS_ASSIGNED_ID + " AS INTEGER) <= 2 ";



        // Tasks and goals are not linked by any condition, so each goal forms a group holding
        // every matching task once, and the first group's SUM is the total over all matching
        // tasks: durations 20 and 40 with three goals give three groups of 60, and 60 is returned.
        // No goal rows gives 0. A NULL assigned id casts to NULL and fails the <= 2 test.
        String queryString = "SELECT SUM(t." + TASKS_DURATION + ") AS TotalTime FROM " +
                T_TASKS + " t, " + T_GOALS + " g " +
                "WHERE " +
                whereClause +
                " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "' " +
                " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' " +
                " GROUP BY g." + GOALS_ID;
        Cursor goalsCursor = db.rawQuery(queryString, null);

        int timeSpent;
        if(goalsCursor.getCount() != 0){
            goalsCursor.moveToFirst();
            timeSpent = goalsCursor.getInt(goalsCursor.getColumnIndex("TotalTime"));
        } else {
            timeSpent = 0;
        }
        goalsCursor.close();

        return timeSpent;
    }

    /**
     * Sums durations of all the goal's tasks except deleted ones, with no date or assignee filter,
     * so done and status 6 tasks count. The id is quoted, but the integer affinity of _id converts
     * the text, so it still matches. Returns 0 when the goal has no such task.
     */
    public int queryGoalTotalTime(int id) {
        db = dbhelper.getReadableDatabase();

        String statusClause = " t." + TASKS_STATUS + " != 5 AND g." + GOALS_ID + " = '" + Integer.toString(id) + "' ";

        String goalsQueryString = "SELECT SUM(t." + TASKS_DURATION + ") AS TotalTime FROM " +
                T_TASKS + " t, " + T_GOALS + " g " +
                "WHERE " +
                statusClause +
                " AND g." + GOALS_ID + " = t." + TASKS_GOAL + " " +
                " GROUP BY g." + GOALS_ID;
        Cursor goalsCursor = db.rawQuery(goalsQueryString, null);

        int timeSpent;
        if(goalsCursor.getCount() != 0){
            goalsCursor.moveToFirst();
            timeSpent = goalsCursor.getInt(goalsCursor.getColumnIndex("TotalTime"));
        } else {
            timeSpent = 0;
        }
        goalsCursor.close();

        return timeSpent;
    }

    // End GOALS QUERY

    // TASKS QUERYING Functions
    // All of the following functions are based on querying the TASKS table or joining the TASKS table on other table(s)

    private String queryTasksGeneralQuerySelect = "SELECT t." + TASKS_ID + ","
                                                + " t." + TASKS_NAME + ","
                                                + " t." + TASKS_GOAL + ","
                                                + " g." + GOALS_NAME + ","
                                                + " g." + GOALS_COLOR + ","
                                                + " g." + GOALS_HOURS_PER_WEEK + "," // Updated for v9 (hours-per-week)
                                                + " t." + TASKS_DURATION + ","
                                                + " t." + TASKS_STATUS + ","
                                                + " t." + TASKS_NOTES + ","
                                                + " t." + TASKS_SCHED_DATETIME + ","
                                                + " t." + TASKS_SCHED_GRANULARITY + ","
                                                + " t." + TASKS_FIREBASE_KEY + ","
                                                + " t." + TASKS_TIMESTAMP_CREATED + ","
                                                + " t." + TASKS_TIMESTAMP_LAST_CHANGED + ","
                                                + " t." + TASKS_PARENT_ID + ","
                                                + " t." + TASKS_IS_PARENT + ","
                                                + " t." + TASKS_DEFAULT_NOTIFICATION + ","
                                                + " t." + TASKS_REPEATING_ID + ","
                                                + " t." + TASKS_ASSIGNED_ID + "";

    /**
     * Base of the task lists. The explicit column list above, rather than SELECT *, keeps names
     * such as _id and firebase_key referring to the task, which cursorToTaskFixedRow reads by
     * name. This FROM part inner-joins goals and statuses, so a task whose goal or status row is
     * absent never appears, and it drops status 5; callers append more conditions starting with "
     * AND".
     */
    private String queryTasksGeneralQueryFrom = " FROM " + T_TASKS + " t, " + T_GOALS + " g, " + T_STATUSES + " s"
                                                + " WHERE t." + TASKS_GOAL + " = g." + GOALS_ID
                                                + " AND t." + TASKS_STATUS + " = s." + STATUSES_ID
                                                + " AND t." + TASKS_STATUS + " != 5" // 5 is the deleted status
                                                + "";
    private String queryTasksGeneralQuery = queryTasksGeneralQuerySelect + queryTasksGeneralQueryFrom;

    /**
     * Same columns as the general select with the repeating_tasks columns inserted after the
     * schedule columns.
     */
    private String queryTasksGeneralQuerySelectRepeats = "SELECT t." + TASKS_ID + ","
                                                + " t." + TASKS_NAME + ","
                                                + " t." + TASKS_GOAL + ","
                                                + " g." + GOALS_NAME + ","
                                                + " g." + GOALS_COLOR + ","
                                                + " g." + GOALS_HOURS_PER_WEEK + "," // Updated for v9 (hours-per-week)
                                                + " t." + TASKS_DURATION + ","
                                                + " t." + TASKS_STATUS + ","
                                                + " t." + TASKS_NOTES + ","
                                                + " t." + TASKS_SCHED_DATETIME + ","
                                                + " t." + TASKS_SCHED_GRANULARITY + ","

                                                + " r." + REPEATING_TASKS_ID + ","
                                                + " r." + REPEATING_TASKS_TYPE + ","
                                                + " r." + REPEATING_TASKS_COUNT + ","
                                                + " r." + REPEATING_TASKS_FREQ + ","
                                                + " r." + REPEATING_TASKS_UNTIL_TYPE + ","
                                                + " r." + REPEATING_TASKS_UNTIL_VALUE + ","
                                                + " r." + REPEATING_TASKS_START_DATETIME + ","
                                                + " r." + REPEATING_TASKS_START_GRANULARITY + ","
                                                + " r." + REPEATING_TASKS_MONTHLY_TYPE + ","

                                                + " t." + TASKS_FIREBASE_KEY + ","
                                                + " t." + TASKS_TIMESTAMP_CREATED + ","
                                                + " t." + TASKS_TIMESTAMP_LAST_CHANGED + ","
                                                + " t." + TASKS_PARENT_ID + ","
                                                + " t." + TASKS_IS_PARENT + ","
                                                + " t." + TASKS_DEFAULT_NOTIFICATION + ","
                                                + " t." + TASKS_REPEATING_ID + ","
                                                + " t." + TASKS_ASSIGNED_ID + "";
    private String queryTasksGeneralQueryFromRepeats = " FROM " + T_TASKS + " t, " + T_GOALS + " g, " + T_STATUSES + " s, " + T_REPEATING_TASKS + " r " + T_COLLABORATORS + " c"
                                                + " WHERE t." + TASKS_GOAL + " = g." + GOALS_ID
                                                + " AND t." + TASKS_REPEATING_ID + " = r." + REPEATING_TASKS_ID
                                                + " AND t." + TASKS_ASSIGNED_ID + " = c." + COLLABORATORS_ID
                                                + " AND t." + TASKS_STATUS + " = s." + STATUSES_ID
                                                + "";
    private String queryTasksGeneralQueryRepeats = queryTasksGeneralQuerySelectRepeats + queryTasksGeneralQueryFromRepeats;



    /**
     * Every task from the general query, by status rank, then the goal's weekly hours descending,
     * then goal name; the caller closes the cursor.
     */
    protected Cursor queryTasks() {
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = "s." + STATUSES_RANK + " ASC, "
                                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)


        String tasksQueryString = queryTasksGeneralQuery + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * Builds a list in which each open repeating set appears once. Six cursors are merged in this
     * order: one-off tasks with status 1, then status 2, then one row per repeating set with any
     * occurrence not 4, 5 or 6, then one-off status 3, then every done task including repeating
     * occurrences, then one-off status 6. Each part keeps its own ORDER BY, and closing the
     * MergeCursor closes all six.
     */
    protected Cursor queryTasksSingleRepeats() {
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " = 1"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor1 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " = 2"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor2 = db.rawQuery(tasksQueryString, null);


        // One row per repeating set that is still open
        tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " != 5"
                + " AND t." + TASKS_STATUS + " != 4"
                + " AND t." + TASKS_STATUS + " != 6"
                + " AND ( t." + TASKS_REPEATING_ID + " != 0 AND t." + TASKS_REPEATING_ID + " IS NOT NULL )"
                + " GROUP BY t." + TASKS_REPEATING_ID
                + " ORDER BY " + orderByNullLast;

        // SQLite fills the other columns of a grouped set from one of its rows with no defined
        // choice, so which occurrence stands for the set is not fixed.
        Cursor tasksCursor3 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " = 3"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor4 = db.rawQuery(tasksQueryString, null);


        tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " = 4"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor5 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_STATUS + " = 6"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor6 = db.rawQuery(tasksQueryString, null);

        // Example: a set with one done and two open occurrences gives one row in the third part
        // and the done occurrence again in the fifth.
        Cursor cursorToFix[] = {tasksCursor1, tasksCursor2, tasksCursor3, tasksCursor4, tasksCursor5, tasksCursor6};
        MergeCursor m = new MergeCursor(cursorToFix);

        return m;
    }

    /**
     * Every task of one goal in the queryTasks order; the goal id is inlined as an integer.
     */
    protected Cursor queryTasksForGoal(int goalID) {
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = "s." + STATUSES_RANK + " ASC, "
                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)


        String tasksQueryString = queryTasksGeneralQuery +
                " AND t." + TASKS_GOAL + " = " + Integer.toString(goalID) + " " +
                "ORDER BY " + orderByNullLast;

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * Same six-part merge as queryTasksSingleRepeats, with the goal condition added to each part.
     */
    protected Cursor queryTasksForGoalSingleRepeats(int goalID) {
        db = dbhelper.getReadableDatabase();

        String orderByNullLast = "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        String goalWithStatement = " AND t." + TASKS_GOAL + " = " + Integer.toString(goalID);

        String tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " = 1"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor1 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " = 2"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor2 = db.rawQuery(tasksQueryString, null);


        tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " != 5"
                + " AND t." + TASKS_STATUS + " != 4"
                + " AND t." + TASKS_STATUS + " != 6"
                + " AND ( t." + TASKS_REPEATING_ID + " != 0 AND t." + TASKS_REPEATING_ID + " IS NOT NULL )"
                + " GROUP BY t." + TASKS_REPEATING_ID
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor3 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " = 3"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor4 = db.rawQuery(tasksQueryString, null);


        tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " = 4"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor5 = db.rawQuery(tasksQueryString, null);

        tasksQueryString = queryTasksGeneralQuery
                + goalWithStatement
                + " AND t." + TASKS_STATUS + " = 6"
                + " AND ( t." + TASKS_REPEATING_ID + " = 0 OR t." + TASKS_REPEATING_ID + " IS NULL )"
                + " ORDER BY " + orderByNullLast;

        Cursor tasksCursor6 = db.rawQuery(tasksQueryString, null);

        Cursor cursorToFix[] = {tasksCursor1, tasksCursor2, tasksCursor3, tasksCursor4, tasksCursor5, tasksCursor6};
        MergeCursor m = new MergeCursor(cursorToFix);

        return m;
    }

    /**
     * Counts the rows of the general query, so deleted tasks and tasks without goal or status rows
     * are not counted.
     */
    public int countTasks() {
        int count;
        Cursor tasksCursor = queryTasks();
        count = tasksCursor.getCount();
        tasksCursor.close();

        return count;
    }

    /**
     * Queries tasks with the filter (WHERE) and sort (ORDER BY) clauses built from the given selections.
     */
    public Cursor queryTasksWithFilterAndSort(List<Integer> sortBy, List<List<String>> filterIDList, int filter) {
        // Generate the filter and sortby syntax
        List<String> whereArgs = new ArrayList<>();
        // sortBy carries the filter resource ids and filterIDList the selected values for each,
        // matched by index; filter is the sort resource id. whereArgs collects the BETWEEN bounds
        // of a duration filter in clause order, so the placeholders line up when passed to
        // rawQuery.
        String whereClause = assembleWhereClause(sortBy, filterIDList, whereArgs);
        String orderBy = assembleOrderByClause(filter);

        String tasksQueryString = queryTasksGeneralQuery + whereClause + orderBy;

        db = dbhelper.getReadableDatabase();
        Cursor tasksCursor = db.rawQuery(tasksQueryString, whereArgs.toArray(new String[0]));

        return tasksCursor;
    }

    /**
     * Returns tasks scheduled in [start, end] for a day, week, month or year view, or null for any
     * other granularity, which callers must check. Rows are grouped by the view's sub-period
     * through strftime before status rank and goal: hour and minute for a day, year and day of
     * year for a week, year and week number for a month, year and month for a year.
     */
    public Cursor querySchedTasksWithInDateRange(String start, String end, String granularity) {

        String statusOrderByNullLast = "s." + STATUSES_RANK + " ASC, "
                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        String tasksQueryString = queryTasksGeneralQuery
                                    + " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "'"
                                    + " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' ";

        // Day view includes only "time" tasks; week adds "day" tasks; month adds "week" tasks; year excludes yearly tasks
        if (granularity.equals("day")) {
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'time'";
            // Rank works, but basic enough time ordering for a single day
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%H %M', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;

        } else if(granularity.equals("week")){
            tasksQueryString = tasksQueryString + " AND ( t." + TASKS_SCHED_GRANULARITY + " = 'time'"
                                                + " OR t." + TASKS_SCHED_GRANULARITY + " = 'day' )"; // day tasks are part of the week
            // ordered by day (year then day of year) then status rank
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %j', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else if(granularity.equals("month")) {
            tasksQueryString = tasksQueryString + " AND ( t." + TASKS_SCHED_GRANULARITY + " = 'time'"
                                                + " OR t." + TASKS_SCHED_GRANULARITY + " = 'day'" // Push day events into the week also
                                                + " OR t." + TASKS_SCHED_GRANULARITY + " = 'week' )"; // Push week events into the week also
            // calculateWeekOffset shifts each datetime before %W numbers the Monday-based weeks,
            // so each bucket starts on the user's chosen first day of the week.
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %W', t." + TASKS_SCHED_DATETIME + calculateWeekOffset() + "),  " + statusOrderByNullLast;
        } else if (granularity.equals("year")) {
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " != 'year'"; // yearly tasks do not belong to this
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %m', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else
        {
            Log.e(TAG, "We have an undefined granularity");
            return null;
        }

        db = dbhelper.getReadableDatabase();

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * Like querySchedTasksWithInDateRange, but keeps only tasks whose granularity equals
     * taskGranularity; the view granularity only chooses the ordering.
     */
    public Cursor querySchedTasksWithInDateRangeSingleGranularity(String start, String end, String taskGranularity, String granularity) {

        String statusOrderByNullLast = "s." + STATUSES_RANK + " ASC, "
                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                + "g." + GOALS_NAME + " ASC";

        // Only tasks scheduled at exactly taskGranularity, ordered by the view's granularity
        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "'"
                + " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' "
                + " AND t." + TASKS_SCHED_GRANULARITY + " = '" + taskGranularity + "'";

        if (granularity.equals("day")) {
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%H %M', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else if(granularity.equals("week")){
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %j', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else if(granularity.equals("month")) {
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %W', t." + TASKS_SCHED_DATETIME + calculateWeekOffset() + "),  " + statusOrderByNullLast;
        } else if (granularity.equals("year")) {
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %m', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else
        {
            Log.e(TAG, "We have an undefined granularity");
            tasksQueryString = tasksQueryString + " ORDER BY ";
        }

        db = dbhelper.getReadableDatabase();

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * Range query that only includes tasks scheduled at a finer granularity than the given one,
     * ordered by the given granularity.
     */
    public Cursor querySchedTasksWithInDateRangeWithFineGranularity(String start, String end, String granularity) {

        // A week view keeps time tasks, a month view time and day tasks, a year view time, day and
        // week tasks; a day view returns null.
        String statusOrderByNullLast = "s." + STATUSES_RANK + " ASC, "
                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                + "g." + GOALS_NAME + " ASC";

        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "'"
                + " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' ";

        if (granularity.equals("day")) {
            android.util.Log.i(TAG, "The Day case makes no sense in querySchedTasksWithInDateRangeWithFineGranularity. Returning null.");
            return null;
        } else if(granularity.equals("week")){
            tasksQueryString = tasksQueryString + " AND ( t." + TASKS_SCHED_GRANULARITY + " = 'time' ) ";
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %j', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else if(granularity.equals("month")) {
            tasksQueryString = tasksQueryString + " AND ( t." + TASKS_SCHED_GRANULARITY + " = 'time'"
                    + " OR t." + TASKS_SCHED_GRANULARITY + " = 'day' ) "; // Push day events into the week also
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %W', t." + TASKS_SCHED_DATETIME + calculateWeekOffset() + "),  " + statusOrderByNullLast;
       } else if (granularity.equals("year")) {
            tasksQueryString = tasksQueryString + " AND ( t." + TASKS_SCHED_GRANULARITY + " = 'time'"
                    + " OR t." + TASKS_SCHED_GRANULARITY + " = 'day'"
                    + " OR t." + TASKS_SCHED_GRANULARITY + " = 'week' )";
            tasksQueryString = tasksQueryString + " ORDER BY strftime('%Y %m', t." + TASKS_SCHED_DATETIME + "),  " + statusOrderByNullLast;
        } else
        {
            Log.e(TAG, "We have an undefined granularity");
            tasksQueryString = tasksQueryString + " ORDER BY ";
        }

        db = dbhelper.getReadableDatabase();

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * The result is spliced into strftime as its third argument. With a Sunday start the offset is
     * 8: a Sunday lands on a Monday and the next Saturday on a Sunday, the first and last days of
     * one %W week, so Sunday to Saturday share a bucket. A Monday start moves every day by a whole
     * week, keeping Monday to Sunday together.
     */
    private String calculateWeekOffset(){
        // Sunday is 1 and Monday is 2, so a Sunday week start shifts 8 days and a Monday start 7.
        String offsetDays = Integer.toString(9 - GoalsAndTasksApp.getWeekStart());
        return ", '+" + offsetDays + " day' ";
    }

    /**
     * Keeps only tasks whose granularity equals the given one; any value other than time, day,
     * week or month is handled as 'year'. Ordered by status rank and goal only.
     */
    public Cursor queryUnschedTasksWithInDateRange(String start, String end, String granularity) {

        String statusOrderByNullLast = "s." + STATUSES_RANK + " ASC, "
                + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_SCHED_DATETIME + " >= '" + start + "'"
                + " AND t." + TASKS_SCHED_DATETIME + " <= '" + end + "' ";

        if(granularity.equals("time")){
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'time' ";
        } else if(granularity.equals("day")){
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'day' ";
        } else if(granularity.equals("week")){
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'week' ";
        } else if(granularity.equals("month")){
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'month' ";
        } else { //This is year
            tasksQueryString = tasksQueryString + " AND t." + TASKS_SCHED_GRANULARITY + " = 'year' ";
        }
        tasksQueryString = tasksQueryString + " ORDER BY " + statusOrderByNullLast;

        db = dbhelper.getReadableDatabase();

        Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

        return tasksCursor;
    }

    /**
     * Reads the task by id with no status filter, so a deleted task is still returned; an id with
     * no row makes cursorToTask throw.
     */
    protected Task getTask(int id) {
        Task task;
        db = dbhelper.getReadableDatabase();
        Cursor taskCursor = db.query(T_TASKS, null, TASKS_ID + " = " + Integer.toString(id), null, null, null, null);
        task = cursorToTask(taskCursor);
        taskCursor.close();
        return task;
    }

    /**
     * Null when no row has the key; deleted rows still match.
     */
    protected Task getTaskFromFBKey(String firebaseKey) {
        Log.i(TAG, "getTaskFromFBKey called on key: " + firebaseKey);
        db = dbhelper.getReadableDatabase();

        Task task = null;

        Cursor taskCursor = db.query(T_TASKS, null, TASKS_FIREBASE_KEY + " = ?", new String[]{String.valueOf(firebaseKey)}, null, null, null);
        if (taskCursor.getCount() > 0) {
            task = cursorToTask(taskCursor);
        }
        taskCursor.close();
        return task;
    }

    /**
     * One occurrence of the set, of any status, deleted included, whichever row SQLite returns
     * first. The id is quoted to match the text-typed repeating id column.
     */
    protected Task getOneTaskFromRepeatID(int repeatID) {
        Log.i(TAG, "getOneTaskFromRepeatID called on key: " + Integer.toString(repeatID));
        db = dbhelper.getReadableDatabase();

        Task task = null;

        Cursor taskCursor = db.query(T_TASKS, null, TASKS_REPEATING_ID + " = '" +  Integer.toString(repeatID) + "'", null, null, null, null);
        if (taskCursor.getCount() > 0) {
            task = cursorToTask(taskCursor);
        }
        taskCursor.close();
        return task;
    }

    /**
     * A cursor that has not moved yet is read at row 0; an already positioned one is read where it
     * stands.
     */
    public Task cursorToTask(Cursor cursor) {
        if (cursor.isBeforeFirst())
        { cursor.moveToFirst();}

        return cursorToTaskFixedRow(cursor);
    }

    /**
     * Reads the current row without moving, for use inside loops. Works on SELECT * cursors of the
     * tasks table and on the general query, which both carry these column names. NULL integer
     * columns read as 0, so a NULL repeating or assigned id becomes 0.
     */
    public Task cursorToTaskFixedRow(Cursor cursor) {

        int taskID = cursor.getInt(cursor.getColumnIndex(TASKS_ID));

        String name = cursor.getString(cursor.getColumnIndex(TASKS_NAME));

        int goalID = cursor.getInt(cursor.getColumnIndex(TASKS_GOAL));
        int duration = cursor.getInt(cursor.getColumnIndex(TASKS_DURATION));
        int taskStatusID = cursor.getInt(cursor.getColumnIndex(TASKS_STATUS));
        // The status object comes from StatusGT's own lookup; cursorToOldTask uses
        // getStatusInstance instead, which falls back to the statuses table.
        StatusGT status = StatusGT.getStatusWithID(taskStatusID);
        String notes = cursor.getString(cursor.getColumnIndex(TASKS_NOTES));
        String firebaseKey = cursor.getString(cursor.getColumnIndex(TASKS_FIREBASE_KEY));
        String timestampCreated = cursor.getString(cursor.getColumnIndex(TASKS_TIMESTAMP_CREATED));
        String timestampLastChanged = cursor.getString(cursor.getColumnIndex(TASKS_TIMESTAMP_LAST_CHANGED));

        String pushID = cursor.getString(cursor.getColumnIndex(TASKS_DEFAULT_NOTIFICATION));

        int repeatingID = cursor.getInt(cursor.getColumnIndex(TASKS_REPEATING_ID));
        int assignedID = cursor.getInt(cursor.getColumnIndex(TASKS_ASSIGNED_ID));

        String dateTime = cursor.getString(cursor.getColumnIndex(TASKS_SCHED_DATETIME));
        String granularity = cursor.getString(cursor.getColumnIndex(TASKS_SCHED_GRANULARITY));
        Schedule sched = new Schedule(dateTime, granularity);

        Task task = new Task(taskID, name, goalID, duration, sched, status, notes, firebaseKey, timestampCreated, timestampLastChanged, pushID, repeatingID, assignedID);

        return task;
    }

    /**
     * Converts a row from before the Firebase columns: key, timestamps and notification id become
     * empty strings, repeating and assigned ids 0. It still needs the datetime and granularity
     * columns.
     */
    public Task cursorToOldTask(Cursor cursor) {
        if (cursor.isBeforeFirst())
        { cursor.moveToFirst();}

        Log.d(TAG, "POSITION: " + Integer.toString(cursor.getPosition()));

        int taskID = cursor.getInt(cursor.getColumnIndex(TASKS_ID));
        String name = cursor.getString(cursor.getColumnIndex(TASKS_NAME));

        int goalID = cursor.getInt(cursor.getColumnIndex(TASKS_GOAL));
        int duration = cursor.getInt(cursor.getColumnIndex(TASKS_DURATION));

        int taskStatusID = cursor.getInt(cursor.getColumnIndex(TASKS_STATUS));
        StatusGT status = getStatusInstance(taskStatusID);
        String notes = cursor.getString(cursor.getColumnIndex(TASKS_NOTES));
        String dateTime = cursor.getString(cursor.getColumnIndex(TASKS_SCHED_DATETIME));
        String granularity = cursor.getString(cursor.getColumnIndex(TASKS_SCHED_GRANULARITY));
        Schedule sched = new Schedule(dateTime, granularity);

        String firebaseKey = "";
        String timestampCreated = "";
        String timestampLastChanged = "";
        String pushID = "";

        int repeatingID = 0;
        int assignedID = 0;
        Task task = new Task(taskID, name, goalID, duration, sched, status, notes, firebaseKey, timestampCreated, timestampLastChanged, pushID, repeatingID, assignedID);

        return task;
    }

    /**
     * COUNT(*) always yields one row, so moving to it cannot fail. Counts the goal's non-deleted
     * tasks without the goal or status joins.
     */
    public int totalTasksAttachedToGoal(int goalID) {
        db = dbhelper.getReadableDatabase();

        String queryString = "SELECT COUNT(*) FROM " + T_TASKS + " WHERE " +
                TASKS_GOAL + " = " + Integer.toString(goalID) + " AND " +
                TASKS_STATUS + " != 5";
        Cursor getTaskSizeCursor = db.rawQuery(queryString, null);
        getTaskSizeCursor.moveToFirst();
        int count = getTaskSizeCursor.getInt(0);
        getTaskSizeCursor.close();
        return count;
    }

    /**
     * Creates a task locally and in Firebase. The push key is set on the task before the default
     * notification is made, the notification's push id goes into the row, the insert gives the
     * local id, and only then is the POJO written, so Firebase holds both ids. An assigned id
     * above 0 also writes the shared copy.
     */
    protected void insertTask(Task task) {
        Log.i(TAG, "called insertTask on task: " + task.toString());
        ContentValues row = new ContentValues();
        row.put(TASKS_NAME, task.getName());
        row.put(TASKS_GOAL, task.getGoalID());
        row.put(TASKS_DURATION, task.getDuration());
        row.put(TASKS_STATUS, task.getStatus().getId());
        row.put(TASKS_NOTES, task.getNotes());
        row.put(TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(task.getSchedule()));
        row.put(TASKS_SCHED_GRANULARITY, task.getSchedule().getGranularity());
        row.put(TASKS_TIMESTAMP_CREATED, task.getTimestampCreated());
        row.put(TASKS_TIMESTAMP_LAST_CHANGED, task.getTimestampLastChanged());
        row.put(TASKS_REPEATING_ID, task.getRepeatingTaskID());
        row.put(TASKS_ASSIGNED_ID, task.getAssignedID());

        DatabaseReference myTaskRef = CloudSyncManager.getNewTaskRef(User.getCurrentUserKey(context, "insertTask"));
        task.setFirebaseKey(myTaskRef.getKey());
        row.put(TASKS_FIREBASE_KEY, myTaskRef.getKey());

        UserNotification notif = UserNotification.makeAndWriteDefaulTaskNotif(task, context);
        row.put(TASKS_DEFAULT_NOTIFICATION, notif.getNotificationPushID());
        task.setDefaultNotifPushID(notif.getNotificationPushID());

        db = dbhelper.getWritableDatabase();
        int insertId = (int) db.insert(T_TASKS, null, row);
        task.setId(insertId);
        Log.i(TAG,"new row inserted in Tasks table: " + task.getName() + " " + Schedule.convertToDbDatetime(task.getSchedule()));
        myTaskRef.setValue(task.asPOJO());

        Analytics.logEventNewTaskMinutes(task);
        // Status 4 is done, so a task created as done also logs its minutes as completed.
        if (task.getStatus().getId() == 4){
            Analytics.logEventCompletedTaskMinutes(task);
        }

        // Assigned id 0 means not shared; 1, 2 and collaborator ids all belong to a shared goal,
        // and writeSharedTask needs the goal row to exist locally.
        if(task.getAssignedID()>0){
            Log.i(TAG, "entered shared IF " + task.toString());
            writeSharedTask(task);
        }
    }


    /**
     * Stores a task read from a shared goal, keeping its Firebase key. A default notification is
     * always created first and its push id stored on row and task. The task is then written under
     * the user's tasks node with its local id.
     */
    protected void importTask(Task task, Boolean cleanJoin) {
        ContentValues row = new ContentValues();
        row.put(TASKS_NAME, task.getName());
        row.put(TASKS_GOAL, task.getGoalID());
        row.put(TASKS_DURATION, task.getDuration());
        row.put(TASKS_STATUS, task.getStatus().getId());
        row.put(TASKS_NOTES, task.getNotes());
        row.put(TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(task.getSchedule()));
        row.put(TASKS_SCHED_GRANULARITY, task.getSchedule().getGranularity());
        row.put(TASKS_TIMESTAMP_CREATED, task.getTimestampCreated());
        row.put(TASKS_TIMESTAMP_LAST_CHANGED, task.getTimestampLastChanged());
        row.put(TASKS_REPEATING_ID, task.getRepeatingTaskID());

        row.put(TASKS_FIREBASE_KEY, task.getFirebaseKey());
        row.put(TASKS_ASSIGNED_ID, task.getAssignedID());

        UserNotification notif = UserNotification.makeAndWriteDefaulTaskNotif(task, context);
        row.put(TASKS_DEFAULT_NOTIFICATION, notif.getNotificationPushID());
        task.setDefaultNotifPushID(notif.getNotificationPushID());

        db = dbhelper.getWritableDatabase();

        // When cleanJoin is true, insert a new row -- otherwise this is a rejoin and the local entry is updated if it exists
        int insertedId = 0;
        if (cleanJoin) {
            Log.i(TAG, "not an re-join");
            long insertID = db.insert(T_TASKS, null, row);
            insertedId = (int) insertID;
            Log.i(TAG,"new row inserted in Tasks table: " + task.getName() + " " + Schedule.convertToDbDatetime(task.getSchedule()));
        } else {
            Log.i(TAG, "IS an re-join");
            // The lookup by key includes deleted rows, so on a rejoin a locally deleted task is
            // overwritten with the shared copy's values, status included.
            Task matchedTask = getTaskFromFBKey(task.getFirebaseKey());
            if (matchedTask == null) {
                long insertID = db.insert(T_TASKS, null, row);
                insertedId = (int) insertID;
                Log.i(TAG,"new row inserted in Tasks table: " + task.getName() + " " + Schedule.convertToDbDatetime(task.getSchedule()));
            } else {
                // update the matchedTask's appropriate database row
                insertedId = matchedTask.getId();
                db.update(T_TASKS, row, TASKS_ID + "=" + insertedId, null);
                Log.i(TAG,"row updated in Tasks table: ");
            }
        }

        task.setId(insertedId);

        DatabaseReference myTaskRef = CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(context, "importTask"));
        myTaskRef.child(task.getFirebaseKey()).setValue(task.asPOJO());

    }


    /**
     * Restores a task from Firebase without writing back or creating a notification; the stored
     * notification id is kept. A non-zero id is kept, and a taken id makes the insert return -1,
     * which determineTaskConflict reports as 4.
     */
    public int insertTaskOnlyLocal(Task task) {
        ContentValues row = new ContentValues();
        if (task.getId() != 0) { row.put(TASKS_ID, task.getId()); }
        row.put(TASKS_NAME, task.getName());
        row.put(TASKS_GOAL, task.getGoalID());
        row.put(TASKS_DURATION, task.getDuration());
        row.put(TASKS_STATUS, task.getStatus().getId());
        row.put(TASKS_NOTES, task.getNotes());
        row.put(TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(task.getSchedule()));
        row.put(TASKS_SCHED_GRANULARITY, task.getSchedule().getGranularity());

        row.put(TASKS_FIREBASE_KEY, task.getFirebaseKey());
        row.put(TASKS_TIMESTAMP_CREATED, task.getTimestampCreated());
        row.put(TASKS_TIMESTAMP_LAST_CHANGED, task.getTimestampLastChanged());
        row.put(TASKS_DEFAULT_NOTIFICATION, task.getDefaultNotifPushID());
        row.put(TASKS_REPEATING_ID, task.getRepeatingTaskID());
        row.put(TASKS_ASSIGNED_ID, task.getAssignedID());

        db = dbhelper.getWritableDatabase();
        int insertId = (int) db.insert(T_TASKS, null, row);
        Log.i(TAG,"new row inserted in Tasks table: " + task.getName() + " | Goal: " + Integer.toString(task.getGoalID()) + " | Sched: " + Schedule.convertToDbDatetime(task.getSchedule()));
        return insertId;
    }

    protected void insertTaskWithConflict(Task task) {
        // Inserts the task locally as a new row and records the new local id in Firebase

        if (task.getFirebaseKey() == null) {
            Log.e(TAG, "CANT WRITE TO FIREBASE WITHOUT FIREBASE KEY");
            return;
        }

        ContentValues row = new ContentValues();
        row.put(TASKS_NAME, task.getName());
        row.put(TASKS_GOAL, task.getGoalID());
        row.put(TASKS_DURATION, task.getDuration());
        row.put(TASKS_STATUS, task.getStatus().getId());
        row.put(TASKS_NOTES, task.getNotes());
        row.put(TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(task.getSchedule()));
        row.put(TASKS_SCHED_GRANULARITY, task.getSchedule().getGranularity());
        row.put(TASKS_FIREBASE_KEY, task.getFirebaseKey());
        row.put(TASKS_TIMESTAMP_CREATED, task.getTimestampCreated());
        row.put(TASKS_TIMESTAMP_LAST_CHANGED, task.getTimestampLastChanged());
        row.put(TASKS_DEFAULT_NOTIFICATION, task.getDefaultNotifPushID());
        row.put(TASKS_REPEATING_ID, task.getRepeatingTaskID());
        row.put(TASKS_ASSIGNED_ID, task.getAssignedID());

        db = dbhelper.getWritableDatabase();
        // SQLite picks the id; it is written as text under the task's _id child so the Firebase
        // copy points at the new row.
        long newID = db.insert(T_TASKS, null, row);

        DatabaseReference myTaskRef = CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(context, "insertTaskWithConflict"));
        myTaskRef.child(task.getFirebaseKey()).child(TASKS_ID).setValue(Long.toString(newID));
        Log.i(TAG,"new row inserted in Tasks table: " + task.getName() + " " + Schedule.convertToDbDatetime(task.getSchedule()));
    }

    private void insertTaskInFirebase(Task task) {
        DatabaseReference myTaskRef = CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(context, "insertTaskInFirebase"));
        myTaskRef.child(Integer.toString(task.getId())).setValue(task);
        Log.i(TAG,"Task added to Firebase");
    }


    /**
     * Deletes for this user; then, for a shared task (assigned id above 0), stamps a new
     * last-changed time, sets the deleted status and writes the shared copy.
     */
    protected void deleteTask(Task task) {
        deleteTaskForThisUser(task);
        if(task.getAssignedID()>0){
            task.setTimestampLastChanged(Schedule.createUTCTimestamp());
            StatusGT deletedStatus = StatusGT.getDeleted();
            task.setStatus(deletedStatus);
            writeSharedTask(task);
        }
    }


    /**
     * Firebase first, then the local soft delete, analytics and clearing the default notification;
     * the Firebase step also sets the passed task's status to 5 when it has a key.
     */
    private void deleteTaskForThisUser(Task task) {
        deleteTaskInFirebase(task);
        deleteTaskOnlyLocal(task.getId());
        Analytics.logEventDeleteTask();
        UserNotification.clearDefaulTaskNotif(task);
    }


    /**
     * Soft delete: status 5 and an empty notification id; the row, its keys and its schedule stay.
     */
    public void deleteTaskOnlyLocal(int taskID){
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(TASKS_STATUS, 5);
        row.put(TASKS_DEFAULT_NOTIFICATION, "");

        db.update(T_TASKS, row, TASKS_ID + "=" + taskID, null);
        Log.i(TAG, "row changed to deleted status in Tasks table, id " + Integer.toString(taskID));
    }

    /**
     * Without a Firebase key nothing is written. The status change to 5 is made on the caller's
     * task object.
     */
    private void deleteTaskInFirebase(Task task) {

        if (task.getFirebaseKey() == null) {
            Log.e(TAG, "CANT WRITE TO FIREBASE WITHOUT FIREBASE KEY");
            return;
        }

        DatabaseReference myTaskRef = CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(context, "deleteTaskInFIrebase"));
        DatabaseReference taskRef = myTaskRef.child(task.getFirebaseKey());

        task.setStatus(StatusGT.getStatusWithID(5));

        taskRef.setValue(task.asPOJO());
    }

    /**
     * Saves an edited task. The stored row is read first so completion is counted only on a change
     * into status 4; a task already done and saved again logs nothing. The notification is updated
     * from the old task to the new one and its push id kept. The id must have a row, since getTask
     * throws otherwise.
     */
    protected void updateTask(Task task) {

        Log.i(TAG, "Called updateTask");

        Task oldTask = getTask(task.getId());

        // If the user completed the task, then synchronize this activity
        if (task.getStatus().getId() == 4 && oldTask.getStatus().getId() != 4) {
            Analytics.logEventCompletedTaskMinutes(task);
            UserStatsStreak.processCompletedTask(task);
        }
        Analytics.logEventEditTask();

        UserNotification newNotif = UserNotification.updateDefaulTaskNotif(oldTask, task, context);
        task.setDefaultNotifPushID(newNotif.getNotificationPushID());

        // Stamped just before the writes, so local, Firebase and shared copies carry the same
        // time.
        task.setTimestampLastChanged(Schedule.createUTCTimestamp());
        updateTaskSimple(task);
    }

    /**
     * Writes without stamping a time: the shared copy first when the assigned id is above 0, then
     * the local row, then the user's Firebase node.
     */
    public void updateTaskSimple(Task task){
        if(task.getAssignedID()>0){
            writeSharedTask(task);
        }
        updateTaskOnlyLocal(task);
        updateTaskOnlyFirebase(task);
    }

    /**
     * Overwrites the editable columns and the notification id of the row with this id; the
     * Firebase key and created time stay.
     */
    public void updateTaskOnlyLocal(Task task){
        ContentValues row = new ContentValues();
        row.put(TASKS_NAME, task.getName());
        row.put(TASKS_GOAL, task.getGoalID());
        row.put(TASKS_DURATION, task.getDuration());
        row.put(TASKS_STATUS, task.getStatus().getId());
        row.put(TASKS_NOTES, task.getNotes());
        row.put(TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(task.getSchedule()));
        row.put(TASKS_SCHED_GRANULARITY, task.getSchedule().getGranularity());
        row.put(TASKS_TIMESTAMP_LAST_CHANGED, task.getTimestampLastChanged());
        row.put(TASKS_DEFAULT_NOTIFICATION, task.getDefaultNotifPushID());
        row.put(TASKS_REPEATING_ID, task.getRepeatingTaskID());
        row.put(TASKS_ASSIGNED_ID, task.getAssignedID());

        db = dbhelper.getWritableDatabase();
        db.update(T_TASKS, row, TASKS_ID + "=" + task.getId(), null);
        Log.i(TAG, "row updated from Tasks table, id " + Integer.toString(task.getId()));
    }

    /**
     * Replaces the task's child in the user's node with the POJO; a task without a key is skipped
     * with an error log.
     */
    public void updateTaskOnlyFirebase(Task task) {
        DatabaseReference myTaskRef = CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(context, "updateTaskOnlyFirebase"));

        if (task.getFirebaseKey() == null) {
            Log.e(TAG, "CANT WRITE TO FIREBASE WITHOUT FIREBASE KEY");
            return;
        }

        DatabaseReference taskRef = myTaskRef.child(task.getFirebaseKey());

        taskRef.setValue(task.asPOJO());
    }

    /**
     * Reads the row, deleted or not, and inserts it again through insertTask, which gives the copy
     * a new local id, Firebase key and default notification and keeps goal, status and assignee; a
     * shared original therefore also gets a shared copy.
     */
    public void copyTask(int taskID) {
        Task t = getTask(taskID);
        insertTask(t);
        Log.i(TAG,"row copied in Tasks table: " + t.getName());
        Analytics.logEventCopyTask();
    }

    /**
     * Same result codes as determineGoalConflict: 0 no row with that id, 4 another Firebase key,
     * and for the same key 1 equal user values, 2 local timestamp text later, 3 otherwise.
     */
    public int determineTaskConflict(Task syncedTask) {
        int currentStatus = 0;
        db = dbhelper.getReadableDatabase();
        Cursor taskCursor = db.query(T_TASKS, null, TASKS_ID + " = " + Integer.toString(syncedTask.getId()), null, null, null, null);

        if (taskCursor.getCount() == 0) {
            currentStatus = 0;
        } else
        {
            Task testTask = cursorToTask(taskCursor);
            if (testTask.getFirebaseKey().equals(syncedTask.getFirebaseKey()))
            {
                if (testTask.hasSameUserValuesAs(syncedTask))
                {
                    currentStatus = 1;
                } else if (testTask.getTimestampLastChanged().compareTo(syncedTask.getTimestampLastChanged()) > 0)
                { currentStatus = 2; }
                else { currentStatus = 3; }
            } else { currentStatus = 4;} // Another task holds the same local ID.
        }
        taskCursor.close();
        return currentStatus;
    }


    // Attached Tasks

    public void deleteAllTasksAttachedToGoal(int goalID, Boolean onlyForThisUser) {
        // Deletes every task the goal's general query returns, so already deleted ones are
        // skipped. With onlyForThisUser the shared copies are left alone; otherwise deleteTask
        // also marks shared tasks deleted in the shared node.
        Cursor tasksCursor = queryTasksForGoal(goalID);
        if (tasksCursor != null && tasksCursor.getCount() > 0 && tasksCursor.moveToFirst()) {
            do {
                Task currentTask = cursorToTaskFixedRow(tasksCursor);
                if (onlyForThisUser) { deleteTaskForThisUser(currentTask); } else { deleteTask(currentTask); }
            } while (tasksCursor.moveToNext());
        }
    }


/**
 * Copies a goal's non-deleted tasks into another goal. Each copy goes through insertTask with the
 * target goal and the NOT_SHARED assignee, so it gets its own id, Firebase key and notification.
 */
public void copyAllTasksAttachedToGoal(int currentGoalID, int copyToGoalID, int onlyTheseTasks) {
    String onlyAssignedStatement = "";
    // If onlyTheseTasks is 1 copy all tasks, if 2 copy only my tasks, otherwise copy both my and unassigned tasks
    if(onlyTheseTasks == 1){
        onlyAssignedStatement = "";
    }else if(onlyTheseTasks ==2){
        onlyAssignedStatement = " AND t." + TASKS_ASSIGNED_ID + " = 2";
    }else{
        onlyAssignedStatement = " AND ( t." + TASKS_ASSIGNED_ID + " = 2 OR t." + TASKS_ASSIGNED_ID + " = 1 ) ";
    }

    String orderByNullLast = "s." + STATUSES_RANK + " ASC, "
                    + "g." + GOALS_HOURS_PER_WEEK + " DESC, "
                    + "g." + GOALS_NAME + " ASC"; // Updated for v9 (hours-per-week)

    db = dbhelper.getReadableDatabase();

    String tasksQueryString = queryTasksGeneralQuery
            + " AND t." + TASKS_GOAL + " = " + Integer.toString(currentGoalID)
            + onlyAssignedStatement
            + " ORDER BY " + orderByNullLast;

    Cursor tasksCursor = db.rawQuery(tasksQueryString, null);

    if (tasksCursor != null && tasksCursor.getCount() > 0 && tasksCursor.moveToFirst()) {
        do {
            Task currentTask = cursorToTaskFixedRow(tasksCursor);

            // Changing goal and assignee on the read object is enough, since insertTask replaces
            // the id and key.
            currentTask.setGoalID(copyToGoalID);
            currentTask.setAssignedID(Collaborator.NOT_SHARED);

            insertTask(currentTask);
        } while (tasksCursor.moveToNext());
    }
    tasksCursor.close();
}

    // Filtering Query Functions

    // Where Clauses
    private String assembleWhereClause( List<Integer> fbyID, List<List<String>> IDList, List<String> whereArgs )
    {
        // Joins one condition per filter, each starting with " AND " so the result appends to the
        // general query; fbyID and IDList are matched by index, and an empty list gives "".
        // Example: one goal filter holding the name Health gives " AND g.goal_name IN ('Health')".
        String whereClause = "";

        for( int i = 0; i< fbyID.size(); i++)
        {
            Log.i(TAG,"assembleWhereClause entered while loop: " + Integer.toString(i));
            whereClause = whereClause.concat( " AND " + generateWhereClause(fbyID.get(i), IDList.get(i), whereArgs));
        }
        Log.i(TAG,"assembleWhereClause called with clause: " + whereClause);
        return whereClause;
    }

    /**
     * Builds one condition for a filter resource id. Duration matches any of the list's [low, high]
     * pairs, added to whereArgs, and no row without one. Schedule is delegated to
     * makeScheduleWhereClause. Status and goal become an IN list of quoted names.
     */
    private String generateWhereClause( int fbyID, List<String> IDList, List<String> whereArgs) {

        String intermediateA = "";
        String preparedQuery = "";
        String fbyRawStatement = "";
        // Maps each filter ID to its column
        SparseArray<String> fbyTableStrings = new SparseArray<String>();
        {
            fbyTableStrings.put(R.string.fby_status, "s." + STATUSES_NAME);
            fbyTableStrings.put(R.string.fby_goal, "g." + GOALS_NAME);
            fbyTableStrings.put(R.string.fby_duration, "t." + TASKS_DURATION);
        }
        fbyRawStatement = fbyTableStrings.get(fbyID);
        // Starting with 0 keeps the OR chain valid with no pairs and false on its own. Example:
        // ["0","30","60","120"] gives ( 0 OR t.task_duration BETWEEN ? AND ? OR t.task_duration
        // BETWEEN ? AND ? ) and adds 0, 30, 60 and 120 to whereArgs; an odd last value is dropped.
        if(fbyID == R.string.fby_duration){// If filtering by duration
            intermediateA = " ( 0 ";
            for (int j = 0; j + 1 < IDList.size(); j += 2) {
                intermediateA = intermediateA + " OR " + fbyRawStatement + " BETWEEN ? AND ? ";
                whereArgs.add(IDList.get(j));
                whereArgs.add(IDList.get(j + 1));
            }
            intermediateA = intermediateA + " ) ";
        }

        // For a schedule filter intermediateA is replaced; for duration the inner test skips the
        // IN list, so the BETWEEN clause built above is returned.
        if( fbyID == R.string.fby_schedule) // If filtering by scheduled
        {
            intermediateA = makeScheduleWhereClause(IDList);
        }else{

            if (fbyID != R.string.fby_duration && fbyID != R.string.fby_schedule) {
                preparedQuery = fbyRawStatement + " IN (";
                // IN (null) is never true, so a status or goal filter with nothing selected
                // empties the result.
                if( IDList.isEmpty() ){ //If no elements are selected for that filter
                    preparedQuery = preparedQuery.concat("null");
                 } else //If element(s) selected
                {
                    int j = 0; //index to add to preparedQuery
                    while( j < IDList.size() -1 )// for all elements make sure to add quotes
                    {
                        // Single quotes are doubled, so a name such as it's becomes 'it''s' and
                        // stays inside the literal.
                        preparedQuery = preparedQuery.concat("'" + String.valueOf(IDList.get(j)).replace("'", "''") + "', ");
                        j++;
                    }
                    preparedQuery = preparedQuery.concat("'" + String.valueOf(IDList.get(j)).replace("'", "''") + "'");
                }

                intermediateA = preparedQuery.concat(")"); // to account for array structure
            }
        }


        Log.i(TAG,"generateWhereClause called with clause: " + intermediateA);
        return intermediateA;

    }

    /**
     * Each selected window (current, past due, future) is ORed into one bracketed group. count
     * records how many windows have been added: the first one opens the bracket, later ones add "
     * OR ", and the bracket is closed only if count is above 0. With nothing selected, the result
     * matches no row.
     */
    private String makeScheduleWhereClause( List<String> IDList )
    {
        String scheduleClause = "";
        int count = 0;

        //Current Case
        String presentClause = "";

        // IDList holds resource ids as decimal strings, so each window is looked up by
        // Integer.toString of its resource id.
        if( IDList.contains(Integer.toString(R.string.sched_current)) ) // If current selected
        {
            count += 1;
            // Current means inside the present period of the task's own granularity: today for
            // time and day tasks, then this week, this month and this year; BETWEEN includes both
            // ends.
            String timeWindow = "( ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'time' "
                                    + "AND t." + TASKS_SCHED_DATETIME + " BETWEEN '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear()))
                    + "' AND '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'day' "
                    + "AND t." + TASKS_SCHED_DATETIME + " BETWEEN '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear())) + "' "
                    + "AND '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear())) + "')" + " OR ";
            // getWeekYear gives the week-based year, so a week that spans the turn of the year
            // gets the year its week number belongs to.
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'week' "
                    + "AND t." + TASKS_SCHED_DATETIME + " BETWEEN '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(Schedule.getThisWeek(),Schedule.makeCalendar().getWeekYear())) + "' "
                    + "AND '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(Schedule.getThisWeek(),Schedule.makeCalendar().getWeekYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'month' "
                    + "AND t." + TASKS_SCHED_DATETIME + " BETWEEN '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(Schedule.getThisMonth(),Schedule.getThisYear())) + "' "
                    + "AND '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(Schedule.getThisMonth(),Schedule.getThisYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'year' "
                    + "AND t." + TASKS_SCHED_DATETIME + " BETWEEN '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(Schedule.getThisYear())) + "' "
                    + "AND '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(Schedule.getThisYear())) + "')";
            timeWindow = timeWindow + " )";
            presentClause = timeWindow;
            scheduleClause = scheduleClause + " ( " + presentClause;
        } else
        {
            scheduleClause = scheduleClause + " ";
        }

        //Past Case
        if( IDList.contains(Integer.toString(R.string.sched_past_due)) )// If Pastdue selected
        {
            count += 1;

            // Past due means before now for time tasks and before the start of the present period
            // for the rest, so a day task for today is not yet past due.
            String timeWindow = "( ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'time' "
                    + "AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(new Schedule("time"))
                    + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'day' "
                    + "AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear())) +
                    "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'week' "
                    + "AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(Schedule.getThisWeek(),Schedule.makeCalendar().getWeekYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'month' "
                    + "AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(Schedule.getThisMonth(),Schedule.getThisYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'year' "
                    + "AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(Schedule.getThisYear())) + "')";
            timeWindow = timeWindow + " )";

            //Code accommodates whether current has also been called
            if( count > 1 ) // if we are running another section
            {
                scheduleClause = scheduleClause + " OR ";
            }
            else if(count == 1 ) //if this is our first section
            {
                // Assigning rather than appending drops the single space the current case's else
                // branch left.
                scheduleClause = " ( ";
            }
            // Past raises count a second time; later only whether count is above 1 matters, so
            // future still adds " OR " after it.
            count += 1;
            String pastClause = timeWindow;
            scheduleClause = scheduleClause + pastClause;
        }

        //Future/Active Case
        if( IDList.contains(Integer.toString(R.string.sched_future)) ) // if future selected
        {
            count += 1;
            // Future means after now for time tasks and after the last minute of the present
            // period for the rest.
            String timeWindow = "( ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'time' "
                    + "AND t." + TASKS_SCHED_DATETIME + " > '" + Schedule.convertToDbDatetime(new Schedule("time"))
                    + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'day' "
                    + "AND t." + TASKS_SCHED_DATETIME + " > '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(Schedule.getThisDayOfYear(),Schedule.getThisYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'week' "
                    + "AND t." + TASKS_SCHED_DATETIME + " > '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(Schedule.getThisWeek(),Schedule.makeCalendar().getWeekYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'month' "
                    + "AND t." + TASKS_SCHED_DATETIME + " > '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(Schedule.getThisMonth(),Schedule.getThisYear())) + "')" + " OR ";
            timeWindow = timeWindow + "(t." + TASKS_SCHED_GRANULARITY + " = 'year' "
                    + "AND t." + TASKS_SCHED_DATETIME + " > '" + Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(Schedule.getThisYear())) + "')";
            timeWindow = timeWindow + " )";

            //Code accommodates whether current or past have also been called
            if(count > 1 ) // if we are running another section
            {
                scheduleClause = scheduleClause + " OR ";
            }
            else if(count ==1 ) //if this is our first section
            {
                scheduleClause = " ( ";
            }
            String futureClause = timeWindow;
            scheduleClause = scheduleClause + futureClause;
        }

        // close the opening bracket if any section was added
        if( count > 0) {
            // Example: current and future selected give " ( (current window) OR (future window) )
            // ".
            scheduleClause = scheduleClause + " ) ";
        } else {
            scheduleClause = " 0 "; // matches no row, as an empty status or goal filter does
        }

        return scheduleClause;
    }

    // Order By Clauses
    /**
     * Builds the ORDER BY clause for the chosen sort type; sorting by status adds the goal order,
     * any other sort adds the status rank.
     */
    private String assembleOrderByClause( int sortType )
    {
        //Create sortable case to instruction map
        SparseArray<String> sbyInstructionStrings = new SparseArray<String>();
        {
            // Goal and status columns are left unqualified; each name exists in only one joined
            // table, so SQLite resolves it. Example: sby_duration gives " ORDER BY t.task_duration
            // ASC , status_rank ASC".
            sbyInstructionStrings.put(R.string.sby_status, "s." + STATUSES_RANK + " ASC ");
            sbyInstructionStrings.put(R.string.sby_goal, GOALS_HOURS_PER_WEEK + " DESC, " + GOALS_NAME + " ASC"); // Updated for v9 (hours-per-week)
            sbyInstructionStrings.put(R.string.sby_schedule, "t." + TASKS_SCHED_DATETIME + " ASC");
            sbyInstructionStrings.put(R.string.sby_duration, "t." + TASKS_DURATION + " ASC ");
        }
        String orderByClause = " ORDER BY " + sbyInstructionStrings.get(sortType);
        if( sortType == R.string.sby_status ) // If sorting by status, also sort by goal
        {
            orderByClause = orderByClause.concat(", " + GOALS_HOURS_PER_WEEK + " DESC, " + GOALS_NAME + " ASC"); // Updated for v9 (hours-per-week)
        } else // If not sorted by status, also sort by status
        {
            if( sortType != R.string.sby_status )
            {
                orderByClause = orderByClause.concat(", " + STATUSES_RANK + " ASC");
            }
        }
        return orderByClause;
    }

    //---------------------------------------------------------------------------------------------
    // REPEATING TASKS
    //---------------------------------------------------------------------------------------------

    public int insertRepeatingTask(RepeatingTask task, int goalID) {
        // Creates the repeating set locally and in the user's Firebase node under a new push key,
        // and returns the local id. For a shared goal the set also goes to the shared node, and
        // writeSharedRepeatingTask leaves the passed object's id at -1, so callers should rely on
        // the returned id.
        ContentValues row = new ContentValues();
        row.put(REPEATING_TASKS_TYPE, task.getType());
        row.put(REPEATING_TASKS_COUNT, task.getCount());
        row.put(REPEATING_TASKS_FREQ, task.getFrequency());
        row.put(REPEATING_TASKS_UNTIL_TYPE, task.getUntilType());
        row.put(REPEATING_TASKS_UNTIL_VALUE, task.getUntilValue());
        row.put(REPEATING_TASKS_START_DATETIME, task.getDatetime());
        row.put(REPEATING_TASKS_START_GRANULARITY, task.getGranularity());
        row.put(REPEATING_TASKS_MONTHLY_TYPE, task.getMonthlyType());

        DatabaseReference myTaskRef = CloudSyncManager.getNewRepeatingTaskRef(User.getCurrentUserKey(context, "insertRepeatingTask"));
        row.put(REPEATING_TASKS_FIREBASE_KEY, myTaskRef.getKey());
        task.setFirebaseKey(myTaskRef.getKey());

        db = dbhelper.getWritableDatabase();
        int insertId = (int) db.insert(T_REPEATING_TASKS, null, row);
        task.setId(insertId);
        Log.i(TAG,"new row inserted in RepeatingTasks table: ");
        myTaskRef.setValue(task.asPOJO());

        Analytics.logEventNewRepeatingTask();

        Goal currentGoal = Goal.getfromID(goalID);
        if(Goal.IS_SHARED == currentGoal.getIs_shared()){
            writeSharedRepeatingTask(task, currentGoal.getFirebaseKey());
        }

        return insertId;
    }

    /**
     * A clean join always inserts. A rejoin looks the repeating task up by Firebase key: it updates
     * that row if found and inserts otherwise.
     */
    public int importRepeatingTask(RepeatingTask task, Boolean cleanJoin) {
        ContentValues row = new ContentValues();
        row.put(REPEATING_TASKS_TYPE, task.getType());
        row.put(REPEATING_TASKS_COUNT, task.getCount());
        row.put(REPEATING_TASKS_FREQ, task.getFrequency());
        row.put(REPEATING_TASKS_UNTIL_TYPE, task.getUntilType());
        row.put(REPEATING_TASKS_UNTIL_VALUE, task.getUntilValue());
        row.put(REPEATING_TASKS_START_DATETIME, task.getDatetime());
        row.put(REPEATING_TASKS_START_GRANULARITY, task.getGranularity());
        row.put(REPEATING_TASKS_MONTHLY_TYPE, task.getMonthlyType());
        row.put(REPEATING_TASKS_FIREBASE_KEY, task.getFirebaseKey());

        db = dbhelper.getWritableDatabase();

        // When cleanJoin is true, insert a new row -- otherwise this is a rejoin and the local entry is updated if it exists
        int insertedId = 0;
        RepeatingTask matchedTask = cleanJoin ? null : getRepeatingTaskFromFBKey(task.getFirebaseKey());
        if (matchedTask == null) {
            long insertID = db.insert(T_REPEATING_TASKS, null, row);
            insertedId = (int) insertID;
            Log.i(TAG,"new row inserted in RepeatingTasks table: ");
        } else {
            insertedId = matchedTask.getId();
            db.update(T_REPEATING_TASKS, row, REPEATING_TASKS_ID + "=" + insertedId, null);
            Log.i(TAG,"row updated in RepeatingTasks table: ");
        }

        // The local id, whether new or matched, goes onto the object and into the user's Firebase
        // copy.
        task.setId(insertedId);

        DatabaseReference myTaskRef = CloudSyncManager.getUsersRepeatingTasksRef(User.getCurrentUserKey(context, "importRepeatingTask"));
        myTaskRef.child(task.getFirebaseKey()).setValue(task.asPOJO());

        // Logged for every import, whether a row was inserted or updated.
        Analytics.logEventNewRepeatingTask();

        return insertedId;
    }

    /**
     * Restores a set from Firebase without writing back, keeping a non-zero id; the insert result
     * is not returned.
     */
    protected void insertRepeatingTaskOnlyLocal(RepeatingTask task) {
        ContentValues row = new ContentValues();
        if (task.getId() != 0) { row.put(REPEATING_TASKS_ID, task.getId()); }
        row.put(REPEATING_TASKS_TYPE, task.getType());
        row.put(REPEATING_TASKS_COUNT, task.getCount());
        row.put(REPEATING_TASKS_FREQ, task.getFrequency());
        row.put(REPEATING_TASKS_UNTIL_TYPE, task.getUntilType());
        row.put(REPEATING_TASKS_UNTIL_VALUE, task.getUntilValue());
        row.put(REPEATING_TASKS_START_DATETIME, task.getDatetime());
        row.put(REPEATING_TASKS_START_GRANULARITY, task.getGranularity());
        row.put(REPEATING_TASKS_MONTHLY_TYPE, task.getMonthlyType());
        row.put(REPEATING_TASKS_FIREBASE_KEY, task.getFirebaseKey());

        db = dbhelper.getWritableDatabase();
        db.insert(T_REPEATING_TASKS, null, row);
        Log.i(TAG,"new row inserted locally in RepeatingTasks table: ");
    }

    /**
     * Needs a Firebase key; inserts with an SQLite-chosen id and writes that id as text under the
     * set's _id child in the user's node.
     */
    public void insertRepeatingTaskWithConflict(RepeatingTask task) {
        if (task.getFirebaseKey() == null) {
            Log.e(TAG, "CANT WRITE TO FIREBASE WITHOUT FIREBASE KEY");
            return;
        }

        ContentValues row = new ContentValues();
        row.put(REPEATING_TASKS_TYPE, task.getType());
        row.put(REPEATING_TASKS_COUNT, task.getCount());
        row.put(REPEATING_TASKS_FREQ, task.getFrequency());
        row.put(REPEATING_TASKS_UNTIL_TYPE, task.getUntilType());
        row.put(REPEATING_TASKS_UNTIL_VALUE, task.getUntilValue());
        row.put(REPEATING_TASKS_START_DATETIME, task.getDatetime());
        row.put(REPEATING_TASKS_START_GRANULARITY, task.getGranularity());
        row.put(REPEATING_TASKS_MONTHLY_TYPE, task.getMonthlyType());
        row.put(REPEATING_TASKS_FIREBASE_KEY, task.getFirebaseKey());

        db = dbhelper.getWritableDatabase();
        long newID = db.insert(T_REPEATING_TASKS, null, row);

        DatabaseReference myTaskRef = CloudSyncManager.getUsersRepeatingTasksRef(User.getCurrentUserKey(context, "insertRepeatingTaskWithConflict"));
        myTaskRef.child(task.getFirebaseKey()).child(REPEATING_TASKS_ID).setValue(Long.toString(newID));
    }

    /**
     * Id 0 means no repeating set and gives an empty RepeatingTask without querying; an id with no
     * row also gives an empty one, through cursorToRepeatingTask.
     */
    public RepeatingTask getRepeatingTask(int id) {
        Log.i(TAG, "getRepeatingTask called on id: " + Integer.toString(id));
        RepeatingTask task;

        if (id == 0) {
            task = new RepeatingTask();
        } else {
            db = dbhelper.getReadableDatabase();
            Cursor taskCursor = db.query(T_REPEATING_TASKS, null, REPEATING_TASKS_ID + " = " + Integer.toString(id), null, null, null, null);
            task = cursorToRepeatingTask(taskCursor);
            taskCursor.close();
        }
        return task;
    }

    /**
     * Null when no set has the key.
     */
    protected RepeatingTask getRepeatingTaskFromFBKey(String firebaseKey) {
        Log.i(TAG, "getRepeatingTaskFromFBKey called on key: " + firebaseKey);
        db = dbhelper.getReadableDatabase();

        RepeatingTask task = null;

        Cursor taskCursor = db.query(T_REPEATING_TASKS, null, REPEATING_TASKS_FIREBASE_KEY + " = ?", new String[]{String.valueOf(firebaseKey)}, null, null, null);
        if (taskCursor.getCount() > 0) {
            task = cursorToRepeatingTask(taskCursor);
        }
        taskCursor.close();
        return task;
    }

    /**
     * Unlike the other converters this always moves to row 0, so it suits single-row lookups only;
     * loops use cursorToRepeatingTaskFixedRow.
     */
    public RepeatingTask cursorToRepeatingTask(Cursor cursor) {
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            return cursorToRepeatingTaskFixedRow(cursor);
        }
        Log.e(TAG, "UNABLE TO FIND REPEATING TASK");
        return new RepeatingTask();
    }

    /**
     * Reads the current row; the start datetime and granularity become a Schedule.
     */
    public RepeatingTask cursorToRepeatingTaskFixedRow(Cursor cursor) {

        int id = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_ID));
        int type = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_TYPE));
        int count = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_COUNT));
        int frequency = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_FREQ));
        int untilType = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_UNTIL_TYPE));
        String untilValue = cursor.getString(cursor.getColumnIndex(REPEATING_TASKS_UNTIL_VALUE));
        String datetime = cursor.getString(cursor.getColumnIndex(REPEATING_TASKS_START_DATETIME));
        String granularity = cursor.getString(cursor.getColumnIndex(REPEATING_TASKS_START_GRANULARITY));
        int monthlyType = cursor.getInt(cursor.getColumnIndex(REPEATING_TASKS_MONTHLY_TYPE));
        String firebaseKey = cursor.getString(cursor.getColumnIndex(REPEATING_TASKS_FIREBASE_KEY));

        Schedule scheduleWithDatetime = new Schedule(datetime, granularity);

        RepeatingTask repeatingTask = new RepeatingTask(id, type, count, frequency, untilType, untilValue, scheduleWithDatetime, monthlyType, firebaseKey);

        return repeatingTask;
    }

    /**
     * Only codes 0, 1 and 4 occur: repeating sets have no timestamp columns, so a matching key
     * counts as equal whatever the values.
     */
    public int determineRepeatingTaskConflict(RepeatingTask syncedTask) {
        int currentStatus = 0;
        db = dbhelper.getReadableDatabase();
        Cursor taskCursor = db.query(T_REPEATING_TASKS, null, REPEATING_TASKS_ID + " = " + Integer.toString(syncedTask.getId()), null, null, null, null);

        if (taskCursor.getCount() == 0) {
            currentStatus = 0;
        } else
        {
            RepeatingTask testTask = cursorToRepeatingTask(taskCursor);
            if (testTask.getFirebaseKey().equals(syncedTask.getFirebaseKey()))
            {
                currentStatus = 1;
            } else { currentStatus = 4;} // Another repeating task holds the same local ID.
        }
        taskCursor.close();
        return currentStatus;
    }

    /**
     * Deletes every non-deleted occurrence of the set; the repeating_tasks row itself stays.
     */
    public void deleteRepeatingTasksAll(int repeatID) {
        String advacedQuery = "";
        deleteRepeatingTasksHelper(repeatID,advacedQuery);
    }

    /**
     * Deletes occurrences at or after sched, so the one at sched goes too and earlier ones stay.
     */
    public void deleteRepeatingTasksFuture(int repeatID, Schedule sched) {
        String advacedQuery = " AND t." + TASKS_SCHED_DATETIME + " >= '" + Schedule.convertToDbDatetime(sched) + "'";

        deleteRepeatingTasksHelper(repeatID,advacedQuery);
    }

    /**
     * advacedQuery must start with " AND". Each match goes through deleteTask, so Firebase, its
     * notification and any shared copy are updated. An empty result skips the loop, since an empty
     * cursor reports isAfterLast as true.
     */
    public void deleteRepeatingTasksHelper(int repeatID, String advacedQuery) {
        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_REPEATING_ID + " = " + Integer.toString(repeatID) + advacedQuery;

        db = dbhelper.getReadableDatabase();
        Cursor i = db.rawQuery(tasksQueryString, null);
        Log.e(TAG, "repeat delete query: " + tasksQueryString);
        try {
            i.moveToFirst();
            while (!i.isAfterLast()) {
                Task oldTask = cursorToTaskFixedRow(i);
                deleteTask(oldTask);
                i.moveToNext();
            }
        } finally {
            if (i != null) {
                i.close();
            }
        }
    }

    /**
     * Splits a series: occurrences strictly before sched move to newRepeatID through updateTask,
     * and those at or after sched keep repeatID. Example: set 7, sched at the third occurrence,
     * new id 9 leaves the first two in set 9 and the rest in set 7.
     */
    public void updateRepeatingTasksBefore(int repeatID, int newRepeatID, Schedule sched) {
        String advacedQuery = " AND t." + TASKS_SCHED_DATETIME + " < '" + Schedule.convertToDbDatetime(sched) + "'";
        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_REPEATING_ID + " = " + Integer.toString(repeatID) + advacedQuery;

        db = dbhelper.getReadableDatabase();
        Cursor i = db.rawQuery(tasksQueryString, null);
        try {
            i.moveToFirst();
            while (!i.isAfterLast()) {
                Task oldTask = cursorToTaskFixedRow(i);
                oldTask.setRepeatingTaskID(newRepeatID);
                updateTask(oldTask);
                i.moveToNext();
            }
        } finally {
            if (i != null) {
                i.close();
            }
        }
    }

    /**
     * Applies the edit to every non-deleted occurrence of the set.
     */
    public void updateOnlyChangedFieldsAll(Task oldTask, Task newTask) {
        String advacedQuery = "";
        updateOnlyChangedFields(oldTask, newTask, advacedQuery);
    }

    /**
     * Both branches start the range at the earlier of the two schedules: moving an occurrence from
     * Wednesday to Monday updates from Monday on, and moving it from Monday to Wednesday also
     * updates from Monday on.
     */
    public void updateOnlyChangedFieldsFuture(Task oldTask, Task newTask) {
        Boolean comparison = oldTask.getSchedule().isAfter(newTask.getSchedule());
        String advacedQuery = "";
        if(comparison){
            //This is for pulling similar tasks forward if the repeat is updated to earlier
            advacedQuery = " AND t." + TASKS_SCHED_DATETIME + " >= '" + Schedule.convertToDbDatetime(newTask.getSchedule()) + "'";
        } else {
            //for pulling similar tasks later
            advacedQuery = " AND t." + TASKS_SCHED_DATETIME + " >= '" + Schedule.convertToDbDatetime(oldTask.getSchedule()) + "'";
        }

        updateOnlyChangedFields(oldTask, newTask, advacedQuery);
    }

    /**
     * Each changed field causes one pass over all matching occurrences, ordered by schedule, read
     * afresh so that an earlier pass's change stays. Every pass goes through updateTask, so
     * timestamps, notifications and shared copies are refreshed each time.
     */
    private void updateOnlyChangedFields(Task oldTask, Task newTask, String advacedQuery) {

        // Occurrences are found by the new task's repeating id and ordered by datetime, so the
        // last row is the latest occurrence. Schedule changes are not copied to the occurrences
        // here.
        String tasksQueryString = queryTasksGeneralQuery
                + " AND t." + TASKS_REPEATING_ID + " = " + Integer.toString(newTask.getRepeatingTaskID()) + advacedQuery + " ORDER BY t." + TASKS_SCHED_DATETIME + " ASC";
        db = dbhelper.getReadableDatabase();
        Cursor i = db.rawQuery(tasksQueryString, null);

        try {

            if (!oldTask.getName().equals(newTask.getName())) {
                i.moveToFirst();
                while (!i.isAfterLast()) {
                    Task oldChildTask = cursorToTaskFixedRow(i);
                    oldChildTask.setName(newTask.getName());
                    if(i.isLast()){
                        // The latest occurrence gets a fixed marker appended to its name.
                        oldChildTask.setName(oldChildTask.getName() + " \uD83D\uDD02");}
                    updateTask(oldChildTask);
                    i.moveToNext();
                }
            }

            if (oldTask.getGoalID() != newTask.getGoalID()) {
                // Closing and rerunning the query gives a cursor over the rows as the previous
                // pass left them.
                i.close();
                i = db.rawQuery(tasksQueryString, null);
                i.moveToFirst();
                while (!i.isAfterLast()) {
                    Task oldChildTask = cursorToTaskFixedRow(i);
                    oldChildTask.setGoalID(newTask.getGoalID());
                    updateTask(oldChildTask);
                    i.moveToNext();
                }
            }

            if (oldTask.getDuration() != newTask.getDuration()) {
                i.close();
                i = db.rawQuery(tasksQueryString, null);
                i.moveToFirst();
                while (!i.isAfterLast()) {
                    Task oldChildTask = cursorToTaskFixedRow(i);
                    oldChildTask.setDuration(newTask.getDuration());
                    updateTask(oldChildTask);
                    i.moveToNext();
                }
            }

            if (oldTask.getStatus().getId() != newTask.getStatus().getId()) {
                i.close();
                i = db.rawQuery(tasksQueryString, null);
                i.moveToFirst();
                while (!i.isAfterLast()) {
                    Task oldChildTask = cursorToTaskFixedRow(i);
                    oldChildTask.setStatus(newTask.getStatus());
                    updateTask(oldChildTask);
                    i.moveToNext();
                }
            }

            if (!oldTask.getNotes().equals(newTask.getNotes())) {
                i.close();
                i = db.rawQuery(tasksQueryString, null);
                i.moveToFirst();
                while (!i.isAfterLast()) {
                    Task oldChildTask = cursorToTaskFixedRow(i);
                    oldChildTask.setNotes(newTask.getNotes());
                    if(i.isLast()){
                        // The latest occurrence gets the last_repeating_task_note text in front of
                        // its notes.
                        oldChildTask.setNotes(GoalsAndTasksApp.getContext().getString(R.string.last_repeating_task_note) + oldChildTask.getNotes());}
                    updateTask(oldChildTask);
                    i.moveToNext();
                }
            }

        } finally {
            if (i != null) {
                i.close();
            }
        }

    }


    // COLLABORATOR Functions

    public void checkCollabStarterDataHasBeenAdded(){
        // Uses db as earlier calls left it. Looks for the row with the ASSIGNED_TO_ME id; when it
        // is absent, setUpCollabStarterData runs, which inserts only into an empty table.
        String queryString = "_id = " + Integer.toString(Collaborator.ASSIGNED_TO_ME);
        Cursor proCollabCursor = db.query(T_COLLABORATORS, null, queryString, null, null, null, null);
        if (proCollabCursor.getCount() < 1){
            setUpCollabStarterData();
        }
        proCollabCursor.close();
    }

    /**
     * In an empty table the unassigned collaborator is inserted first and the user second, so they
     * get ids 1 and 2, the values the assigned-id column uses for unassigned and the user. Both
     * also go to Firebase through insertCollaborator.
     */
    public void setUpCollabStarterData(){
        db = dbhelper.getReadableDatabase();
        String collabQueryString = "SELECT * FROM " + T_COLLABORATORS;
        Cursor alreadySetUpCursor = db.rawQuery(collabQueryString, null);
        if(alreadySetUpCursor.getCount() == 0)
        {
            insertCollaborator(Collaborator.getUnassigned());
            insertCollaborator(Collaborator.getMe());
        }
        alreadySetUpCursor.close();
    }

    /**
     * Without a created time, both timestamps become now. A new push key replaces any Firebase key
     * the collaborator had, the insert gives the id, and the collaborator is then written under
     * the user's node. Returns the local id, or -1 if the insert fails.
     */
    protected int insertCollaborator(Collaborator collab) {
        ContentValues row = new ContentValues();

        row.put(COLLABORATORS_EMAIL, collab.getEmail());
        row.put(COLLABORATORS_NICKNAME, collab.getNickname());
        row.put(COLLABORATORS_USER_FIREBASE_KEY, collab.getUserFirebaseKey());

        if(collab.getTimestampCreated() == null){
           String timestamp = Schedule.createUTCTimestamp();
            row.put(COLLABORATORS_TIMESTAMP_CREATED, timestamp);
            row.put(COLLABORATORS_TIMESTAMP_LAST_CHANGED, timestamp);
        } else {
            row.put(COLLABORATORS_TIMESTAMP_CREATED, collab.getTimestampCreated());
            row.put(COLLABORATORS_TIMESTAMP_LAST_CHANGED, collab.getTimestampLastChanged());
        }

        DatabaseReference myCollaboratorRef = CloudSyncManager.getNewCollaboratorRef(User.getCurrentUserKey(context,"insertCollaborator"));
        row.put(COLLABORATORS_FIREBASE_KEY, myCollaboratorRef.getKey());
        collab.setFirebaseKey(myCollaboratorRef.getKey());

        db = dbhelper.getWritableDatabase();
        int collabID = (int)db.insert(T_COLLABORATORS, null, row);
        collab.setId(collabID);
        Log.i(TAG, "new row inserted in T_COLLABORATORS table: " + collab.getEmail());
        myCollaboratorRef.setValue(collab);

        return collabID;
    }

    /**
     * Restores a collaborator from Firebase without writing back, keeping a non-zero id.
     */
    protected void insertCollaboratorOnlyLocal(Collaborator collab) {
        ContentValues row = new ContentValues();

        if(collab.getId() != 0){row.put(COLLABORATORS_ID, collab.getId());}
        row.put(COLLABORATORS_EMAIL, collab.getEmail());
        row.put(COLLABORATORS_USER_FIREBASE_KEY, collab.getUserFirebaseKey());
        row.put(COLLABORATORS_NICKNAME, collab.getNickname());
        row.put(COLLABORATORS_FIREBASE_KEY, collab.getFirebaseKey());
        row.put(COLLABORATORS_TIMESTAMP_CREATED, collab.getTimestampCreated());
        row.put(COLLABORATORS_TIMESTAMP_LAST_CHANGED, collab.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        db.insert(T_COLLABORATORS, null, row);
        Log.i(TAG, "new row inserted in Collab table: ");
    }

    // Matches by user key, then by email. When cleanJoin is true, a differing local collaborator is updated with the imported values.
    protected int importCollaborator(Collaborator collab,  Boolean cleanJoin) {
        // Returns a matched id without changing timestamps. A new collaborator gets fresh
        // timestamps and goes through insertCollaborator, which generates its own Firebase key and
        // replaces any key the caller set.
        Log.i(TAG, "importCollaborator");

        Collaborator matchCollabFromUserKey = getCollaboratorFromUserKey(collab.getUserFirebaseKey());
        Collaborator matchedCollab = matchCollabFromUserKey;

        if(matchCollabFromUserKey == null)
        {
            matchedCollab = getCollaboratorFromEmail(collab.getEmail());
        }

        if (matchedCollab != null) {
            if (!matchedCollab.hasSameUserValuesAs(collab) && cleanJoin) {
                matchedCollab.setUserFirebaseKey(collab.getUserFirebaseKey());
                matchedCollab.setEmail(collab.getEmail());
                matchedCollab.setNickname(collab.getNickname());
                updateCollaborator(matchedCollab);
            }
            return matchedCollab.getId();
        }
        else
        {
            String timestamp = Schedule.createUTCTimestamp();
            collab.setTimestampCreated(timestamp);
            collab.setTimestampLastChanged(timestamp);
            int collabID = insertCollaborator(collab);
            return collabID;
        }
    }

    /**
     * Id 0 or an id with no row gives an empty Collaborator rather than null.
     */
    protected Collaborator getCollaborator(int id) {
        Collaborator c;

        Log.i(TAG, "getCollaborator called on id: " + Integer.toString(id));
        if (id == 0) {
            c = new Collaborator();
        } else {
            String queryString = COLLABORATORS_ID + " = " + Integer.toString(id);

            db = dbhelper.getReadableDatabase();
            Cursor thisCollabCursor = db.query(T_COLLABORATORS, null, queryString, null, null, null, null);

            if (thisCollabCursor.getCount() < 1){
                Log.e(TAG, "No such collaborator with id: " + Integer.toString(id));
                c = new Collaborator();
            } else {
                c = cursorToCollaborator(thisCollabCursor);
            }
            thisCollabCursor.close();
        }
        return c;
    }

    /**
     * Exact match through a bound argument, case-sensitive under SQLite's default collation; null
     * or empty email returns null without querying, and the first match wins.
     */
    protected Collaborator getCollaboratorFromEmail(String inviteeEmail) {

        Collaborator returnCollab = null;

        Log.i(TAG, "getCollaboratorFromEmail called on email: " + inviteeEmail);

        if (inviteeEmail == null || inviteeEmail.equals("")) {
            Log.e(TAG, "Attempt to find collaborator with no email address");
            return null;
        } else {
            db = dbhelper.getReadableDatabase();
            String queryString = COLLABORATORS_EMAIL + " = ?";
            Cursor goalCursor = db.query(T_COLLABORATORS, null, queryString, new String[]{inviteeEmail}, null, null, null);
            if (goalCursor.getCount() > 0) {
                returnCollab = cursorToCollaborator(goalCursor);
            }
            goalCursor.close();
            return returnCollab;
        }
    }

    /**
     * Null for a null or empty key, or when no row matches.
     */
    protected Collaborator getCollaboratorFromUserKey(String userFirebaseKey) {

        Collaborator returnCollab = null;

        Log.i(TAG, "getCollaboratorFromEmail called on key: " + userFirebaseKey);

        if (userFirebaseKey != null && !userFirebaseKey.equals("")) {
            db = dbhelper.getReadableDatabase();
            String queryString = COLLABORATORS_USER_FIREBASE_KEY + " = ?";
            Cursor goalCursor = db.query(T_COLLABORATORS, null, queryString, new String[]{userFirebaseKey}, null, null, null);
            if (goalCursor.getCount() > 0) {
                returnCollab = cursorToCollaborator(goalCursor);
            }
            goalCursor.close();
        }

        return returnCollab;
    }

    /**
     * Differs from getCollaboratorFromUserKey on empty input: a null or empty key gives
     * Collaborator.getUnassigned(), while a key with no row gives null.
     */
    protected Collaborator getCollaboratorFromUserFBKey(String userFirebaseKey) {
        Collaborator returnCollab;

        Log.i(TAG, "getCollaboratorFromFBKey called on email: " + userFirebaseKey);
        if( userFirebaseKey == null || userFirebaseKey.equals("")){
            returnCollab = Collaborator.getUnassigned();
            return returnCollab;
        } else {
            db = dbhelper.getReadableDatabase();
            String queryString = COLLABORATORS_USER_FIREBASE_KEY + " = ?";
            Cursor collabCursor = db.query(T_COLLABORATORS, null, queryString, new String[]{userFirebaseKey}, null, null, null);
            if (collabCursor.getCount() > 0) {
                returnCollab = cursorToCollaborator(collabCursor);
            } else {
                returnCollab = null;
            }
            collabCursor.close();
            return returnCollab;
        }
    }

    /**
     * Moves to row 0 only if the cursor has not moved yet, then reads with
     * cursorToCollaboratorFixedRow.
     */
    private Collaborator cursorToCollaborator(Cursor cursor) {
        if (cursor.isBeforeFirst()) { cursor.moveToFirst(); }
        Log.d(TAG, "POSITION: " + Integer.toString(cursor.getPosition()));
        return cursorToCollaboratorFixedRow(cursor);
    }

    /**
     * Reads the current row by column name; works on SELECT * cursors of the collaborators table
     * and on the member joins, whose collaborator columns carry collab_ names.
     */
    public Collaborator cursorToCollaboratorFixedRow(Cursor cursor) {

        int collabID = cursor.getInt(cursor.getColumnIndex(COLLABORATORS_ID));
        String email = cursor.getString(cursor.getColumnIndex(COLLABORATORS_EMAIL));
        String userFBKey = cursor.getString(cursor.getColumnIndex(COLLABORATORS_USER_FIREBASE_KEY));
        String nickname = cursor.getString(cursor.getColumnIndex(COLLABORATORS_NICKNAME));
        String firebaseKey = cursor.getString(cursor.getColumnIndex(COLLABORATORS_FIREBASE_KEY));
        String timestampCreated = cursor.getString(cursor.getColumnIndex(COLLABORATORS_TIMESTAMP_CREATED));
        String timestampLastChanged = cursor.getString(cursor.getColumnIndex(COLLABORATORS_TIMESTAMP_LAST_CHANGED));

        Collaborator c = new Collaborator(collabID, nickname, email, userFBKey, firebaseKey, timestampCreated, timestampLastChanged);

        return c;
    }

    /**
     * Stamps now, then writes locally and to Firebase; the analytics event logged is the goal-edit
     * one.
     */
    protected void updateCollaborator(Collaborator c) {
        Log.i(TAG,"called: updateGoal");
        // Set the user update time. Note this needs to happen before calling change function.
        c.setTimestampLastChanged(Schedule.createUTCTimestamp());

        updateCollaboratorOnlyLocal(c);
        updateCollaboratorOnlyFirebase(c);
        Analytics.logEventEditGoal();
    }

    /**
     * Updates email, user key, nickname and last-changed; the Firebase key and created time stay.
     */
    protected void updateCollaboratorOnlyLocal(Collaborator c) {
        Log.i(TAG,"called: updateGoalOnlyLocal");
        ContentValues row = new ContentValues();

        row.put(COLLABORATORS_EMAIL, c.getEmail());
        row.put(COLLABORATORS_USER_FIREBASE_KEY, c.getUserFirebaseKey());
        row.put(COLLABORATORS_NICKNAME, c.getNickname());
        row.put(COLLABORATORS_TIMESTAMP_LAST_CHANGED, c.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        db.update(T_COLLABORATORS, row, COLLABORATORS_ID + "=" + c.getId(), null);
    }

    /**
     * Replaces the collaborator's child under the user's collaborators node.
     */
    protected void updateCollaboratorOnlyFirebase(Collaborator c){
        Log.i(TAG,"called: updateCollaboratorOnlyFirebase");
        DatabaseReference myGoalRef = CloudSyncManager.getUsersCollaboratorsRef(User.getCurrentUserKey(context, "updateCollaboratorOnlyFirebase"));
        myGoalRef.child(c.getFirebaseKey()).setValue(c);
    }

    /**
     * Codes as in determineGoalConflict, keyed on the collaborator's local id.
     */
    int determineCollabConflict(Collaborator collab) {
        Log.i(TAG,"determineCollabConflict called on id: " + Integer.toString(collab.getId()));
        int currentStatus = 0;
        db = dbhelper.getReadableDatabase();
        String queryString = COLLABORATORS_ID + " = " + Integer.toString(collab.getId());
        Cursor collabCursor = db.query(T_COLLABORATORS, null, queryString, null, null, null, null);

        if (collabCursor.getCount() == 0) {
            currentStatus = 0;
        } else
        {
            Collaborator testCollab = cursorToCollaborator(collabCursor);

            if (testCollab.getFirebaseKey().equals(collab.getFirebaseKey())) // Same Firebase Key
            {
                if (testCollab.hasSameUserValuesAs(collab)) { currentStatus = 1; }
                else if (testCollab.getTimestampLastChanged() == null || collab.getTimestampLastChanged() == null)               { currentStatus = 3; }  // Assumes the server is correct if the timestamp is missing
                else if (testCollab.getTimestampLastChanged().compareTo(collab.getTimestampLastChanged()) > 0)                   { currentStatus = 2; }
                else                                                                                    { currentStatus = 3; }
            }
            else { currentStatus = 4; } // Another collaborator holds the same local ID.
        }
        collabCursor.close();
        return currentStatus;
    }

    /**
     * Needs a Firebase key; inserts with a new id and writes that id as text under the
     * collaborator's _id child.
     */
    void insertCollaboratorWithConflict(Collaborator collab) {

        if (collab.getFirebaseKey() == null) {
            Log.e(TAG, "CANT WRITE TO FIREBASE WITHOUT FIREBASE KEY");
            return;
        }

        ContentValues row = new ContentValues();
        row.put(COLLABORATORS_EMAIL, collab.getEmail());
        row.put(COLLABORATORS_NICKNAME, collab.getNickname());
        row.put(COLLABORATORS_USER_FIREBASE_KEY, collab.getUserFirebaseKey());
        row.put(COLLABORATORS_FIREBASE_KEY, collab.getFirebaseKey());
        row.put(COLLABORATORS_TIMESTAMP_CREATED, collab.getTimestampCreated());
        row.put(COLLABORATORS_TIMESTAMP_LAST_CHANGED, collab.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        long newID = db.insert(T_COLLABORATORS, null, row);
        DatabaseReference myCollabRef = CloudSyncManager.getUsersCollaboratorsRef(User.getCurrentUserKey(context, "insertCollaboratorWithConflict"));
        myCollabRef.child(collab.getFirebaseKey()).child(COLLABORATORS_ID).setValue(Long.toString(newID));
    }

    // GOALMEMBER Functions

    protected Cursor getGoalMembers(int goalID) {
        // Members of the goal, joined with the goal and collaborator rows, excluding statuses 6 and 7.
        String queryString = "SELECT * FROM " + T_GOAL_MEMBERS + " m"
                + ", " + T_GOALS + " g"
                + ", " + T_COLLABORATORS + " c"
                + " WHERE m." + GOAL_MEMBERS_GOAL_ID + " = g." + GOALS_ID
                + " AND m." + GOAL_MEMBERS_COLLAB_ID + " = c." + COLLABORATORS_ID
                + " AND m." + GOAL_MEMBERS_STATUS + " != " + GoalMember.LEFT
                + " AND m." + GOAL_MEMBERS_STATUS + " != " + GoalMember.DECLINED
                + " AND m." + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(goalID);

        // Uses db as earlier calls left it. SELECT * over three tables repeats _id once per table,
        // while member columns carry gm_ names and collaborator columns collab_ names, so those
        // read without ambiguity. The caller closes the cursor.
        Cursor memberCursor = db.rawQuery(queryString, null);
        Log.i(TAG,"getGoalMembers run");
        Log.e(TAG,"getGoalMembers run, result length: " + Integer.toString(memberCursor.getCount()));

        return memberCursor;
    }

    protected Cursor getActiveGoalMembers(int goalID) {
        // Members of the goal with status 4 or 5, joined with the goal and collaborator rows.
        String queryString = "SELECT * FROM " + T_GOAL_MEMBERS + " m"
                + ", " + T_GOALS + " g"
                + ", " + T_COLLABORATORS + " c"
                + " WHERE m." + GOAL_MEMBERS_GOAL_ID + " = g." + GOALS_ID
                + " AND m." + GOAL_MEMBERS_COLLAB_ID + " = c." + COLLABORATORS_ID
                + " AND (m." + GOAL_MEMBERS_STATUS + " = " + GoalMember.OWNER
                + " OR m." + GOAL_MEMBERS_STATUS + " = " + GoalMember.MEMBER + ")"
                + " AND m." + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(goalID);

        // Uses db as earlier calls left it; the caller closes the cursor.
        Cursor memberCursor = db.rawQuery(queryString, null);
        Log.i(TAG,"getGoalMembers run");
        Log.i(TAG,"getGoalMembers run, result length: " + Integer.toString(memberCursor.getCount()));

        return memberCursor;
    }

    public Cursor getGoalMembersOnlyMembers(int goalID) {
        // Only members of the goal with status 5, joined with their collaborator rows.
        String queryString = "SELECT * FROM " + T_GOAL_MEMBERS + " m"
                + ", " + T_COLLABORATORS + " c"
                + " WHERE m." + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(goalID)
                + " AND m." + GOAL_MEMBERS_COLLAB_ID + " = c." + COLLABORATORS_ID
                + " AND m." + GOAL_MEMBERS_STATUS + " = " + GoalMember.MEMBER;

        // Only GoalMember.MEMBER rows, so the owner is not in this cursor.
        Cursor memberCursor = db.rawQuery(queryString, null);
        Log.e(TAG,"getGoalMembersOnlyMembers run woth query: " + queryString);
        Log.e(TAG,"getGoalMembersOnlyMembers run, result length: " + Integer.toString(memberCursor.getCount()));

        return memberCursor;
    }

    /**
     * Id 0 gives null; an id with no row leaves the cursor empty and the conversion throws.
     */
    protected GoalMember getGoalMember(int goalMemberID) {
        GoalMember m;

        Log.i(TAG, "getGoalMember called on id: " + Integer.toString(goalMemberID));
        if (goalMemberID == 0) {
            Log.e(TAG, "Given a 0 ID in getGoalMember");
            return null;
        } else {
            String queryString = GOAL_MEMBERS_ID + " = " + Integer.toString(goalMemberID);

            db = dbhelper.getReadableDatabase();
            Cursor thisGoalMemberCursor = db.query(T_GOAL_MEMBERS, null, queryString, null, null, null, null);

            m  = cursorToGoalMember(thisGoalMemberCursor);
            thisGoalMemberCursor.close();
        }
        return m;
    }

    /**
     * Any exception, including the one from reading an empty cursor, gives null, so no matching
     * row means null; with several matches the first is used.
     */
    protected GoalMember getGoalMemberFromValues(int goalID, int collabID) {
        String queryString = "SELECT * FROM " + T_GOAL_MEMBERS + " WHERE " + GOAL_MEMBERS_COLLAB_ID + " = " + Integer.toString(collabID)
                + " AND " + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(goalID);


        Cursor cursor = db.rawQuery(queryString, null);
        Log.i(TAG,"addFirebaseSharedGoalMemberEventListener - getGoalMemberFromValues query:  " + queryString);
        try {
            GoalMember m;
            cursor.moveToFirst();
            m = cursorToGoalMember(cursor);
            cursor.close();
            return m;
        } catch (Exception oops) {
            return null;
        }
    }

    //Cursor when we need to see all
    protected Cursor getZeroGoalMembers(int goalID) {
        // Members of the goal, joined with the goal and collaborator rows, excluding status 6.
        String queryString = "SELECT * FROM " + T_GOAL_MEMBERS + " m"
                + ", " + T_GOALS + " g"
                + ", " + T_COLLABORATORS + " c"
                + " WHERE m." + GOAL_MEMBERS_GOAL_ID + " = g." + GOALS_ID
                + " AND m." + GOAL_MEMBERS_COLLAB_ID + " = c." + COLLABORATORS_ID
                + " AND m." + GOAL_MEMBERS_STATUS + " != " + GoalMember.LEFT
                + " AND m." + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(goalID);

        // Declined members stay in this cursor, unlike in getGoalMembers.
        Cursor memberCursor = db.rawQuery(queryString, null);

        return memberCursor;
    }

    /**
     * Every collaborator row, starter rows included, through db as earlier calls left it.
     */
    protected Cursor getAllCollaborators(){
        String collabQueryString = "SELECT * FROM " + T_COLLABORATORS;
        Cursor collabCursor = db.rawQuery(collabQueryString, null);
        return collabCursor;
    }

    /**
     * Status of the first member row for this goal and collaborator, or 0 when there is none.
     */
    protected int findGoalMemberStatus(GoalMember member){
        String queryString = GOAL_MEMBERS_COLLAB_ID + " = " + Integer.toString(member.getCollabID())
                + " AND " + GOAL_MEMBERS_GOAL_ID + " = " + Integer.toString(member.getGoalID());
        Cursor goalMemberCursor = db.query(T_GOAL_MEMBERS, null, queryString, null, null, null, null);
        int status = 0;
        if (goalMemberCursor.getCount() != 0) {
            goalMemberCursor.moveToFirst();
            status = goalMemberCursor.getInt(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_STATUS));
        }
        goalMemberCursor.close();
        return status;
    }

    /**
     * Also writes to Firebase: timestamps set to now on object and row, a new push key, the
     * insert, then setValue with the local id. Returns the id, or -1 on failure.
     */
    protected int insertLocalGoalMember(GoalMember m) {
        String timestamp = Schedule.createUTCTimestamp();
        m.setTimestampCreated(timestamp);
        m.setTimestampLastChanged(timestamp);

        ContentValues row = new ContentValues();

        row.put(GOAL_MEMBERS_GOAL_ID, m.getGoalID());
        row.put(GOAL_MEMBERS_COLLAB_ID, m.getCollabID());
        row.put(GOAL_MEMBERS_STATUS, m.getStatus());
        row.put(GOAL_MEMBERS_TIMESTAMP_CREATED, timestamp);
        row.put(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED, timestamp);

        DatabaseReference myMemberRef = CloudSyncManager.getNewGoalMembersRef(User.getCurrentUserKey(context));
        String memberFireKey = myMemberRef.getKey();
        m.setFirebaseKey(memberFireKey);
        row.put(GOAL_MEMBERS_FIREBASE_KEY, memberFireKey);

        db = dbhelper.getWritableDatabase();
        long memberID = db.insert(T_GOAL_MEMBERS, null, row);
        m.setId((int)memberID);

        Log.e(TAG,"new row inserted in GoalMembers table with id: " + Long.toString(memberID));
        Log.e(TAG,"new row inserted in GoalMembers table with collab id: " + Long.toString(m.getCollabID()));
        Log.e(TAG,"new row inserted in GoalMembers table with goal id: " + Long.toString(m.getGoalID()));

        myMemberRef.setValue(m);

        return (int)memberID;
    }

    /**
     * With no matched member, inserts one with theirStatus, new timestamps and a new key, writes
     * it to the user's node and returns the new id. With a match, only a changed status is
     * written, locally and to the user's node, and 0 is returned.
     */
    protected int importGoalMember(GoalMember matchedGoalMember, int theirStatus, int goalID, int collabID) {

        Log.i(TAG, "importGoalMember");
        int insertID = 0;
        if(matchedGoalMember == null){
            matchedGoalMember = new GoalMember(goalID, collabID, theirStatus);
            String timestamp = Schedule.createUTCTimestamp();
            matchedGoalMember.setTimestampCreated(timestamp);
            matchedGoalMember.setTimestampLastChanged(timestamp);

            ContentValues row = new ContentValues();

            row.put(GOAL_MEMBERS_GOAL_ID, matchedGoalMember.getGoalID());
            row.put(GOAL_MEMBERS_COLLAB_ID, matchedGoalMember.getCollabID());
            row.put(GOAL_MEMBERS_STATUS, matchedGoalMember.getStatus());
            row.put(GOAL_MEMBERS_TIMESTAMP_CREATED, timestamp);
            row.put(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED, timestamp);

            DatabaseReference myMemberRef = CloudSyncManager.getNewGoalMembersRef(User.getCurrentUserKey(context, "importGoalMember"));
            String memberFireKey = myMemberRef.getKey();
            matchedGoalMember.setFirebaseKey(memberFireKey);
            row.put(GOAL_MEMBERS_FIREBASE_KEY, memberFireKey);

            db = dbhelper.getWritableDatabase();
            long memberID = db.insert(T_GOAL_MEMBERS, null, row);
            insertID = (int)memberID;
            matchedGoalMember.setId(insertID);

            Log.i(TAG,"new row inserted in GoalMembers table with id: " + Long.toString(memberID) + " collab id: " + Long.toString(matchedGoalMember.getCollabID()) + " goal id: " + Long.toString(matchedGoalMember.getGoalID()));

            myMemberRef.setValue(matchedGoalMember);
        } else {
            if (theirStatus != matchedGoalMember.getStatus()) {
                matchedGoalMember.setStatus(theirStatus);
                updateGoalMemberOnlyLocal(matchedGoalMember);
                updateGoalMemberOnlyFirebase(matchedGoalMember);
            }
        }

        return insertID;
    }

    /**
     * Restores a member from Firebase, keeping a non-zero id; returns the id or -1.
     */
    protected long insertGoalMemberOnlyLocal(GoalMember m) {
        ContentValues row = new ContentValues();
        long memberID;
        if(m.getId() != 0){
            row.put(GOAL_MEMBERS_ID, m.getId());
        }
        row.put(GOAL_MEMBERS_GOAL_ID, m.getGoalID());
        row.put(GOAL_MEMBERS_COLLAB_ID, m.getCollabID());
        row.put(GOAL_MEMBERS_STATUS, m.getStatus());
        row.put(GOAL_MEMBERS_FIREBASE_KEY, m.getFirebaseKey());
        row.put(GOAL_MEMBERS_TIMESTAMP_CREATED, m.getTimestampCreated());
        row.put(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED, m.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        memberID = db.insert(T_GOAL_MEMBERS, null, row);

        return memberID;
    }

    /**
     * New id chosen by SQLite and written as text under the member's _id child in the user's node.
     */
    protected void insertGoalMemberWithConflict(GoalMember m) {
        // assumes the local one doesn't exist.
        ContentValues row = new ContentValues();
        row.put(GOAL_MEMBERS_GOAL_ID, m.getGoalID());
        row.put(GOAL_MEMBERS_COLLAB_ID, m.getCollabID());
        row.put(GOAL_MEMBERS_STATUS, m.getStatus());
        row.put(GOAL_MEMBERS_FIREBASE_KEY, m.getFirebaseKey());
        row.put(GOAL_MEMBERS_TIMESTAMP_CREATED, m.getTimestampCreated());
        row.put(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED, m.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        long newID = db.insert(T_GOAL_MEMBERS, null, row);

        DatabaseReference myTaskRef = CloudSyncManager.getUsersGoalMembersRef(User.getCurrentUserKey(context, "insertGoalMemberWithConflict"));
        myTaskRef.child(m.getFirebaseKey()).child(GOAL_MEMBERS_ID).setValue(Long.toString(newID));
    }

    /**
     * Stamps now, writes locally and to the user's node, then the member's entry in the shared
     * goal's member info.
     */
    protected void updateGoalMember(GoalMember m) {
        m.setTimestampLastChanged(Schedule.createUTCTimestamp());
        updateGoalMemberOnlyLocal(m);
        updateGoalMemberOnlyFirebase(m);

        // and write the member to the shared goal members info.
        addMemberToGlobalSharedGoals(m);
    }

    /**
     * Updates goal, collaborator, status and last-changed; the key and created time stay.
     */
    void updateGoalMemberOnlyLocal(GoalMember m) {
        ContentValues row = new ContentValues();

        row.put(GOAL_MEMBERS_GOAL_ID, m.getGoalID());
        row.put(GOAL_MEMBERS_COLLAB_ID, m.getCollabID());
        row.put(GOAL_MEMBERS_STATUS, m.getStatus());
        row.put(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED, m.getTimestampLastChanged());

        db = dbhelper.getWritableDatabase();
        db.update(T_GOAL_MEMBERS, row, GOAL_MEMBERS_ID + "=" + m.getId(), null);
    }

    void updateGoalMemberOnlyFirebase(GoalMember m) {
        DatabaseReference myMemberRef = CloudSyncManager.getUsersGoalMembersRef(User.getCurrentUserKey(context, "updateGoalMemberOnlyLocal"));
        myMemberRef.child(m.getFirebaseKey()).setValue(m);
    }

    /**
     * Across all goals, every member row of this collaborator still at UNKNOWN moves to
     * targetStatus through updateGoalMember, which also refreshes the shared member info. An
     * exception is logged and ends the loop. Uses db as earlier calls left it.
     */
    protected void updateGoalMemberStatus(int collabID, int targetStatus)
    {
        Log.i(TAG, "Manage Invitee Status: called updateGoalMemberStatus");

        String queryString = GOAL_MEMBERS_COLLAB_ID + " = " + Integer.toString(collabID)
                + " AND " + GOAL_MEMBERS_STATUS + " = " + Integer.toString(GoalMember.UNKNOWN);
        Cursor goalMemberCursor = db.query(T_GOAL_MEMBERS, null, queryString, null, null, null, null);
        try {
            Log.i(TAG, "Manage Invitee Status: trying to read query results");
            goalMemberCursor.moveToFirst();
            while( !goalMemberCursor.isAfterLast()){
                GoalMember m = new GoalMember(goalMemberCursor.getInt(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_ID)),
                        goalMemberCursor.getInt(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_GOAL_ID)),
                        goalMemberCursor.getInt(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_COLLAB_ID)),
                        goalMemberCursor.getInt(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_STATUS)),
                        goalMemberCursor.getString(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_FIREBASE_KEY)),
                        goalMemberCursor.getString(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_TIMESTAMP_CREATED)),
                        goalMemberCursor.getString(goalMemberCursor.getColumnIndex(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED)));
                m.setStatus(targetStatus);
                updateGoalMember(m);
                goalMemberCursor.moveToNext();
            }

            goalMemberCursor.close();
        } catch(Exception oops){
            Log.i(TAG, "Manage Invitee Status: failed to read query results"  );
            Log.e(TAG, "A problem with updateGoalMemberStatus");
        }
    }

    /**
     * Assigns the goal's done tasks (status 4) to the user and all its other tasks, deleted ones
     * included, to unassigned; each goes through updateTask, which writes shared copies because
     * the assignee is now above 0. Then every repeating set whose first found occurrence belongs
     * to the goal is written to the shared node. Each stage logs and swallows exceptions.
     */
    protected void makeUnsharedTasksShared(Goal currentGoal)
    {
        Log.e(TAG, "started makeUnsharedTasksShared");
        String tasksQueryString = "SELECT * FROM " + T_TASKS + " " +
                "WHERE " + TASKS_GOAL + " = " + Integer.toString(currentGoal.getId()) +
                " AND " + TASKS_STATUS + " = 4";
        Cursor myTasksCursor = db.rawQuery(tasksQueryString, null);
        try {
            myTasksCursor.moveToFirst();
            while( !myTasksCursor.isAfterLast()) {
                Task oneTask = cursorToTask(myTasksCursor);
                oneTask.setAssignedID(Collaborator.ASSIGNED_TO_ME);
                updateTask(oneTask);
                Log.e(TAG, "for me: " + oneTask.getName() );
                myTasksCursor.moveToNext();
            }
        } catch(Exception oops){ Log.e(TAG, "A problem with makeUnsharedTasksShared  cursor 1"); }

        tasksQueryString = "SELECT * FROM " + T_TASKS + " " +
                "WHERE " + TASKS_GOAL + " = " + Integer.toString(currentGoal.getId()) +
                " AND " + TASKS_STATUS + " != 4";
        Cursor theirTasksCursor = db.rawQuery(tasksQueryString, null);
        try {
            theirTasksCursor.moveToFirst();
            while( !theirTasksCursor.isAfterLast()) {
                Task oneTask = cursorToTask(theirTasksCursor);
                oneTask.setAssignedID(Collaborator.UNASSIGNED);
                updateTask(oneTask);
                Log.e(TAG, "for unassigned: " +oneTask.getName() );
                theirTasksCursor.moveToNext();
            }
        } catch(Exception oops){ Log.e(TAG, "A problem with makeUnsharedTasksShared  cursor 2"); }

        tasksQueryString = "SELECT * FROM " + T_REPEATING_TASKS;
        Cursor repeatsCursor = db.rawQuery(tasksQueryString, null);
        try {
            repeatsCursor.moveToFirst();
            while( !repeatsCursor.isAfterLast()) {
                RepeatingTask oneRepeat = cursorToRepeatingTaskFixedRow(repeatsCursor);
                // A set with no task rows makes getOneTaskFromRepeatID return null; the call on it
                // throws, and the catch ends the scan.
                if(getOneTaskFromRepeatID(oneRepeat.getId()).getGoalID() == currentGoal.getId()){
                    writeSharedRepeatingTask(oneRepeat, currentGoal.getFirebaseKey());
                }
                repeatsCursor.moveToNext();
            }
        } catch(Exception oops){ Log.e(TAG, "A problem with makeUnsharedTasksShared cursor 3"); }
    }

    /**
     * Moves to row 0 only if the cursor has not moved yet, then reads with
     * cursorToGoalMemberFixedRow.
     */
    private GoalMember cursorToGoalMember(Cursor cursor) {
        if (cursor.isBeforeFirst()) { cursor.moveToFirst(); }
        Log.d(TAG, "POSITION: " + Integer.toString(cursor.getPosition()));
        return cursorToGoalMemberFixedRow(cursor);
    }

    public GoalMember cursorToGoalMemberFixedRow(Cursor cursor) {
        int goalMemberID = cursor.getInt(cursor.getColumnIndex(GOAL_MEMBERS_ID));
        int goalID = cursor.getInt(cursor.getColumnIndex(GOAL_MEMBERS_GOAL_ID));
        int collabID = cursor.getInt(cursor.getColumnIndex(GOAL_MEMBERS_COLLAB_ID));
        int status = cursor.getInt(cursor.getColumnIndex(GOAL_MEMBERS_STATUS));
        String firebaseKey = cursor.getString(cursor.getColumnIndex(GOAL_MEMBERS_FIREBASE_KEY));
        String timestampCreated = cursor.getString(cursor.getColumnIndex(GOAL_MEMBERS_TIMESTAMP_CREATED));
        String timestampLastChanged = cursor.getString(cursor.getColumnIndex(GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED));

        GoalMember m = new GoalMember(goalMemberID, goalID, collabID, status, firebaseKey, timestampCreated, timestampLastChanged);

        return m;
    }

    /**
     * Codes as in determineGoalConflict, keyed on the member's local id.
     */
    int determineGoalMemberConflict(GoalMember syncedGoalMember) {
        int currentStatus = 0;
        db = dbhelper.getReadableDatabase();
        String queryString = GOAL_MEMBERS_ID + " = " + Integer.toString(syncedGoalMember.getId());
        Cursor goalMemberCursor = db.query(T_GOAL_MEMBERS, null, queryString, null, null, null, null);



        if (goalMemberCursor.getCount() == 0) {
            currentStatus = 0;
        } else
        {
            GoalMember testGoalMember = cursorToGoalMember(goalMemberCursor);

            if (testGoalMember.getFirebaseKey().equals(syncedGoalMember.getFirebaseKey())) // Same Firebase Key
            {
                if (testGoalMember.hasSameUserValuesAs(syncedGoalMember)) { currentStatus = 1; }
                else if (testGoalMember.getTimestampLastChanged().compareTo(syncedGoalMember.getTimestampLastChanged()) > 0) { currentStatus = 2; }
                else { currentStatus = 3; }
            }
            else { currentStatus = 4; } // Another goal member holds the same local ID.
        }
        goalMemberCursor.close();
        return currentStatus;
    }


    /**
     * Writes the goal under its shared node as copy, with the current user as last-synced-user and
     * now as last-synced-timestamp; the goal's Firebase key must be set.
     */
    private void writeSharedGoal(Goal goal) {
        DatabaseReference fireRef= CloudSyncManager.getSharedGoalsRef().child(goal.getFirebaseKey());
        DatabaseReference fireRef2 = fireRef.child("copy");
        // Percent and hours per week are zeroed in the shared copy; the caller's values are
        // restored afterwards.
        int percent = goal.getPercent();
        double hoursPerWeek = goal.getHoursPerWeek();
        goal.setPercent(0);
        goal.setHoursPerWeek(0);

        fireRef2.setValue(goal);
        goal.setPercent(percent);
        goal.setHoursPerWeek(hoursPerWeek);
        DatabaseReference fireRef3 = fireRef.child("last-synced-user");
        fireRef3.setValue(User.getCurrentUserKey(context, "writeSharedGoal"));
        DatabaseReference fireRef4 = fireRef.child("last-synced-timestamp");
        fireRef4.setValue(Schedule.createUTCTimestamp());
    }

    /**
     * Writes a task under its goal's synced-tasks node, keyed by the task's Firebase key:
     * timestamp, user, then copy. The goal must exist locally.
     */
    private void writeSharedTask(Task oldTask) {

        Log.i(TAG, "called writeSharedTask");
        Goal myGoal = getGoalById(oldTask.getGoalID());

        DatabaseReference fireRef= CloudSyncManager.getSharedGoalsRef().child(myGoal.getFirebaseKey()).child("synced-tasks").child(oldTask.getFirebaseKey());

        DatabaseReference fireRef3 = fireRef.child("last-synced-timestamp");
        fireRef3.setValue(Schedule.createUTCTimestamp());

        DatabaseReference fireRef4 = fireRef.child("last-synced-user");
        fireRef4.setValue(User.getCurrentUserKey(context, "writeSharedTask"));

        DatabaseReference fireRef2 = fireRef.child("copy");

        // The shared copy carries Firebase keys instead of local IDs; local values are restored afterwards
        int oldTaskInternalId = oldTask.getId();
        // -1 replaces local ids in the copy; the notification id becomes OUT_OF_SYNC, and the
        // repeating id is swapped for a key only when the task repeats.
        oldTask.setId(-1);
        int oldTaskInternalGoalId = oldTask.getGoalID();
        oldTask.setGoalKey(getGoalById(oldTask.getGoalID()).getFirebaseKey());
        oldTask.setGoalID(-1);
        int oldTaskInternalAssignedID = oldTask.getAssignedID();
        oldTask.setAssignedKey(getCollaborator(oldTask.getAssignedID()).getUserFirebaseKey());
        oldTask.setAssignedID(-1);
        int oldTaskInternalRepeatingId = oldTask.getRepeatingTaskID();
        if(oldTaskInternalRepeatingId != 0){
            oldTask.setRepeatingTaskKey(getRepeatingTask(oldTask.getRepeatingTaskID()).getFirebaseKey());
            oldTask.setRepeatingTaskID(RepeatingTask.OUT_OF_SYNC);
        }
        String oldDefaultNotifPushID = oldTask.getDefaultNotifPushID();
        oldTask.setDefaultNotifPushID(UserNotification.OUT_OF_SYNC);
        fireRef2.setValue(oldTask.asPOJO());
        // Restores the local ids and notification; the goal, assignee and repeating keys set for
        // the copy remain on the object.
        oldTask.setId(oldTaskInternalId);
        oldTask.setGoalID(oldTaskInternalGoalId);
        oldTask.setAssignedID(oldTaskInternalAssignedID);
        oldTask.setRepeatingTaskID(oldTaskInternalRepeatingId);
        oldTask.setDefaultNotifPushID(oldDefaultNotifPushID);

    }

    /**
     * Writes the set under the goal's synced-repeating-tasks node. The passed object's id is set
     * to -1 and not restored; importNewSharedGoalRepeatingTasks gives imported sets a local id.
     */
    private void writeSharedRepeatingTask(RepeatingTask oldTask, String goalFBKey) {

        DatabaseReference fireRef= CloudSyncManager.getSharedGoalsRef().child(goalFBKey).child("synced-repeating-tasks").child(oldTask.getFirebaseKey());

        DatabaseReference fireRef3 = fireRef.child("last-synced-timestamp");
        fireRef3.setValue(Schedule.createUTCTimestamp());

        DatabaseReference fireRef4 = fireRef.child("last-synced-user");
        fireRef4.setValue(User.getCurrentUserKey(context, "writeSharedRepeatingTask"));

        DatabaseReference fireRef2 = fireRef.child("copy");

        oldTask.setId(-1);

        fireRef2.setValue(oldTask.asPOJO());

    }

    /**
     * Writes the member's status, email and nickname into the shared goal's member info, keyed by
     * the collaborator's user key. For ASSIGNED_TO_ME the entry comes from Collaborator.getMe with
     * the current user's name.
     */
    protected void addMemberToGlobalSharedGoals(GoalMember m)
    {
        Goal g = getGoalById(m.getGoalID());
        Collaborator collab;
        if(m.getCollabID() == Collaborator.ASSIGNED_TO_ME){
            collab = Collaborator.getMe();
            collab.setNickname(User.getCurrentUserName(context));
        } else {
            collab = Collaborator.getFromID(m.getCollabID());
        }

        DatabaseReference memberInfoRef = CloudSyncManager.getSharedGoalMemberInfoRef(g.getFirebaseKey());
        memberInfoRef = memberInfoRef.child(collab.getUserFirebaseKey());
        GoalMemberPOJO memberData = new GoalMemberPOJO(m.getStatus(), collab.getEmail(), collab.getNickname());
        memberInfoRef.setValue(memberData);
    }

    /**
     * Records the status under the encoded email in the shared goal's invited list.
     */
    protected void addInviteToGlobalSharedGoals(String FireBaseGoalKey, String encodedEmail, int status)
    {
        DatabaseReference invitedRef = CloudSyncManager.getSharedGoalInvitedRef(FireBaseGoalKey);
        invitedRef = invitedRef.child(encodedEmail);
        invitedRef.setValue(status);
    }

    /**
     * Writes the same node as addInviteToGlobalSharedGoals.
     */
    protected void updateInviteToGlobalSharedGoals(String FireBaseGoalKey, String encodedEmail, int status)
    {
        // Using this when an invitee responds to revise status on that person
        DatabaseReference invitedRef = CloudSyncManager.getSharedGoalInvitedRef(FireBaseGoalKey);
        invitedRef = invitedRef.child(encodedEmail);
        invitedRef.setValue(status);
    }

    /**
     * Writes the current user's email and name under userKey whatever user that key belongs to, so
     * it fits the user's own entry.
     */
    public void updateInGlobalSharedGoalsMembers(int status, String FireBaseGoalKey, String userKey)
    {

            DatabaseReference memberInfoRef = CloudSyncManager.getSharedGoalMemberInfoRef(FireBaseGoalKey);
            memberInfoRef = memberInfoRef.child(userKey);
            GoalMemberPOJO memberData = new GoalMemberPOJO(status,  User.getCurrentUserEmail(context), User.getCurrentUserName(context));
            memberInfoRef.setValue(memberData);

    }

    /**
     * The member-info entry is keyed by the alert's to-user key rather than by a fresh lookup of
     * the signed-in user's key.
     */
    protected void removeSelfFromGlobalSharedGoalsMembers(IncomingAlert alert)
    {
        // DECLINED is written when the user declines the invitation. It updates both the member
        // info and the invite entry for the user's encoded email.
        int status = GoalMember.DECLINED;
        updateInGlobalSharedGoalsMembers(status, alert.readGoalKeylAlertDataSharedGoalInvite(), alert.getToUserKey());
        updateInviteToGlobalSharedGoals(alert.readGoalKeylAlertDataSharedGoalInvite(), UserBaseActivity.encodeEmail(User.getCurrentUserEmail(context)), status); // for the invitees per goal list
    }

    /**
     * Marks the current user as MEMBER in the member info, keyed by the signed-in user's key, and
     * in the invited list under the encoded email.
     */
    protected void makeMemberSelfFromGlobalSharedGoalsMembers(IncomingAlert alert)
    {
        int status = GoalMember.MEMBER;
        updateInGlobalSharedGoalsMembers(status, alert.readGoalKeylAlertDataSharedGoalInvite(), User.getCurrentUserKey(context, "makeMemberSelfFromGlobalSharedGoalsMembers"));
        updateInviteToGlobalSharedGoals(alert.readGoalKeylAlertDataSharedGoalInvite(), UserBaseActivity.encodeEmail(User.getCurrentUserEmail(context)), status);
    }

    /**
     * Starts the join chain with a one-time read of the goal's copy. The starter collaborators are
     * checked first; a local goal with the same key makes this a rejoin, and cleanJoin for the
     * later steps is true only when there was none. A cancelled read ends the chain with nothing
     * logged.
     */
    protected void importNewSharedGoal(String goalKey)
    {
        DatabaseReference destinationRef= CloudSyncManager.getSharedGoalsRef().child(goalKey).child("copy");
        ValueEventListener importListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot goalDataSnapshot) {
                Goal goalRead = goalDataSnapshot.getValue(Goal.class);
                checkCollabStarterDataHasBeenAdded();
                Goal matchedGoal = getGoalFromFBKey(goalRead.getFirebaseKey());
                int goalID = importGoal(goalRead, matchedGoal);
                importNewSharedGoalColaborators(goalKey, goalID, matchedGoal == null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        destinationRef.addListenerForSingleValueEvent(importListener);

    }

    /**
     * Reads the shared member info: each child key is a user key, and each entry becomes a
     * collaborator, updated from the shared values when it differs, plus a goal member with the
     * shared status. Then the legacy members node is read.
     */
    protected void importNewSharedGoalColaborators(String goalKey, int goalID, Boolean cleanJoin)
    {
        DatabaseReference currentFirebaseNode = CloudSyncManager.getSharedGoalMemberInfoRef(goalKey);
        ValueEventListener importListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot goalDataSnapshot) {
                for (DataSnapshot singleSnapshot : goalDataSnapshot.getChildren()) {
                    String fireBaseUserID = singleSnapshot.getKey();
                    GoalMemberPOJO pojo = singleSnapshot.getValue(GoalMemberPOJO.class);

                    Collaborator collabRead =  new Collaborator(pojo.getNickname(), pojo.getEmail(), fireBaseUserID );
                    // For a new collaborator insertCollaborator replaces this key.
                    collabRead.setFirebaseKey(singleSnapshot.getKey());
                    int collabID = importCollaborator(collabRead, true);
                    GoalMember matchedGoalMember = getGoalMemberFromValues(goalID, collabID);
                    GoalsAndTasksApp.getAppData().importGoalMember(matchedGoalMember, pojo.getStatus(), goalID, collabID );
                }
                importLegacyNewSharedGoalColaborators(goalKey, goalID, cleanJoin);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
        currentFirebaseNode.addListenerForSingleValueEvent(importListener);

    }

    /**
     * Reads the older members node, keyed by encoded email with a numeric status. Collaborators
     * found here are matched or added by email only, and existing ones are not changed. Then
     * repeating sets are imported.
     */
    protected void importLegacyNewSharedGoalColaborators(String goalKey, int goalID, Boolean cleanJoin)
    {
        DatabaseReference currentFirebaseNode = CloudSyncManager.getSharedGoalsRef().child(goalKey).child("members");
        ValueEventListener importListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot goalDataSnapshot) {
                for (DataSnapshot singleSnapshot : goalDataSnapshot.getChildren()) {
                    String encodedEmail = singleSnapshot.getKey();
                    // Firebase returns whole numbers as Long, so the value is unboxed to long
                    // before narrowing to int.
                    int status = (int) (long) singleSnapshot.getValue();
                    String email = UserBaseActivity.reverseEncodeEmail(encodedEmail);

                    Collaborator collabRead =  new Collaborator(email);
                    int collabID = importCollaborator(collabRead, false); // Just populate what you can
                    GoalMember matchedGoalMember = getGoalMemberFromValues(goalID, collabID);
                    GoalsAndTasksApp.getAppData().importGoalMember(matchedGoalMember, status, goalID, collabID );
                }
                importNewSharedGoalRepeatingTasks(goalKey, goalID, cleanJoin);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
        currentFirebaseNode.addListenerForSingleValueEvent(importListener);

    }

    /**
     * Imports each set from its copy; the node key becomes the set's Firebase key, and
     * importRepeatingTask gives it a local id in place of the -1 the copy carries. Then tasks are
     * imported.
     */
    protected void importNewSharedGoalRepeatingTasks(String goalKey, int goalID, Boolean cleanJoin)
    {
        DatabaseReference currentFirebaseNode = CloudSyncManager.getSharedGoalsRef().child(goalKey).child("synced-repeating-tasks");
        ValueEventListener importListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot goalDataSnapshot) {
                for (DataSnapshot singleSnapshot : goalDataSnapshot.getChildren()) {
                    DataSnapshot copy = singleSnapshot.child("copy");

                    Log.e(TAG, "repeating task key: " + singleSnapshot.getKey());
                    RepeatingTask readRepeatingTask = copy.getValue(RepeatingTaskPOJO.class).asRepeatingTask();
                    readRepeatingTask.setFirebaseKey(singleSnapshot.getKey());
                    importRepeatingTask(readRepeatingTask, cleanJoin);
                }
                importNewSharedGoalTasks(goalKey, goalID, cleanJoin);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
        currentFirebaseNode.addListenerForSingleValueEvent(importListener);

    }

    /**
     * Imports each task copy, skipping those TaskPOJO cannot convert. The copy's goal id of -1 is
     * replaced with the local goal id and the node key becomes the task's key. When
     * checkForMissingSharedFields reports true the user's Firebase copy is written first;
     * importTask then stores the task. Last, the live member-info listener is registered.
     */
    protected void importNewSharedGoalTasks(String goalKey, int goalID, Boolean cleanJoin)
    {
        DatabaseReference currentFirebaseNode = CloudSyncManager.getSharedGoalsRef().child(goalKey).child("synced-tasks");
        ValueEventListener importListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot goalDataSnapshot) {
                for (DataSnapshot singleSnapshot : goalDataSnapshot.getChildren()) {
                    DataSnapshot copy = singleSnapshot.child("copy");

                    Log.e(TAG, "task key: " + singleSnapshot.getKey());
                    Task readTask = TaskPOJO.dataSnapshotToTask(copy);
                    if (readTask == null) {
                        continue;
                    }
                    readTask.setGoalID(goalID);
                    readTask.setFirebaseKey(singleSnapshot.getKey());

                    if(readTask.checkForMissingSharedFields()){
                        GoalsAndTasksApp.getAppData().updateTaskOnlyFirebase(readTask);
                    }
                    importTask(readTask, cleanJoin);
                }
                CloudSyncManager.addFirebaseSharedGoalMemberInfoEventListener(goalKey, goalID);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
        currentFirebaseNode.addListenerForSingleValueEvent(importListener);
    }

    // end Collaboration Methods


    // STATUSES QUERYING Functions

    public Cursor queryStatuses() {
        // Every status row, the rank-100 deleted status included; the caller closes the cursor.
        Log.i(TAG,"queryStatus called");

        db = dbhelper.getReadableDatabase();

        Cursor statusesCursor = db.query(T_STATUSES, null, null, null, null, null, null);

        return statusesCursor;
    }

    /**
     * Statuses below rank 100, so the deleted status from upgradeV3 is left out.
     */
    public Cursor queryUserStatuses() {
        Log.i(TAG,"queryStatus called");

        db = dbhelper.getReadableDatabase();

        String ranks = STATUSES_RANK + "<100";
        Cursor statusesCursor = db.query(T_STATUSES, null, ranks, null, null, null, null);

        return statusesCursor;
    }

    /**
     * Adds a status with an SQLite-chosen id; nothing goes to Firebase.
     */
    public void insertStatus(StatusGT s){
        ContentValues row = new ContentValues();
        row.put(STATUSES_NAME, s.getName());
        row.put(STATUSES_RANK, s.getRank());

        db = dbhelper.getWritableDatabase();
        db.insert(T_STATUSES, null, row);
        Log.i(TAG,"new row inserted in Statuses table");
    }

    /**
     * GOALS_ID holds "_id", the statuses id column as well.
     */
    public void deleteStatus(int statusID){
        db = dbhelper.getWritableDatabase();
        db.delete(T_STATUSES, GOALS_ID + "=" + statusID, null);
        Log.i(TAG, "row deleted from Statuses table, id " + Integer.toString(statusID));
    }


    /**
     * KEY_VALUE_ID also holds "_id"; the cursor may be empty.
     */
    public Cursor getStatus(int id) {
        Log.i(TAG,"getStatus called");
        db = dbhelper.getReadableDatabase();
        Cursor status = db.query(T_STATUSES, null, KEY_VALUE_ID + "=" + Integer.toString(id), null, null, null, null);

        return status;
    }

    /**
     * StatusGT's own lookup comes first; the statuses table is read only when it returns null.
     */
    public StatusGT getStatusInstance(int id) {
        Log.i(TAG,"getStatus called");

        StatusGT status = StatusGT.getStatusWithID(id);
        if( status == null){
            status = queryStatusInstance(id);
        }
        return status;
    }

    /**
     * An id with no row throws when the name is read.
     */
    public StatusGT queryStatusInstance(int id) {

        StatusGT status;
        db = dbhelper.getReadableDatabase();
        Cursor statusCursor = db.query(T_STATUSES, null, KEY_VALUE_ID + "=" + Integer.toString(id), null, null, null, null);
        statusCursor.moveToFirst();
        status = new StatusGT(id, statusCursor.getString(statusCursor.getColumnIndex(STATUSES_NAME)), statusCursor.getInt(statusCursor.getColumnIndex(STATUSES_RANK)));
        statusCursor.close();
        return status;
    }

    /**
     * Updates name and rank of the row with this id.
     */
    public void updateStatus(StatusGT s) {
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(STATUSES_NAME, s.getName());
        row.put(STATUSES_RANK, s.getRank());
        db.update(T_STATUSES, row, KEY_VALUE_ID + "=" + s.getId(), null);
        Log.i(TAG, "row updated from Status table, id " + Integer.toString(s.getId()));
    }

    // end Statuses Functions


    // KEY VALUES Functions

    public void saveCurrentTask(int taskID) {
        // Check then insert or update keeps a single row for the key; the id is stored as text.
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_CURRENT_TASK);
        row.put(KEY_VALUE_VALUE, taskID);

        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_TASK + "'";
        Cursor taskKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (taskKeyValueCursor.getCount() == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        taskKeyValueCursor.close();
        Log.i(TAG, KEY_CURRENT_TASK + " Key/Value Saved: " + Integer.toString(taskID));
    }

    /**
     * Null when no task was saved; the saved id must still have a row, deleted or not, since
     * getTask throws otherwise.
     */
    public Task recoverCurrentTask() {
        Task task = null;
        db = dbhelper.getReadableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_TASK + "'";
        Cursor taskKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (taskKeyValueCursor.getCount() != 0) {
            taskKeyValueCursor.moveToFirst();
            int taskID = Integer.parseInt(taskKeyValueCursor.getString(taskKeyValueCursor.getColumnIndex(KEY_VALUE_VALUE)));
            task = getTask(taskID);
        }
        taskKeyValueCursor.close();
        return task;
    }

    /**
     * Same single-row save as saveCurrentTask, for the goal id.
     */
    public void saveCurrentGoal(int goalID) {
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_CURRENT_GOAL);
        row.put(KEY_VALUE_VALUE, goalID);

        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_GOAL + "'";
        Cursor goalKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (goalKeyValueCursor.getCount() == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        goalKeyValueCursor.close();
        Log.i(TAG, KEY_CURRENT_GOAL + " Key/Value Saved: " + Integer.toString(goalID));
    }

    /**
     * Null when no goal was saved or its row is gone.
     */
    public Goal recoverCurrentGoal() {
        Goal goal = null;
        db = dbhelper.getReadableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_GOAL + "'";
        Cursor goalKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (goalKeyValueCursor.getCount() != 0) {
            goalKeyValueCursor.moveToFirst();
            int goalID = Integer.parseInt(goalKeyValueCursor.getString(goalKeyValueCursor.getColumnIndex(KEY_VALUE_VALUE)));
            goal = getGoalById(goalID);
        }
        goalKeyValueCursor.close();
        return goal;
    }

    /**
     * Same single-row save, with the email as the value.
     */
    public void saveCurrentUser(String email) {
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_CURRENT_USER_EMAIL);
        row.put(KEY_VALUE_VALUE, email);

        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_USER_EMAIL + "'";
        Cursor userKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (userKeyValueCursor.getCount() == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        userKeyValueCursor.close();
        Log.i(TAG, KEY_CURRENT_USER_EMAIL + " Key/Value Saved: " + email);
    }

    /**
     * The caller closes the cursor.
     */
    private Cursor queryCurrentUser() {
        db = dbhelper.getReadableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_CURRENT_USER_EMAIL + "'";
        Cursor userKeyValueCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        return userKeyValueCursor;
    }

    /**
     * Null when no email was saved.
     */
    public String recoverCurrentUser() {
        String email = null;
        Cursor userKeyValueCursor = queryCurrentUser();
        if (userKeyValueCursor.getCount() != 0) {
            userKeyValueCursor.moveToFirst();
            email = userKeyValueCursor.getString(userKeyValueCursor.getColumnIndex(KEY_VALUE_VALUE));
        }
        userKeyValueCursor.close();
        return email;
    }

    /**
     * True when no email is saved and there is at least one task or at least two goals in the
     * app's list. Example: no email, no tasks and two goals give true; a saved email always gives
     * false.
     */
    public Boolean isExistingBetaUser() {
        Cursor userKeyValueCursor = queryCurrentUser();
        Boolean noCredentials = userKeyValueCursor.getCount()==0;
        Boolean hasSomeTasks = countTasks()>=1;
        Boolean hasSomeNonStarterGoalss = countGoals()>=2;
        return noCredentials && (hasSomeTasks || hasSomeNonStarterGoalss);
    }

    /**
     * Reads the count, 0 when the key has no row, then inserts the first row or updates the
     * existing one. First call: no row, 0, inserts 1 and returns 1; second call reads 1 and writes
     * 2.
     */
    public int incrementOpenCount() {
        db = dbhelper.getWritableDatabase();
        int oldCount = getOpenCount();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_APP_OPEN_COUNT);
        int newCount = oldCount + 1;
        row.put(KEY_VALUE_VALUE, newCount);

        if (oldCount == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            String queryString = KEY_VALUE_KEY + " = '" + KEY_APP_OPEN_COUNT + "'";
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        Log.i(TAG, KEY_APP_OPEN_COUNT + " Key/Value incremented to : " + Integer.toString(newCount));
        return newCount;
    }

    /**
     * 0 when the key has no row; otherwise the text value parsed as an int.
     */
    public int getOpenCount() {
        int openCount = 0;
        db = dbhelper.getWritableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_APP_OPEN_COUNT + "'";
        Cursor appOpenCountCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (appOpenCountCursor.getCount() != 0) {
            appOpenCountCursor.moveToFirst();
            openCount = Integer.parseInt(appOpenCountCursor.getString(appOpenCountCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        appOpenCountCursor.close();
        return openCount;
    }

    /**
     * Same read-then-insert-or-update as incrementOpenCount, for created tasks.
     */
    public int incrementTaskCreatedCount() {
        db = dbhelper.getWritableDatabase();
        int oldCount = getTaskCreatedCount();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_TASK_CREATED_COUNT);
        int newCount = oldCount + 1;
        row.put(KEY_VALUE_VALUE, newCount);

        if (oldCount == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_CREATED_COUNT + "'";
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        Log.i(TAG, KEY_TASK_CREATED_COUNT + " Key/Value incremented to : " + Integer.toString(newCount));
        return newCount;
    }

    /**
     * 0 when the key has no row.
     */
    public int getTaskCreatedCount() {
        int taskCreatedCount = 0;
        db = dbhelper.getWritableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_CREATED_COUNT + "'";
        Cursor taskCreatedCountCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (taskCreatedCountCursor.getCount() != 0) {
            taskCreatedCountCursor.moveToFirst();
            taskCreatedCount = Integer.parseInt(taskCreatedCountCursor.getString(taskCreatedCountCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        taskCreatedCountCursor.close();
        return taskCreatedCount;
    }

    /**
     * Same pattern, for the normal-task counter.
     */
    public int incrementNormalTaskCreatedCount() {
        db = dbhelper.getWritableDatabase();
        int oldCount = getNormalTaskCreatedCount();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_NORMAL_TASK_CREATED_COUNT);
        int newCount = oldCount + 1;
        row.put(KEY_VALUE_VALUE, newCount);

        if (oldCount == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            String queryString = KEY_VALUE_KEY + " = '" + KEY_NORMAL_TASK_CREATED_COUNT + "'";
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        Log.i(TAG, KEY_NORMAL_TASK_CREATED_COUNT + " Key/Value incremented to : " + Integer.toString(newCount));
        return newCount;
    }

    /**
     * 0 when the key has no row.
     */
    public int getNormalTaskCreatedCount() {
        int normalTaskCreatedCount = 0;
        db = dbhelper.getWritableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_NORMAL_TASK_CREATED_COUNT + "'";
        Cursor normalTaskCreatedCountCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (normalTaskCreatedCountCursor.getCount() != 0) {
            normalTaskCreatedCountCursor.moveToFirst();
            normalTaskCreatedCount = Integer.parseInt(normalTaskCreatedCountCursor.getString(normalTaskCreatedCountCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        normalTaskCreatedCountCursor.close();
        return normalTaskCreatedCount;
    }

    /**
     * Same pattern, for completed tasks.
     */
    public int incrementTaskCompletedCount() {
        db = dbhelper.getWritableDatabase();
        int oldCount = getTaskCompletedCount();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_TASK_COMPLETED_COUNT);
        int newCount = oldCount + 1;
        row.put(KEY_VALUE_VALUE, newCount);

        if (oldCount == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_COMPLETED_COUNT + "'";
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        Log.i(TAG, KEY_TASK_COMPLETED_COUNT + " Key/Value incremented to : " + Integer.toString(newCount));
        return newCount;
    }

    /**
     * 0 when the key has no row.
     */
    public int getTaskCompletedCount() {
        int taskCompletedCount = 0;
        db = dbhelper.getWritableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_COMPLETED_COUNT + "'";
        Cursor taskCompletedCountCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (taskCompletedCountCursor.getCount() != 0) {
            taskCompletedCountCursor.moveToFirst();
            taskCompletedCount = Integer.parseInt(taskCompletedCountCursor.getString(taskCompletedCountCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        taskCompletedCountCursor.close();
        return taskCompletedCount;
    }

    /**
     * Same pattern, for reschedules.
     */
    public int incrementTaskRescheduleCount() {
        db = dbhelper.getWritableDatabase();
        int oldCount = getTaskRescheduleCount();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_TASK_RESCHEDULE_COUNT);
        int newCount = oldCount + 1;
        row.put(KEY_VALUE_VALUE, newCount);

        if (oldCount == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_RESCHEDULE_COUNT + "'";
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        Log.i(TAG, KEY_TASK_RESCHEDULE_COUNT + " Key/Value incremented to : " + Integer.toString(newCount));
        return newCount;
    }

    /**
     * 0 when the key has no row.
     */
    public int getTaskRescheduleCount() {
        int taskRescheduleCount = 0;
        db = dbhelper.getWritableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_TASK_RESCHEDULE_COUNT + "'";
        Cursor taskRescheduleCountCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (taskRescheduleCountCursor.getCount() != 0) {
            taskRescheduleCountCursor.moveToFirst();
            taskRescheduleCount = Integer.parseInt(taskRescheduleCountCursor.getString(taskRescheduleCountCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        taskRescheduleCountCursor.close();
        return taskRescheduleCount;
    }

    /**
     * Saves the budget with the single-row pattern, then, when the user key is non-empty, writes
     * it to the user's profile as weekly_budget_hours through an absolute database reference
     * rather than CloudSyncManager.
     */
    public void saveWeeklyBudgetHours(int hours) {
        db = dbhelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(KEY_VALUE_KEY, KEY_WEEKLY_BUDGET_HOURS);
        row.put(KEY_VALUE_VALUE, hours);

        String queryString = KEY_VALUE_KEY + " = '" + KEY_WEEKLY_BUDGET_HOURS + "'";
        Cursor budgetCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (budgetCursor.getCount() == 0) {
            db.insert(T_KEY_VALUE, null, row);
        } else {
            db.update(T_KEY_VALUE, row, queryString, null);
        }
        budgetCursor.close();
        Log.i(TAG, KEY_WEEKLY_BUDGET_HOURS + " Key/Value Saved: " + Integer.toString(hours));

        String userKey = User.getCurrentUserKey(context, "saveWeeklyBudgetHours");
        if (userKey != null && !userKey.isEmpty()) {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference rootRef = firebaseDatabase.getReferenceFromUrl("https://goals-sync.example//users");
            rootRef.child(userKey).child("profile").child("weekly_budget_hours").setValue(hours);
        }
    }

    /**
     * 168, the hours in seven 24-hour days, when nothing is saved; hasWeeklyBudgetHours tells a
     * saved 168 apart from this default.
     */
    public int getWeeklyBudgetHours() {
        int hours = 168;
        db = dbhelper.getReadableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_WEEKLY_BUDGET_HOURS + "'";
        Cursor budgetCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (budgetCursor.getCount() != 0) {
            budgetCursor.moveToFirst();
            hours = Integer.parseInt(budgetCursor.getString(budgetCursor.getColumnIndex(KEY_VALUE_VALUE)));
        }
        budgetCursor.close();
        return hours;
    }

    /**
     * True only when a budget row exists.
     */
    public boolean hasWeeklyBudgetHours() {
        boolean hasHours = false;
        db = dbhelper.getReadableDatabase();
        String queryString = KEY_VALUE_KEY + " = '" + KEY_WEEKLY_BUDGET_HOURS + "'";
        Cursor budgetCursor = db.query(T_KEY_VALUE, null, queryString, null, null, null, null);
        if (budgetCursor.getCount() != 0) {
            hasHours = true;
        }
        budgetCursor.close();
        return hasHours;
    }

    //---------------------------------------------------------------------------------------------
    // DBHelper Class to create database and maintain versions and handle upgrades
    //---------------------------------------------------------------------------------------------
    class DBHelper extends SQLiteOpenHelper{
        /**
         * Inner class so it can read the outer context. SQLiteOpenHelper compares DB_VERSION with
         * the file's version on first open and calls onCreate or onUpgrade.
         */
        public DBHelper(){
            // Call Super with DB_VERSION from the AppData Class
            super(context, DB_NAME, null, DB_VERSION);

            Log.i(TAG, "DBHelper called with DB_NAME " + DB_NAME + " and DB_VERSION " + Integer.toString(DB_VERSION));
        }

        /**
         * Builds version 9 on a new file by running setupV1 and each later step in order.
         * upgradeV8 is not run here; it touches no table, only preferences and Firebase.
         */
        @Override
        // Run on initial db creation: builds the schema and the default statuses
        public void onCreate(SQLiteDatabase db) {

            // Set up the initial version of the database
            setupV1(db);
            // Sequentially update each version of the database that follows, per execSQL string function
            upgradeV2(db);
            upgradeV3(db);
            upgradeV4(db);
            upgradeV5(db);
            upgradeV6(db);
            upgradeV7(db);
            upgradeV9(db);
        }

        /**
         * Creates the version-1 goals, tasks, statuses and reschedule log tables and seeds four
         * statuses in order, so they get ids 1 to 4 with ranks 1 to 4; id 4 is the done status the
         * queries test for.
         */
        private void setupV1(SQLiteDatabase db){

            //      GOALS, TASKS, STATUSES, RESCHEDULE LOG Tables
            String sqlFunction = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s text, %s int, %s int)",T_GOALS, GOALS_ID, GOALS_NAME, GOALS_COLOR, GOALS_PERCENTAGE);
            String sqlFunction2 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s text, %s int, %s int, %s int, %s text, %s int, %s int, %s int, %s int, %s int)",T_TASKS, TASKS_ID, TASKS_NAME, TASKS_GOAL, TASKS_DURATION, TASKS_STATUS, TASKS_NOTES, TASKS_SCHED_YEAR, TASKS_SCHED_MONTH, TASKS_SCHED_WEEK, TASKS_SCHED_DAY, TASKS_SCHED_TIME );
            String sqlFunction4 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s text, %s int)",T_STATUSES,STATUSES_ID,STATUSES_NAME,STATUSES_RANK);
            String sqlFunction5 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s int, %s int, %s int, %s int, %s int, %s int)",T_RESCHEDULE_LOG,RESCHEDULE_LOG_ID, RESCHEDULE_LOG_TASK_ID,RESCHEDULE_LOG_OLD_YEAR,RESCHEDULE_LOG_OLD_MONTH,RESCHEDULE_LOG_OLD_WEEK,RESCHEDULE_LOG_OLD_DAY,RESCHEDULE_LOG_OLD_TIME);

            db.execSQL(sqlFunction);
            Log.i(TAG, "onCreate with SQL function: " + sqlFunction);

            db.execSQL(sqlFunction2);
            Log.i(TAG, "onCreate with SQL function: " + sqlFunction2);

            db.execSQL(sqlFunction4);
            Log.i(TAG, "onCreate with SQL function: " + sqlFunction4);

            db.execSQL(sqlFunction5);
            Log.i(TAG, "onCreate with SQL function: " + sqlFunction5);

            // Initializing status array
            StatusGT statusArray[] = new StatusGT[4];
            statusArray[0] = new StatusGT(context.getString(R.string.priority),1);
            statusArray[1] = new StatusGT(context.getString(R.string.action),2);
            statusArray[2] = new StatusGT(context.getString(R.string.waiting),3);
            statusArray[3] = new StatusGT(context.getString(R.string.done),4);
            Log.i(TAG,statusArray[0].toString());
            Log.i(TAG,statusArray[1].toString());
            Log.i(TAG,statusArray[2].toString());
            Log.i(TAG,statusArray[3].toString());

            // Adding Status to table
            ContentValues row = new ContentValues();
            row.put(STATUSES_NAME,statusArray[0].getName());
            row.put(STATUSES_RANK,statusArray[0].getRank());
            db.insert(T_STATUSES, null, row);

            ContentValues row2 = new ContentValues();
            row2.put(STATUSES_NAME,statusArray[1].getName());
            row2.put(STATUSES_RANK,statusArray[1].getRank());
            db.insert(T_STATUSES, null, row2);

            ContentValues row3 = new ContentValues();
            row3.put(STATUSES_NAME,statusArray[2].getName());
            row3.put(STATUSES_RANK,statusArray[2].getRank());
            db.insert(T_STATUSES, null, row3);

            ContentValues row4 = new ContentValues();
            row4.put(STATUSES_NAME,statusArray[3].getName());
            row4.put(STATUSES_RANK,statusArray[3].getRank());
            db.insert(T_STATUSES, null, row4);

        }


        /**
         * Moves tasks to datetime plus granularity: both columns are added, every existing task
         * gets granularity 'year' and the datetime of new Schedule("year"), the reschedule log is
         * dropped and recreated so old entries are lost, key_value is created, and goals get a
         * status column set to ACTIVE.
         */
        private void upgradeV2(SQLiteDatabase db){
            // Update tasks table with datatime and granularity fields
            String sqlFunction = String.format("alter table %s add column %s text", T_TASKS, TASKS_SCHED_DATETIME);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction);
            db.execSQL(sqlFunction);

            String sqlFunction2 = String.format("alter table %s add column %s text", T_TASKS, TASKS_SCHED_GRANULARITY);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction2);
            db.execSQL(sqlFunction2);

            // Update the reschedule log with new fields
            String dropTable = "drop table if exists " + T_RESCHEDULE_LOG;
            db.execSQL(dropTable);
            String sqlFunction3 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s int, %s text, %s text, %s text)",T_RESCHEDULE_LOG,RESCHEDULE_LOG_ID, RESCHEDULE_LOG_TASK_ID, RESCHEDULE_LOG_OLD_DATETIME, RESCHEDULE_LOG_OLD_GRANULARITY, RESCHEDULE_LOG_TIMESTAMP);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction3);
            db.execSQL(sqlFunction3);

            // Update any existing tasks to the default year schedule, with a year granularity
            String sqlFunction4 = String.format("update %s set %s = '%s'", T_TASKS, TASKS_SCHED_GRANULARITY, "year");
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction4);
            db.execSQL(sqlFunction4);
            String sqlFunction5 = String.format("update %s set %s = '%s'", T_TASKS, TASKS_SCHED_DATETIME, Schedule.convertToDbDatetime(new Schedule("year")));
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction5);
            db.execSQL(sqlFunction5);

            // Add a key-value string database to allow storage of generic app data
            String sqlFunction6 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s text, %s text)",T_KEY_VALUE, KEY_VALUE_ID, KEY_VALUE_KEY, KEY_VALUE_VALUE);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction6);
            db.execSQL(sqlFunction6);

            // Add goal_status field
            String sqlFunction7 = String.format("alter table %s add column %s text", T_GOALS, GOALS_STATUS);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction7);
            db.execSQL(sqlFunction7);

            // Set any existing goals to active
            String sqlFunction8 = String.format("update %s set %s = '%s'", T_GOALS, GOALS_STATUS, AppData.ACTIVE);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction8);
            db.execSQL(sqlFunction8);
        }

        /**
         * Adds Firebase keys and timestamps to tasks, goals and statuses and parent columns to
         * tasks, sets NULL goal statuses to ACTIVE, and inserts the deleted status with rank 100,
         * which after setupV1's four rows gets id 5, the id the queries treat as deleted.
         */
        private void upgradeV3(SQLiteDatabase db){

            // Add Firebase keys, timestamps and parent_id to tasks table
            String sqlFunction = String.format("alter table %s add column %s text", T_TASKS, TASKS_FIREBASE_KEY);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction);
            db.execSQL(sqlFunction);

            String sqlFunction2 = String.format("alter table %s add column %s text", T_TASKS, TASKS_TIMESTAMP_CREATED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction2);
            db.execSQL(sqlFunction2);

            String sqlFunction3 = String.format("alter table %s add column %s text", T_TASKS, TASKS_TIMESTAMP_LAST_CHANGED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction3);
            db.execSQL(sqlFunction3);

            String sqlFunction4 = String.format("alter table %s add column %s int", T_TASKS, TASKS_PARENT_ID);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction4);
            db.execSQL(sqlFunction4);

            String sqlFunction5 = String.format("alter table %s add column %s int", T_TASKS, TASKS_IS_PARENT);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction5);
            db.execSQL(sqlFunction5);

            // Add Firebase key and timestamps to goals table
            String sqlFunction6 = String.format("alter table %s add column %s text", T_GOALS, GOALS_FIREBASE_KEY);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction6);
            db.execSQL(sqlFunction6);

            String sqlFunction7 = String.format("alter table %s add column %s text", T_GOALS, GOALS_TIMESTAMP_CREATED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction7);
            db.execSQL(sqlFunction7);

            String sqlFunction8 = String.format("alter table %s add column %s text", T_GOALS, GOALS_TIMESTAMP_LAST_CHANGED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction8);
            db.execSQL(sqlFunction8);

            // Fix any goals missing a status
            String sqlFunction9 = String.format("update %s set %s = '%s' where %s IS NULL", T_GOALS, GOALS_STATUS, AppData.ACTIVE, GOALS_STATUS);
            Log.i(TAG, "Upgrading to DB v2 with SQL function: " + sqlFunction9);
            db.execSQL(sqlFunction9);

            // Add Firebase key and timestamps to statuses table
            String sqlFunction10 = String.format("alter table %s add column %s text", T_STATUSES, STATUSES_FIREBASE_KEY);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction10);
            db.execSQL(sqlFunction10);

            String sqlFunction11 = String.format("alter table %s add column %s text", T_STATUSES, STATUSES_TIMESTAMP_CREATED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction11);
            db.execSQL(sqlFunction11);

            String sqlFunction12 = String.format("alter table %s add column %s text", T_STATUSES, STATUSES_TIMESTAMP_LAST_CHANGED);
            Log.i(TAG, "Upgrading to DB v3 with SQL function: " + sqlFunction12);
            db.execSQL(sqlFunction12);

            // Add "deleted" status
            StatusGT status = new StatusGT(context.getString(R.string.deleted),100);
            Log.i(TAG,status.toString());
            ContentValues row = new ContentValues();
            row.put(STATUSES_NAME,status.getName());
            row.put(STATUSES_RANK,status.getRank());
            db.insert(T_STATUSES, null, row);

        }

        /**
         * Adds the column for the default notification's push id.
         */
        private void upgradeV4(SQLiteDatabase db){

            //  Add string tracking a default notification
            String sqlFunction = String.format("alter table %s add column %s text", T_TASKS, TASKS_DEFAULT_NOTIFICATION);
            Log.i(TAG, "Upgrading to DB v4 with SQL function: " + sqlFunction);
            db.execSQL(sqlFunction);
        }

        /**
         * Adds the StatusGT.getCanceled() status, which in a database built through these steps
         * alone gets id 6.
         */
        private void upgradeV5(SQLiteDatabase db){

            // Add "canceled" status
            StatusGT status = StatusGT.getCanceled();
            ContentValues row = new ContentValues();
            row.put(STATUSES_NAME,status.getName());
            row.put(STATUSES_RANK,status.getRank());
            db.insert(T_STATUSES, null, row);
        }

        /**
         * The repeating id column is text, so later code compares it with quoted ids or with 0;
         * the repeating_tasks table starts here.
         */
        private void upgradeV6(SQLiteDatabase db){

            //  Add string tracking a repeating task ID
            String sqlFunction1 = String.format("alter table %s add column %s text", T_TASKS, TASKS_REPEATING_ID);
            Log.i(TAG, "Upgrading to DB v6 with SQL function: " + sqlFunction1);
            db.execSQL(sqlFunction1);

            //  Table to hold  the repeating task data
            String sqlFunction2 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s int, %s int, %s int, %s int,%s text, %s text, %s text, %s int, %s text)",
                    T_REPEATING_TASKS, REPEATING_TASKS_ID, REPEATING_TASKS_TYPE, REPEATING_TASKS_COUNT, REPEATING_TASKS_FREQ, REPEATING_TASKS_UNTIL_TYPE,
                    REPEATING_TASKS_UNTIL_VALUE, REPEATING_TASKS_START_DATETIME, REPEATING_TASKS_START_GRANULARITY, REPEATING_TASKS_MONTHLY_TYPE, REPEATING_TASKS_FIREBASE_KEY);
            db.execSQL(sqlFunction2);
            Log.i(TAG, "Upgrading to DB v6 with SQL function: " + sqlFunction2);

        }

        /**
         * Adds the text assigned-id column, the collaborators table, goals.is_shared and
         * goal_members; existing tasks get NULL in the new column.
         */
        private void upgradeV7(SQLiteDatabase db){

            //  Add string tracking a assignedID
            String sqlFunction1 = String.format("alter table %s add column %s text", T_TASKS, TASKS_ASSIGNED_ID);
            Log.i(TAG, "Upgrading to DB v7 with SQL function: " + sqlFunction1);
            db.execSQL(sqlFunction1);

            // Table for the collaborators
            String sqlFunction2 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s text, %s text, %s text, %s text, %s text, %s text)",
                    T_COLLABORATORS, COLLABORATORS_ID, COLLABORATORS_NICKNAME, COLLABORATORS_EMAIL, COLLABORATORS_USER_FIREBASE_KEY, COLLABORATORS_FIREBASE_KEY, COLLABORATORS_TIMESTAMP_CREATED, COLLABORATORS_TIMESTAMP_LAST_CHANGED);
            db.execSQL(sqlFunction2);
            Log.i(TAG, "Upgrading to DB v7 with SQL function: " + sqlFunction2);

            // Add goals is shared fields
            String sqlFunction3 = String.format("alter table %s add column %s int", T_GOALS, GOALS_IS_SHARED);
            Log.i(TAG, "Upgrading to DB v7 with SQL function: " + sqlFunction3);
            db.execSQL(sqlFunction3);

            // Table for the goal members
            String sqlFunction4 = String.format("create table %s (%s INTEGER PRIMARY KEY ASC, %s int, %s int, %s int, %s text, %s text, %s text)",
                    T_GOAL_MEMBERS, GOAL_MEMBERS_ID, GOAL_MEMBERS_GOAL_ID, GOAL_MEMBERS_COLLAB_ID, GOAL_MEMBERS_STATUS, GOAL_MEMBERS_FIREBASE_KEY, GOAL_MEMBERS_TIMESTAMP_CREATED, GOAL_MEMBERS_TIMESTAMP_LAST_CHANGED);
            db.execSQL(sqlFunction4);
            Log.i(TAG, "Upgrading to DB v7 with SQL function: " + sqlFunction4);

        }

        /**
         * Changes no table; it calls CloudSyncManager.migrateLegacyUserToUID with the best email
         * found: the saved encoded email with the saved email, else the saved email encoded, else
         * the signed-in Firebase user's email encoded. With none of these only an error is logged.
         */
        private void upgradeV8(SQLiteDatabase db) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String encodedEmailKey = prefs.getString("ENCODED_EMAIL", null);
            String emailKey = prefs.getString("EMAIL", null);
            String userUID = User.getCurrentUserID(context);

            if (encodedEmailKey == null) {
                if (emailKey == null) {
                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser != null) {
                        String email = firebaseUser.getEmail();
                        String encodedEmail = UserBaseActivity.encodeEmail(email);

                        CloudSyncManager.migrateLegacyUserToUID(userUID, email, encodedEmail);

                    } else {
                        Log.e(TAG, "ERROR Existing user but no email or saved encoded email. Data can not be recovered");
                    }
                } else { // If we have an email, but not encoded email, then migrate this way
                    CloudSyncManager.migrateLegacyUserToUID(userUID, emailKey, UserBaseActivity.encodeEmail(emailKey));
                }
            } else { // If we have an encoded email, migrate with the saved values
                CloudSyncManager.migrateLegacyUserToUID(userUID, emailKey, encodedEmailKey);
            }
        }

        /**
         * The update below runs even when the ALTER fails, so every goal's hours are recomputed
         * from goal_percentage on each run.
         */
        private void upgradeV9(SQLiteDatabase db){

            // Add GOALS hours-per-week field and copy existing goal_percentage to existing goal_hours_per_week field
            // It is perfectly normal for this step to be skipped if the database column already exists - continue with migration then
            try {
                String sqlFunction1 = String.format("alter table %s add column %s real default 0", T_GOALS, GOALS_HOURS_PER_WEEK);
                Log.i(TAG, "Upgrading to DB v9 with SQL function: " + sqlFunction1);
                db.execSQL(sqlFunction1);
            } catch (SQLiteException e) {
                Log.w(TAG, "Column may already exist, continuing with migration: " + e.getMessage());
            }

            // Convert the percentage of a 168-hour week to hours per week
            String sqlFunction2 = String.format(Locale.ROOT,"update %s set %s = (%s / 100.0) * %.1f",T_GOALS, GOALS_HOURS_PER_WEEK, GOALS_PERCENTAGE, 168.0);
            Log.i(TAG, "Upgrading to DB v9 with SQL function: " + sqlFunction2);
            db.execSQL(sqlFunction2);

            // Set the last-changed timestamp of all goals to now
            String sqlFunction3 = String.format("update %s set %s = '%s'", T_GOALS, GOALS_TIMESTAMP_LAST_CHANGED, Schedule.createUTCTimestamp());
            // Every goal gets the same last-changed time, the moment of the upgrade, which the
            // timestamp comparison in determineGoalConflict then uses.
            Log.i(TAG, "Upgrading to DB v9 with SQL function: " + sqlFunction3);
            db.execSQL(sqlFunction3);

        }

        /**
         * Replays each step from oldV + 1 up to newV in order; versions with no step fall to
         * default. Example: oldV 6 and newV 9 run upgradeV7, upgradeV8 and upgradeV9.
         */
        @Override
        // Run only when you have a new database version number where you need to make a change yourself
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

            int newVersion = oldV+1;
            Log.i(TAG, "Upgrading database to version " + Integer.toString(newVersion));
            for (; newVersion <= newV; newVersion++){
                switch (newVersion){
                    case 2:
                        upgradeV2(db);
                        break;
                    case 3:
                        upgradeV3(db);
                        break;
                    case 4:
                        upgradeV4(db);
                        break;
                    case 5:
                        upgradeV5(db);
                        break;
                    case 6:
                        upgradeV6(db);
                        break;
                    case 7:
                        upgradeV7(db);
                        break;
                    case 8:
                        upgradeV8(db);
                        break;
                    case 9:
                        upgradeV9(db);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
