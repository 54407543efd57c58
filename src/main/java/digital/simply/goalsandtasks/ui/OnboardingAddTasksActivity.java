/*
 * Shows one goal at a time during onboarding and lets the user add, edit and delete that goal's
 * tasks, with each goal shown by its own instance of this activity. onCreate loads every goal,
 * sorts them by weekly hours (largest first) and picks the one at the index passed in the intent.
 * It then builds the views, the progress segments, the goal's existing tasks and the footer. Task
 * changes go straight to the database, are mirrored in the adapter, and then the footer is
 * rebuilt. Next and Back start a new instance for a neighbouring index and finish this one; past
 * the last goal it moves on to the purchase offer.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.ui.adapters.OnboardingTaskAdapter;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Onboarding screen for adding tasks to a goal.
 *
 * This screen is shown for each goal.
 * Goals are shown in order of hours (biggest first).
 * Navigation: cycles through goals, then goes to purchase offer.
 */
public class OnboardingAddTasksActivity extends OnboardingBaseActivity
        implements OnboardingTaskAdapter.OnTaskActionListener {

    static final String TAG = "OnboardingAddTasks";

    /**
     * Intent extra holding the zero-based position in the sorted goal list; read in onCreate and
     * written by navigateToGoal.
     */
    public static final String EXTRA_GOAL_INDEX = "goal_index";
    /**
     * Duration given to every task created by addNewTask, including tasks re-added after an edit.
     */
    private static final int DEFAULT_TASK_DURATION = 20;

    // UI components
    private TextView titleText;
    private RecyclerView recyclerView;
    private OnboardingTaskAdapter adapter;
    private EditText editTextNewTask;
    private ImageButton buttonAddTask;
    private TextView buttonBack;
    private TextView buttonNext;
    private LinearLayout progressContainer;

    // Goal navigation
    private List<Goal> sortedGoals;
    /**
     * Zero-based position in sortedGoals; it also sets how many progress segments are filled and
     * which way navigateToGoal animates.
     */
    private int currentGoalIndex;
    private Goal currentGoal;
    /**
     * Copied from currentGoal in onCreate; a value of zero or less hides the footer.
     */
    private double currentGoalHours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_add_tasks);
        applyThemeBackground(R.id.onboarding_add_tasks_root);
        saveCurrentStep(STEP_ADD_TASKS);

        // Load all goals sorted by hours (descending)
        loadSortedGoals();

        // Get the current goal index from intent
        currentGoalIndex = getIntent().getIntExtra(EXTRA_GOAL_INDEX, 0);
        // An index past the end, e.g. 3 when only 2 goals exist, falls back to the first goal.
        if (currentGoalIndex >= sortedGoals.size()) {
            currentGoalIndex = 0; // Fallback to first goal
        }

        // Get current goal data
        currentGoal = sortedGoals.get(currentGoalIndex);
        currentGoalHours = currentGoal.getHoursPerWeek();
        Log.i(TAG, "Showing goal " + (currentGoalIndex + 1) + " of " + sortedGoals.size() +
                ": " + currentGoal.getName());

        // The order matters: setupUI assigns progressContainer and creates the adapter, which the
        // next two calls use, and the footer needs the loaded task count.
        setupUI();
        setupProgressBar();
        loadExistingTasks();
        updateFooterText();
    }

    private void loadSortedGoals() {
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        // Copied so the sort reorders only this activity's list.
        sortedGoals = new ArrayList<>(goals);
        Collections.sort(sortedGoals, new Comparator<Goal>() {
            @Override
            public int compare(Goal g1, Goal g2) {
                // Arguments are swapped to sort descending, e.g. hours 5, 10, 2 become 10, 5, 2;
                // Collections.sort is stable, so equal hours keep their query order.
                return Double.compare(g2.getHoursPerWeek(), g1.getHoursPerWeek());
            }
        });
        Log.i(TAG, "Loaded " + sortedGoals.size() + " goals sorted by hours");
    }

    private void setupUI() {
        progressContainer = findViewById(R.id.progress_container);

        // Title
        titleText = findViewById(R.id.title);
        titleText.setText(getString(R.string.onboarding_add_tasks_title, currentGoal.getName()));

        // RecyclerView
        recyclerView = findViewById(R.id.recycler_view_tasks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed as the listener that receives the adapter's edit and delete
        // callbacks.
        adapter = new OnboardingTaskAdapter(currentGoal.getColor(), this);
        recyclerView.setAdapter(adapter);

        // New task input
        editTextNewTask = findViewById(R.id.edit_text_new_task);
        editTextNewTask.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action adds a task; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addNewTask();
                    return true;
                }
                return false;
            }
        });

        // Add button
        buttonAddTask = findViewById(R.id.button_add_task);
        buttonAddTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTask();
            }
        });

        // Navigation buttons
        buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        buttonNext = findViewById(R.id.button_next);
        updateNextButtonText();
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });
    }

    private void setupProgressBar() {
        progressContainer.removeAllViews();
        for (int i = 0; i < sortedGoals.size(); i++) {
            Goal goal = sortedGoals.get(i);
            View progressSegment = new View(this);
            // Zero width with weight 1.0 makes the segments share the container's width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            if (i > 0) {
                // setMarginStart takes raw pixels, so this gap does not scale with screen density.
                params.setMarginStart(4);
            }
            progressSegment.setLayoutParams(params);

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(8f);
            // Fill segments up to and including current goal
            if (i <= currentGoalIndex) {
                background.setColor(goal.getColor());
            } else {
                background.setColor(0x40FFFFFF);
            }
            progressSegment.setBackground(background);
            progressContainer.addView(progressSegment);
        }
    }

    private void loadExistingTasks() {
        List<Task> tasks = new ArrayList<>();
        Cursor cursor = Task.getTasksFilteredByGoal(currentGoal.getId());
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The cursor supplies only ids, and each full task is reloaded by id; ids that
                    // return null are skipped. getColumnIndexOrThrow throws if the column is
                    // missing, and the finally block still closes the cursor.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    Task task = Task.getTask(id);
                    if (task != null) {
                        tasks.add(task);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        adapter.setTasks(tasks);
        Log.i(TAG, "Loaded " + tasks.size() + " existing tasks for goal: " + currentGoal.getName());
    }

    private void updateFooterText() {
        if (currentGoalHours > 0) {
            int taskCount = adapter.getTaskCount();
            String hoursText;
            // A fractional part under 0.01 prints as a whole number, e.g. 7.004 gives "7".
            // Otherwise two decimals are kept and trailing zeros are stripped, e.g. 7.5 gives
            // "7.50" and then "7.5".
            if (currentGoalHours % 1 < 0.01) {
                hoursText = String.valueOf((int) currentGoalHours);
            } else {
                hoursText = String.format(Locale.getDefault(), "%.2f", currentGoalHours)
                        .replaceAll("\\.?0+$", "");
            }

            // The task count picks the plural form and is also the first format argument; the
            // hours text is the second.
            String footerText = getResources().getQuantityString(
                    R.plurals.onboarding_add_tasks_goal_info, taskCount, taskCount, hoursText);
            adapter.setFooterText(footerText);
        } else {
            adapter.setFooterText(null);
        }
    }

    private void addNewTask() {
        String taskName = editTextNewTask.getText().toString().trim();
        // Input that is empty or only whitespace is ignored.
        if (!taskName.isEmpty()) {
            Task newTask = new Task(
                    taskName,
                    currentGoal.getId(),
                    DEFAULT_TASK_DURATION,
                    new Schedule("week"),
                    StatusGT.getAction(),
                    "",
                    0,
                    0
            );
            // The task is stored in the database before the adapter shows it; the log line reads
            // its id after the insert.
            newTask.insertIntoDatabase();
            Log.i(TAG, "Inserted task: " + taskName + " with ID " + newTask.getId());

            adapter.addTask(newTask);
            editTextNewTask.setText("");
            updateFooterText();
            // Scrolls to the adapter's last item so the new task is in view.
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void updateNextButtonText() {
        if (isLastGoal()) {
            buttonNext.setText(R.string.continue_btn);
        } else {
            buttonNext.setText(R.string.next);
        }
    }

    private boolean isLastGoal() {
        // With a single goal, index 0 is already the last, so Next shows the continue label at
        // once.
        return currentGoalIndex >= sortedGoals.size() - 1;
    }

    @Override
    public void onEditClick(int position, Task task) {
        editTextNewTask.setText(task.getName());
        editTextNewTask.setSelection(task.getName().length());
        editTextNewTask.requestFocus();
        onDeleteClick(position, task);
    }

    @Override
    public void onDeleteClick(int position, Task task) {
        // The row is removed from the database first, then from the adapter at the position it
        // reported.
        task.deleteInDatabase();
        Log.i(TAG, "Deleted task ID " + task.getId() + " from database");
        adapter.removeTask(position);
        updateFooterText();
    }

    private void onBackClick() {
        // On the first goal, the base class uses the saved step. onCreate saved STEP_ADD_TASKS
        // (9), so Back opens the STEP_INTRO_TASKS (8) screen.
        if (currentGoalIndex == 0) {
            // First goal - go back to the previous onboarding step
            navigateBack();
        } else {
            // Go back to previous goal
            int previousGoalIndex = currentGoalIndex - 1;
            navigateToGoal(previousGoalIndex);
        }
    }

    private void onNextClick() {
        // Check if user has any tasks
        if (adapter.getTaskCount() == 0) {
            showEmptyTasksDialog();
        } else {
            proceedFromGoal();
        }
    }

    private void showEmptyTasksDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_tasks_dialog_empty_title)
                .setMessage(R.string.onboarding_tasks_dialog_empty_text)
                .setNegativeButton(R.string.onboarding_goals_dialog_go_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.onboarding_goals_dialog_continue_anyway, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        proceedFromGoal();
                    }
                })
                .show();
    }

    private void proceedFromGoal() {
        // Logged each time a goal is left forward; the all-goals event below fires only from the
        // last goal.
        Analytics.logEventOnboardingTaskAddingCompleted();

        if (isLastGoal()) {
            // Last goal - log completion of all goals and proceed to purchase offer
            Analytics.logEventOnboardingTaskAddingCompletedAll();
            // The step is saved before leaving, so getCurrentStep and navigateBack on the next
            // screen see the purchase-offer step.
            saveCurrentStep(STEP_PURCHASE_OFFER);
            // navigateToNext does not finish this activity, unlike navigateToGoal.
            navigateToNext(OnboardingPurchaseOfferActivity.class);
        } else {
            // Move to next goal
            int nextGoalIndex = currentGoalIndex + 1;
            navigateToGoal(nextGoalIndex);
        }
    }

    private void navigateToGoal(int index) {
        Intent intent = new Intent(this, OnboardingAddTasksActivity.class);
        intent.putExtra(EXTRA_GOAL_INDEX, index);
        // Each goal gets a new instance, and this one finishes, so goal screens do not pile up on
        // the back stack. A higher index slides forward and a lower one slides in reverse.
        startActivity(intent);

        // Animate based on direction
        if (index > currentGoalIndex) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
        }
        finish();
    }
}
