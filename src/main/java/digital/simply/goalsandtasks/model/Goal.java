package digital.simply.goalsandtasks.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;
import digital.simply.goalsandtasks.ui.UserBaseActivity;

/**
 * Model of a Goal: a share of the 168-hour week kept both as whole percent and as hours, plus
 * sharing state, a Firebase key and UTC timestamps.
 */
public class Goal {

    static final String TAG = "Goal Class";

    private int id;
    private String name;
    private int color;
    /**
     * Derived from hoursPerWeek by rounding, so several hour values map to one percent, e.g. 20.3
     * and 20.9 hours both give 12.
     */
    private int percent; // percent of the hours in a week
    private double hoursPerWeek; // can be arbitrary, like 20.3 hours per week
    private String status;
    private int is_shared;
    private String firebaseKey;
    private String timestampCreated;
    private String timestampLastChanged;

    public static final int NOT_SHARED = 0;
    public static final int IS_SHARED = 1;

    /**
     * Base of every percent and hours conversion here; changing it rescales all stored percents.
     */
    public static final double DEFAULT_WEEKLY_HOURS = 168; // hours in a week

    // Empty constructor
    public Goal(){
        this.id = 0;
        this.name = null;
        this.color = Color.BLACK;
        this.percent = 0;
        this.hoursPerWeek = 0;
        this.status = "active";
        this.is_shared = NOT_SHARED;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
    }

    // constructor used for getting goal creation info from user
    public Goal(String name, int color, double hoursPerWeek, String status, int is_shared){
        // The earlier assignments to percent, status, is_shared and the timestamps are all
        // overwritten below, so only id and firebaseKey keep these defaults.
        this.id = 0; // signifies that this goal has never been inserted into SQLite
        this.percent = 0;
        this.status = "active";
        this.is_shared = NOT_SHARED;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;

        this.name = name;
        this.color = color;
        this.hoursPerWeek = hoursPerWeek;
        this.percent = Goal.calculatePercentFromHours(hoursPerWeek); // set the percent based on hours per week
        this.status = status;
        this.is_shared = is_shared;

        // Both timestamps come from separate calls, so they may differ slightly even for a brand
        // new Goal.
        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();
    }

    /**
     * Unlike the constructor above, the timestamps here are set to now even when the id refers to
     * an existing row, so passing this object on as-is replaces the stored creation time.
     */
    public Goal(int id, String name, int color, double hoursPerWeek, String status, int is_shared){
        this.id = id;
        this.firebaseKey = null;

        this.name = name;
        this.color = color;
        this.hoursPerWeek = hoursPerWeek;
        this.percent = Goal.calculatePercentFromHours(hoursPerWeek); // set the percent based on hours per week
        this.status = status;
        this.is_shared = is_shared;

        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();
    }

    // Constructor that makes it easier to insert a pre-made collab Goal into SQLite
    public Goal(int id, String name, int color, String status, int is_shared){
        // Percent and hours stay zero, so getHoursPerWeek returns 0 for a Goal built this way
        // until one of them is set.
        this.percent = 0; // not needed here
        this.hoursPerWeek = 0; // not needed here
        this.firebaseKey = null; // not needed here
        this.timestampCreated = null; // not needed here
        this.timestampLastChanged = null; // not needed here

        this.id = id;
        this.name = name;
        this.color = color;
        this.status = status;
        this.is_shared = is_shared;
    }

    // used when collab Goal already exists in Firebase, puling it down for local SQLite storage
    public Goal(int id, String name, int color, int percent, double hoursPerWeek, String status, int is_shared,
                String fbKey, String timestampCreated, String timestampLastChanged){
        // Values are taken exactly as given; percent is not recomputed from hoursPerWeek, so the
        // two can disagree.
        this.firebaseKey = fbKey;
        this.id = id;
        this.name = name;
        this.color = color;
        this.percent = percent;
        this.hoursPerWeek = hoursPerWeek;
        this.status = status;
        this.is_shared = is_shared;
        this.timestampCreated = timestampCreated;
        this.timestampLastChanged = timestampLastChanged;
    }

    // getters and setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public int getColor() { return color; }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPercent() { return percent; }

    public void setPercent(int percent) { this.percent = percent; }

    /**
     * Hours set explicitly win over percent; a zero hours value with a positive percent is treated
     * as unset, e.g. percent 25 gives 42.0 hours.
     */
    public double getHoursPerWeek() {
        // if no hours per week are stored, derive them from a non-zero percent
        if(hoursPerWeek==0 && percent>0){
            return calculateHoursFromPercent(percent);
        }
        else {
            return hoursPerWeek;
        }
    }

