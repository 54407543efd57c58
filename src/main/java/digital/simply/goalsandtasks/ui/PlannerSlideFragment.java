package digital.simply.goalsandtasks.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

/**
 * Instances come from newInstance, which puts the page index and granularity into the arguments
 * Bundle so onCreate can read them back whenever the fragment is created.
 */
public class PlannerSlideFragment extends Fragment {


    /**
     * Set by setUpAutoScrolling when the first subsection row is filled; focusOnView and
     * autoScroll read it.
     */
    ScrollView scroll;
    private static final String KEY_POSITION = "position";

    private static final String KEY_GRANULARITY ="granularity";
    /**
     * Granularity of the subsections ("time", "day", "week" or "month"), written by addSubSections
     * and passed to the task and time queries; static, so every page shares it.
     */
    private static String granularity_minus_one;
    /**
     * Granularity of the whole page ("day", "week", "month" or "year"). Because it is static, each
     * onCreate overwrites it and every instance reads the value written last.
     */
    private static String granularity;
    /**
     * Page index in the pager; position minus VIEWPAGER_COUNT_BACKWARD is how many periods the
     * page lies from the current one, e.g. VIEWPAGER_COUNT_BACKWARD + 2 shows the period two
     * ahead.
     */
    int position;
    /**
     * Marker view placed just above the row for the current hour, weekday, week or month; each
     * addNow match replaces it, and focusOnView scrolls to it.
     */
    View nowView;
    View rootView;
    /**
     * Subsection type tags. Hour rows use 0 to 23, weekday rows 1 to 7, week rows 1 to 53 and
     * month rows 0 to 11, so 100 and 200 cannot clash with a tag taken from a calendar field.
     */
    public static final int TAG_ANYTIME_SUBSECTION = 100;
    private static final int TAG_NEXT_PAGE_SUBSECTION = 200;
    /**
     * Screen size in pixels, filled by updateScreenMetrics; maxX is how far a postponed row slides
     * and maxY sets the lower auto-scroll band.
     */
    int maxX;
    int maxY;

    /**
     * The task last tapped, long-pressed or status-cycled and the row that shows it;
     * saveCurrentTask sets both together, and the drop handler and refresh paths read them.
     */
    Task currentDraggingTask;
    View currentDraggingTaskRow;

    static final String TAG = "PlannerSlideFragment";

    /**
     * Stores position and granularity in the arguments rather than in fields, so the values are
     * available in onCreate of the new instance.
     */
    public static PlannerSlideFragment newInstance(String granularity, int position) {
        Log.v(TAG, "newInstance called. Position:" + Integer.toString(position) + " Granularity: " + granularity);
        PlannerSlideFragment f = new PlannerSlideFragment();
        Bundle b = new Bundle();
        b.putInt(KEY_POSITION, position);
        b.putString(KEY_GRANULARITY, granularity);

        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored position the page falls back to VIEWPAGER_COUNT_BACKWARD, which is
        // offset zero; without a granularity it shows a week.
        position = getArguments().getInt(KEY_POSITION, GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD);
        granularity = getArguments().getString(KEY_GRANULARITY, "week");
        Log.v(TAG, "onCreate called. Position:" + Integer.toString(position) + " Granularity: " + granularity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planner_slide, container, false);
        rootView.setTag(position);
        // Pages 0 and 1 and every page from pagerCount - 1 upward show only the end-of-pager
        // notice; e.g. with pagerCount 20, pages 2 to 18 get content.
        int pagerCount = GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD + GoalsAndTasksApp.VIEWPAGER_COUNT_FORWARD;
        if (this.position > 1 && this.position < pagerCount-1 ) {
            populateList(rootView, granularity, position);
        } else {
            putNotice(rootView);
        }

        return rootView;
    }


    @Override
    public void onResume(){
        super.onResume();
        Log.i(TAG,"Called onResume for position: " +Integer.toString(this.position));
        // Only the page equal to the application's currentSchedPage reacts; every other instance
        // resumes without refreshing.
        if(this.position ==
                ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedPage) {
            // The flags are checked from widest to narrowest, and each wider refresh also clears
            // the narrower flags, since rebuilding all pages or this page redraws the current task
            // row anyway.
            if (GoalsAndTasksApp.getWholePlannerOutOfDate()) {
                ((MainActivity) getActivity()).refreshPlannerAllPages();
                GoalsAndTasksApp.setWholePlannerOutOfDate(false);
                GoalsAndTasksApp.setSubSectionOutOfDate(false);
                GoalsAndTasksApp.setCurrentTaskOutOfDate(false);
            } else if (GoalsAndTasksApp.getSubSectionOutOfDate()) {
                refreshContent();
                GoalsAndTasksApp.setSubSectionOutOfDate(false);
                GoalsAndTasksApp.setCurrentTaskOutOfDate(false);
            } else if (GoalsAndTasksApp.getCurrentTaskOutOfDate()) {
                // Needs a row remembered by saveCurrentTask; without one the flag is cleared and
                // nothing is redrawn.
                if (currentDraggingTaskRow != null) updateCurrentTask();
                GoalsAndTasksApp.setCurrentTaskOutOfDate(false);
            }
        }
    }

    /**
     * Keeps the task and its row here for drop handling and row replacement, and publishes the
     * task and its goal through the application, where updateCurrentTask and
     * replaceRescheduledTask read them back.
     */
    private void saveCurrentTask(Task taskToEdit, View row) {
        currentDraggingTaskRow = row;
        currentDraggingTask = taskToEdit;
        ((GoalsAndTasksApp) getActivity().getApplication()).setCurrentTask(taskToEdit);
        Goal taskGoal = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalFromID(taskToEdit.getGoalID());
        ((GoalsAndTasksApp) getActivity().getApplication()).setCurrentGoal(taskGoal);
    }

    /**
     * Rebuilds this page in place when its schedule holder had rows to clear; a holder that is
     * empty or missing, or a fragment without a view, falls back to hardRefresh.
     */
    public void refreshContent() {
        Log.i(TAG, " refreshContent Called for position: " + Integer.toString(this.position));
        if (rootView !=null) {
            // removeContent already cleared the holder when it returns true, so populateList
            // starts from an empty list.
            Boolean emptyChild = removeContent();
            if(emptyChild) {
                populateList(rootView, this.granularity, this.position);
            } else {
                hardRefresh();
            }
        } else {
            hardRefresh();
        }
    }

    /**
     * Returns true only when rows were actually removed; an empty holder counts as failure so that
     * the caller escalates to hardRefresh.
     */
    private Boolean removeContent() {
        Log.i(TAG, "Called removeContent for position: " + Integer.toString(position));
        LinearLayout schedHolder = (LinearLayout) rootView.findViewById(R.id.schedHolder);
        if (schedHolder != null && schedHolder.getChildCount() > 0) {
            schedHolder.removeAllViews();
            return true;
        } else {
            Log.e(TAG, "ERROR: Was not able to removeContent()");
            return false;
        }
    }

    /**
     * Asks the planner container fragment to rebuild this page; if no fragment is registered under
     * the PLANNER tag, the activity is finished and started again with its own intent.
     */
    private void hardRefresh() {
        PlannerMainFragment plannerFrag = (PlannerMainFragment)
                getFragmentManager().findFragmentByTag(MainActivity.PLANNER);
        if (plannerFrag != null) {
            plannerFrag.hardRefreshPageContent(position);
        } else {
            Log.e(TAG, "FAILED TO REFRESH PLANNER FRAGMENT. REFRESHING WHOLE MAIN ACTIVITY");
            // finish followed by startActivity with the same intent relaunches the activity, so
            // every page is built from scratch.
            getActivity().finish();
            getActivity().startActivity(getActivity().getIntent());
        }
    }

    /**
     * Swaps the remembered row for a fresh one built from the application's current task and goal,
     * so edits show without rebuilding the page; a row that is no longer attached escalates to
     * hardRefresh.
     */
    private void updateCurrentTask() {
        Log.i(TAG, "Called updateCurrentTask for position: " + Integer.toString(this.position));
        final ViewGroup parent = (ViewGroup) currentDraggingTaskRow.getParent();
        if (parent != null) {
            RelativeLayout newTaskRow = makeTaskRow(((GoalsAndTasksApp) getActivity().getApplication()).getCurrentTask(),
                    ((GoalsAndTasksApp) getActivity().getApplication()).getCurrentGoal());
            // The index is read before removeView, because removing the view shifts the following
            // children up by one.
            final int index = parent.indexOfChild(currentDraggingTaskRow);
            parent.removeView(currentDraggingTaskRow);
            parent.addView(newTaskRow, index);
        } else {
            Log.e(TAG, "updateCurrentTask UNABLE TO SWAP > refreshing content");
            hardRefresh();
        }
    }

    /**
     * Removes the old row, builds a new one from the application's current task and appends it to
     * whichever subsection of this page now matches the task's schedule; if none does, the task
     * simply leaves this page.
     */
    public void replaceRescheduledTask() {
        Log.i(TAG, " replaceRescheduledTask Called for position: " + Integer.toString(this.position));
        if (rootView !=null) {
            if(currentDraggingTaskRow != null) {
                ViewGroup parent = (ViewGroup) currentDraggingTaskRow.getParent();
                if (parent != null) {
                    parent.removeView(currentDraggingTaskRow);
                }
            }
            Task currentTask = ((GoalsAndTasksApp) getActivity().getApplication()).getCurrentTask();
            RelativeLayout newTaskRow = makeTaskRow(currentTask,
                    ((GoalsAndTasksApp) getActivity().getApplication()).getCurrentGoal());
            // Null when the task's new date lies outside this page's period or no subsection
            // accepts it.
            View subSectionTasksHolder = getParentSubSection(currentTask);
            if (subSectionTasksHolder != null) {
                ViewGroup subSectionTasksHolderGroup = (ViewGroup) subSectionTasksHolder;
                subSectionTasksHolderGroup.addView(newTaskRow);
            }
        }
    }

