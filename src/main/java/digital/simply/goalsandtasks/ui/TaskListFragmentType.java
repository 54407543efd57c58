/*
 * Shows a list of tasks drawn from Task.getUniqueTasks() in a ListView and styles each row from
 * its status, schedule, repeat link and assignee. VIEW_BINDER does the row styling and reads the
 * static app field, which onCreate sets. onCreateView must inflate result before initializeList
 * runs, because attachListAdapter finds the list inside it. A tap on a row goes to the host
 * activity through Callbacks. A long-press starts a multi-select action mode whose menu changes
 * status, reschedules, copies or deletes the checked ids. Copy and delete ask for confirmation
 * first, then reload tasksCursor with updateList.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;

public class TaskListFragmentType extends Fragment implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

    static final String KEY_POSITION = "position";
    static final String KEY_GRANULARITY = "granularity";
    /**
     * The current task cursor. updateCursor replaces it, and the adapter and the action-mode
     * listener also hold references to the cursor in use when they were built.
     */
    public Cursor tasksCursor;
    /**
     * Root view from inflateLayout. attachListAdapter searches it for the list, and onItemClick
     * anchors its Snackbar on it.
     */
    View result;
    /**
     * Static so the static VIEW_BINDER can reach an application context; rows can only bind after
     * some instance's onCreate has set it.
     */
    static GoalsAndTasksApp app;
    private Callbacks mCallbacks = sDummyCallbacks;
    SimpleCursorAdapter adapter;
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    int position;
    /**
     * Database-format datetime bounds of the period chosen in setUpSchedTaskCursor; both are reset
     * to null at the start of each call.
     */
    String from;
    String to;
    ListView list;
    /**
     * Period name read by setUpSchedTaskCursor: "day", "week", "month" or "year", with anything
     * else treated as week.
     */
    String granularity;
    /**
     * Number of periods to move from the current date; negative values move back, zero keeps the
     * current period.
     */
    int offsetPosition;
    static final String TAG = "TaskListFragmentType";


    /**
     * Cursor columns, paired by index with TO. task_status and task_sched_datetime both map to the
     * whole row layout, so the binder gets the row and looks up its child views itself.
     */
    public static final String[] FROM = {
        "task_name",
        "goal_color",
        "task_duration",
        "task_status",
        "task_sched_datetime"
    };

    public static final int[] TO = {
        R.id.text_task_name,
        R.id.view_color_rect,
        R.id.text_task_duration,
        R.id.layout_task_row,
        R.id.layout_task_row
    };

    /**
     * The host activity must implement this; onAttach throws otherwise. It receives the tapped
     * task's id as a decimal string.
     */
    public interface Callbacks {

        void onTaskItemSelected(String id);
    }

    /**
     * Used while no activity is attached; it only logs the id.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onTaskItemSelected(String id) {
            Log.i(TAG, "onTaskItemSelected with id " + id);
        }
    };

    public TaskListFragmentType() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the static field read by VIEW_BINDER; this must happen before any row binds.
        app = (GoalsAndTasksApp)getActivity().getApplication();
        Log.i(TAG, "oncreate called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first because initializeList reads result to find the list.
        result = inflateLayout(inflater, container);

        initializeList();

        return result;
    }
        
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key is written only for a valid position. The list already exists at this point,
        // since onCreateView ran before this method.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        Log.i(TAG, "onViewCreated called");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Called onResume");

        // The flag is shared through GoalsAndTasksApp. It is cleared before reloading, so one
        // out-of-date mark causes one reload.
        if (GoalsAndTasksApp.getCurrentTaskOutOfDate()) {
            GoalsAndTasksApp.setCurrentTaskOutOfDate(false);
            updateList();
        }
    }

    public View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // view is also kept in result.
        return result = inflater.inflate(R.layout.fragment_task,
            container, false);
    }

    protected void initializeList() {
        // Builds a new adapter. updateList, by contrast, only swaps the cursor and keeps the
        // existing adapter and listeners.
        tasksCursor = updateCursor();
        attachListAdapter();

        Log.i(TAG, "TaskList Cursor and List Set Up Complete");
    }

    protected void updateList() {
        tasksCursor = updateCursor();
        // The passed cursor and the field hold the same object here, because updateCursor has just
        // stored it.
        updateAdapterCursor(tasksCursor);
    }

    public Cursor updateCursor() {
        // Overwrites the field as well as returning it, so callers that ignore the return value
        // still see the new cursor.
        tasksCursor = Task.getUniqueTasks();

        return tasksCursor;
    }

    protected void updateAdapterCursor(Cursor cursor) {
        // The field's cursor is handed to changeCursor. CursorAdapter closes the old cursor and
        // notifies the list, so rows redraw without a separate notify.
        this.adapter.changeCursor(tasksCursor);
    }

    protected void setUpSchedTaskCursor() {

        // Built as a week schedule; only the day, month and year branches call setGranularity, so
        // the week and fallback paths keep "week".
        Schedule schedule = new Schedule("week");
        from = null;
        to = null;

        // Uses equals on granularity, so it must be non-null. Example: "month" with offsetPosition
        // -1 moves the datetime back one month; from becomes that month's first minute and to its
        // last. Calendar add carries across years, so January minus one gives December of the year
        // before.
        if (granularity.equals("day")) {

            schedule.setGranularity("day");
            schedule.getDatetime().add(Calendar.DAY_OF_YEAR, offsetPosition);
            from = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(schedule.getDayOfYear(), schedule.getYear()));
            to = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(schedule.getDayOfYear(), schedule.getYear()));

            // The day branch goes through setupCalendar with the root view, while the other
            // branches call setupList directly.
            setupCalendar(result, to, from, schedule);
        }
        else if (granularity.equals("week")) {

            schedule.getDatetime().add(Calendar.WEEK_OF_YEAR, offsetPosition);
            // Passes the week-based year from getWeekYear, not the calendar year, so a
            // late-December date that falls in week 1 is paired with the following week-year.
            from = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(schedule.getWeekOfYear(), schedule.getDatetime().getWeekYear()));
            to = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(schedule.getWeekOfYear(), schedule.getDatetime().getWeekYear()));

            setupList(to, from, schedule);
        }
        else if (granularity.equals("month")) {

            schedule.setGranularity("month");
            schedule.getDatetime().add(Calendar.MONTH, offsetPosition);
            from = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(schedule.getMonth(), schedule.getYear()));
            to = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(schedule.getMonth(), schedule.getYear()));

            setupList(to, from, schedule);
        }
        else if (granularity.equals("year")) {
            schedule.setGranularity("year");
            schedule.getDatetime().add(Calendar.YEAR, offsetPosition);
            from = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(schedule.getYear()));
            to = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(schedule.getYear()));

            setupList(to, from, schedule);
        }
        else {
            // Any unmatched granularity repeats the week computation.
            schedule.getDatetime().add(Calendar.WEEK_OF_YEAR, offsetPosition);
            from = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(schedule.getWeekOfYear(), schedule.getDatetime().getWeekYear()));
            to = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(schedule.getWeekOfYear(), schedule.getDatetime().getWeekYear()));

            setupList(to, from, schedule);
        }
    }

    /**
     * The range and schedule arguments are not read here. The method reattaches a fresh adapter
     * over the current tasksCursor.
     */
    protected void setupList(String to, String from, Schedule schedule) {
        attachListAdapter();
    }

    /**
     * Forwards to setupList; view is not read in this class.
     */
    protected void setupCalendar(View view, String to, String from, Schedule schedule) {
        setupList(to, from, schedule);        
    }

    protected void attachListAdapter() {

        // Flags 0 registers no content observer, so database writes do not refresh the list on
        // their own. That is why copy and delete call updateList afterwards. CursorAdapter also
        // needs an _id column, which supplies the row ids used by clicks and checks.
        adapter = new SimpleCursorAdapter(
            getActivity(),
            R.layout.row_task,
            tasksCursor,
            FROM,
            TO,
            0
        );
        adapter.setViewBinder(VIEW_BINDER);

        // result must already be inflated, or this lookup fails.
        list = (ListView) result.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Gives the action-mode listener the list, this adapter and this cursor. The listener is
        // rebuilt each time the adapter is.
        setupCAB(list, adapter, tasksCursor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails early so mCallbacks never holds an object of the wrong type.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

        Log.i(TAG, "onAttach called");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes nothing for INVALID_POSITION, so onViewCreated restores only a real selection.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Replaces whatever choice mode is set, including the multiple-modal mode that turnOnCAB
        // sets for the action mode.
        list.setChoiceMode(activateOnItemClick
            ? ListView.CHOICE_MODE_SINGLE
            : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {

        // INVALID_POSITION unchecks the previously stored position instead of checking a new one.
        if (position == ListView.INVALID_POSITION) {
            list.setItemChecked(mActivatedPosition, false);
        }
        else {
            list.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.

        AppData appData = GoalsAndTasksApp.getAppData();
        // The row id comes from the cursor's _id column and is narrowed to int for the task
        // lookups.
        int taskID = (int)id;

        // A repeating-task id of 0 marks a task that can be opened here. The callback receives
        // adapter.getItemId(position), the same id as the click parameter, and the task is then
        // saved as current. Any other id only shows a Snackbar.
        if (Task.getTask(taskID).getRepeatingTaskID() == 0) {
            mCallbacks.onTaskItemSelected(Long.toString(adapter.getItemId(position)));
            appData.saveCurrentTask(taskID);
        } else {
            Snackbar.make(result, R.string.notice_cant_edit_repeating_tasks_here, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning true means this binder has filled the view; false lets SimpleCursorAdapter do its
     * default binding. For example, task_name matches no branch, so the default sets its text.
     * Views are bound in TO order, so the status styling runs before the schedule text. That lets
     * a past-due date turn red after status has set its colour, and reordering FROM and TO would
     * change this.
     */
    public static final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor,
            int columnIndex) {
            // getColumnIndexOrThrow throws when a column is absent. The cursor must therefore also
            // hold task_repeating_id, task_sched_granularity and task_assigned_id, although these
            // are not in FROM.
            if (cursor.getColumnIndexOrThrow("goal_color") == columnIndex) {
                // The stored int is used directly as an ARGB colour for the goal swatch.
                int color = cursor.getInt(cursor.getColumnIndexOrThrow("goal_color"));
                ((ImageView) view).setBackgroundColor(color);
                
                return true;
            }        
            else if (cursor.getColumnIndexOrThrow("task_duration") == columnIndex) {
                // The raw duration int is turned into display text by Task.toFormatedDuration.
                String formatedDuration  = Task.toFormatedDuration(cursor.getInt(cursor.getColumnIndexOrThrow("task_duration")));
                ((TextView) view).setText(formatedDuration);
                
                return true;
            }
            else if (cursor.getColumnIndexOrThrow("task_sched_datetime") == columnIndex){
                // The view here is the whole row, so the schedule text is found inside it by id.
                int repeatingTaskID = cursor.getInt(cursor.getColumnIndexOrThrow("task_repeating_id"));

                if (repeatingTaskID == 0) {
                    String dbDatetime = cursor.getString(cursor.getColumnIndexOrThrow("task_sched_datetime"));
                    String granularity = cursor.getString(cursor.getColumnIndexOrThrow("task_sched_granularity"));
                    Schedule schedule = new Schedule(dbDatetime, granularity);
                    int taskStatus = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
                    TextView dateView = (TextView) view.findViewById(R.id.text_task_schedule);

                    dateView.setText(schedule.toFormatedString(app.getApplicationContext()));

                    // Red is applied only when the schedule is past due and the status is neither
                    // 4 nor 6.
                    if (schedule.isPastDue() && taskStatus != 4 && taskStatus != 6) {
                        dateView.setTextColor(Color.RED);
                    }
                }
                else {
                    // Repeating tasks show their repeat rule from AppData instead of a single
                    // date, and are never marked red.
                    RepeatingTask repeatingTask = GoalsAndTasksApp.getAppData().getRepeatingTask(repeatingTaskID);
                    TextView scheduleView = (TextView) view.findViewById(R.id.text_task_schedule);
                    scheduleView.setText(repeatingTask.toReadableString(app.getApplicationContext()));
                }

                return true;
            }
            else if (cursor.getColumnIndexOrThrow("task_status") == columnIndex) {

                // task_status is mapped only to the row layout, so other views fall through and
                // return false.
                if (view.getId() == R.id.layout_task_row) {
                    int taskStatus = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
                    int assignedID = cursor.getInt(cursor.getColumnIndexOrThrow("task_assigned_id"));

                    // Status 4 takes this branch whether or not the task repeats. It strikes
                    // through and dims the text, shows a check icon and shows the colour overlay.
                    if (taskStatus == 4) {
                        TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                        tdName.setPaintFlags(tdName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));

                        TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                        TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                        TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                        tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));
                        tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));
                        tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));

                        ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                        iconView.setImageResource(R.drawable.ic_check_white_24dp);
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setColorFilter(GoalsAndTasksApp.getContext().getResources().getColor(R.color.white));

                        ImageView colorRect = (ImageView) view.findViewById(R.id.view_color_rect_overlay);
                        colorRect.setVisibility(View.VISIBLE);
                    }
                    else if (cursor.getInt(cursor.getColumnIndexOrThrow("task_repeating_id")) == 0){

                        if (taskStatus == 1) {

                            TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                            tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_top_level));
                            // Clears only the strikethrough bit and keeps any other paint flags.
                            tdName.setPaintFlags(tdName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                            TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                            TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                            TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                            tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));

                            ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                            iconView.setImageResource(R.drawable.ic_flag_white_24dp);
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setColorFilter(GoalsAndTasksApp.getContext().getResources().getColor(R.color.white));
                        }
                        else if (taskStatus == 2) {

                            TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                            tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_top_level));
                            tdName.setPaintFlags(tdName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                            TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                            TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                            TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                            tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));

                            ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                            // INVISIBLE, unlike GONE, keeps the icon's space so the row layout
                            // does not shift.
                            iconView.setVisibility(View.INVISIBLE);
                        }
                        else if (taskStatus == 3) {

                            TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                            tdName.setPaintFlags(tdName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_top_level));

                            TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                            TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                            TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                            tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                            tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));

                            ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                            iconView.setImageResource(R.drawable.ic_hourglass_empty_white_24dp);
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setColorFilter(GoalsAndTasksApp.getContext().getResources().getColor(R.color.white));
                        }
                        else if (taskStatus == 6) {

                            TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                            // Status 6 is styled like status 4 but with a clear icon, and the
                            // overlay is shown by the check below.
                            tdName.setPaintFlags(tdName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));

                            TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                            TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                            TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                            tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));
                            tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));
                            tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_disabled_or_hint));

                            ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                            iconView.setImageResource(R.drawable.ic_clear_white_24dp);
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setColorFilter(GoalsAndTasksApp.getContext().getResources().getColor(R.color.white));
                        }

                        ImageView colorRect = (ImageView) view.findViewById(R.id.view_color_rect_overlay);

                        // Shows the overlay when the assignee id is above 2 or the status is 6,
                        // and hides it otherwise.
                        if (assignedID > 2 || taskStatus == 6) {
                            colorRect.setVisibility(View.VISIBLE);

                        } else {
                            colorRect.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {

                        // Repeating tasks not in status 4 get normal text, a refresh icon and no
                        // overlay.
                        TextView tdName = (TextView) view.findViewById(R.id.text_task_name);
                        tdName.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_top_level));
                        tdName.setPaintFlags(tdName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                        TextView tdDate = (TextView) view.findViewById(R.id.text_task_schedule);
                        TextView tdDivider = (TextView) view.findViewById(R.id.text_divider);
                        TextView tdDuration = (TextView) view.findViewById(R.id.text_task_duration);

                        tdDate.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                        tdDivider.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));
                        tdDuration.setTextColor(GoalsAndTasksApp.getContext().getResources().getColor(R.color.text_second_level));

                        ImageView iconView = (ImageView) view.findViewById(R.id.view_status);
                        iconView.setImageResource(R.drawable.ic_refresh_white_24dp);
                        iconView.setVisibility(View.VISIBLE);

                        ImageView colorRect = (ImageView) view.findViewById(R.id.view_color_rect_overlay);
                        colorRect.setVisibility(View.INVISIBLE);

                    }

                    /*
                     * Show who this task is assigned to
                     */

                    ImageView collabIcon = (ImageView) view.findViewById(R.id.view_collab);

                    // Collaborator.NOT_SHARED hides the icon, UNASSIGNED and ASSIGNED_TO_ME each
                    // get their own icon, and any other id gets the outline person icon.
                    switch (assignedID) {
                        case Collaborator.NOT_SHARED:
                            collabIcon.setVisibility(View.GONE);
                            break;
                        case Collaborator.UNASSIGNED:
                            collabIcon.setVisibility(View.VISIBLE);
                            collabIcon.setImageResource(R.drawable.ic_people_white_24dp);
                            break;
                        case Collaborator.ASSIGNED_TO_ME:
                            collabIcon.setVisibility(View.VISIBLE);
                            collabIcon.setImageResource(R.drawable.ic_person_white_24dp);
                            break;
                        default:
                            collabIcon.setVisibility(View.VISIBLE);
                            collabIcon.setImageResource(R.drawable.ic_person_outline_white_24dp);
                            break;
                    }

                    return true;
                }
                return false;
            }
            else {
                // Columns without a branch, such as task_name, go to the default binding.
                return false;
            }
        }
    };

    /**
     * Builds the action-mode listener around the given list, adapter and cursor, then switches the
     * list into multi-select mode with it.
     */
    protected void setupCAB(View view, SimpleCursorAdapter adapter, Cursor cursor) {

        final View listView = view;
        final SimpleCursorAdapter scAdapter = adapter;
        final Cursor curs = cursor;

        AbsListView.MultiChoiceModeListener mcml = new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                // Returning true after inflating the menu lets the action mode start.
                inflater.inflate(R.menu.task_context_menu, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu needs no change when it is prepared.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Each action reads the checked ids before finish clears the selection. The array
                // passed on is a separate copy, so the dialogs opened here still hold the ids.
                if (item.getItemId() == R.id.status_task_menu_item) {
                    changeStatusSelected(getCheckedIDs(listView), scAdapter, curs);
                    mode.finish();
                    return true;
                }
                else if (item.getItemId() == R.id.schedule_tasks_menu_item) {
                    rescheduleSelected(getCheckedIDs(listView), scAdapter, curs);
                    mode.finish();
                    return true;
                }
                else if (item.getItemId() == R.id.copy_tasks_menu_item) {
                    copySelected(getCheckedIDs(listView), scAdapter, curs);
                    mode.finish();
                    return true;
                }
                else if (item.getItemId() == R.id.delete_task_menu_item) {
                    deleteSelected(getCheckedIDs(listView), scAdapter, curs);
                    mode.finish();
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Counts checked rows again on each change; the count is inserted as a string into
                // the title format.
                int selectCount = getCheckedCount(listView);
                mode.setTitle(String.format(getString(R.string.multiselect_title), Integer.toString(selectCount)));
            }
        };

        turnOnCAB(listView, mcml);
    }

    protected void turnOnCAB(View view, AbsListView.MultiChoiceModeListener mcml) {

        ListView listView = (ListView)view;

        // In MULTIPLE_MODAL, a long-press starts the action mode and taps then toggle rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(mcml);
    }

    protected int getCheckedCount(View view) {
        ListView listView = (ListView)view;
        return listView.getCheckedItemCount();
    }

    protected long[] getCheckedIDs(View view) {
        ListView listView = (ListView)view;
        // getCheckedItemIds relies on stable ids, which a CursorAdapter reports, so it returns _id
        // values.
        return listView.getCheckedItemIds();
    }

    /**
     * These interface methods on the fragment itself do nothing. The list uses the listener from
     * setupCAB, and returning false from onCreateActionMode here would stop a mode from starting.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

    }

    /*
     * Contextual menu methods
     */

    private void changeStatusSelected(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {
        ((MainActivity)getActivity()).setUpStatusDialog(checkedIDs, adapter, cursor);
        Log.i(TAG, "changeStatusSelected called");
    }

    /**
     * Like status changes, rescheduling is passed to a MainActivity dialog along with the ids,
     * adapter and cursor, so the host must be a MainActivity.
     */
    private void rescheduleSelected(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {
        ((MainActivity)getActivity()).setUpScheduleDialog(checkedIDs, adapter, cursor);
        Log.i(TAG, "rescheduleSelected called");
    }

    private void copySelected(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {
        // Nothing is copied until the user confirms in the dialog.
        copyTaskConfirmation(checkedIDs, adapter, cursor);
        Log.i(TAG, "copyTask called");
    }

    /**
     * Copies each checked task through AppData one at a time, reloads the cursor, then shows a
     * toast. An empty array still reloads and toasts.
     */
    private void copyTasksInDb(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {

        for (long id : checkedIDs) {
                Log.i(TAG, "trying to copy task: " + Long.toString(id));
                GoalsAndTasksApp.getAppData().copyTask((int)id);
        }
        // updateList gives the fragment's current adapter a fresh cursor, because the adapter
        // passed in may be an older one.
        this.updateList();
        adapter.notifyDataSetChanged();
        toastTaskCopied();
    }

    private void copyTaskConfirmation(long[] checkedIDs, SimpleCursorAdapter scAdapter, Cursor cursor) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The listener captures checkedIDs, adapter and cursor, and runs the copy only on the
        // positive button.
        builder.setPositiveButton(R.string.copy_task_confirmation_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.i(TAG, "User clicked OK button");
                copyTasksInDb(checkedIDs, scAdapter, cursor);
            }
        });
        // The negative button does nothing, and the dialog closes itself.
        builder.setNegativeButton(R.string.copy_task_confirmation_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        String message;

        // One id uses the singular message. Otherwise the count is formatted in, so three ids give
        // the plural text with "3".
        if (checkedIDs.length == 1) {
            message = getString(R.string.copy_task_confirmation_message);
        } else {
            message = String.format(getString(R.string.copy_tasks_multiple_confirmation_message), Integer.toString(checkedIDs.length));
        }

        builder.setMessage(message);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void toastTaskCopied() {
        // Uses the application context for the toast; getActivity must still be non-null at this
        // point.
        Toast.makeText(getActivity()
            .getApplicationContext(), getString(R.string.copy_task_confirmation),
            Toast.LENGTH_SHORT).show();
    }

    private void deleteSelected(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {
        // As with copy, deletion waits for confirmation.
        deleteTaskConfirmation(checkedIDs, adapter, cursor);

        Log.i(TAG, "deleteTask called");
    }

    /**
     * Deletes each id through Task, then reloads. No separate notify is needed because
     * changeCursor in updateList already notifies the list.
     */
    private void deleteTasksInDb(long[] checkedIDs, SimpleCursorAdapter adapter, Cursor cursor) {

        for (long id : checkedIDs) {
                Log.i(TAG, "trying to delete task: " + Long.toString(id));
                Task.deleteTaskInDatabase((int)id);
        }
        this.updateList();
        toastTaskDeleted();
    }

    private void deleteTaskConfirmation(long[] checkedIDs, SimpleCursorAdapter scAdapter, Cursor cursor) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The positive button passes the captured ids on to deleteTasksInDb.
        builder.setPositiveButton(R.string.delete_task_confirmation_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.i(TAG, "User clicked OK button");
                deleteTasksInDb(checkedIDs, scAdapter, cursor);
            }
        });
        builder.setNegativeButton(R.string.delete_task_confirmation_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        String message;

        // The same singular and plural message choice as the copy dialog, using the delete
        // strings.
        if (checkedIDs.length == 1) {
            message = getString(R.string.delete_task_confirmation_message);
        } else {
            message = String.format(getString(R.string.delete_tasks_multiple_confirmation_message), Integer.toString(checkedIDs.length));
        }

        builder.setMessage(message);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void toastTaskDeleted() {
        // Short toast shown after the delete loop finishes.
        Toast.makeText(getActivity()
            .getApplicationContext(), getString(R.string.delete_task_confirmation),
            Toast.LENGTH_SHORT).show();
    }
}
