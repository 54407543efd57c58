package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * Screen for editing an existing task.
 */
public class TaskEditActivity extends TaskNewEditActivityType {

    final static String TAG = "TaskEditActivity";

    Button priorityButton,actionButton,waitingButton,doneButton, delete_button;

    /**
     **************************** Initialization ****************************
     **/

    // Called when the activity is first created. This is where you should do all of your normal static set up: create views, bind data to lists, and so on.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEventOpenedTasksEditView();
        this.upIndicatorDrawableResourseID = R.drawable.ic_keyboard_arrow_left_white_24dp;
        setContentView(R.layout.activity_task_edit);

        setUpUI();

        TextView renewSequence = this.findViewById(R.id.button_renew_sequence);
        // The renew button appears only for a task that belongs to a repeating sequence and whose
        // name still ends with the repeat marker suffix: a space followed by a two-char surrogate
        // pair.
        if(repeatingTaskID!=0 && taskName.endsWith(" \ud83d\udd02")){
            renewSequence.setVisibility(View.VISIBLE);
            renewSequence.setTextColor(taskGoal.getColor());
        }

        // set up so this can be the active activity
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        // Registers this screen as the app's current activity.
        app.setCurrentActivity(this);
    }

    @Override
    protected void setUpTaskAsNew(){
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        Task t = app.getCurrentTask();

        taskGoal = app.getCurrentGoal();
        // for each attribute of the task, set up everything for the UI for the default
        taskID = t.getId();
        taskName = t.getName();
        taskDuration = t.getDuration();
        // A copy, so that cleaning it leaves the current task, the one before the edit, as stored.
        taskSchedule = t.getSchedule().copy();
        // untangle task schedule
        taskSchedule.cleanMe();

        taskStatus = t.getStatus();
        taskNotes = t.getNotes();
        taskFirebaseKey = t.getFirebaseKey();
        taskTimestampCreated = t.getTimestampCreated();
        defaultNotifPushID = t.getDefaultNotifPushID();
        this.repeatingTaskID = t.getRepeatingTaskID();
        this.assignedID = t.getAssignedID();
    }

    /**
     * Rebuilds a Task from the editor state and the name and notes text boxes. The last-updated
     * stamp is always a fresh UTC timestamp, while the id, keys and creation stamp are carried
     * over unchanged.
     */
    private Task createTaskFromValues(){
        taskName = edit_text_new_task_name.getText().toString();
        taskNotes = edit_text_new_task_notes.getText().toString();
        Task t = new Task(taskID,
                taskName,
                taskGoal.getId(),
                taskDuration,
                taskSchedule,
                taskStatus,
                taskNotes,
                taskFirebaseKey,
                taskTimestampCreated,
                Schedule.createUTCTimestamp(),
                defaultNotifPushID,
                this.repeatingTaskID,
                this.assignedID);
        return t;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void homeButtonHandler(){
        doneHandler();
    }

    @Override
    public void onBackPressed() {
        doneHandler();
    }

    @Override
    protected void doneHandler(){
        Log.i(TAG,"doneHandler called");
        // Assigned ids above 2 are logged as a task assigned to another person.
        if(this.assignedID>Collaborator.ASSIGNED_TO_ME)
            Analytics.logEventCollaboratorAssignedTaskToOtherPerson();
        // a task name is required
        if(edit_text_new_task_name.getText().length()==0) {
            toastTaskNameNeeded();
        }else{
            Task t = createTaskFromValues();
            Task t2 = ((GoalsAndTasksApp)getApplication()).getCurrentTask();
            // Closes without saving only when both the task values and the repeating settings
            // match the stored current task. Any difference goes through the background save.
            if(t.hasSameUserValuesAs(t2) && repeatingTask.hasSameUserValuesOrBothZero(t2.getRepeatingTaskID())){
                Log.e(TAG,"sequence no changes detected");
                // no changes so just go back to the previous fragment
                finish();
            }else {
                // otherwise changes detected so update the values that changed
                updateTask(t);
            }
        }
    }

    private void updateTask(Task t){
        // Saves from the current editor state rather than from the passed task. EditTaskThread
        // rebuilds the task itself.
        new EditTaskThread().execute();
        Log.i(TAG,"updateTask called");
    }

    private void toastTaskUpdated(){
        Toast.makeText(getApplicationContext(), getString(R.string.update_task_confirmation), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void deleteHandler(){
        // When editRepeatSequence is 0 the edit is a plain single-task edit, so only this task is
        // deleted. Otherwise the user must first choose how much of the sequence to delete.
        if(editRepeatSequence == 0) {
            deleteTask();
        }else{
            deleteRepeatingTaskConfirmation();
        }
    }

    // saves the current edits, then makes a copy of the task
    @Override
    protected void copyHandler(){
        // Saves the current edits and makes the edited task current before copying by id.
        Task t = createTaskFromValues();
        try {
            new EditTaskThread().execute().get();
        } catch (Exception e) {
            Log.e(TAG, "save before copy failed", e);
        }
        GoalsAndTasksApp app = (GoalsAndTasksApp)getApplication();
        app.setCurrentTask(t);
        app.updateDefaultGoalIfApplicable(taskGoal.getId());
        Log.i(TAG,"trying to copy task: "+Long.toString(taskID));
        GoalsAndTasksApp.getAppData().copyTask(taskID);
        // Marks cached views stale so the copy shows up when they are next loaded.
        GoalsAndTasksApp.setCurrentTaskOutOfDate(true);
        GoalsAndTasksApp.setSubSectionOutOfDate(true);
        toastTaskCopied();
    }

    private void toastTaskCopied(){
        Toast.makeText(getApplicationContext(), getString(R.string.copy_task_confirmation), Toast.LENGTH_SHORT).show();
    }

    // manage the UI for having a repeatable task
    @Override
    public void repeatClickHandler(View view) {
        Log.e(TAG,"repeatClickHandler called");
        // hide keyboard
        dismissKeyboard();
        // A new repeat dialog opens when there is no sequence yet, or when a sequence-edit scope
        // has already been chosen. Only the first edit of an existing sequence asks for this-only,
        // future or all.
        if(this.repeatingTaskID==0 || editRepeatSequence!=0) {
            // if no repeating task then create a new one
            Log.e(TAG, "no");
            showRepeatDialog();
        }else{
            // otherwise prompt user whether to change the repeating sequence from this future date on or just
            // change the single occurrence
            Log.e(TAG, "yes");

            showEditThisFutureAllDialog();
        }
    }

    public void renewSequenceClickHandler(View view) {
        String tempName = taskName;
        // Removes the 3-char suffix (the space and the surrogate pair): "Run" plus it becomes "Run".
        if(tempName.endsWith(" \ud83d\udd02"))
            tempName = tempName.substring(0,tempName.length()-3);
        String tempNotes = edit_text_new_task_notes.getText().toString();
        String str = getString(R.string.last_repeating_task_note);
        // Strips the last-occurrence note prefix so the renewed task starts with the user's own
        // notes only.
        if(tempNotes.startsWith(str))
            tempNotes = tempNotes.substring(str.length());

        // Id 0 and empty key and timestamps make this a fresh task. The repeating id and assignee
        // carry over so it stays linked to the sequence.
        Task t =
                new Task(
                    0, // key
                    tempName, // name
                    taskGoal.getId(), // goal ID
                    taskDuration, // duration
                    taskSchedule, // schedule
                    taskStatus, // status
                    tempNotes, // notes
                    "", // firebase key
                    "", // timestamp created
                    "", // last updated
                    "", // default notification push ID
                    this.repeatingTaskID,
                    this.assignedID);

        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        app.setCurrentTask(t);
        // TaskNewActivity opens in renew mode with the old id. This screen finishes so back does
        // not return to the stale edit.
        Intent intent = new Intent(TaskEditActivity.this, TaskNewActivity.class);
        intent.putExtra("top_level_action", mainActivityStr);
        intent.putExtra(TaskNewActivity.RENEW_MODE,true);
        intent.putExtra(TaskNewActivity.RENEW_OLD_TASK_ID, taskID);
        startActivity(intent);
        finish();

    }

    /**
     **************************** Manage UI for Status ****************************
     **/

    // create a status picker that includes UI and the handling of status
    @Override
    protected void setUpStatusPicker(){
        priorityButton = findViewById(R.id.button_priority);
        actionButton = findViewById(R.id.button_action);
        waitingButton = findViewById(R.id.button_waiting);
        doneButton = findViewById(R.id.button_done);
        initFooter();
    }

    private void updateTaskStatus(StatusGT s, View view){
        // Changes only the in-memory status. Nothing is saved until doneHandler.
        taskStatus = s;
        this.updateFooterUI( (Button) view);
        Log.i(TAG,"updateTaskStatus called");
    }

    public void setStatusToPriority(View view) {
        updateTaskStatus(StatusGT.getPriority(),view);
    }

    public void setStatusToAction(View view) {
        updateTaskStatus(StatusGT.getAction(),view);
    }
    public void setStatusToWaiting(View view) {
        updateTaskStatus(StatusGT.getWaiting(),view);
    }
    public void setStatusToDone(View view) {
        updateTaskStatus(StatusGT.getDone(),view);
    }

    private void initFooter(){
        Button b = null;
        // Status ids 1 to 4 map to the four footer buttons. Any other id returns early and leaves
        // no button highlighted.
        switch(taskStatus.getId()){
            case 1: // priority
                b = priorityButton;
                break;
            case 2: // action
                b = actionButton;
                break;
            case 3: // waiting
                b = waitingButton;
                break;
            case 4: // done
                b = doneButton;
                break;
            default:
                return;
        }
        updateFooterUI(b);
    }

    /**
     * Highlights one button in the goal colour over a cleared footer. A null button would fail
     * here, which initFooter avoids by returning early.
     */
    private void updateFooterUI(Button b){
        // first reset all the footer items to the default color
        resetAllFooter();
        b.setBackgroundColor(taskGoal.getColor());
        b.setTextColor(Color.WHITE);

    }

    private void resetAllFooter(){
        priorityButton.setTextColor(taskGoal.getColor());
        actionButton.setTextColor(taskGoal.getColor());
        waitingButton.setTextColor(taskGoal.getColor());
        doneButton.setTextColor(taskGoal.getColor());

        // A background colour of 0 is fully transparent.
        priorityButton.setBackgroundColor(0);
        actionButton.setBackgroundColor(0);
        waitingButton.setBackgroundColor(0);
        doneButton.setBackgroundColor(0);
    }

    @Override
    protected void changeColorOfFooter(int newColor){
        resetAllFooter();
        initFooter();
    }


    /**
     * Saves the edit off the UI thread. A spinner shows from before the save until it finishes.
     */
    private class EditTaskThread  extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            Task task = createTaskFromValues();
            // editRepeatSequence 0 updates this task only. Otherwise the change goes to the
            // sequence in the chosen scope, and the whole planner is flagged for reload.
            if(editRepeatSequence==0) {
                task.updateInDatabase();
            }else{
                Task oldTask = ((GoalsAndTasksApp)getApplication()).getCurrentTask();
                repeatingTask.updateMultiple(task,oldTask, editRepeatSequence);
                GoalsAndTasksApp.setWholePlannerOutOfDate(true);
            }
            GoalsAndTasksApp app = (GoalsAndTasksApp)getApplication();
            // update the current task with the new values
            app.setCurrentTask(task);
            // update the default goal if applicable
            app.updateDefaultGoalIfApplicable(taskGoal.getId());
            GoalsAndTasksApp.setCurrentTaskOutOfDate(true);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            ((GoalsAndTasksApp)getApplication()).getCurrentTask();
            GoalsAndTasksApp.setCurrentTaskOutOfDate(true);
            // Closes only after the save has run, so the previous screen reloads the updated task.
            finish();
            toastTaskUpdated();
        }
    }
}