    /**
     * Returns the task holder of the first subsection that accepts the task, or null when the task
     * is outside this page's period. Children without a holder_tasks view, such as the now marker,
     * are skipped.
     */
    private View getParentSubSection(Task currentTask) {

        if (taskBelongsInSlide(currentTask)) {
            LinearLayout schedHolder = (LinearLayout) rootView.findViewById(R.id.schedHolder);
            if (schedHolder != null) {
                int childCount = schedHolder.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View subSection = schedHolder.getChildAt(i);
                    if (subSection != null) {
                        LinearLayout tasksHolder = (LinearLayout) subSection.findViewById(R.id.holder_tasks);
                        if (tasksHolder != null) {
                            if (taskBelongsInSubsection(currentTask, subSection)) {
                                return tasksHolder;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean taskBelongsInSlide(Task currentTask) {
        // Rebuilds the page's period from the offset, the same way the row-building tasks do, and
        // tests the task's schedule against its first and last minute. A null or unknown
        // granularity gives false.
        int offset = this.position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        if (this.granularity != null) {
            if (this.granularity.equals("day")) {
                Schedule day = new Schedule("day");
                day.getDatetime().add(Calendar.DAY_OF_YEAR, offset);
                // Zeroing the minute does not change which day it is, so the day bounds below stay
                // the same.
                day.getDatetime().set(Calendar.MINUTE, 0);
                int year = day.getYear();
                Schedule first = Schedule.firstMinuteInDay(day.getDayOfYear(), year);
                Schedule last = Schedule.lastMinuteInDay(day.getDayOfYear(), year);
                return currentTask.getSchedule().isBetween(first, last);
            } else if (this.granularity.equals("week")) {
                Schedule week = new Schedule("week");
                week.getDatetime().add(Calendar.WEEK_OF_YEAR, offset);
                // The week-based year is used so that a week spanning New Year is looked up under
                // the year it is numbered in; e.g. a late-December date in week 1 gives the
                // following year.
                Schedule weekFirst = Schedule.firstMinuteInWeek(week.getWeekOfYear(), week.getDatetime().getWeekYear());
                int year = weekFirst.getDatetime().getWeekYear();
                Schedule first = Schedule.firstMinuteInWeek(weekFirst.getWeekOfYear(), year);
                Schedule last = Schedule.lastMinuteInWeek(weekFirst.getWeekOfYear(), year);
                return currentTask.getSchedule().isBetween(first, last);
            } else if (this.granularity.equals("month")) {
                Schedule first;
                Schedule last;
                Schedule month = new Schedule("month");
                month.getDatetime().add(Calendar.MONTH, offset);
                // The month's own calendar year is used, since a month never spans two years.
                Schedule monthFirst = Schedule.firstMinuteInMonth(month.getMonth(), month.getYear());
                int year = monthFirst.getYear();
                first = Schedule.firstMinuteInMonth(month.getMonth(), year);
                last = Schedule.lastMinuteInMonth(month.getMonth(), year);
                return currentTask.getSchedule().isBetween(first, last);
            } else if (this.granularity.equals("year")) {
                Schedule first;
                Schedule last;
                Schedule year = new Schedule("year");
                year.getDatetime().add(Calendar.YEAR, offset);
                Schedule yearFirst = Schedule.firstMinuteInYear(year.getYear());
                int yearInt = yearFirst.getYear();
                first = Schedule.firstMinuteInYear(yearInt);
                last = Schedule.lastMinuteInYear(yearInt);
                return currentTask.getSchedule().isBetween(first, last);
            }
        }
        return false;
    }

    private boolean taskBelongsInSubsection(Task currentTask, View subSection) {
        // The cast assumes the subsection carries a subsection_type tag, which addRowData,
        // addAnyRowData and addNextRow each set.
        int subSectionType = (Integer) subSection.getTag(R.id.subsection_type);

        switch (subSectionType) {
            // The unscheduled row takes tasks scheduled at the page's own granularity, e.g. a task
            // with granularity "week" on a week page.
            case TAG_ANYTIME_SUBSECTION:
                if (currentTask.getSchedule().getGranularity().equals(
                        this.granularity)) {
                    return true;
                }
                return false;
            // Postpone rows keep no tasks of their own; a row dropped there slides away.
            case TAG_NEXT_PAGE_SUBSECTION:
                return false;
            default:
                // Tasks at the page's own granularity are excluded because they belong to the
                // unscheduled row; the rest match on the field the rows are tagged with. E.g. on a
                // week page a "day" task on a Tuesday has DAY_OF_WEEK 3 and lands in the row
                // tagged 3.
                if (this.granularity != null && !this.granularity.equals(currentTask.getSchedule().getGranularity())) {
                    if (this.granularity.equals("day")) {
                        return currentTask.getSchedule().getDatetime().get(Calendar.HOUR_OF_DAY) == subSectionType;
                    } else if (this.granularity.equals("week")) {
                        return currentTask.getSchedule().getDatetime().get(Calendar.DAY_OF_WEEK) == subSectionType;
                    } else if (this.granularity.equals("month")) {
                        return currentTask.getSchedule().getDatetime().get(Calendar.WEEK_OF_YEAR) == subSectionType;
                    } else if (this.granularity.equals("year")) {
                        return currentTask.getSchedule().getDatetime().get(Calendar.MONTH) == subSectionType;
                    }
                }
                return false;
        }
    }

    /**
     * Fills the slide with the subsections of the given granularity once the view is ready.
     */
    private void populateList (View rootView, final String granularity, final int position) {
        // In case this is called too early...
        if (rootView != null) {
            final View view = rootView;
            // Posting moves the work onto the main thread's queue, after onCreateView has returned
            // the view; the activity check skips a fragment that was detached in the meantime.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (PlannerSlideFragment.this.getActivity() != null) {
                        final LinearLayout schedHolder = (LinearLayout) view.findViewById(R.id.schedHolder);
                        // A plain string tag on the holder, set before any rows are added.
                        schedHolder.setTag("schedHolder");
                        // A second post puts the row building one more turn later on the queue,
                        // after the holder has been looked up and tagged.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                addSubSections(schedHolder, granularity, position);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets the static subsection granularity before starting the row builder, because addRowData
     * and the time totals read it when each row arrives. A null or unknown granularity adds
     * nothing and leaves granularity_minus_one as it was.
     */
    private void addSubSections(LinearLayout parentLayout, String gran, int position){
        if (gran != null) {
            if (gran.equals("day")) {
                PlannerSlideFragment.granularity_minus_one = "time";
                addHours(parentLayout, position);
            } else if (gran.equals("week")) {
                PlannerSlideFragment.granularity_minus_one = "day";
                addDays(parentLayout, position);
            } else if (gran.equals("month")) {
                PlannerSlideFragment.granularity_minus_one = "week";
                addWeeks(parentLayout, position);
            } else if (gran.equals("year")) {
                PlannerSlideFragment.granularity_minus_one = "month";
                addMonths(parentLayout, position);
            }
        }
    }

    /**
     * Returns a Schedule at the given granularity moved by the page's offset, e.g. "month" at
     * position VIEWPAGER_COUNT_BACKWARD - 1 gives last month. gran must not be null; any other
     * unknown value is logged and an unshifted week is returned.
     */
    public static Schedule getSchedule(String gran, int position) {
        int offset = position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        if (gran.equals("day")) {
            Schedule day = new Schedule("day");
            day.getDatetime().add(Calendar.DAY_OF_YEAR, offset);
            return day;
        } else if (gran.equals("week")) {
            Schedule week = new Schedule("week");
            week.getDatetime().add(Calendar.WEEK_OF_YEAR, offset);
            return week;
        } else if (gran.equals("month")) {
            Schedule month = new Schedule("month");
            month.getDatetime().add(Calendar.MONTH, offset);
            return month;
        } else if (gran.equals("year")) {
            Schedule year = new Schedule("year");
            year.getDatetime().add(Calendar.YEAR, offset);
            return year;
        }
        Log.e(TAG, "getSchedule ended up in an impossible else clause");
        return new Schedule("week");
    }

    /**
     * Each of these four methods starts a new AsyncTask that publishes one subsection per step and
     * appends the unscheduled and postpone rows when it finishes.
     */
    private void addHours(final LinearLayout parent, final int position) {
        new AddHoursThread().execute(parent, position);
    }

    private void addDays(final LinearLayout parent, final int position) {
        new AddDaysThread().execute(parent, position);
    }

    private void addWeeks(final LinearLayout parent, final int position) {
        new AddWeeksThread().execute(parent, position);
    }

    private void addMonths(final LinearLayout parent, final int position) {
        new AddMonthsThread().execute(parent, position);
    }

    /**
     * Builds one subsection row on the UI thread (title, tasks, time total and the "+N more" link)
     * and appends it to the holder; nothing happens once the fragment is detached. tag is the
     * calendar field value the row stands for and becomes its subsection_type.
     */
    private void addRow(final LinearLayout container, final String title, final String from, final String to, final int tag) {
        if (getActivity() != null) {
            RelativeLayout row = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.row_sched_subsection, null);
            TextView textTitle = (TextView) row.findViewById(R.id.text_hour);
            textTitle.setText(title);
            textTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A header click opens the finer page for this subsection; see
                    // onSectionHeaderClick.
                    onSectionHeaderClick(tag);
                    }
                });
            // Tags and the drop listener are attached here, before the row is added to the holder.
            addRowData(row, from, to, tag);
            addSubSectionTimeInfo(row, from, to, true);
            addMoreTasksInfo(row, from, to);
            container.addView(row);
        }
    }

    /**
     * Goes one level down: a year page opens the clicked month, a month page the clicked week, a
     * week page the clicked day. Day pages have no finer page, so their hour headers do nothing.
     */
    private void onSectionHeaderClick(int tag) {
        Log.d(TAG,"onSectionHeaderClick called with tag: "+tag);
        if (granularity.equals("year")) {
            onSectionHeaderClickHelper(tag, Calendar.MONTH, Calendar.YEAR, Calendar.MONTH, "month");
        } else if (granularity.equals("month")) {
            onSectionHeaderClickHelper(tag, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
                    Calendar.WEEK_OF_YEAR, "week");
        } else if (granularity.equals("week")) {
            onSectionHeaderClickHelper(tag, Calendar.DAY_OF_WEEK, Calendar.WEEK_OF_YEAR,
                    Calendar.DAY_OF_YEAR, "day");
        }
    }

    /**
     * setGran is the field the header tag belongs to, addGran the unit this page is offset in, and
     * diffGran the unit of the target pager. The clicked period's distance from a fresh Schedule,
     * in diffGran units, plus VIEWPAGER_COUNT_BACKWARD gives the target page; e.g. a distance of 3
     * opens page VIEWPAGER_COUNT_BACKWARD + 3.
     */
    private void onSectionHeaderClickHelper(int tag, int setGran, int addGran, int diffGran, String granularity) {
        int offset = this.position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        Schedule shownPeriod = new Schedule(granularity);
        // First moves to the period this page shows, e.g. one year ahead for offset 1 on a year
        // page.
        shownPeriod.getDatetime().add(addGran, offset);
        Log.d(TAG,"onSectionHeaderClickHelper date shown: "+shownPeriod.toFormatedString(getActivity()));

        // December's last row can be week 1 of the next year.
        if (setGran == Calendar.WEEK_OF_YEAR && tag == 1 && shownPeriod.getMonth() == Calendar.DECEMBER)
            shownPeriod.getDatetime().add(Calendar.YEAR, 1);
        // Setting the field picks the subsection inside that period: on a year page tag 0 means
        // January of that year, on a week page tag 2 means the Monday of that week.
        shownPeriod.getDatetime().set(setGran, tag);
        Log.d(TAG,"onSectionHeaderClickHelper date clicked: "+shownPeriod.toFormatedString(getActivity()));

        Schedule shownPeriodReference = new Schedule(granularity);
        // The reference is built at the target granularity, so the distance is measured the same
        // way the target pager counts its pages.
        int newOffset = shownPeriodReference.getDifference(diffGran,shownPeriod);
        int newPosition = newOffset + GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        Log.d(TAG,"onSectionHeaderClickHelper new offset: "+newOffset);
        Log.d(TAG,"onSectionHeaderClickHelper new position: "+newPosition);

        ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedGranularity = granularity;
        ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedPage = newPosition;

        ((MainActivity)getActivity()).showPlanner(granularity, newPosition);
    }

    /**
     * Builds the unscheduled row for the whole period, labelled with the unscheduled string
     * followed by the period title, and fills it synchronously through addAnyRowData.
     */
    private void addAnyRow(final LinearLayout container, final String title, final String from, final String to) {
        Activity activity = getActivity();
        if (activity != null) {
            RelativeLayout row = (RelativeLayout) activity.getLayoutInflater().inflate(
                    R.layout.row_sched_subsection, null);
            String titleWithLabel = getActivity().getString(R.string.unscheduled) + " " + title;
            final TextView text = (TextView) row.findViewById(R.id.text_hour);
            text.setText(titleWithLabel);
            addAnyRowData(row, from, to);
            addSubSectionTimeInfo(row, from, to, false);
            container.addView(row);

            // The line count is known only after layout, so the check is posted; if the one-line
            // label wraps, the period title moves onto its own line.
            text.post(new Runnable() {
                @Override
                public void run() {
                    if (text.getLineCount() > 1 && PlannerSlideFragment.this.getActivity() != null){
                        String newTitle = getString(R.string.unscheduled) + "\n" + title;
                        text.setText(newTitle);
                    }
                }
            });
        }
    }

    /**
     * The postpone row carries only its type tag and a drop listener: no tasks, no date range and
     * no time total. Its 100 px bottom padding makes it taller.
     */
    private void addNextRow(LinearLayout container, String title) {
        RelativeLayout row = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.row_sched_subsection, null);
        TextView textTitle = (TextView) row.findViewById(R.id.text_hour);
        textTitle.setText(title);
        row.setPadding(0, 0, 0, 100);
        row.setTag(R.id.subsection_type, TAG_NEXT_PAGE_SUBSECTION);
        setUpDragAndDropOpening(row);
        container.addView(row);
    }

    /**
     * Adds a marker view for 'now' when the given calendar field value is the current one.
     * @param parent The parent layout.
     * @param hour The value of the calendar field for the row about to be added.
     * @param field The calendar field to compare.
     */
    private void addNow(LinearLayout parent, int hour, int field) {
        // Only this one field is compared, not the year or period, so a matching row gets the
        // marker on any page; e.g. when today is a Wednesday, each week page marks its Wednesday
        // row.
        Schedule thisYear = new Schedule("year");
        int hourNow = thisYear.getDatetime().get(field);
        if ( hourNow == hour && getActivity() != null) {
            Context appContext = getActivity().getApplicationContext();
            nowView = new View(appContext);
            // The fixed id lets the marker be found again by id.
            nowView.setId(R.id.now_view);
            parent.addView(nowView);

        }
    }

    /**
     * Queries the tasks scheduled at the subsection granularity inside [from, to] and adds their
     * rows in a post on the row, which runs after the row has been added to the holder. The tags
     * are set right away, because the drop handler and time updates read them from the row.
     */
    private void addRowData(RelativeLayout taskRow, String from, String to, final int tag) {
        final AppData dataBase = GoalsAndTasksApp.getAppData();
        final LinearLayout holder = (LinearLayout) taskRow.findViewById(R.id.holder_tasks);
        final Cursor cursor = dataBase.querySchedTasksWithInDateRangeSingleGranularity(from, to, this.granularity_minus_one, this.granularity);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                // The cursor is closed in finally, so it is released even when the fragment
                // detached before the post ran.
                taskRow.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (PlannerSlideFragment.this.getActivity() != null) {
                                cursor.moveToFirst();
                                // reset cursor
                                cursor.moveToFirst();

                                while (!cursor.isAfterLast()) {
                                    Task task = dataBase.cursorToTask(cursor);
                                    addTaskToRow(holder, task);
                                    cursor.moveToNext();
                                }
                                // Every filled row calls this again, so the last call decides
                                // where the page scrolls.
                                setUpAutoScrolling(rootView);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                });
            } else {
                // Empty rows also set up scrolling, so a page with no tasks still scrolls to its
                // now marker.
                setUpAutoScrolling(rootView);
                cursor.close();
            }
        }
        setUpDragAndDropOpening(taskRow);
        taskRow.setTag(R.id.subsection_type, tag);
        taskRow.setTag(R.id.subsection_from, from);
        taskRow.setTag(R.id.subsection_to, to);
    }

