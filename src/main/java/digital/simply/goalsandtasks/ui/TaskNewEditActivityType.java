/*
 * Edits one task through a form whose fields mirror protected fields. Subclasses fill those fields
 * in setUpTaskAsNew and setUpUI copies them into the views. Text watchers, the goal spinner and
 * the dialog callbacks then write changes back, so doneHandler can save from the fields alone.
 * Schedule and repeat are kept consistent in both directions: a schedule whose granularity the
 * repeat can't follow is refused, and so is a repeat option the schedule can't support. The
 * schedule dialog is stored on the application object, where the layout's onClick handlers and the
 * sub-dialog callbacks reach it. Deletes mark the current task and the planner out of date and
 * return to MainActivity.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.ui.adapters.GoalSpinnerAdapter;
import digital.simply.goalsandtasks.ui.components.TaskDurationDialog;
import digital.simply.goalsandtasks.ui.components.TaskRepeatingCustomDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDayDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleMonthDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleTimeDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleWeekDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleYearDialog;
import digital.simply.goalsandtasks.ui.components.TaskStatusDialog;
import digital.simply.goalsandtasks.utils.ScheduleDialogHandler;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the task editors (TaskNewActivity, TaskEditActivity). It holds the values of the task
 * being edited and binds them to the views: name, goal, assignee, duration, schedule, status,
 * repeat and notes. Subclasses fill the values in setUpTaskAsNew() and save them in doneHandler().
 */
