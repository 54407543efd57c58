/*
 * Cursor-backed list adapter for task rows that also supplies the section headers of a
 * sticky-header list. SimpleCursorAdapter binds the rows with the shared column mapping and
 * ViewBinder. Headers are grouped and labelled from each row's scheduled datetime, which is read
 * by moving the cursor to that row. The granularity given at construction picks the grouping: day
 * of week for week, week of year for month, month for year, and day of week otherwise.
 */
package digital.simply.goalsandtasks.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.TaskListFragmentType;
import digital.simply.stickyheader.StickyListHeadersAdapter;

public class StickyListAdapter extends SimpleCursorAdapter implements StickyListHeadersAdapter {

    static final String TAG = "StickyListAdapter";
    final static SimpleCursorAdapter.ViewBinder VIEW_BINDER = TaskListFragmentType.VIEW_BINDER;


    /**
     * Static, so every instance shares it and the adapter constructed last sets it; it supplies
     * the header colour and the context for header strings.
     */
    static GoalsAndTasksApp app;
    String granularity;
    private Cursor tasks;
    private LayoutInflater inflater;

    public StickyListAdapter (Activity activity, Cursor tasks, String granularity) {

        super(activity.getApplicationContext(), R.layout.row_task, tasks, TaskListFragmentType.FROM, TaskListFragmentType.TO, 0);
        setViewBinder(VIEW_BINDER);

        this.granularity = granularity;
        this.tasks = tasks;
        this.app = ((GoalsAndTasksApp) activity.getApplication());

        inflater = LayoutInflater.from(activity.getApplicationContext());
    }

    @Override
    public int getCount(){
        // Reads the count from the cursor passed to the constructor, not from whatever cursor the
        // superclass currently holds.
        return tasks.getCount();
    }

    @Override
    public Object getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }


    @Override
    public View getHeaderView(final int i, View concertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View result = concertView;

        // A recycled header view already carries its holder in its tag; only new views are
        // inflated, coloured with the theme accent and tagged.
        if (concertView != null) {
            holder = (StickyListAdapter.HeaderViewHolder) concertView.getTag();

        } else {
            holder = new HeaderViewHolder();
            result = inflater.inflate(R.layout.row_task_header, parent, false);

            int headerColor = Theme.getAccentColor(app);
            result.setBackground(new ColorDrawable(headerColor));

            holder.text = (TextView) result.findViewById(R.id.textTaskHeader);

            result.setTag(holder);
        }
        String headerText = getHeaderString(i);
        holder.text.setText(headerText);
        return result;

    }

    class HeaderViewHolder {
        TextView text;
    }


    @Override
    public long getHeaderId(int index) {

        //return by day of week (int) if week, week of year (int) if month
        long weekOfYear = 0;
        // Rows with equal ids share one header: with month granularity, every date in week 14
        // returns 14 and falls under the same header.
        if ((granularity.equals("week"))) {

            weekOfYear = this.getSchedule(index).getDatetime().get(Calendar.DAY_OF_WEEK);
        }
        else if (granularity.equals("month")) {

            weekOfYear = this.getSchedule(index).getDatetime().get(Calendar.WEEK_OF_YEAR);
        }
        else if (granularity.equals("year")) {

            weekOfYear = this.getSchedule(index).getDatetime().get(Calendar.MONTH);
        }
        else {

            weekOfYear = this.getSchedule(index).getDatetime().get(Calendar.DAY_OF_WEEK);
        }
        return weekOfYear;
    }

    private Schedule getSchedule(int index) {
        // Repositions the cursor itself, so any caller that depends on the cursor's current row
        // must move it back afterwards.
        super.getCursor().moveToPosition(index);
        String schedTimestamp = tasks.getString(tasks.getColumnIndexOrThrow("task_sched_datetime"));
        String schedGranularity = tasks.getString(tasks.getColumnIndexOrThrow("task_sched_granularity"));
        Schedule schedule = new Schedule(schedTimestamp, schedGranularity);
        return schedule;
    }

    private String getHeaderString(int i) {

        String headerString;
        if (granularity.equals("week")) {
            headerString = this.getSchedule(i).toDayString(true, app.getApplicationContext());
        }
        else if (granularity.equals("month")) {
            // Yields the week label, then " | ", then the week number; getSchedule runs twice
            // here, and each call re-reads the row.
            headerString = this.getSchedule(i).toWeekString(true, app.getApplicationContext()) +
                    " | " + Integer.toString(this.getSchedule(i).getWeekOfYear());
        }
        else if (granularity.equals("year")) {
            headerString = this.getSchedule(i).toMonthString(true);
        }
        else {
            headerString = this.getSchedule(i).toDayString(true, app.getApplicationContext());
        }
        return  headerString;

    }

    class ViewHolder {
        TextView text;
    }
}
