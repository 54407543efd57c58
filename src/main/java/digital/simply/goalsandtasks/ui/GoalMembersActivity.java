/*
 * Manages the members of the goal the app currently has open. onCreate reads that goal from the
 * application object, colours the toolbar with it and fills the list through showMembers. The add
 * button opens an e-mail dialog. For a goal that is already shared, a valid address goes straight
 * to invite. For an unshared goal, the user must first confirm; shareGoal then turns the goal into
 * a shared one before the invite goes out. The menu for giving up ownership or leaving appears
 * only for shared goals, so sharing calls invalidateOptionsMenu to rebuild it.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.Utils;

/**
 * Members of the app's current goal: lists them, invites new ones by e-mail (sharing the goal on
 * the first invite), and lets the user give up ownership or leave the goal.
 */
public class GoalMembersActivity extends AppCompatActivity implements MainActivity.NavigateBack {

    static final String TAG = "GoalMembersActivity";

    private Goal goal;
    private ListView membersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_members);

        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        // The list, the menu and every invite act on this one object. shareGoal changes it and
        // hands it back to the application as the current goal.
        goal = app.getCurrentGoal();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left_white_24dp);
        toolbar.setBackgroundColor(goal.getColor());
        Utils.colorStatusBarDarker(goal.getColor(), this);

        membersList = findViewById(R.id.members_list);
        showMembers();

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddMemberDialog();
            }
        });

        app.setCurrentActivity(this);
    }

    private void showMembers() {
        // The sharing flag decides what is visible. An unshared goal shows only the not-shared
        // text, with no adapter set.
        boolean shared = goal.getIs_shared() == Goal.IS_SHARED;
        findViewById(R.id.text_not_shared).setVisibility(shared ? View.GONE : View.VISIBLE);
        membersList.setVisibility(shared ? View.VISIBLE : View.GONE);
        if (shared) {
            // The entries pair with toViews by position, for example the nickname column goes to
            // text_nickname. "_id" is required by any CursorAdapter, and here it also feeds the
            // icon view.
            String[] fromFields = new String[] {"_id", AppData.COLLABORATORS_NICKNAME, AppData.COLLABORATORS_EMAIL, AppData.GOAL_MEMBERS_STATUS};
            int[] toViews = new int[] {R.id.view_icon, R.id.text_nickname, R.id.text_email, R.id.text_status};
            // A flags value of 0 means the adapter does not watch its cursor for changes. Any
            // change to membership needs a fresh call to showMembers.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_member_info,
                    Collaborator.getGoalMembersCursor(goal.getId()), fromFields, toViews, 0);
            // The shared binder decides how each column is drawn in the row, instead of plain text
            // setting.
            adapter.setViewBinder(GoalDetailFragment.VIEW_BINDER);
            membersList.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // giving up ownership and leaving only apply to a shared goal
        if (goal.getIs_shared() == Goal.IS_SHARED) {
            // Both the ownership action and the leave actions live in this menu, so an unshared
            // goal gets none of them.
            getMenuInflater().inflate(R.menu.goal_members, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_give_up_ownership) {
            // Each membership action is handled by the goal itself, which is given this activity.
            goal.respondToGiveUpOwnership(this);
        } else if (id == R.id.action_leave_copy) {
            goal.respondToLeaveAndCopy(this);
        } else if (id == R.id.action_leave_delete) {
            goal.respondToLeaveAndDelete(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // True marks the item as handled; ids not listed here fall through to the superclass.
        return true;
    }

    private void showAddMemberDialog() {
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_collab_add_member, null);
        final EditText emailText = root.findViewById(R.id.edit_text_email);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_user_by_email)
                .setView(root)
                .setPositiveButton(R.string.add_new_member, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String email = emailText.getText().toString().trim();
                        // On a bad address only a toast is shown. The dialog still closes, so the
                        // user has to open it again.
                        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            Toast.makeText(getApplicationContext(),
                                    String.format(getString(R.string.error_invalid_email_not_valid), email),
                                    Toast.LENGTH_LONG).show();
                        } else if (goal.getIs_shared() == Goal.IS_SHARED) {
                            invite(email);
                        } else {
                            confirmFirstShare(email);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The first invite makes the goal shared: its tasks become shared and the user its owner.
     */
    private void confirmFirstShare(final String email) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_goal_confirmation_title)
                .setMessage(R.string.share_goal_confirmation_message_tasks)
                .setPositiveButton(R.string.share_goal_confirmation_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sharing must run before the invite, so the goal is marked shared and has
                        // its owner before the invitee is added. Cancelling leaves the goal
                        // unshared and drops the address.
                        shareGoal();
                        invite(email);
                    }
                })
                .setNegativeButton(R.string.share_goal_confirmation_cancel, null)
                .show();
    }

    private void shareGoal() {
        Log.i(TAG, "sharing goal " + goal.getId());
        GoalsAndTasksApp.getAppData().checkCollabStarterDataHasBeenAdded();
        // The in-memory flag is set first and then stored by updateGoal. showMembers and the menu
        // read the in-memory flag.
        goal.setIs_shared(Goal.IS_SHARED);
        GoalsAndTasksApp.getAppData().updateGoal(goal);
        goal.updateAllTasksToShared();
        // Records the current user as owner before any invitee is added by the following invite
        // call.
        Collaborator.getMe().addSelfAsOwnerOfGoal(goal.getId());
        CloudSyncManager.addFirebaseSharedGoalEventListeners(goal);

        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        app.refreshGoalsList();
        // Hands the changed goal back as the app's current goal so other screens see it as shared.
        app.setCurrentGoal(goal);
        // Re-runs onCreateOptionsMenu now that the flag is set, so the ownership and leave actions
        // appear.
        invalidateOptionsMenu();
    }

    private void invite(String email) {
        Collaborator invitee = Collaborator.getOrAdd(email);
        // A false return is reported as the address already being a member. The list is still
        // refreshed below.
        if (!invitee.addInviteeAsInvitedOfGoal(goal, email)) {
            Toast.makeText(getApplicationContext(), R.string.notif_already_member, Toast.LENGTH_SHORT).show();
        }
        // Rebuilds the adapter with a new cursor, since the old one does not update itself. After
        // a first share, this also swaps the not-shared text for the list.
        showMembers();
    }

    /**
     * After leaving the goal or handing it over, the goals list is shown.
     */
    public void navigateToFragmentThatOpenedMe() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing main screen is brought forward and this screen is removed
        // from the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.TOP_LEVEL_ACTION, MainActivity.GOALS);
        startActivity(intent);
    }
}
