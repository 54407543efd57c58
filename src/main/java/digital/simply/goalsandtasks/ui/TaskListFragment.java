/*
 * Shows the task list, optionally narrowed to one goal whose ID arrives as an extra on the hosting
 * activity's intent. onCreateView reads that ID before setting the title, builds the layout
 * through the superclass, then tints the new-task button. updateCursor picks the query in a fixed
 * order: filter-and-sort extras first, then all unique tasks when no goal ID above zero is set,
 * otherwise only that goal's tasks. clearFilter drops the goal ID, resets the title and reloads
 * the list.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.Theme;

import java.util.List;

/**
 * A Fragment that draws up task list view to display all visible tasks
 */
public class TaskListFragment extends TaskListFragmentType {

    /**
     * Key of the goal ID extra on the activity intent; the other three keys carry the filter
     * fields, filter values and sort field that updateCursor reads.
     */
    private static final String ARG_FILTER_GOAL_ID = "filter_goal_id";
    static final String ARG_FILTER_FIELDS = "filter_fields", ARG_FILTER_VALUES = "filter_values", ARG_SORT_FIELD = "sort_field";
    /**
     * Null means no goal filter; any value of zero or below is treated the same way by
     * setActionBarTitle and updateCursor.
     */
    private Integer filterGoalId = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Check if this is being opened in response to an intent to display a filter,
        // If so, store the filter ID from the intent in a member variable.
        Intent intent = getActivity().getIntent();
        // The extra is read only when present, so a missing extra leaves the field null, while a
        // stored 0 still counts as unfiltered.
        if (intent != null) if (intent.hasExtra(ARG_FILTER_GOAL_ID)) {
            filterGoalId = intent.getIntExtra(ARG_FILTER_GOAL_ID, 0);
        }

        // Set Actionbar title according to use of filter or not
        setActionBarTitle();
        // Without this flag the fragment's onCreateOptionsMenu is not called, so the filter menu
        // item would not appear.
        setHasOptionsMenu(true);

        // The inherited result field is assigned here, and setUpFAB looks up the button through
        // it, so setUpFAB must run after this line.
        result = super.onCreateView(inflater, container, savedInstanceState);
        CoordinatorLayout view = result.findViewById(R.id.layout_tasks);
        view.setBackground(Theme.getBackground(getActivity()));
        setUpFAB();
        return result;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.task_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter_tasks_menu_item) {
            startActivity(new Intent(getActivity(), TaskFilterActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // Set the Actionbar title according to whether the Task list is being filtered by a goal name
    public void setActionBarTitle() {

        // For example, a filterGoalId of 0 or -3 takes this branch and shows the all-tasks title.
        if (filterGoalId == null || filterGoalId <= 0) {
            getActivity().setTitle(getString(R.string.title_all_tasks));
            return;
        }

        String title;
        GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
        Goal goal = app.getGoalFromID(filterGoalId);
        // If no goal matches the ID the title falls back to all tasks, although updateCursor still
        // filters by that ID.
        if (goal != null) {
            title = goal.getName() + " Tasks";
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(getString(R.string.title_all_tasks));
        }
    }

    private void setUpFAB() {

        FloatingActionButton fab_new_task = (FloatingActionButton) result.findViewById(R.id.fabNewTask);

        GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
        final int accentColor = app.getGoalAccentColor();
        fab_new_task.setBackgroundTintList(ColorStateList.valueOf(accentColor));

        fab_new_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewTask();
            }
        });
    }

    public void openNewTask() {
        Intent intent = new Intent(getActivity(), TaskNewActivity.class);

        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity = (MainActivity) getActivity();
        intent.putExtra("top_level_action", MainActivity.TASKS);

        // Open the create new task screen
        startActivity(intent);
    }


    @Override
    public Cursor updateCursor() {

        Intent intent = getActivity().getIntent();
        // The sort-field extra alone selects this path, and it takes precedence over filterGoalId;
        // the sby_status default applies only if that extra holds no int.
        if (intent != null && intent.hasExtra(ARG_SORT_FIELD)) {
            // the filter and sort saved in TaskFilterActivity.doneHandler
            tasksCursor = GoalsAndTasksApp.getAppData().queryTasksWithFilterAndSort(intent.getIntegerArrayListExtra(ARG_FILTER_FIELDS),
                    (List<List<String>>) intent.getSerializableExtra(ARG_FILTER_VALUES), intent.getIntExtra(ARG_SORT_FIELD, R.string.sby_status));
        } else if (filterGoalId == null || filterGoalId <= 0) {
            tasksCursor = Task.getUniqueTasks();
        } else {
            tasksCursor = Task.getTasksFilteredByGoal(filterGoalId);
        }

        return tasksCursor;
    }


    /**
     * Only the member field is reset; intent extras stay, so a filter-and-sort extra on the intent
     * still decides updateCursor's query.
     */
    public void clearFilter() {
        filterGoalId = null;
        setActionBarTitle();
        updateList();
    }

}