public abstract class TaskNewEditActivityType extends AppCompatActivity
        implements TaskDurationDialog.DurationDialogListener,
        TaskRepeatingCustomDialog.RepeatingCustomDialogListener,
        TaskScheduleDialog.ScheduleDialogListener,
        TaskScheduleTimeDialog.ScheduleDialogListener,
        TaskScheduleDayDialog.ScheduleDialogListener,
        TaskScheduleWeekDialog.ScheduleDialogListener,
        TaskScheduleMonthDialog.ScheduleDialogListener,
        TaskScheduleYearDialog.ScheduleDialogListener,
        TaskStatusDialog.StatusDialogListener {

    static final String TAG = "TaskNewEditActivityType";

    protected Goal taskGoal;
    protected String taskName;
    protected int taskDuration;
    protected Schedule taskSchedule;
    protected StatusGT taskStatus;
    protected String taskNotes;
    /**
     * 0 means the task has no repeating row; setUpUI also resets it to 0 when the row it names
     * loads as a no-repeat.
     */
    protected int repeatingTaskID;
    /**
     * A collaborator id, or one of the markers Collaborator.NOT_SHARED, UNASSIGNED or
     * ASSIGNED_TO_ME. setTaskGoal switches between the markers when the goal changes.
     */
    protected int assignedID;
    protected int taskID;
    protected String taskFirebaseKey;
    protected String taskTimestampCreated;
    protected String defaultNotifPushID;
    /**
     * Loaded from repeatingTaskID in setUpUI and replaced by the repeat dialogs. An id of 0 marks
     * a repeat that is not saved yet; onSchedDialogPositiveClick rebuilds only that kind.
     */
    protected RepeatingTask repeatingTask;

    /** Scope of an edit of a repeating task: RepeatingTask.EDIT_SINGLE_INSTANCE, _THIS_AND_FUTURE or _ALL_REPEATS. */
    protected int editRepeatSequence = RepeatingTask.EDIT_SINGLE_INSTANCE;

    /** Section of MainActivity to return to, from the "top_level_action" extra. */
    protected String mainActivityStr;
    /** Granularity and page of the planner that opened the editor; null granularity when not opened from the planner. */
    protected String schedGranularity;
    /**
     * 0 when the intent has no "position" extra.
     */
    protected int schedPosition;
    /**
     * Applied in setUpUI, so a subclass that wants another up icon must set it before that call.
     */
    protected int upIndicatorDrawableResourseID = R.drawable.ic_clear_white_24dp;

    protected EditText edit_text_new_task_name;
    protected EditText edit_text_new_task_notes;
    protected TextView spinner_repeating;
    private TextView durationText, scheduleText, statusText, assignedText;
    private Spinner goalSpinner;
    private GoalSpinnerAdapter goalSpinnerAdapter;
    /**
     * The quick repeat dialog on screen, kept so the option listeners can dismiss it when clicked.
     */
    private AlertDialog repeatDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read here, ahead of subclass code that follows super.onCreate. A missing extra leaves
        // the section null, and null is passed on as is by the navigation below.
        mainActivityStr = intent.getStringExtra(MainActivity.TOP_LEVEL_ACTION);
        schedGranularity = intent.getStringExtra("granularity");
        schedPosition = intent.getIntExtra("position", 0);
    }

    /** Fills taskGoal, taskName, taskDuration, taskSchedule, taskStatus, taskNotes, repeatingTaskID and assignedID. */
    protected abstract void setUpTaskAsNew();

    /** Saves the task. */
    protected abstract void doneHandler();

    /**
     * By default, up closes the editor without saving; subclasses override it to change that.
     */
    protected void homeButtonHandler() {
        finish();
    }

    /**
     * Empty here, so the delete and copy menu items do nothing unless a subclass overrides them.
     */
    protected void deleteHandler() {
    }

    protected void copyHandler() {
    }

    /**
     * Called by the subclasses after setContentView.
     */
    protected void setUpUI() {
        // Must run first: every view below reads the fields it fills, and taskGoal, taskSchedule
        // and taskStatus are used without null checks.
        setUpTaskAsNew();

        // The result is used without a null check, here, in the repeat row and in the dialogs,
        // even when the id is 0.
        repeatingTask = RepeatingTask.getFromID(repeatingTaskID);
        if (repeatingTaskID != 0 && repeatingTask.getType() == RepeatingTask.NO_REPEAT) {
            // the repeating info of the task is gone (a "does not repeat" stands in for it), so it
            // is edited as a single task
            Toast.makeText(this, R.string.error_with_repeating_task, Toast.LENGTH_LONG).show();
            repeatingTaskID = 0;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_task_new_edit);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up icon is read from the field at this point, so later changes to the field have no
        // effect.
        actionBar.setHomeAsUpIndicator(upIndicatorDrawableResourseID);

        edit_text_new_task_name = findViewById(R.id.new_task_name);
        edit_text_new_task_name.setText(taskName);
        // The watchers keep taskName and taskNotes current on each edit, so doneHandler reads the
        // fields rather than the views.
        edit_text_new_task_name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                taskName = s.toString();
            }
        });

        edit_text_new_task_notes = findViewById(R.id.notes_edit);
        edit_text_new_task_notes.setText(taskNotes);
        edit_text_new_task_notes.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                taskNotes = s.toString();
            }
        });

        setUpGoalSpinner();

        assignedText = findViewById(R.id.spinner_assigned);
        assignedText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAssignedDialog();
            }
        });
        updateAssignedText();

        durationText = findViewById(R.id.button_duration_dialog);
        durationText.setText(Task.toFormatedDuration(taskDuration));
        durationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDurationDialog();
            }
        });

        scheduleText = findViewById(R.id.text_schedule);
        scheduleText.setText(taskSchedule.toFormatedString(this));
        scheduleText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showScheduleDialog();
            }
        });

        setUpStatusPicker();

        spinner_repeating = findViewById(R.id.text_repeating);
        spinner_repeating.setText(repeatingTask.toReadableString(this));
        findViewById(R.id.button_repeat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                repeatClickHandler(view);
            }
        });

        // Colouring comes last because changeColorOfFooter writes to statusText, which
        // setUpStatusPicker has just found; called earlier, the null check would skip the status
        // colour.
        colorUI(taskGoal.getColor());
    }

    private void colorUI(int color) {
        findViewById(R.id.toolbar_task_new_edit_include).setBackgroundColor(color);
        // colorUI runs again from setTaskGoal each time the goal changes.
        Utils.colorStatusBarDarker(color, this);
        changeColorOfFooter(color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            homeButtonHandler();
        } else if (id == R.id.action_save_new || id == R.id.action_save_edit) {
            doneHandler();
        } else if (id == R.id.delete_task_menu_item) {
            deleteHandler();
        } else if (id == R.id.copy_task_menu_item) {
            copyHandler();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     **************************** Goal and assignee ****************************
     **/

    private void setUpGoalSpinner() {
        final GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        goalSpinner = findViewById(R.id.spinner_goal);
        goalSpinnerAdapter = new GoalSpinnerAdapter(this, R.layout.spinner_selected_row_goal,
                R.layout.row_spinner_goal_options, app.getGoalsList(), getString(R.string.create_new_goal));
        // The adapter is told which goal is current. setTaskGoal updates this again so the two
        // stay in step.
        goalSpinnerAdapter.setCurrentGoalId(taskGoal.getId());
        goalSpinner.setAdapter(goalSpinnerAdapter);
        // The selection is set before the listener is attached. The id check in onItemSelected
        // also ignores a first callback that reports the same goal, so setup never calls
        // setTaskGoal.
        goalSpinner.setSelection(goalSpinnerAdapter.getPositionById(taskGoal.getId()), false);
        goalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Goal goal = goalSpinnerAdapter.getItem(position);
                // The extra row, labelled create_new_goal in the adapter, carries this marker id
                // instead of a real goal.
                if (goal.getId() == GoalSpinnerAdapter.CREATE_NEW_GOAL_ID) {
                    // keep the task's goal selected and open the goal creator
                    goalSpinner.setSelection(goalSpinnerAdapter.getPositionById(taskGoal.getId()), false);
                    Intent intent = new Intent(TaskNewEditActivityType.this, GoalNewActivity.class);
                    // Passes on the section of MainActivity that this editor was opened from.
                    intent.putExtra(MainActivity.TOP_LEVEL_ACTION, mainActivityStr);
                    startActivity(intent);
                } else if (goal.getId() != taskGoal.getId()) {
                    setTaskGoal(goal);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setTaskGoal(Goal goal) {
        taskGoal = goal;
        goalSpinnerAdapter.setCurrentGoalId(goal.getId());
        // 0 is "not shared"; a task moved into a shared goal starts unassigned
        if (goal.getIs_shared() == Goal.NOT_SHARED) {
            assignedID = Collaborator.NOT_SHARED;
        } else if (assignedID == Collaborator.NOT_SHARED) {
            assignedID = Collaborator.UNASSIGNED;
        }
        updateAssignedText();
        colorUI(goal.getColor());
    }

    private void updateAssignedText() {
        Collaborator collab = getCollaborator(assignedID);
        // A collaborator that can't be resolved shows as an empty name.
        assignedText.setText(collab == null ? "" : collab.getNicknameOrEmail());
        // only the tasks of a shared goal are assigned
        assignedText.setVisibility(taskGoal.getIs_shared() == Goal.NOT_SHARED ? View.GONE : View.VISIBLE);
    }

    private static Collaborator getCollaborator(int collabID) {
        // ASSIGNED_TO_ME is a marker rather than a row id, so it resolves through getMe.
        return collabID == Collaborator.ASSIGNED_TO_ME ? Collaborator.getMe() : Collaborator.getFromID(collabID);
    }

    /**
     * For a shared goal, lists "unassigned" and the goal's active members (owner or member).
     */
    private void showAssignedDialog() {
        // ids and names grow in step, so the index the dialog returns picks the matching id.
        // UNASSIGNED is always at index 0.
        final List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ids.add(Collaborator.UNASSIGNED);
        names.add(Collaborator.getUnassigned().getNicknameOrEmail());
        Cursor members = Collaborator.getActiveGoalMembersCursor(taskGoal.getId());
        try {
            while (members.moveToNext()) {
                int collabID = members.getInt(members.getColumnIndexOrThrow(AppData.GOAL_MEMBERS_COLLAB_ID));
                ids.add(collabID);
                names.add(getCollaborator(collabID).getNicknameOrEmail());
            }
        } finally {
            // Closed in finally, so the cursor is released even when getColumnIndexOrThrow throws
            // on a missing column.
            members.close();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.assigned_to)
                .setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        assignedID = ids.get(which);
                        updateAssignedText();
                    }
                })
                .show();
    }

    /**
     **************************** Duration ****************************
     **/

    private void showDurationDialog() {
        dismissKeyboard();
        TaskDurationDialog dialog = new TaskDurationDialog();
        Bundle args = new Bundle();
        // The current duration in minutes opens the dialog on it. The choice comes back through
        // onDurDialogPositiveClick, and cancel leaves the field unchanged.
        args.putInt("duration", taskDuration);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "TaskDurationDialog");
    }

    public void onDurDialogPositiveClick(int durationMinutes) {
        taskDuration = durationMinutes;
        durationText.setText(Task.toFormatedDuration(taskDuration));
    }

    public void onDurDialogNegativeClick() {
    }

    /**
     **************************** Schedule ****************************
     **/

    private void showScheduleDialog() {
        dismissKeyboard();
        TaskScheduleDialog dialog = new TaskScheduleDialog();
        ((GoalsAndTasksApp) getApplication()).setScheduleDialog(dialog);
        ScheduleDialogHandler.showScheduleDialog(dialog, taskSchedule, new long[0],
                getFragmentManager(), mainActivityStr);
    }

    /**
     * A repeat that can't follow the new schedule (e.g. a daily repeat of a task scheduled for a
     * month) keeps the old schedule.
     */
    public void onSchedDialogPositiveClick(Schedule schedule, long[] checkedIds, String fragmentAction) {
        // On refusal, taskSchedule and its text keep their old values and the toast names the
        // conflict.
        if (!repeatingTask.isValidWithTaskGranularity(schedule.getGranularity())) {
            toastRepeatConflict(schedule.getGranularity(), repeatingTask);
            return;
        }
        taskSchedule = schedule;
        scheduleText.setText(taskSchedule.toFormatedString(this));
        // a repeat chosen here and not saved yet starts with the task
        RepeatingTask rt = repeatingTask;
        // A repeat that already has an id keeps its own schedule. Only an unsaved one is rebuilt,
        // with the same type, count, frequency, end and monthly type but the new schedule.
        if (rt.getType() != RepeatingTask.NO_REPEAT && rt.getId() == 0) {
            repeatingTask = new RepeatingTask(rt.getType(), rt.getCount(), rt.getFrequency(), rt.getUntilType(),
                    rt.getUntilValue(), schedule, rt.getMonthlyType());
        }
    }

    public void onSchedDialogNegativeClick() {
    }

    public void onSchedSubDialogPositiveClick(Schedule schedule) {
        // Sub-dialog results go to the main schedule dialog, not to the task; taskSchedule changes
        // only in onSchedDialogPositiveClick.
        ScheduleDialogHandler.handleSchedSubDialogPositiveClick(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), schedule);
    }

    // android:onClick handlers of the schedule dialog's layout
    public void scheduleTimeClickHandler(View v) {
        // Like every handler in this group, it works on the dialog stored by showScheduleDialog,
        // not on the task fields.
        ScheduleDialogHandler.scheduleTimeClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), getFragmentManager(), v);
    }

    public void scheduleDayClickHandler(View v) {
        ScheduleDialogHandler.scheduleDayClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), getFragmentManager(), v);
    }

    public void scheduleWeekClickHandler(View v) {
        ScheduleDialogHandler.scheduleWeekClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), getFragmentManager(), v);
    }

    public void scheduleMonthClickHandler(View v) {
        ScheduleDialogHandler.scheduleMonthClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), getFragmentManager(), v);
    }

    public void scheduleYearClickHandler(View v) {
        ScheduleDialogHandler.scheduleYearClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(), getFragmentManager(), v);
    }

    public void onTimeToggle(View view) {
        ScheduleDialogHandler.onTimeToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onDayToggle(View view) {
        ScheduleDialogHandler.onDayToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onWeekToggle(View view) {
        ScheduleDialogHandler.onWeekToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onMonthToggle(View view) {
        ScheduleDialogHandler.onMonthToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onYearToggle(View view) {
        ScheduleDialogHandler.onYearToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view,
                getApplicationContext());
    }

    /**
     **************************** Status ****************************
     **/

    /**
     * Status row that opens the status dialog. TaskEditActivity replaces it with footer buttons.
     */
    protected void setUpStatusPicker() {
        statusText = findViewById(R.id.text_task_status);
        statusText.setText(taskStatus.getName());
        findViewById(R.id.picker_status).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissKeyboard();
                TaskStatusDialog dialog = new TaskStatusDialog();
                Bundle args = new Bundle();
                // Id, name and rank are passed separately so the dialog can rebuild the current
                // status; the result replaces taskStatus in onStatusDialogPositiveClick.
                args.putInt("id", taskStatus.getId());
                args.putString("name", taskStatus.getName());
                args.putInt("rank", taskStatus.getRank());
                args.putLongArray("checkedIDs", new long[0]);
                args.putString("callingActivity", mainActivityStr);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "TaskStatusDialog");
            }
        });
    }

    public void onStatusDialogPositiveClick(StatusGT status, long[] checkedIds, String fragmentAction) {
        taskStatus = status;
        statusText.setText(status.getName());
    }

    public void onStatusDialogNegativeClick() {
    }

    /**
     * Shows the goal colour on the status controls.
     */
    protected void changeColorOfFooter(int newColor) {
        // statusText is set only by setUpStatusPicker. A subclass that replaces that method leaves
        // it null and colours its own controls by overriding this one.
        if (statusText != null) {
            statusText.setTextColor(newColor);
        }
    }

    /**
     **************************** Repeating ****************************
     **/

    public void repeatClickHandler(View view) {
        dismissKeyboard();
        showRepeatDialog();
    }

    /**
     * Quick choice of the repeat: none, every day / week / month / year, the current custom
     * repeat, or a new custom one.
     */
    protected void showRepeatDialog() {
        // Each quick option is wired by setRepeatOption, which builds its repeat from the schedule
        // at click time rather than when the dialog opens.
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_task_repeat_quick, null);
        setRepeatOption(root, R.id.no_repeat, RepeatingTask.NO_REPEAT);
        setRepeatOption(root, R.id.daily, RepeatingTask.SIMPLE_DAILY);
        setRepeatOption(root, R.id.weekly, RepeatingTask.SIMPLE_WEEKLY);
        setRepeatOption(root, R.id.monthly, RepeatingTask.SIMPLE_MONTHLY);
        setRepeatOption(root, R.id.yearly, RepeatingTask.SIMPLE_YEARLY);

        TextView savedCustom = root.findViewById(R.id.saved_custom);
        // Negative types are custom repeats. Only those show the saved custom option, and picking
        // it just closes the dialog with the repeat unchanged.
        if (repeatingTask.getType() < 0) {
            savedCustom.setVisibility(View.VISIBLE);
            savedCustom.setText(repeatingTask.toCustomString(this));
            savedCustom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    repeatDialog.dismiss();
                }
            });
        } else {
            savedCustom.setVisibility(View.GONE);
        }

        root.findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closed before the custom dialog opens, so only one repeat dialog is on screen.
                repeatDialog.dismiss();
                showRepeatCustomDialog();
            }
        });

        // The field is assigned before show and before any click can happen, so the listeners
        // above, which read it at click time, can dismiss it.
        repeatDialog = new AlertDialog.Builder(this).setView(root).create();
        repeatDialog.show();
    }

    private void setRepeatOption(View root, int viewID, final int type) {
        root.findViewById(viewID).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No-repeat uses the no-argument constructor; the other types take the schedule,
                // so the repeat starts with the task.
                RepeatingTask rt = type == RepeatingTask.NO_REPEAT
                        ? new RepeatingTask() : new RepeatingTask(type, taskSchedule);
                // On a conflict the dialog stays open, so another option can be picked; e.g. a
                // daily repeat for a task scheduled for a month is refused here.
                if (rt.isValidWithTaskGranularity(taskSchedule.getGranularity())) {
                    setRepeatingTask(rt);
                    repeatDialog.dismiss();
                } else {
                    toastRepeatConflict(taskSchedule.getGranularity(), rt);
                }
            }
        });
    }

    private void toastRepeatConflict(String granularity, RepeatingTask rt) {
        // Fills the notice with the schedule granularity and the repeat's readable name,
        // lower-cased to sit inside the sentence.
        String msg = String.format(getString(R.string.notice_conflict_repeating_task_type), granularity,
                rt.toReadableString(this).toLowerCase(Locale.getDefault()));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showRepeatCustomDialog() {
        // With no repeat yet, the custom dialog starts from a new repeat built on the schedule;
        // otherwise it starts from the current one. Either way, the state reaches the dialog as
        // its arguments.
        RepeatingTask rt = repeatingTask.getType() == RepeatingTask.NO_REPEAT
                ? new RepeatingTask(taskSchedule) : repeatingTask;
        TaskRepeatingCustomDialog dialog = new TaskRepeatingCustomDialog();
        dialog.setArguments(rt.saveInstanceState(new Bundle()));
        dialog.show(getFragmentManager(), "TaskRepeatingCustomDialog");
    }

    public void onRepeatingCustomDialogPositiveClick(RepeatingTask rt) {
        // once every single unit forever is a simple repeat
        if (rt.isSimple()) {
            rt.makeSimple();
        }
        setRepeatingTask(rt);
    }

    private void setRepeatingTask(RepeatingTask rt) {
        repeatingTask = rt;
        // Only the field and its label change; nothing is stored until doneHandler.
        spinner_repeating.setText(repeatingTask.toReadableString(this));
    }

    /**
     * Asks whether the change of a repeating task's repeat is for all its occurrences or for this
     * and the future ones; then the repeat dialog opens.
     */
    protected void showEditThisFutureAllDialog() {
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_task_repeat_edit_all, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(root).create();
        root.findViewById(R.id.just_this).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // a single occurrence keeps the repeat of its sequence
                editRepeatSequence = RepeatingTask.EDIT_SINGLE_INSTANCE;
                // Just this records the scope but does not open the repeat dialog; the toast tells
                // the user why.
                dialog.dismiss();
                Toast.makeText(TaskNewEditActivityType.this, R.string.notice_cant_edit_repeating_tasks_here,
                        Toast.LENGTH_LONG).show();
            }
        });
        root.findViewById(R.id.future).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The scope stays in editRepeatSequence, which this class only writes, for the
                // subclass's save to use.
                editRepeatSequence = RepeatingTask.EDIT_THIS_AND_FUTURE;
                dialog.dismiss();
                showRepeatDialog();
            }
        });
        root.findViewById(R.id.all).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editRepeatSequence = RepeatingTask.EDIT_ALL_REPEATS;
                dialog.dismiss();
                showRepeatDialog();
            }
        });
        dialog.show();
    }

    /**
     **************************** Delete ****************************
     **/

    protected void deleteTask() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_task_confirmation_message)
                .setPositiveButton(R.string.delete_task_confirmation_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion happens only from the positive button; cancel has no listener
                        // and just closes the dialog.
                        Task.deleteTaskInDatabase(taskID);
                        afterDelete();
                    }
                })
                .setNegativeButton(R.string.delete_task_confirmation_cancel, null)
                .show();
    }

    /**
     * Deletes this occurrence, this and the future ones, or all occurrences of a repeating task.
     */
    protected void deleteRepeatingTaskConfirmation() {
        // Read when the dialog is built, because deleteMultiple needs the task object and not just
        // taskID.
        final Task task = ((GoalsAndTasksApp) getApplication()).getCurrentTask();
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_repeating_task_confirmation_message)
                .setNeutralButton(R.string.repeat_one, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Neutral deletes only this row by taskID, as deleteTask does; the other
                        // two buttons pass their scope to deleteMultiple.
                        Task.deleteTaskInDatabase(taskID);
                        afterDelete();
                    }
                })
                .setNegativeButton(R.string.repeat_future, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        repeatingTask.deleteMultiple(task, RepeatingTask.EDIT_THIS_AND_FUTURE);
                        afterDelete();
                    }
                })
                .setPositiveButton(R.string.repeat_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        repeatingTask.deleteMultiple(task, RepeatingTask.EDIT_ALL_REPEATS);
                        afterDelete();
                    }
                })
                .show();
    }

    private void afterDelete() {
        // Both flags are set before navigating, so they are in place when MainActivity comes back
        // to the front.
        GoalsAndTasksApp.setCurrentTaskOutOfDate(true);
        GoalsAndTasksApp.setWholePlannerOutOfDate(true);
        navigateToFragmentThatOpenedMe();
    }

    /**
     **************************** Helpers ****************************
     **/

    protected void toastTaskNameNeeded() {
        Toast.makeText(getApplicationContext(), getString(R.string.new_task_needs_name_notification),
                Toast.LENGTH_SHORT).show();
    }

    protected void dismissKeyboard() {
        Utils.closeKeyboard(this);
    }

    public void showLoading() {
        // The subclass layout must contain a view with id loading; it is looked up again on each
        // call.
        ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns to the section of MainActivity that opened the editor, clearing the screens above it.
     */
    protected void navigateToFragmentThatOpenedMe() {
        Log.i(TAG, "navigateToFragmentThatOpenedMe: " + mainActivityStr);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes the activities above an existing MainActivity, this editor included, so
        // back does not reopen the editor.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.TOP_LEVEL_ACTION, mainActivityStr);
        startActivity(intent);
    }
}