    /**
     * Loads the tasks of finer granularities inside [from, to] into the same holder when the "+N
     * more" link is tapped. Tasks with status 4 or 6 are added and then hidden when done tasks are
     * off, so showDone can reveal them later.
     */
    private void addRowMoreData(RelativeLayout taskRow, String from, String to) {
        final AppData dataBase = GoalsAndTasksApp.getAppData();
        final LinearLayout holder = (LinearLayout) taskRow.findViewById(R.id.holder_tasks);
        final Cursor cursor = dataBase.querySchedTasksWithInDateRangeWithFineGranularity(from, to, this.granularity);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                taskRow.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (PlannerSlideFragment.this.getActivity() != null) {
                                // Read once per load; changing the setting later goes through
                                // hideDone and showDone.
                                Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                                cursor.moveToFirst();
                                // reset cursor
                                cursor.moveToFirst();

                                while (!cursor.isAfterLast()) {
                                    Task task = dataBase.cursorToTask(cursor);
                                    addTaskToRow(holder, task);
                                    if (!showDone && (task.getStatus().getId() == 4 ||
                                            task.getStatus().getId() == 6)) {
                                        // The row just added is the holder's last child.
                                        holder.getChildAt(holder.getChildCount()-1).setVisibility(View.GONE);
                                    }
                                    cursor.moveToNext();
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                });
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Runs synchronously, unlike addRowData: the unscheduled tasks are added before the row is
     * attached to the page, and the cursor is closed on both the empty and the filled paths.
     */
    private void addAnyRowData(RelativeLayout rowContainer, String from, String to) {
        AppData dataBase = GoalsAndTasksApp.getAppData();
        Cursor cursor = dataBase.queryUnschedTasksWithInDateRange(from, to, this.granularity);
        LinearLayout taskContainer = (LinearLayout) rowContainer.findViewById(R.id.holder_tasks);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // reset cursor
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Task newTask = dataBase.cursorToTask(cursor);
                    addTaskToRow(taskContainer, newTask);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        setUpDragAndDropOpening(rowContainer);
        // The anytime type tag is what taskBelongsInSubsection and updateDroppedSchedule use to
        // tell this row from the period rows.
        rowContainer.setTag(R.id.subsection_type, TAG_ANYTIME_SUBSECTION);
        rowContainer.setTag(R.id.subsection_from, from);
        rowContainer.setTag(R.id.subsection_to, to);

    }

    /**
     * includeTimeSlots is true for period rows and false for the unscheduled row; only the hour
     * rows of a day page are left without a total.
     */
    private void addSubSectionTimeInfo(final View rowContainer, final String from, final String to,
                                       final Boolean includeTimeSlots) {

        boolean isDay = this.granularity.equals("day");
        // Don't add time info to the time slot sections in day view
        if (!((isDay) && (includeTimeSlots))) {
            addSubSectionTimeInfoHelper(rowContainer, from, to, includeTimeSlots);
        }
    }

    /**
     * Period rows sum time at the subsection granularity, the unscheduled row at the page
     * granularity; the minutes returned by queryTime become the row's total text via
     * toFormatedDurationShort.
     */
    private void addSubSectionTimeInfoHelper(final View rowContainer, final String from, final String to,
                                       final Boolean includeTimeSlots) {
        String currentGranularity;
        if (includeTimeSlots){
            currentGranularity = this.granularity_minus_one;
        } else {
            currentGranularity = this.granularity;
        }
        AppData dataBase = GoalsAndTasksApp.getAppData();
        int timeInMin = dataBase.queryTime(from, to, 0, currentGranularity, includeTimeSlots);
        String timeStr = Task.toFormatedDurationShort(timeInMin);
        TextView text = (TextView) rowContainer.findViewById(R.id.text_total_time);
        text.setText(timeStr);
    }

    /**
     * Refreshes the total of the given section and of the section now holding the dragged row
     * (row, then holder_tasks, then section). Called after moveView, the second is the drop
     * target, so the drop handler's two calls cover both the old and the new section.
     */
    private void updateSubSectionTimeInfo(View toDrop) {
        updateSubSectionTimeInfoHelper(toDrop);
        updateSubSectionTimeInfoHelper((ViewGroup) currentDraggingTaskRow.getParent().getParent());
    }

    /**
     * Rebuilds a section's total from its own tags: the unscheduled row counts at the page
     * granularity, any other row at the subsection granularity.
     */
    private void updateSubSectionTimeInfoHelper(View subSection) {
        Boolean anytimeBox = false;
        if ((Integer) subSection.getTag(R.id.subsection_type) == TAG_ANYTIME_SUBSECTION) {
            anytimeBox = true;
        }
        // Time slot sections in day view carry no time info
        if (!((this.granularity.equals("day")) && (!anytimeBox))) {
            String from = (String) subSection.getTag(R.id.subsection_from);
            String to = (String) subSection.getTag(R.id.subsection_to);
            addSubSectionTimeInfoHelper(subSection, from, to, !anytimeBox);
        }
    }

    /**
     * Adds information about compound scheduled tasks on this top level
     * @param holder The View containing the compound task
     */
    private void addMoreTasksInfo(final RelativeLayout holder, final String from,
                                  final String to) {
        // Counts tasks scheduled at finer granularities in [from, to]; unless done tasks are
        // shown, statuses 4 and 6 are skipped, e.g. 5 tasks of which 2 are done give "+3" with
        // showDone off.
        AppData dataBase = GoalsAndTasksApp.getAppData();
        final Cursor cursor = dataBase.querySchedTasksWithInDateRangeWithFineGranularity(from, to, this.granularity);
        if (cursor != null) {
            try {
                int taskCount;
                Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                if (!showDone) {
                    int numBeforeAfterOpenAndDone = 0;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // The status is read straight from the cursor's task_status column,
                        // without building a Task per row.
                        int status_id = cursor.getInt(cursor.getColumnIndex("task_status"));
                        if (!((status_id == 4) || (status_id == 6))) {
                            numBeforeAfterOpenAndDone++;
                        }
                        cursor.moveToNext();
                    }
                    taskCount = numBeforeAfterOpenAndDone;
                } else {
                    taskCount = cursor.getCount();
                }

                if (taskCount > 0) {
                    final TextView moreTasks = (TextView) holder.findViewById(R.id.text_more_tasks);
                    moreTasks.setVisibility(View.VISIBLE);
                    moreTasks.setText("+" + Integer.toString(taskCount) + " " +
                            getString(R.string.l_more));
                    // A tap loads the tasks and hides the link; the number shown is the one
                    // counted when the row was built.
                    moreTasks.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addRowMoreData(holder, from, to);
                            moreTasks.setVisibility(View.GONE);
                        }
                    });
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Looks up each task's goal through the application, so that the row can use the goal's color.
     */
    private void addTaskToRow(LinearLayout taskRowContainer, Task task) {
        RelativeLayout taskContainer = makeTaskRow(task, ((GoalsAndTasksApp) getActivity().getApplication()).getGoalFromID(task.getGoalID()));
        taskRowContainer.addView(taskContainer);
    }

    /**
     * Builds a task row from the simple task layout: name, duration and schedule detail, tap to
     * edit, delegation icon, status icon with its tap cycle, and the long-press drag handle.
     * delegated decides both the colors and whether the status icon may change the task.
     */
    private RelativeLayout makeTaskRow(final Task task, Goal goal) {

        RelativeLayout taskContainer = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.row_task_simple, null);

        TextView name = (TextView) taskContainer.findViewById(R.id.text_task_event);
        name.setText(task.getName());

        TextView detail = (TextView) taskContainer.findViewById(R.id.text_task_detail);
        setTaskDetail(detail, task);

        setTaskRowClickListener(taskContainer, task, goal);

        Boolean delegated = collabStyleingHelper(taskContainer, task);
        statusStyleingHelper(delegated, taskContainer, task, goal, name, detail);
        setUpDragAndDropItem(taskContainer, task);
        return taskContainer;
    }

