package digital.simply.goalsandtasks.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * Activity that creates a new Task
 */
public class TaskNewActivity extends TaskNewEditActivityType {
    static final String TAG = "TaskNewActivity";

    private Goal goalPref;
    private int durationPref;
    private StatusGT statusPref;
    private Schedule schedulePref;

    // Renewal mode is when the user is creating the next recurrence of a task.
    public static final String RENEW_MODE = "renew_mode";
    public static final String RENEW_OLD_TASK_ID = "renew_old_task_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEventOpenedTasksNewView();

        setContentView(R.layout.activity_task_new);
        setUpUI();

        // In renewal mode, give the repeating info a default until date based on its type
        if(getIntent().getBooleanExtra(RENEW_MODE, false)
                && repeatingTask.getUntilType() == 1){
            repeatingTask.setUntilValue(RepeatingTask.calculateDefaultUntilDate
                    (repeatingTask.getType(), taskSchedule));
            spinner_repeating.setText(repeatingTask.toReadableString(this));
        }

        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void setUpTaskAsNew(){

        // If the activity is in 'renewal mode', the current task is duplicated as the basis for the new task.
        if(getIntent().getBooleanExtra(RENEW_MODE, false)) {
            Task taskToRenew = ((GoalsAndTasksApp) getApplication()).getCurrentTask();

            taskGoal = ((GoalsAndTasksApp) getApplication()).getGoalFromID(taskToRenew.getGoalID());
            taskName = taskToRenew.getName();
            taskDuration = taskToRenew.getDuration();
            taskSchedule = taskToRenew.getSchedule();
            taskStatus = taskToRenew.getStatus();
            taskNotes = taskToRenew.getNotes();
            repeatingTaskID = taskToRenew.getRepeatingTaskID();
            assignedID = taskToRenew.getAssignedID();
            return;
        }

        // The default goal must be non-null, since its shared flag is read further down.
        taskGoal = ((GoalsAndTasksApp) getApplication()).getDefaultGoal();

        statusPref = ((GoalsAndTasksApp) getApplication()).getDefaultStatus();

        durationPref = ((GoalsAndTasksApp) getApplication()).getDefaultDuration();
        taskDuration = durationPref;

        taskSchedule = getDefaultSchedule();

        taskStatus = statusPref;
        taskNotes = "";

        // An unshared goal gets assignedID 0 and a shared one gets 1. doneHandler treats values
        // above 2 as assigned to another person.
        if(taskGoal.getIs_shared() == Goal.NOT_SHARED) {
            assignedID = Collaborator.NOT_SHARED;
        }
        else {
            assignedID = Collaborator.UNASSIGNED;
        }
    }

    // Use the currently selected granularity (if passed) and its position to determine the default
    // schedule date for the new task, otherwise fall back to the default schedule preference.
    private Schedule getDefaultSchedule(){
        // A granularity passed in takes precedence over the user's default schedule preference.
        if(schedGranularity != null){
            return PlannerSlideFragment.getSchedule(schedGranularity, schedPosition);
        }
        else {
            schedulePref = ((GoalsAndTasksApp) getApplication()).getDefaultSchedule();
            return schedulePref;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.task_new, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void doneHandler(){
        Log.i(TAG,"doneHandler called");

        // Analytics event for a task assigned to another person
        if(assignedID > Collaborator.ASSIGNED_TO_ME){
            Analytics.logEventCollaboratorAssignedTaskToOtherPerson();
        }

        // An empty name stops the save, and the task is never written.
        if( edit_text_new_task_name.getText().length() == 0 ) {
            toastTaskNameNeeded();
            return;
        }
        else {
            addNewTask();
        }
    }

    /**
     * Create the new task in the database
     */
    private void addNewTask() {
        new AddTaskThread().execute();
    }

    private class AddTaskThread extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The repeating info is saved first because its returned id decides the branch below.
            // An id of 0 means the task has no repeating info.
            repeatingTaskID = repeatingTask.saveToDatabase(taskGoal.getId());

            Task taskNew = new Task(taskName, taskGoal.getId(), taskDuration, taskSchedule,
                    taskStatus, taskNotes, repeatingTaskID, assignedID);

            // A task without repeating info is inserted directly
            if (repeatingTaskID == 0){
                taskNew.insertIntoDatabase();
            }
            else {
                // Repeating tasks are created through the repeating info, and the planner is
                // marked out of date so it picks up every occurrence.
                repeatingTask.createTasks(taskNew);
                GoalsAndTasksApp.setWholePlannerOutOfDate(true);
            }

            // If the activity is in 'renewal mode', delete the old task
            if(getIntent().getBooleanExtra(RENEW_MODE, false)) {

                // The new task is written before the old one is deleted, so a failure in between
                // leaves a duplicate rather than losing the task. An id of 0 skips deletion.
                int oldTaskId = getIntent().getIntExtra(RENEW_OLD_TASK_ID, 0);
                if(oldTaskId != 0) {
                    Task.deleteTaskInDatabase(oldTaskId);
                }

                // because the new task may have ended up in another screen, this will make sure it shows.
                GoalsAndTasksApp.setWholePlannerOutOfDate(true);
            }

            GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
            app.updateDefaultGoalIfApplicable(taskGoal.getId());

            navigateToFragmentThatOpenedMe();
            // The result is always null. onPostExecute ignores it and always reports success.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            hideLoading();
            toastTaskCreated();
        }
    }

    private void toastTaskCreated() {
        Toast.makeText(getApplicationContext(), getString(R.string.new_task_created_confirmation),
                Toast.LENGTH_SHORT).show();
    }

}
