/*
 * Hosts GoalDetailFragment under the tag "goal_detail_fragment" beneath a toolbar that has a back
 * arrow and no built-in title. styleActionBar takes a Goal and colors the background, the status
 * bar and the edit button from it, then puts the goal's name in the custom title view. The
 * time-spent handlers find the fragment by its tag and ask it to redraw its chart for "day",
 * "week", "month" or "year". Leaving the screen, through up navigation or finish, plays a reverse
 * slide animation.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.Utils;

public class GoalDetailActivity extends GoalEditingActivityType {

    static final String TAG = "GoalDetailActivity";

    Context _context;
    Toolbar toolbar;

    private String mainActivityStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_detail);

        toolbar = findViewById(R.id.toolbar_detail);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar that was just installed, so the back-arrow
        // settings apply to it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left_white_24dp);
        actionBar.setDisplayShowTitleEnabled(false);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            GoalDetailFragment goalDetailFragment;
            goalDetailFragment = new GoalDetailFragment();
            // This tag must match the one passed to findFragmentByTag in the time-spent handlers,
            // or they will not find the fragment.
            getFragmentManager().beginTransaction()
                    .add(R.id.goal_detail_container, goalDetailFragment, "goal_detail_fragment")
                    .commit();
        }


        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        // Registers this screen as the app's current activity.
        app.setCurrentActivity(this);
    }

    /**
     * Styles the ActionBar based on the Goal.
     */
    public void styleActionBar(Goal goal) {
        View view = findViewById(R.id.background_view);
        view.setBackgroundColor(goal.getColor());
        Utils.colorStatusBarDarker(goal.getColor(), this);

        FloatingActionButton fabEditGoal = findViewById(R.id.fabEditGoal);
        // The button is tinted with a darker shade of the goal color, the same shade the line
        // above applies to the status bar.
        fabEditGoal.setBackgroundTintList(ColorStateList.valueOf(Utils.getDarkerColor(goal.getColor())));

        fabEditGoal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openEditGoalActivity();
            }
        });

        TextView tvToolbarTitle = findViewById(R.id.toolbar_title);

        tvToolbarTitle.setText(goal.getName());
    }

    @Override
    public void openEditGoalActivity() {
        Intent intent = new Intent(getApplicationContext(), GoalEditActivity.class);
        startActivity(intent);
    }

    /**
     * Opens MainActivity at its tasks section. When the app has a current goal, that goal's ID is
     * passed as a filter; with no current goal, all tasks are shown.
     */
    public void viewTasksButtonHandler(View view) {
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        Goal goal = app.getCurrentGoal();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("top_level_action", MainActivity.TASKS);
        if (goal != null) {
            intent.putExtra("filter_goal_id", goal.getId());
        }
        startActivity(intent);
    }

    /**
     * Goes to the same goal edit screen as the floating button.
     */
    public void editGoalWeightButtonHandler(View view) {
        openEditGoalActivity();
    }

    public void setTimeSpentToDaily(View view) {
        // Relies on the fragment added under this tag in onCreate, or re-added by the framework
        // after a restore.
        GoalDetailFragment fragment = (GoalDetailFragment) getFragmentManager().findFragmentByTag("goal_detail_fragment");
        fragment.updateTimeSpentChart("day");
    }

    public void setTimeSpentToWeekly(View view) {
        GoalDetailFragment fragment = (GoalDetailFragment) getFragmentManager().findFragmentByTag("goal_detail_fragment");
        fragment.updateTimeSpentChart("week");
    }

    public void setTimeSpentToMonthly(View view) {
        GoalDetailFragment fragment = (GoalDetailFragment) getFragmentManager().findFragmentByTag("goal_detail_fragment");
        fragment.updateTimeSpentChart("month");
    }

    public void setTimeSpentToYearly(View view) {
        GoalDetailFragment fragment = (GoalDetailFragment) getFragmentManager().findFragmentByTag("goal_detail_fragment");
        fragment.updateTimeSpentChart("year");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity instead of rebuilding a parent screen, so the
        // animation set in finish is used.
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so that this closing animation replaces
        // the default one.
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

}
