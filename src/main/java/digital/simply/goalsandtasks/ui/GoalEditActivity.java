/*
 * Edit screen for the app's current goal. onCreate copies that goal's fields into this activity
 * and into the inherited hoursPerWeek and goalColor fields, then builds the UI and fills in the
 * name and top color. A shared goal shows a notice dialog, and a member who is not the owner
 * cannot change the name. On done, valid fields are saved as a new Goal built from the loaded
 * values plus the edits. The goals list is then refreshed, a toast is shown, and the screen
 * navigates back.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.GoalMember;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

public class GoalEditActivity extends GoalNewEditActivityType {

    static final String TAG = "GoalEditActivity";

    /**
     * The goal as it was loaded. Its shared flag is carried over unchanged when the edit is saved.
     */
    Goal currentGoal;
    private String goalFirebaseKey;
    private int goalID;
    private String goalName;
    private String goalTimestampCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEventOpenedGoalsEditView();

        setContentView(R.layout.activity_goal_edit);

        //Get data for current goal
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        currentGoal = app.getCurrentGoal(); //TODO what if null?

        goalID = currentGoal.getId();
        goalName = currentGoal.getName();
        hoursPerWeek = currentGoal.getHoursPerWeek();
        goalColor = currentGoal.getColor();
        goalFirebaseKey = currentGoal.getFirebaseKey();
        goalTimestampCreated = currentGoal.getTimestampCreated();

        // The name field and top toolbar color are set only after setUpUI has run.
        setUpUI();

        //And populate it with the current goal data
        edit_text_new_goal_name.setText(goalName);
        toolbarTopColor.setBackgroundColor(goalColor);
        Utils.colorStatusBarDarker(goalColor, this);

        checkIfShared();

        app.setCurrentActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.goal_edit, menu);
        // The goal_edit menu is inflated in onPrepareOptionsMenu, which can run several times per
        // menu, so the menu is cleared first; the result comes from onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When goalFieldsValid fails, nothing is saved and the screen stays open. On success the order
     * is save, toast, then navigate away.
     */
    @Override
    public void doneHandler() {
        Log.i(TAG, "doneHandler called");

        if (goalFieldsValid()) {

            updateGoal();

            toastGoalUpdated();

            navigateToFragmentThatOpenedMe();

        }
    }

    /**
     * The name is read from the text field at save time. The ID, Firebase key and creation
     * timestamp are kept from the loaded goal, and the percent is recalculated from hoursPerWeek.
     * A new UTC timestamp is stamped as the last change.
     */
    private void updateGoal() {
        String goalName = edit_text_new_goal_name.getText().toString();
        // Saving an edit always sets the goal's status back to "active".
        String goalStatus = "active";

        Goal goal = new Goal(goalID, goalName, goalColor,
                Goal.calculatePercentFromHours(hoursPerWeek), hoursPerWeek, goalStatus, currentGoal.getIs_shared(),
                goalFirebaseKey, goalTimestampCreated, Schedule.createUTCTimestamp());


        // After the goal is stored, the app's goals list is refreshed so other screens see the
        // change.
        GoalsAndTasksApp.getAppData().updateGoal(goal);

        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        app.refreshGoalsList();

        Log.i(TAG, "updateGoal called");
    }

    private void toastGoalUpdated() {
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_goal_edited_confirmation), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Deletion is handled entirely by the inherited deleteGoal.
     */
    public void deleteButtonHandler(View view) {
        Log.i(TAG, "called deleteButtonHandler");

        deleteGoal();
    }

    /**
     * Acts only when the goal's shared flag equals Goal.IS_SHARED. The user counts as owner when
     * their membership status for this goal ID is GoalMember.OWNER.
     */
    private void checkIfShared() {

        if (currentGoal.getIs_shared() == Goal.IS_SHARED) {

            Boolean isOwner = false;
            Collaborator me = Collaborator.getMe();
            // 4 is the owner member status
            if (me.getGoalMemberStatus(currentGoal.getId()) == GoalMember.OWNER) {
                isOwner = true;
            }

            launchSharedPopup(isOwner);

            // Only the name field is disabled for a user who is not the owner.
            if (!isOwner) edit_text_new_goal_name.setEnabled(false);

        }
    }

    /**
     * The message differs for owners and for other members. The accept button has an empty handler
     * because an AlertDialog button already dismisses the dialog when pressed.
     */
    private void launchSharedPopup(Boolean isOwner) {
        int messageStringID;

        if (isOwner) {
            messageStringID = R.string.share_goal_editing_notice_message_owner;
        } else {
            messageStringID = R.string.share_goal_editing_notice_message_not_owner;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GoalEditActivity.this);
        builder.setPositiveButton(R.string.share_goal_editing_notice_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setMessage(messageStringID).setTitle(R.string.share_goal_editing_notice_title);

        // create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