    /**
     * Returns the delegated status
     */
    private Boolean collabStyleingHelper(View taskRow, Task task) {
        // Only an assignee other than NOT_SHARED, UNASSIGNED and ASSIGNED_TO_ME counts as
        // delegated; NOT_SHARED hides the icon completely.
        ImageView collabIcon = (ImageView) taskRow.findViewById(R.id.view_collab);
        Boolean delegated = false;
        switch (task.getAssignedID()) {
            case Collaborator.NOT_SHARED:
                collabIcon.setVisibility(View.GONE);
                delegated = false;
                break;
            case Collaborator.UNASSIGNED:
                collabIcon.setImageResource(R.drawable.ic_people_white_24dp);
                delegated = false;
                break;
            case Collaborator.ASSIGNED_TO_ME:
                collabIcon.setImageResource(R.drawable.ic_person_white_24dp);
                delegated = false;
                break;
            default:
                collabIcon.setImageResource(R.drawable.ic_person_outline_white_24dp);
                delegated = true;
                break;
        }
        return delegated;
    }

    /**
     * Gives each status its icon, text style and the status a tap moves it to: 1 → 3 → 2 → 4 → 6 →
     * 1. Only 2 → 4 and 4 → 6 may fade the row out, and only 2 → 4 may celebrate. A status id
     * outside these five gets no icon, no tap handler and no restyling.
     */
    private void statusStyleingHelper(Boolean delegated, View taskRow, Task task, Goal goal,
                                      TextView name, TextView detail) {
        View statusIcon = taskRow.findViewById(R.id.view_status);
        if (task.getStatus().getId() == 1) {
            statusIcon.setBackgroundResource(R.drawable.ic_flag_white_24dp);
            setStatusCycler(delegated, statusIcon, taskRow, task, goal, 3, name, detail,
                    false, false, R.string.set_to_waiting);
            styleNotCrossedOut(delegated, taskRow, goal, name, detail);
        } else if (task.getStatus().getId() == 2) {
            statusIcon.setBackgroundResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            setStatusCycler(delegated, statusIcon, taskRow, task, goal, 4, name, detail,
                    true, true, R.string.set_to_done);
            styleNotCrossedOut(delegated, taskRow, goal, name, detail);
        } else if (task.getStatus().getId() == 3) {
            statusIcon.setBackgroundResource(R.drawable.ic_hourglass_empty_white_24dp);
            setStatusCycler(delegated, statusIcon, taskRow, task, goal, 2, name, detail,
                    false, false, R.string.set_to_action);
            styleNotCrossedOut(delegated, taskRow, goal, name, detail);
        } else if (task.getStatus().getId() == 4) {
            statusIcon.setBackgroundResource(R.drawable.ic_check_white_24dp);
            setStatusCycler(delegated, statusIcon, taskRow, task, goal, 6, name, detail,
                    true, false, R.string.set_to_canceled);
            styleCrossedOut(delegated, taskRow, goal, name, detail);
        } else if (task.getStatus().getId() == 6) {
            statusIcon.setBackgroundResource(R.drawable.ic_clear_white_24dp);
            setStatusCycler(delegated, statusIcon, taskRow, task, goal, 1, name, detail,
                    false, false, R.string.set_to_priority);
            styleCrossedOut(delegated, taskRow, goal, name, detail);
        }
    }