    public void setHoursPerWeek(double hoursPerWeek){
        this.hoursPerWeek = hoursPerWeek;
    }

    /**
     * Rounds to the nearest whole percent, e.g. 20.3 hours is 12.08 percent and becomes 12; 0
     * hours gives 0.
     */
    public static int calculatePercentFromHours(double hoursPerWeek){

        // divide by 168 (hours per week) to get a fraction, then multiply by 100
        return (int) Math.round(hoursPerWeek / DEFAULT_WEEKLY_HOURS * 100); // convert to percent then cast as integer

    }

    /**
     * Without the cast, percent / 100 is integer division and everything under 100 percent would
     * become 0; e.g. 12 gives 20.16 hours, not the 20.3 that produced it.
     */
    public static double calculateHoursFromPercent(int percent){

        // the percent, reduced to a fraction, times the total hours in a week, 168
        return (double) percent / 100 * DEFAULT_WEEKLY_HOURS; // have to cast to double percent in order to keep the precision

    }

    public String getStatus(){
        return status;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public int getIs_shared() {
        return is_shared;
    }

    public void setIs_shared(int is_shared) {
        this.is_shared = is_shared;
    }

    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    public String getFirebaseKey() { return this.firebaseKey; }

    public String getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public String getTimestampLastChanged() {
        return timestampLastChanged;
    }

    public void setTimestampLastChanged(String timestampLastChanged) {
        this.timestampLastChanged = timestampLastChanged;
    }

    @Override
    public String toString() {
        return "Goal [name=" + name + ", color=" + color + ", percent=" + percent
                + ", id=" + Integer.toString(id)
                + ", status=" + status + ", is_shared=" + Integer.toString(is_shared)
                + ", firebaseKey=" + firebaseKey
                + ", timestampCreated=" + timestampCreated
                + ", timestampLastChanged=" + timestampLastChanged
                + "]";
    }

    // returns true if the Goal and that Goal are identical in values that the user can
    // set or that are important to the user.
    public Boolean hasSameUserValuesAs(Goal compareToGoal){
        Log.i(TAG, "called: hasSameUserValuesAs");
        // This has a side effect: it renames and saves this Goal locally and always reports a
        // difference, without looking at compareToGoal.
        if(this.name==null) {
            // a Goal without a name gets a default name locally and is reported as different
            renameGoalLocal("My Goal");
            return false;
        }
        else {
            // Hours are compared through getHoursPerWeek, so a Goal that has only a percent is
            // compared by its derived hours; a null status on this Goal throws here.
            if ((this.name.equals(compareToGoal.getName()))
                    && (this.color == compareToGoal.getColor())
                    && (Math.abs(this.getHoursPerWeek() - compareToGoal.getHoursPerWeek()) < 0.001) // effectively a double "=="
                    && (this.is_shared == compareToGoal.getIs_shared())
                    && (this.status.equals(compareToGoal.getStatus()))) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void updateAllTasksToShared() {
        // updates every unshared Task attached to this Goal to is_shared = 1 in the local database
        GoalsAndTasksApp.getAppData().makeUnsharedTasksShared(this);
    }

    public static int getDBIdFromFBKey(String firebaseKey){
        return GoalsAndTasksApp.getAppData().getGoalDBIdFromFBKey(firebaseKey);
    }

    public static Goal getfromID(int dbId){
        return GoalsAndTasksApp.getAppData().getGoalById(dbId);
    }

    /**
     * Each percent point stands for one hundredth of a 52-week year: 52 * 168 * 60 = 524160
     * minutes, divided by 100 is 5241.6, so this value is 100 times the minutes, e.g. 12 percent
     * gives 6289920.
     */
    public long percentToMinutesPerYear() {
        return percent * 524160L; // 524160 is the number of minutes in 52 weeks
    }

    // call to delete the Goal - performs a different action based on if the Goal is a collab Goal
    public void respondToDelete(Activity activity){
        Log.i(TAG, "called respondToDelete");
        // check if this Goal is_shared
        if(this.getIs_shared()==IS_SHARED){
            Log.i(TAG, "deleteGoal - is shared");
            // The owner is never offered leaving directly; ownership has to pass to another member
            // first.
            if(GoalMember.isCurrentUserTheOwner(this.getId())){
                // the owner is asked to give up ownership to another member
                giveUpOwnershipSharedGoalConfirmation(activity);
            }
            else {
                // a member chooses between leaving, leaving and copying, or cancelling
                leaveSharedGoalConfirmation(activity);
            }
        }
        else {
            Log.i(TAG, "deleteGoal - is NOT shared");
            // use case for not shared: not shared + default aka Everything goal
            if(((GoalsAndTasksApp) activity.getApplication()).isDefaultGoal(this.getId())) {
                Log.i(TAG, "deleteGoal - DEFAULT GOAL");
                // the default goal cannot be deleted, so only show a notice
                deleteGoalConfirmationDefaultGoal(activity);
            } else if(GoalsAndTasksApp.getAppData().totalTasksAttachedToGoal(this.getId())>0){
                Log.i(TAG, "deleteGoal - HAS tasks");
                // if the goal has tasks associated with it, ask for
                // confirmation of deletion
                deleteGoalConfirmationTasks(activity);
            }
            else {
                // With no tasks attached, deletion happens at once without a dialog.
                deleteGoalInDb(activity);
            }
        }
    }

    // call to give up ownership of the Goal
    public void respondToGiveUpOwnership(Activity activity) {
        Log.i(TAG, "called respondToGiveUpOwnership");
        // check if current user is the owner of this Goal
        if (GoalMember.isCurrentUserTheOwner(this.getId())) {
            // current user is the owner, so let them select the new owner
            chooseNewOwnerSharedGoalConfirmation(activity);
        } else {
            // the user is not the owner and thus doesn't have the option to give up ownership
            toastYouAreNotTheOwner();
        }
    }

    // call to leave and delete a collab Goal. This is for members only
    public void respondToLeaveAndDelete(Activity activity) {
        Log.i(TAG, "called respondToLeaveAndDelete");

        leaveAndDeleteSharedGoalConfirmation(activity);

    }

    // call to leave and COPY a collab Goal. This is for members only
    public void respondToLeaveAndCopy(Activity activity) {
        Log.i(TAG, "called respondToLeaveAndCopy");

        // lets the user choose which tasks to copy into a new, non-shared Goal
        copySharedGoalOptions(activity);

    }

    // call to unshare a Goal
    public void respondToUnshare(Activity activity) {
        Log.i(TAG, "called respondToUnshare");
    }

    private void deleteGoalConfirmationDefaultGoal(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Not cancelable, so the user has to press the button to close this notice.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.delete_goal_confirmation_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog when the "Close" button is clicked
            }
        });

        builder.setMessage(R.string.delete_goal_confirmation_message_default)
                .setTitle(R.string.delete_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    // this function opens a Dialog that asks the user to confirm the deletion or to edit their goal
    // instead of deleting it. The user can select "delete all" to delete all attached tasks and the
    // Goal.
    private void deleteGoalConfirmationTasks(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.delete_goal_confirmation_delete_all, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // false means a normal delete of the Goal, not the delete for this user only used
                // when leaving a shared Goal.
                deleteGoalAndTasks(activity, false);
            }
        });

