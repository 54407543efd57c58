package digital.simply.goalsandtasks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;

/** Shared steps of the planner, section, status and schedule tests: a signed-up user with one goal, its tasks, the main screen. */
final class PlannerSteps {
    private PlannerSteps() {}

    /**
     * Set by signUpWithGoal and read by task(); it is static, so signUpWithGoal must run first in
     * each test or task() uses a goal from an earlier one.
     */
    static Goal goal;

    /** Signs up in a fresh process (the planner pages are built by AsyncTasks: run them in place), adds a goal; returns the first main screen. */
    static Activity signUpWithGoal(String email) {
        // Set before the sign-up so the pages it builds already run inline.
        AppTestSupport.runAsyncTasksInline();
        AppTestSupport.freshProcess();
        Activity main = AppTestSupport.signUp(email);
        goal = AppTestSupport.addGoal("Work", 10);
        return main;
    }

    static Task task(String name, int minutes, Schedule schedule, StatusGT status) {
        Task task = new Task(name, goal.getId(), minutes, schedule, status, "", 0, 0);
        task.insertIntoDatabase();
        return task;
    }

    /** The main screen opened again, as after leaving and coming back: it shows what is stored now. */
    static Activity reopen(String section) {
        // TOP_LEVEL_ACTION picks the section the main screen opens on.
        return AppTestSupport.open(new Intent(GoalsAndTasksApp.getContext(), MainActivity.class)
                .putExtra(MainActivity.TOP_LEVEL_ACTION, section));
    }

    /** The sub-section of the shown planner page whose header starts with the given text. */
    static ViewGroup subSection(Activity main, int page, String header) {
        // Pages are found by a tag equal to their pager position, so only pages the pager has
        // created can be searched; any other page makes this throw a NullPointerException.
        ViewGroup holder = main.findViewById(R.id.pager_sched).findViewWithTag(page).findViewById(R.id.schedHolder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            TextView title = holder.getChildAt(i).findViewById(R.id.text_hour);
            // Prefix match: the first header starting with the text wins, so a shorter text can
            // hit an earlier row.
            if (title != null && title.getText().toString().startsWith(header)) {
                return (ViewGroup) holder.getChildAt(i);
            }
        }
        throw new AssertionError("no sub-section " + header);
    }

    /** The names of the task rows a sub-section shows. */
    static String shown(ViewGroup subSection) {
        ViewGroup tasks = subSection.findViewById(R.id.holder_tasks);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tasks.getChildCount(); i++) {
            // Only visible rows count, so rows behind "+N more" or hidden as done are left out;
            // names are joined by commas without spaces.
            if (tasks.getChildAt(i).getVisibility() == View.VISIBLE) {
                TextView name = tasks.getChildAt(i).findViewById(R.id.text_task_event);
                names.append(names.length() > 0 ? "," : "").append(name.getText());
            }
        }
        return names.toString();
    }

    /** A long press on a task row, then its drop on a sub-section, as the drag-and-drop framework delivers them. */
    static void dragAndDrop(View taskRow, View target) {
        // The long press starts the drag from the row.
        taskRow.findViewById(R.id.layout_link_to_detail).performLongClick();
        // The target sees ACTION_DRAG_STARTED before ACTION_DROP, in the order of a real drag.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        AppTestSupport.idle();
    }

    /** Long-presses the task list's rows at these positions and picks an item of the contextual bar. */
    static void selectAndAct(Activity main, int itemId, int... positions) {
        ListView list = main.findViewById(R.id.list);
        for (int position : positions) {
            // Checking rows in the list starts its contextual action mode, which is then reached
            // through the private AbsListView field mChoiceActionMode.
            list.setItemChecked(position, true);
        }
        AppTestSupport.idle();
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Runs the item as a tap on the contextual bar would.
        mode.getMenu().performIdentifierAction(itemId, 0);
        AppTestSupport.idle();
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }
}