    private void styleNotCrossedOut(Boolean delegated, View row, Goal goal, TextView name, TextView detail) {
        // Masking with the inverted flag clears only the strike-through bit and keeps the other
        // paint flags.
        name.setPaintFlags(name.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        name.setTextColor(Color.WHITE);

        detail.setPaintFlags(detail.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        detail.setTextColor(Color.WHITE);

        int color;
        // Delegated tasks get the transparent form of the goal color, so they stand out from the
        // user's own tasks.
        if (delegated) {
            color = Utils.getTransparentColor(goal.getColor());
        } else {
            color = goal.getColor();
        }
        // The cast requires the layout_bg background to be a GradientDrawable.
        GradientDrawable shape =  (GradientDrawable) row.findViewById(
                R.id.layout_bg).getBackground();
        shape.setColor(color);
    }

    /**
     * Finished rows are struck through, light gray, and use the transparent goal color whether or
     * not they are delegated.
     */
    private void styleCrossedOut(Boolean delegated, View row, Goal goal, TextView name, TextView detail) {

        name.setPaintFlags(name.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
        name.setTextColor(Color.LTGRAY);

        detail.setPaintFlags(name.getPaintFlags() |(Paint.STRIKE_THRU_TEXT_FLAG));
        detail.setTextColor(Color.LTGRAY);

        int color = Utils.getTransparentColor(goal.getColor());

        GradientDrawable shape =  (GradientDrawable) row.findViewById(
                R.id.layout_bg).getBackground();
        shape.setColor(color);
    }

    /**
     * After one second, if this row is still the current one, it goes on only when the task still
     * has the status this tap set; e.g. tapping to done (4) and then to canceled (6) within a
     * second stops the first callback, since the status is by then 6. If another row has become
     * current, it animates without the message.
     */
    private void waitThenAnimate(final View taskRow, final int newStatusID,
                                 final Boolean remove, final Boolean celebrage, final int messageID) {
        final long delay = 1000;
        // A Handler created with no arguments posts to the thread that creates it, which is the
        // main thread when called from a tap.
        Handler handler = new Handler();
        Runnable waitThenAnimate = new Runnable() {
            @Override
            public void run() {
                if (currentDraggingTaskRow == taskRow) {
                    if (currentDraggingTask.getStatus().getId() == newStatusID) {
                        waitThenAnimateHelper( taskRow, newStatusID,
                                remove, celebrage, messageID);
                    }
                } else {
                    waitThenAnimateHelper( taskRow, newStatusID,
                            remove, celebrage, 0);
                }
            }
        };
        handler.postDelayed(waitThenAnimate, delay);
    }

    /**
     * messageID 0 means no snackbar. The row fades out only when done tasks are hidden and this
     * step removes, and it celebrates only when both the application's celebrate setting and the
     * step allow it.
     */
    private void waitThenAnimateHelper(View taskRow, int newStatusID,
                                       Boolean remove, Boolean celebrage, int messageID) {
        if (messageID != 0) {
            Snackbar.make(rootView, messageID, Snackbar.LENGTH_SHORT).show();
        }
        Boolean showDone = ((GoalsAndTasksApp) GoalsAndTasksApp.context).showDone;
        if (!(showDone) & (remove)) {
            addFadeToGoneAnim(taskRow);
        }
        Boolean celebrate = GoalsAndTasksApp.getApplication().getCelebrateDone();
        if (celebrate & celebrage) {
            Utils.celebrate(getActivity(), taskRow);
            }
    }

    /**
     * Detail text is the formatted duration followed by extraSchedInfo.
     */
    private void setTaskDetail(TextView detail, Task task) {
        detail.setText(Task.toFormatedDuration(task.getDuration()) + extraSchedInfo(task));
    }

    /**
     * Builds the suffix after the duration: " | " plus the schedule text at this page's
     * granularity and, for a "time" task, its end time; e.g. a task at 9:00 lasting 90 minutes
     * also gets " - " and 10:30 in toTimeString's format. An empty schedule text drops the whole
     * suffix, end time included.
     */
    private String extraSchedInfo(Task task) {
        String detailFull = task.getSchedule().toFormatedStringDetail(getActivity(), this.granularity);
        String detailTime = "";
        if (task.getSchedule().getGranularity().equals("time")) {
            // Append the end time of the task
            Schedule end = new Schedule(Schedule.convertToDbDatetime(task.getSchedule()), task.getSchedule().getGranularity());
            // End time is start plus the duration in minutes.
            end.getDatetime().add(Calendar.MINUTE, task.getDuration());
            detailTime = " - "+ end.toTimeString(true,getActivity().getApplicationContext());

        }

        if(detailFull.equals("")) {
            return "";
        }
        return " | " + detailFull + detailTime;
    }

    /**
     * Tapping the row body makes the task current, records this page's granularity and position in
     * the application, opens TaskEditActivity with the planner as top_level_action and logs the
     * event.
     */
    private void setTaskRowClickListener (final RelativeLayout taskContainer, final Task task, Goal goal) {
        RelativeLayout linkToDetail = (RelativeLayout) taskContainer.findViewById(R.id.layout_link_to_detail);

        linkToDetail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                saveCurrentTask(task, taskContainer);
                ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedGranularity = granularity;
                ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedPage = position;
                Intent intent = new Intent(getActivity(), TaskEditActivity.class);
                intent.putExtra("top_level_action", MainActivity.PLANNER);
                startActivity(intent);
                Analytics.logEventPlannerViewTaskDetail();
            }
        });
    }

