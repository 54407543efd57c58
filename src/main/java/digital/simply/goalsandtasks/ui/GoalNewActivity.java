/*
 * Creates a goal using the form built by GoalNewEditActivityType, which tracks the name, hours per
 * week and colour. onCreate sets the layout and then calls setUpUI. The done action calls
 * doneHandler, which validates the fields, stores a new unshared active goal, refreshes the app's
 * goal list, shows a confirmation and returns to the screen that opened it.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * Creates a new goal.
 */
public class GoalNewActivity extends GoalNewEditActivityType {

    static final String TAG = "GoalNewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEventOpenedGoalsNewView();

        setContentView(R.layout.activity_goal_new);
        setUpUI();

        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so clearing first stops the items from being
        // added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.goal_actionbar_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void doneHandler() {
        Log.i(TAG, "doneHandler called");

        if (goalFieldsValid()) {

            // hoursPerWeek and goalColor come from the base class form, not from reading the
            // fields here.
            Goal goal = new Goal(edit_text_new_goal_name.getText().toString(), goalColor, hoursPerWeek,
                    "active", Goal.NOT_SHARED);
            GoalsAndTasksApp.getAppData().insertGoal(goal);
            ((GoalsAndTasksApp) getApplication()).refreshGoalsList();
            ((GoalsAndTasksApp) getApplication()).updateDefaultGoalIfApplicable(goal.getId());

            Toast.makeText(getApplicationContext(), getString(R.string.new_goal_created_confirmation),
                    Toast.LENGTH_SHORT).show();

            navigateToFragmentThatOpenedMe();
        }
    }
}
