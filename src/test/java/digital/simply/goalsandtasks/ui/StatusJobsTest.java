package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.ui.PlannerSteps.subSection;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

/** Job 13: a task's status from the planner row's cycler and the task list's bulk status dialog; completing extends the streak. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {

    /**
     * The status is read back from the store by id, because the Task passed in keeps the status it
     * was created with.
     */
    private static int status(Task task) {
        return Task.getTask(task.getId()).getStatus().getId();
    }

    @Test
    public void plannerRowCyclesTheStatusAndCompletingExtendsTheDaysStreak() {
        PlannerSteps.signUpWithGoal("status-cycler@example.com");
        Task task = PlannerSteps.task("Report", 30, new Schedule("day"), StatusGT.getAction());
        Activity main = PlannerSteps.reopen("planner");
        View statusIcon = subSection(main, GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD,
                new Schedule("day").toDayString(true, main)).findViewById(R.id.view_status);

        // Action -> Done: stored, and today's completion extends the streak to one day, in prefs and in the cloud.
        statusIcon.performClick();
        AppTestSupport.idle();
        // 4 is Done, per the cycle below.
        assertEquals(4, status(task));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("streak_current", 0));
        // Firebase returns whole numbers as Long, hence 1L.
        assertEquals(1L, AppTestSupport.read(CloudSyncManager.getUsersCurrentStreakRef()).getValue());
        // History is keyed by date id, then task key, with true as the value.
        assertEquals(true, AppTestSupport.read(CloudSyncManager.getUsersHistoryRef()
                .child(UserStatsStreak.getDateId(0)).child(task.getFirebaseKey())).getValue());
        // The task node comes back as a map of its fields; statusID is compared as a long.
        assertEquals((long) StatusGT.getDone().getId(), ((Map<?, ?>) AppTestSupport.read(
                CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(main))
                        .child(task.getFirebaseKey())).getValue()).get("statusID"));

        // The cycle goes on: Done -> Canceled -> Priority -> Waiting -> Action -> Done; the streak counts the day once.
        int[] cycle = {6, 1, 3, 2, 4};
        // Each click moves one step, and the assert after each idle pins the order.
        for (int next : cycle) {
            statusIcon.performClick();
            AppTestSupport.idle();
            assertEquals(next, status(task));
        }
        // The five further changes on the same day, including one more Done, leave the streak at
        // 1.
        assertEquals(1, UserStatsStreak.getCurrentStreakFromSharedPrefs());
        assertEquals(1, UserStatsStreak.getStreakStatus());
    }

    @Test
    public void taskListBulkStatusDialogSetsEveryCheckedTask() {
        PlannerSteps.signUpWithGoal("status-bulk@example.com");
        Task first = PlannerSteps.task("Report", 30, new Schedule("day"), StatusGT.getAction());
        Task second = PlannerSteps.task("Call", 15, new Schedule("week"), StatusGT.getPriority());
        Activity main = PlannerSteps.reopen("tasks");

        // Rows 0 and 1 are checked before the status action runs.
        PlannerSteps.selectAndAct(main, R.id.status_task_menu_item, 0, 1);
        // Several tasks: the dialog starts at the default status (Action) and offers the user's statuses.
        RadioGroup choices = AppTestSupport.dialog().findViewById(R.id.statusTaskRadioGrp);
        // The radio button ids are the status ids, so checking an id selects that status.
        assertEquals(StatusGT.getAction().getId(), choices.getCheckedRadioButtonId());
        choices.check(StatusGT.getWaiting().getId());
        PlannerSteps.ok(AppTestSupport.dialog());

        // 3 is Waiting; both tasks take it even though they started with different statuses.
        assertEquals(3, status(first));
        assertEquals(3, status(second));
        // The main screen starts again in the task list.
        Intent restart = AppTestSupport.nextStarted();
        assertEquals("tasks", restart.getStringExtra(MainActivity.TOP_LEVEL_ACTION));
    }
}