    /**
     * Binds the status icon to move the task to newStatusID. For own tasks the new status is
     * saved, the row restyled (which binds this listener again for the next step), the delayed
     * animation queued, the section total recomputed and the task made current. Delegated tasks
     * stay unchanged and a snackbar names the assignee.
     */
    private void setStatusCycler(final Boolean delegated, final View statusIcon,
                                 final View taskRow, final Task task,
                                 final Goal goal, final int newStatusID,
                                 final TextView name, final TextView detail,
                                 final Boolean remove,  final Boolean celebrage,
                                 final int messageID) {
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "entered onClick");
                if(!delegated) {
                    StatusGT newStatus = StatusGT.getStatusWithID(newStatusID);
                    // Falls back to the action status when StatusGT does not know the id.
                    if (newStatus == null) {
                        newStatus = StatusGT.getAction();
                    }
                    task.setStatus(newStatus);
                    // Saved before the section total is recomputed, since that total is read from
                    // the database.
                    task.updateInDatabase();
                    statusStyleingHelper(delegated, taskRow, task, goal, name, detail);
                    waitThenAnimate(taskRow, newStatusID, remove, celebrage, messageID);
                    // update count on time in section.
                    updateSubSectionTimeInfoHelper((View) taskRow.getParent().getParent());
                    // Made current after waitThenAnimate is queued, so when its callback runs one
                    // second later this row is the current one unless another row took over.
                    saveCurrentTask(task, taskRow);
                } else {
                    String assignedTo = Collaborator.getFromID(task.getAssignedID()).getNickname();
                    String notifText = getResources().getString(R.string.notif_assigned_to_other) + " " + assignedTo;
                    Snackbar.make(rootView, notifText, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The handle's tag holds the Task, which setChildrenTasksToVisibility reads back. A long press
     * makes the task current and starts a drag with the whole row as its shadow; the clip data
     * carries only the task's string form, and drop handling works from currentDraggingTaskRow.
     */
    private void setUpDragAndDropItem(final RelativeLayout taskRow, final Task task) {
        RelativeLayout handle = (RelativeLayout) taskRow.findViewById(R.id.layout_link_to_detail);
        handle.setTag(task);
        handle.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                saveCurrentTask(task, taskRow);
                ClipData.Item item = new ClipData.Item(String.valueOf(v.getTag()));
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData data = new ClipData(String.valueOf(v.getTag()), mimeTypes, item);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(taskRow);
                v.startDrag(data, shadowBuilder, null, 0);
                return true;
            }
        });
    }

    /**
     * Every subsection, including the unscheduled and postpone rows, gets its own listener
     * instance.
     */
    private void setUpDragAndDropOpening(View target) {
        target.setOnDragListener(new myDragEventListener());
    }

    /**
     * True when the hovered section has the same type tag as the section that holds the dragged
     * row, meaning the row would land where it already is. Sections are compared by tag, not by
     * reference.
     */
    private Boolean isDraggingOverParent(View target, View parent) {
        if (currentDraggingTaskRow != null) {
            return ((Integer) parent.getTag(R.id.subsection_type) ==
                    (int) target.getTag(R.id.subsection_type));
        } else {
            // Defaults to not check for dropping on parent of target if current dragging task row
            // is null
            return false;
        }
    }

    /**
     * Detaches the row from its holder and appends it to the target's holder; a postponed row then
     * slides right and is hidden, since it now belongs to the next page.
     */
    private void moveView(View viewToMove, View target) {
        ViewGroup windowGroup = (ViewGroup) viewToMove.getParent();
        if (windowGroup != null) {
            windowGroup.removeView(viewToMove);
        }
        LinearLayout tasksHolder = (LinearLayout) target.findViewById(R.id.holder_tasks);
        tasksHolder.addView(viewToMove);
        int target_subsection_type = (Integer) target.getTag(R.id.subsection_type);
        if (target_subsection_type == TAG_NEXT_PAGE_SUBSECTION) {
            addFadeToRightAnim(viewToMove);
        }
    }

    /**
     * Asks the activity to rebuild page position + 1, where a postponed task now falls.
     */
    private void updateNextPage(View target) {
        Log.i(TAG, "calling to update next page from current page: " + Integer.toString(this.position));
        ((MainActivity) getActivity()).refreshPlannerPage(this.position+1);
    }

    /**
     * Rewrites currentDraggingTask's schedule from the drop target's type tag, saves it and
     * refreshes the row's detail text. The unscheduled row keeps the date and sets the page's
     * granularity; the postpone row also moves the date one period forward; any other row sets the
     * calendar field its tag stands for and sets the subsection granularity.
     */
    private void updateDroppedSchedule(View target) {
        int subsection_type = (Integer) target.getTag(R.id.subsection_type);
        Log.i(TAG, "calling updateDroppedSchedule with tag: " + Integer.toString(subsection_type));
        if (subsection_type == TAG_ANYTIME_SUBSECTION) {
            if (this.granularity.equals("day")) {
                currentDraggingTask.getSchedule().setGranularity("day");
            } else if (this.granularity.equals("week")) {
                currentDraggingTask.getSchedule().setGranularity("week");
            } else if (this.granularity.equals("month")) {
                currentDraggingTask.getSchedule().setGranularity("month");
            } else if (this.granularity.equals("year")) {
                currentDraggingTask.getSchedule().setGranularity("year");
            }
            Analytics.logEventPlannerRescheduleToAny();
        } else if (subsection_type == TAG_NEXT_PAGE_SUBSECTION){
            // E.g. on a week page a task postponed from a Tuesday becomes a week-level task dated
            // the following Tuesday.
            if (this.granularity.equals("day")) {
                currentDraggingTask.getSchedule().setGranularity("day");
                currentDraggingTask.getSchedule().getDatetime().add(Calendar.DAY_OF_YEAR, 1);
            } else if (this.granularity.equals("week")) {
                currentDraggingTask.getSchedule().setGranularity("week");
                currentDraggingTask.getSchedule().getDatetime().add(Calendar.WEEK_OF_YEAR, 1);
            } else if (this.granularity.equals("month")) {
                currentDraggingTask.getSchedule().setGranularity("month");
                currentDraggingTask.getSchedule().getDatetime().add(Calendar.MONTH, 1);
            } else if (this.granularity.equals("year")) {
                currentDraggingTask.getSchedule().setGranularity("year");
                currentDraggingTask.getSchedule().getDatetime().add(Calendar.YEAR, 1);
            }
            Analytics.logEventPlannePostpone();
        }else {
            // If the granularity is day, then time will be the sub-granularity, so the subsection
            // tags are hours of the day.
            if (this.granularity.equals("day")) {
                // E.g. a drop on the row tagged 14 sets 14:00 and turns the task into a timed one.
                currentDraggingTask.getSchedule().getDatetime().set(
                        Calendar.HOUR_OF_DAY, ((subsection_type)));
                currentDraggingTask.getSchedule().getDatetime().set(
                        Calendar.MINUTE, 0);
                currentDraggingTask.getSchedule().setGranularity("time");
            // As for the week, is day the sub granularity.
            } else if (this.granularity.equals("week")) {
                // DAY_OF_WEEK tags run from Calendar.SUNDAY (1) to Calendar.SATURDAY (7); a drop
                // on the row tagged 4 moves the task to the Wednesday of its current week.
                currentDraggingTask.getSchedule().getDatetime().set(Calendar.DAY_OF_WEEK, subsection_type);
                currentDraggingTask.getSchedule().setGranularity("day");
            // Weeks that cross the end of the year also need the year to be shifted.
            } else if (this.granularity.equals("month")) {
                // E.g. a task in week 52 dropped on the week 1 row: weeksOver = 1 - 52 = -51
                // brings it back to week 1 of its own year, and adding a year then puts it in week
                // 1 of the next.
                if (subsection_type < 7 && currentDraggingTask.getSchedule().getDatetime().get(
                        Calendar.WEEK_OF_YEAR) > 45) {


                    int weeksOver = subsection_type - currentDraggingTask.getSchedule().getDatetime().get(
                            Calendar.WEEK_OF_YEAR);
                    currentDraggingTask.getSchedule().getDatetime().add(
                            Calendar.WEEK_OF_YEAR, weeksOver);
                    currentDraggingTask.getSchedule().setGranularity("week");
                    currentDraggingTask.getSchedule().getDatetime().add(Calendar.YEAR, 1);
                } else if (subsection_type > 45 && currentDraggingTask.getSchedule().getDatetime().get(
                        Calendar.WEEK_OF_YEAR) < 7) {

                    // The mirror case, e.g. a task in week 1 dropped on a week 52 row: weeksOver =
                    // 51 takes it to week 52 of the same year, and one year is then taken off.
                    int weeksOver = subsection_type - currentDraggingTask.getSchedule().getDatetime().get(
                            Calendar.WEEK_OF_YEAR);
                    currentDraggingTask.getSchedule().getDatetime().add(
                            Calendar.WEEK_OF_YEAR, weeksOver);
                    currentDraggingTask.getSchedule().setGranularity("week");
                    currentDraggingTask.getSchedule().getDatetime().add(Calendar.YEAR, -1);

                } else {
                    // Within one year the shift is the plain difference, e.g. from week 10 to the
                    // row tagged 12 is +2 weeks.
                    int weeksOver = subsection_type - currentDraggingTask.getSchedule().getDatetime().get(
                            Calendar.WEEK_OF_YEAR);
                    currentDraggingTask.getSchedule().getDatetime().add(
                            Calendar.WEEK_OF_YEAR, weeksOver);
                    currentDraggingTask.getSchedule().setGranularity("week");
                }
            }
            else if (this.granularity.equals("year")) {
                // Month tags are Calendar.MONTH values, 0 for January through 11 for December.
                currentDraggingTask.getSchedule().getDatetime().set(
                        Calendar.MONTH, subsection_type);
                currentDraggingTask.getSchedule().setGranularity("month");
            }
            Analytics.logEventPlannerReschedule();
        }
        // The change is saved before the row's detail text is rebuilt from the updated task.
        currentDraggingTask.updateInDatabase();
        Log.i(TAG, "Task is now: " + currentDraggingTask.toString());

        TextView text = (TextView) currentDraggingTaskRow.findViewById(R.id.text_task_detail);
        setTaskDetail(text, currentDraggingTask);
    }

    /**
     * One instance per subsection view; the ENTERED and DROP branches read currentDraggingTaskRow,
     * which the long press in setUpDragAndDropItem sets.
     */
    protected class myDragEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED: {
                    // Row, then holder_tasks, then subsection: the section the dragged row sits
                    // in.
                    ViewGroup parent = (ViewGroup) currentDraggingTaskRow.getParent().getParent();
                    // Open up a drop gap unless hovering over the section the task came from
                    if (!isDraggingOverParent(v, parent)) {
                        // 50 dp of bottom padding opens a gap under the hovered section; EXITED
                        // and a completed DROP reset it to zero.
                        v.setPadding(0, 0, 0, Utils.dpToPx(50, getActivity()));
                        v.invalidate();
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setPadding(0, 0, 0, 0);
                    v.invalidate();
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Each location event nudges the scroll view when the pointer is near the top
                    // or bottom.
                    autoScroll(v, event);
                    break;
                // Falls through to the final return true, which keeps this view receiving the rest
                // of the drag's events.
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DROP: {
                    ViewGroup parent = (ViewGroup) currentDraggingTaskRow.getParent().getParent();
                    /*
                     * Check if this is dragging over it's own parentContainer and
                     * if yes do not allow drop. This check only works if the
                     * View (that the Drag was started in) we compare the DragEvent
                     * to is not null.
                     */
                    if (isDraggingOverParent(v, parent)) {
                        // Returning false reports the drop as not accepted, so the row stays where
                        // it was.
                        return false;
                    }
                    v.setPadding(0, 0, 0, 0);
                    v.invalidate();
                    // The order matters: the row is moved first so that updateSubSectionTimeInfo
                    // finds it in the target, and the schedule is saved before the totals are
                    // recomputed from the database.
                    moveView(currentDraggingTaskRow, v);
                    updateDroppedSchedule(v);
                    updateSubSectionTimeInfo(v);
                    updateSubSectionTimeInfo(parent);
                    // After a postpone drop the next page is rebuilt so that the task appears
                    // there.
                    if ((Integer) v.getTag(R.id.subsection_type) == TAG_NEXT_PAGE_SUBSECTION) {
                        updateNextPage(v);
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    v.invalidate();
                    break;
                default:
                    // Any other action is logged and rejected.
                    Log.e(TAG, "Unknown action type received by OnDragListener.");
                    return false;
            }

            return true;
        }
    }

    /**
     * Caches the scroll view, scrolls to the now marker and records the screen size; it runs once
     * per subsection row as that row's tasks arrive.
     */
    private void setUpAutoScrolling(View rootView) {
        scroll = (ScrollView) rootView.findViewById(R.id.scrollSched);
        focusOnView();
        updateScreenMetrics();

    }

    /**
     * Size in pixels of the default display; maxY feeds autoScroll and maxX feeds
     * addFadeToRightAnim.
     */
    private void updateScreenMetrics() {
        Display display =
                getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        maxX = size.x;
        maxY = size.y;
    }

    /**
     * Posted so the scroll happens after layout, when nowView.getTop() holds its offset inside the
     * schedule list.
     */
    private final void focusOnView(){
        if (nowView != null && scroll != null) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, nowView.getTop());
                }
            });
        }
    }

    /**
     * v.getY() is the section's offset inside its parent and event.getY() the pointer inside the
     * section; taking away getScrollY gives the pointer's distance from the top of the visible
     * area. E.g. 1200 + 30 - 1150 = 80, below 100, so it scrolls up 15 px; on a 1920 px tall
     * screen anything past 1470 scrolls down.
     */
    private void autoScroll(View v, DragEvent event) {
        int screenTaskY =  Math.round(v.getY()) + Math.round(event.getY()) - scroll.getScrollY();
        if (screenTaskY < 100) {
            scroll.smoothScrollBy(0, -15);
        }
        if (screenTaskY > maxY - 450) {
            scroll.smoothScrollBy(0, 15);
        }
    }

    /**
     * Returns the latest marker, or null when no row matched the current value.
     */
    public View getNowView() {
        // Log statement for debugging
        if (this.nowView == null) {
            Log.e(TAG, "Failed to fetch nowView");
        }
        return this.nowView;
    }

    /**
     * Slides the row maxX pixels to the right over 800 ms together with a 500 ms fade, and sets it
     * GONE when the set ends so that the rows below close up.
     */
    private void addFadeToRightAnim(final View v) {
        TranslateAnimation slideRight = new TranslateAnimation(0, maxX, 0, 0);

        slideRight.setDuration(800);
        slideRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation  fadeOutRight = new AlphaAnimation(2f,0.5f);
        fadeOutRight.setDuration(500);

        AnimationSet setRight = new AnimationSet(true);
        setRight.addAnimation(slideRight);
        setRight.addAnimation(fadeOutRight);
        // fillAfter keeps the slid-out position once the set ends.
        setRight.setFillAfter(true);

        v.startAnimation(setRight);
    }

    /**
     * Fades the row out over 800 ms and then sets it GONE, so the rows below move up into its
     * place.
     */
    private static void addFadeToGoneAnim(final View v) {
        ScaleAnimation scaleGone = new ScaleAnimation(
                1.0f, 1.0f,
                1.0f,0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleGone.setDuration(800);

        AlphaAnimation  fadeOutBelow = new AlphaAnimation(1.0f,0.0f);
        fadeOutBelow.setDuration(800);
        fadeOutBelow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet setBelow = new AnimationSet(true);
        setBelow.addAnimation(fadeOutBelow);
        setBelow.setFillAfter(false);

        v.startAnimation(setBelow);
    }

    /**
     * Reverse of addFadeToGoneAnim: the view is made VISIBLE as the 800 ms fade-in starts.
     */
    private static void addFadeFromGoneAnim(final View v) {
        ScaleAnimation scaleGone = new ScaleAnimation(
                1.0f, 1.0f,
                0.0f,1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleGone.setDuration(800);

        AlphaAnimation  fadeOutBelow = new AlphaAnimation(0.0f,1.0f);
        fadeOutBelow.setDuration(800);
        fadeOutBelow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet setBelow = new AnimationSet(true);
        setBelow.addAnimation(fadeOutBelow);
        setBelow.setFillAfter(false);

        v.startAnimation(setBelow);
    }

    /**
     * Runs after a page is built: when done tasks are off it hides finished rows at once;
     * otherwise every row stays visible.
     */
    private void showOrHideDoneTasks(View rootView, Boolean showDone) {
        Log.i(TAG, "Show done in page startup is: " +
                Boolean.toString(((GoalsAndTasksApp) getActivity().getApplication()).showDone));
        if (!showDone) {
            setChildrenTasksToVisibility(rootView, View.GONE, true);
        }
    }

    /**
     * Public hooks for the show-done setting: hideDone fades finished rows out, showDone makes
     * them visible at once.
     */
    public void hideDone(){
        setChildrenTasksToVisibility(rootView, View.GONE, false);
    }

    public void showDone(){
        setChildrenTasksToVisibility(rootView, View.VISIBLE, false);
    }

    /**
     * Walks every section's holder and changes only rows whose Task, read from the handle tag, has
     * status 4 or 6. Hiding is immediate when atOnce is true and animated otherwise; showing is
     * immediate. Each child of a holder must be a row from makeTaskRow, since its handle and tag
     * are read without checks.
     */
    private static void setChildrenTasksToVisibility(View rootView, int visibility, Boolean atOnce) {
        LinearLayout schedHolder = (LinearLayout) rootView.findViewById(R.id.schedHolder);
        if (schedHolder != null) {
            int childCount = schedHolder.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View subSection = schedHolder.getChildAt(i);
                if (subSection != null) {
                    LinearLayout tasksHolder = (LinearLayout) subSection.findViewById(R.id.holder_tasks);
                    if (tasksHolder != null) {
                        int subSectionChildCount = tasksHolder.getChildCount();
                        for (int j = 0; j < subSectionChildCount; j++) {
                            View row = tasksHolder.getChildAt(j);
                            RelativeLayout detailedLink = (RelativeLayout) row.findViewById(R.id.layout_link_to_detail);
                            Task task = (Task) detailedLink.getTag();
                            if ((task.getStatus().getId() == 4) ||
                                    (task.getStatus().getId() == 6)) {
                                if (visibility == View.GONE) {
                                    if (atOnce) {
                                        row.setVisibility(visibility);
                                        row.invalidate();
                                    } else {
                                        addFadeToGoneAnim(row);
                                    }
                                }else {
                                    row.setVisibility(visibility);
                                    row.invalidate();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills an edge page with a single header-only row that shows the end-of-pager notice; it
     * carries no tags and no drop listener.
     */
    private void putNotice(View rootView) {
        RelativeLayout noticeRow = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.row_sched_subsection, null);
        TextView textTitle = (TextView) noticeRow.findViewById(R.id.text_hour);
        textTitle.setText(getActivity().getString(R.string.end_of_viewpager_notice));
        LinearLayout theScheduleLayout = (LinearLayout) rootView.findViewById(R.id.schedHolder);
        theScheduleLayout.addView(noticeRow);

    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Static accessors for the shared page granularity; setting it changes what every instance
     * uses.
     */
    public static String getGranularity() {
        return granularity;
    }

    public static void setGranularity(String granularity) {
        PlannerSlideFragment.granularity = granularity;
    }

    /**
     * Builds the seven day rows of a week page. doInBackground computes titles and database ranges
     * and publishes each day with its DAY_OF_WEEK as row tag, onProgressUpdate builds the rows on
     * the UI thread, and onPostExecute adds the whole-week unscheduled row and the postpone row;
     * the fields carry data from doInBackground to onPostExecute.
     */
    private class AddDaysThread extends AsyncTask<Object, Object, Schedule> {
        String anyTitle;
        int anyYear;
        String anyFrom;
        String anyTo;
        LinearLayout parent;

        @Override
        protected Schedule doInBackground(Object... params) {
            // params hold the holder and the page position, in that order, as passed by addDays.
            parent = (LinearLayout) params[0];
            int position = (int) params[1];
            int offset = position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
            Schedule dbWeek = new Schedule("week");
            dbWeek.getDatetime().add(Calendar.WEEK_OF_YEAR, offset);
            // The shown week starts on its first day, which may lie in the previous calendar year,
            // e.g. for a week 1 that begins in late December.
            Schedule firstOfWeek = Schedule.firstMinuteInWeek(dbWeek.getWeekOfYear(), dbWeek.getDatetime().getWeekYear());
            if (getActivity() != null) {
                Context context = getActivity().getApplicationContext();
                anyTitle = PlannerMainFragment.makeActionBarTitle(position,
                        PlannerSlideFragment.granularity, getActivity().getApplicationContext());
                anyYear = firstOfWeek.getDatetime().getWeekYear();
                anyFrom = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(firstOfWeek.getWeekOfYear(),
                        anyYear));
                anyTo = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(firstOfWeek.getWeekOfYear(),
                        anyYear));

                int max = 6;
                for (int i = 0; i <= max; i++) {
                    String title = firstOfWeek.toDayString(true, context);
                    // Each day uses its own calendar year, so a week that starts in late December
                    // gives days from both years.
                    int year = firstOfWeek.getYear();
                    String from = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(firstOfWeek.getDayOfYear(), year));
                    String to = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(firstOfWeek.getDayOfYear(), year));
                    // With seven rows and integer division the bar reads 14, 28, 42, 57, 71, 85
                    // and 100.
                    int percentage = (i + 1) * 100 / (max + 1);
                    int weekday = firstOfWeek.getDatetime().get(Calendar.DAY_OF_WEEK);
                    publishProgress(parent, weekday, title, from, to, percentage);
                    // Adding one day moves to the next date, across a month or year end when
                    // needed.
                    firstOfWeek.getDatetime().add(Calendar.DAY_OF_WEEK, 1);
                }
            }
            return firstOfWeek;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (rootView != null) {
                LinearLayout parent = (LinearLayout) values[0];
                int rowId = (int) values[1];
                String title = (String) values[2];
                String from = (String) values[3];
                String to = (String) values[4];
                int percentage = (int) values[5];

                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setProgress(percentage);
                // The marker, if today matches, is added before the row, so it sits just above it.
                addNow(parent, rowId, Calendar.DAY_OF_WEEK);
                addRow(parent, title, from, to, rowId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the bar is reset and shown here and
            // hidden again in onPostExecute.
            ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
            determinateBar.setProgress(0);
            determinateBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Schedule period) {

            if (rootView != null && getActivity() != null) {
                addAnyRow(parent, anyTitle, anyFrom, anyTo);
                addNextRow(parent, getActivity().getString(R.string.postpone_to_next_week));
                // Posted after the rows' own posts queued by addRowData, so the finished task rows
                // exist when the filter hides them.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                            showOrHideDoneTasks(rootView, showDone);
                        }
                    }
                });
                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setVisibility(View.GONE);
                // Scrolls to the now marker once every row is in place.
                focusOnView();
            }
        }
    }

    /**
     * Builds a row for each week the shown month touches, from week 1 of the month, each tagged
     * with its WEEK_OF_YEAR. The unscheduled row covers the whole month.
     */
    private class AddWeeksThread extends AsyncTask<Object, Object, Schedule> {
        String anyTitle;
        int anyYear;
        String anyFrom;
        String anyTo;
        LinearLayout parent;

        @Override
        protected Schedule doInBackground(Object... params) {
            // The offset comes from this fragment's position; the params position is used only for
            // the title.
            int offset = PlannerSlideFragment.this.position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
            Schedule dbMonth = new Schedule("month");
            dbMonth.getDatetime().add(Calendar.MONTH, offset);

            if (getActivity() != null) {
                Context context = getActivity().getApplicationContext();
                parent = (LinearLayout) params[0];
                int position = (int) params[1];
                // The unscheduled range covers the whole calendar month, from its first to its
                // last minute.
                anyYear = dbMonth.getYear();
                anyFrom = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(dbMonth.getMonth(), anyYear));
                anyTo = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(dbMonth.getMonth(), anyYear));
                anyTitle = PlannerMainFragment.makeActionBarTitle(position,
                        PlannerSlideFragment.granularity, context);

                // Counts the weeks the month touches, then moves to the first of them.
                int max = dbMonth.getDatetime().getActualMaximum(Calendar.WEEK_OF_MONTH) - 1;
                // Setting WEEK_OF_MONTH keeps the weekday, so the moved date may lie in the month
                // before; each row still covers a whole week.
                dbMonth.getDatetime().set(Calendar.WEEK_OF_MONTH, 1);

                for (int i = 0; i <= max; i++) {
                    String title = dbMonth.toWeekString(true, context);
                    // Week-based year, so a December row numbered week 1 takes its range from the
                    // next year.
                    int year = dbMonth.getDatetime().getWeekYear();
                    String from = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(dbMonth.getWeekOfYear(), year));
                    String to = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(dbMonth.getWeekOfYear(), year));
                    // E.g. five rows give 20, 40, 60, 80 and 100 percent.
                    int percentage = (i + 1) * 100 / (max + 1);
                    // Rows are tagged with WEEK_OF_YEAR, which updateDroppedSchedule and
                    // onSectionHeaderClick read back.
                    int weekFromPosition = dbMonth.getDatetime().get(Calendar.WEEK_OF_YEAR);
                    publishProgress(parent, weekFromPosition, title, from, to, percentage);
                    dbMonth.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);
                }
            }
            return dbMonth;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (rootView != null) {
                LinearLayout parent = (LinearLayout) values[0];
                int rowId = (int) values[1];
                String title = (String) values[2];
                String from = (String) values[3];
                String to = (String) values[4];
                int percentage = (int) values[5];

                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setProgress(percentage);
                addNow(parent, rowId, Calendar.WEEK_OF_YEAR);
                addRow(parent, title, from, to, rowId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
            determinateBar.setProgress(0);
            determinateBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Schedule period) {

            if (getActivity() != null && rootView != null) {
                // Added after the week rows, so the unscheduled and postpone rows come last in the
                // list.
                addAnyRow(parent, anyTitle, anyFrom, anyTo);
                addNextRow(parent, getActivity().getString(R.string.postpone_to_next_month));
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                            showOrHideDoneTasks(rootView, showDone);
                        }
                    }
                });
                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setVisibility(View.GONE);
                focusOnView();
                }
        }
    }

    /**
     * Builds twelve month rows tagged 0 to 11; the year-wide unscheduled row is computed in
     * onPostExecute from the Schedule that doInBackground returns.
     */
    private class AddMonthsThread extends AsyncTask<Object, Object, Schedule> {
        LinearLayout parent;

        @Override
        protected Schedule doInBackground(Object... params) {
            parent = (LinearLayout) params[0];
            int position = (int) params[1];
            int offset = position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
            Schedule dbYear = new Schedule("year");
            dbYear.getDatetime().add(Calendar.YEAR, offset);

            // Day 1 is set before the month, since on a 31st, setting the month to February would
            // roll over into March.
            dbYear.getDatetime().set(Calendar.DATE, 1);
            dbYear.getDatetime().set(Calendar.MONTH, Calendar.JANUARY);
            int max = 11;
            for (int i = 0; i <= max; i++) {
                dbYear.getDatetime().set(Calendar.MONTH, i);
                String title = dbYear.toMonthString(true);
                int year = dbYear.getYear();
                String from = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(dbYear.getMonth(), year));
                String to = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(dbYear.getMonth(), year));
                // Twelve rows give 8, 16, 25 and so on up to 100 percent.
                int percentage = (i + 1) * 100 / (max + 1);
                publishProgress(parent, i, title, from, to, percentage);
            }
            return dbYear;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (rootView != null) {
                LinearLayout parent = (LinearLayout) values[0];
                int rowId = (int) values[1];
                String title = (String) values[2];
                String from = (String) values[3];
                String to = (String) values[4];
                int percentage = (int) values[5];

                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setProgress(percentage);
                addNow(parent, rowId, Calendar.MONTH);
                addRow(parent, title, from, to, rowId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
            determinateBar.setProgress(0);
            determinateBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Schedule period) {

            if (getActivity() != null && rootView != null) {

                // The returned Schedule is still in the shown year after the loop, so it gives the
                // year bounds.
                int anyYear2 = period.getYear();
                String anyFrom2 = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(anyYear2));
                String anyTo2 = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(anyYear2));
                // The title uses this fragment's position.
                String anyTitle2 = PlannerMainFragment.makeActionBarTitle(position,
                        PlannerSlideFragment.granularity, getActivity().getApplicationContext());

                addAnyRow(parent, anyTitle2, anyFrom2, anyTo2);
                addNextRow(parent, getActivity().getString(R.string.postpone_to_next_year));
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                            showOrHideDoneTasks(rootView, showDone);
                        }
                    }
                });
                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setVisibility(View.GONE);
                focusOnView();
            }
        }
    }

    /**
     * Builds the 24 hour rows of a day page, tagged with HOUR_OF_DAY 0 to 23; onPostExecute adds
     * the whole-day unscheduled row and the postpone row.
     */
    private class AddHoursThread extends AsyncTask<Object, Object, Schedule> {

        LinearLayout parent;

        @Override
        protected Schedule doInBackground(Object... params) {
            parent = (LinearLayout) params[0];
            int position = (int) params[1];
            int offset = position - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
            Schedule dbDay = new Schedule("day");
            dbDay.getDatetime().add(Calendar.DAY_OF_YEAR, offset);
            // Minute and second are zeroed so that every hour title shows a whole hour.
            dbDay.getDatetime().set(Calendar.MINUTE, 0);
            dbDay.getDatetime().set(Calendar.SECOND, 0);

            if (getActivity() != null) {
                Context context = getActivity().getApplicationContext();

                int max = 23;
                for (int i = 0; i <= max; i++) {
                    dbDay.getDatetime().set(Calendar.HOUR_OF_DAY, i);
                    String title = dbDay.toTimeString(true, context);
                    int year = dbDay.getYear();
                    // Each row's range runs from the first to the last minute of its hour on the
                    // shown day.
                    String from = Schedule.convertToDbDatetime(Schedule.firstMinuteInHour(dbDay.getHourOfDay(), dbDay.getDayOfYear(), year));
                    String to = Schedule.convertToDbDatetime(Schedule.lastMinuteInHour(dbDay.getHourOfDay(), dbDay.getDayOfYear(), year));
                    // Twenty-four rows give 4, 8, 12 and so on up to 100 percent.
                    int percentage = (i + 1) * 100 / (max + 1);
                    publishProgress(parent, i, title, from, to, percentage);
                }
            }
            return dbDay;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (rootView != null) {
                LinearLayout parent = (LinearLayout) values[0];
                int rowId = (int) values[1];
                String title = (String) values[2];
                String from = (String) values[3];
                String to = (String) values[4];
                int percentage = (int) values[5];

                ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                determinateBar.setProgress(percentage);
                addNow(parent, rowId, Calendar.HOUR_OF_DAY);
                addRow(parent, title, from, to, rowId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
            determinateBar.setProgress(0);
            determinateBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Schedule period) {

            if (getActivity() != null && rootView != null) {
                // The returned Schedule is left at 23:00 of the shown day, so its day of year
                // still gives the right day bounds.
                int anyYear1 = period.getYear();
                String anyFrom1 = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(period.getDayOfYear(), anyYear1));
                String anyTo1 = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(period.getDayOfYear(), anyYear1));

                if (getActivity() != null) {
                    String title = PlannerMainFragment.makeActionBarTitle(position,
                            PlannerSlideFragment.granularity, getActivity().getApplicationContext());
                    addAnyRow(parent, title, anyFrom1, anyTo1);
                    addNextRow(parent, getActivity().getString(R.string.postpone_to_next_day));
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Boolean showDone = ((GoalsAndTasksApp) getActivity().getApplication()).showDone;
                                showOrHideDoneTasks(rootView, showDone);
                            }
                        }
                    });
                    ProgressBar determinateBar = (ProgressBar) rootView.findViewById(R.id.determinateBar);
                    determinateBar.setVisibility(View.GONE);
                    focusOnView();
                }
            }
        }
    }
}