        builder.setNegativeButton(R.string.delete_goal_confirmation_change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The Goal is kept and its hours per week are reset instead of it being deleted.
                changeGoalPercent(activity);
            }
        });

        builder.setNeutralButton(R.string.delete_goal_confirmation_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog when the "Close" button is clicked
                dialog.dismiss();
            }
        });

        builder.setMessage(R.string.delete_goal_confirmation_message_tasks)
                .setTitle(R.string.delete_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    private void leaveSharedGoalConfirmation(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.leave_shared_goal_confirmation_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                leaveSharedGoalMarkDeleted(activity);
            }
        });

        builder.setNegativeButton(R.string.leave_shared_goal_confirmation_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // instead of only leaving, the user wants a copy of the shared Goal and of the
                // tasks of her choice, so let her choose which tasks to copy
                copySharedGoalOptions(activity);
            }
        });

        builder.setNeutralButton(R.string.leave_shared_goal_confirmation_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog when the "Close" button is clicked
                dialog.dismiss();
            }
        });

        builder.setMessage(R.string.leave_shared_goal_confirmation_message)
                .setTitle(R.string.leave_shared_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    private void leaveAndDeleteSharedGoalConfirmation(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.leave_and_delete_shared_goal_confirmation_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                leaveSharedGoalMarkDeleted(activity);
            }
        });

        builder.setNeutralButton(R.string.leave_and_delete_shared_goal_confirmation_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog when the "Close" button is clicked
                dialog.dismiss();
            }
        });

        builder.setMessage(R.string.leave_and_delete_shared_goal_confirmation_message)
                .setTitle(R.string.leave_and_delete_shared_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    private void copySharedGoalOptions(Activity activity) {
        // open a dialog that asks the user to choose which tasks of the shared Goal to copy:
        // all tasks, only her tasks, or her tasks and the unassigned ones

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The int codes 1, 2 and 3 are passed on to copyAllTasksAttachedToGoal and have to match
        // what it expects.
        builder.setNeutralButton(R.string.copy_shared_goal_confirmation_all, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // copy the Goal along with all of its tasks
                leaveSharedGoalAndCopy(activity, 1);
            }
        });

        builder.setNegativeButton(R.string.copy_shared_goal_confirmation_mine, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // copy the Goal along with task, where the option is to copy only those
                // tasks that are assigned to the current user
                leaveSharedGoalAndCopy(activity, 2);
            }
        });

        builder.setPositiveButton(R.string.copy_shared_goal_confirmation_also_unassigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // copy the Goal along with task, where the option is to copy only those
                // tasks that are assigned to the current user AND also tasks that are
                // unassigned
                leaveSharedGoalAndCopy(activity, 3);
            }
        });

        builder.setMessage(R.string.copy_shared_goal_confirmation_message)
                .setTitle(R.string.copy_shared_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    private void giveUpOwnershipSharedGoalConfirmation(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.owner_shared_goal_confirmation_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                chooseNewOwnerSharedGoalConfirmation(activity);
            }
        });

        builder.setNeutralButton(R.string.owner_shared_goal_confirmation_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog when the "Close" button is clicked
                dialog.dismiss();
            }
        });

        builder.setMessage(R.string.owner_shared_goal_confirmation_message)
                .setTitle(R.string.owner_shared_goal_confirmation_title);

        AlertDialog newDialog = builder.create();

        newDialog.show();

    }

    // call when user is owner and NOT deleting the Goal, but just changing ownership like for like,
    // without copying anything over.
    private void chooseNewOwnerSharedGoalConfirmation(Activity activity) {
        // list the members available as new owner, then call this.pickNewOwner with the selection

        Log.e(TAG, "called chooseNewOwnerSharedGoalConfirmation");
        
        // Only plain members are listed, so the current owner cannot choose themselves; an empty
        // cursor shows a dialog with no choices.
        final Cursor members = GoalsAndTasksApp.getAppData().getGoalMembersOnlyMembers(this.getId());

        Log.e(TAG, "members cursor length: " + Integer.toString(members.getCount()));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pick_new_owner_shared_goal_confirmation_title)
                .setCursor(members, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                members.moveToPosition(which);
                                // Reads the Firebase key of the member at the selected row; the
                                // list itself shows collab_email.
                                String collabKey = members.getString(members.getColumnIndex(AppData.COLLABORATORS_USER_FIREBASE_KEY));
                                pickNewOwner(collabKey);
                            }
                        }, AppData.COLLABORATORS_EMAIL
                );
        AlertDialog newDialog = builder.create();

        newDialog.show();
        
    }

    private void deleteGoalInDb(Activity activity) {
        Log.i(TAG, "Called deleteGoalInDb");

        // delete entry
        GoalsAndTasksApp.getAppData().deleteGoal(this.id);

        // update the goals drop down list and return to the fragment which opened the goalEditor
        GoalsAndTasksApp.getApplication().refreshGoalsList();
        ((MainActivity.NavigateBack) activity).navigateToFragmentThatOpenedMe();
        // This toast comes after navigating away and uses the application context, so it still
        // shows.
        toastGoalDeleted();

    }

    private void changeGoalPercent(Activity activity) {
        Log.i(TAG, "Called changeGoalPercent");

        // reset percent value and update entry
        GoalsAndTasksApp.getAppData().resetGoalHoursPerWeek(id);

        // update the goals drop down list and return to the fragment which opened the goalEditor
        GoalsAndTasksApp.getApplication().refreshGoalsList();
        ((MainActivity.NavigateBack) activity).navigateToFragmentThatOpenedMe();
        toastGoalUpdated();

    }

    private void renameGoalLocal(String newName) {
        Log.i(TAG, "Called changeGoalPercent");

        // update the name to something else
        this.name = newName;
        // Updates lastChanged so this change counts as the newest; the save is local only and is
        // not sent to other members.
        this.timestampLastChanged = Schedule.createUTCTimestamp();

        // update the entry locally only
        GoalsAndTasksApp.getAppData().updateGoalOnlyLocal(this);

        // update the goals drop down list
        GoalsAndTasksApp.getApplication().refreshGoalsList();

    }

    private void deleteGoalAndTasks(Activity activity, Boolean calledByLeaveSharedGoal) {

        Log.i(TAG, "Called deleteGoalAndTasks");

        // delete all the Tasks first, then delete the actual Goal
        GoalsAndTasksApp.getAppData().deleteAllTasksAttachedToGoal(id, calledByLeaveSharedGoal);

        if(calledByLeaveSharedGoal){
            // delete this Goal from this user and this user only
            GoalsAndTasksApp.getAppData().deleteGoalOnlyForThisUser(id);
        }
        else {
            // delete entry for Goal
            GoalsAndTasksApp.getAppData().deleteGoal(id);
        }

        // update the goals drop down list and return to the fragment which opened the goalEditor
        GoalsAndTasksApp.getApplication().refreshGoalsList();
        ((MainActivity.NavigateBack) activity).navigateToFragmentThatOpenedMe();
        toastAllTasksDeleted();

    }

    // this is what happens when a Goal is no longer shared, for the user who is leaving / giving up
    // the Goal
    private void leaveSharedGoalMarkDeleted(Activity activity) {
        // mark this user as LEFT in the global shared goal members, then delete the Goal and its
        // tasks for this user only
        Log.i(TAG, "Called leaveSharedGoalMarkDeleted");
        // The LEFT status is recorded in the global members and invited lists before the local
        // rows go, while this Goal's Firebase key can still be read.
        GoalsAndTasksApp.getAppData().updateInGlobalSharedGoalsMembers(GoalMember.LEFT, this.getFirebaseKey(), User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "leaveSharedGoalMarkDeleted"));
        GoalsAndTasksApp.getAppData().updateInviteToGlobalSharedGoals(this.getFirebaseKey(), UserBaseActivity.encodeEmail(User.getCurrentUserEmail(GoalsAndTasksApp.getContext())), GoalMember.LEFT);
        deleteGoalAndTasks(activity, true);
    }

    // call that does both: leave the shared Goal and copy the shared goal
    private void leaveSharedGoalAndCopy(Activity activity, int copyOption) {
        // create a non-shared copy of the Goal locally, copy the selected tasks to it,
        // then leave the shared Goal and delete it locally

        String newGoalName = "My " + this.getName();
        // The copy gets a new timestamp and id 0 and is never shared, whatever the state of the
        // source Goal.
        Goal newNotSharedGoal = new Goal(newGoalName,
                this.getColor(),
                this.getHoursPerWeek(),
                "active",
                Goal.NOT_SHARED);

        // insert the Goal into SQLite
        int newGoalSQLiteId = (int) GoalsAndTasksApp.getAppData().insertGoal(newNotSharedGoal);

        // copy the chosen tasks to the new Goal
        GoalsAndTasksApp.getAppData().copyAllTasksAttachedToGoal(this.getId(), newGoalSQLiteId, copyOption);

        // then run leaveSharedGoalMarkDeleted to delete the local Goal + tasks
        leaveSharedGoalMarkDeleted(activity);

    }

    // what happens with a Goal for the owner once the owner gives up ownership to
    // another member
    private void pickNewOwner(String newOwnerCollabUserKey) {
        
        Log.i(TAG, "Called pickNewOwner");

        // mark the current user as a regular member of this Goal
        GoalsAndTasksApp.getAppData().updateInGlobalSharedGoalsMembers(GoalMember.MEMBER, this.getFirebaseKey(), User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "pickNewOwner"));

        Log.e(TAG, "new owner: " + newOwnerCollabUserKey);
        
        // mark the selected member as the new owner
        GoalsAndTasksApp.getAppData().addMemberToGlobalSharedGoals(new GoalMember(this.getId(), GoalsAndTasksApp.getAppData().getCollaboratorFromUserKey(newOwnerCollabUserKey).getId(), GoalMember.OWNER));


    }

    private void toastGoalDeleted() {
        CharSequence text;
        Context context = GoalsAndTasksApp.getContext();
        int duration = Toast.LENGTH_SHORT;
        text = context.getString(R.string.edit_goal_deleted_confirmation);
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void toastGoalUpdated() {
        CharSequence text;
        Context context = GoalsAndTasksApp.getContext();
        int duration = Toast.LENGTH_SHORT;
        text = context.getString(R.string.edit_goal_edited_confirmation);
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void toastAllTasksDeleted() {
        CharSequence text;
        Context context = GoalsAndTasksApp.getContext();
        int duration = Toast.LENGTH_SHORT;
        text = context.getString(R.string.goal_and_tasks_deleted_confirmation);
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void toastYouAreNotTheOwner(){
        CharSequence text;
        Context context = GoalsAndTasksApp.getContext();
        int duration = Toast.LENGTH_SHORT;
        text = context.getString(R.string.goal_not_owner_notice);
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

}
