package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.GoalMember;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shows the information about a single Goal, its members and its recent time spent by
 * day, week, month or year
 */
public class GoalDetailFragment extends Fragment {
    private static final String TAG = "GoalDetailFragment";

    private Goal goal;
    XYSeries timeSpentDailySeries;
    XYSeries timeSpentWeeklySeries;
    XYSeries timeSpentMonthlySeries;
    XYSeries timeSpentYearlySeries;
    String[] timeSpentLabels;
    String[] timeSpentDailyLabels;
    String[] timeSpentWeeklyLabels;
    String[] timeSpentMonthlyLabels;
    String[] timeSpentYearlyLabels;
    private String timeSpentGranularity;
    private View rootView;
    int[] x;
    static final int DATA_POINTS = 10;
    private String xLabel;


    /**
     * Required empty constructor: the platform recreates fragments through it, so state comes from
     * the app in onCreate, not from arguments.
     */
    public GoalDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEventOpenedGoalsDetailView();
        // The goal is read from the application's current selection, not from arguments; every
        // later call dereferences it, so onCreateView assumes it is non-null.
        goal = ((GoalsAndTasksApp) getActivity().getApplication()).getCurrentGoal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_goal_detail, container, false);
        TextView goalPercent = (TextView) rootView.findViewById(R.id.goal_percent);
        int percent = Goal.calculatePercentFromHours(goal.getHoursPerWeek());
        goalPercent.setText(String.format(getString(R.string.ideally_percent_of_time), Integer.toString(percent) + "%"));

        goalPercent.setTextColor(goal.getColor());

        Button editGoalButton = (Button) rootView.findViewById(R.id.button_edit_goal_weight);
        editGoalButton.setTextColor(goal.getColor());

        // goal hours per day, week, month and year
        ((TextView) rootView.findViewById(R.id.text_goal_day_value)).setText(formatGoalHours(goal.getHoursPerWeek() / 7.0));
        ((TextView) rootView.findViewById(R.id.text_goal_week_value)).setText(formatGoalHours(goal.getHoursPerWeek()));
        ((TextView) rootView.findViewById(R.id.text_goal_month_value)).setText(formatGoalHours(goal.getHoursPerWeek() * (30.0 / 7)));
        ((TextView) rootView.findViewById(R.id.text_goal_year_value)).setText(formatGoalHours(goal.getHoursPerWeek() * (365.0 / 7)));
        setUpAverageValues(rootView);

        setUpMembersInfo(rootView);

        ((TextView) rootView.findViewById(R.id.text_time_spent)).setTextColor(goal.getColor());

        Button timeSpentDaily = (Button) rootView.findViewById(R.id.button_time_spent_daily);
        timeSpentDaily.setTextColor(goal.getColor());

        Button timeSpentWeekly = (Button) rootView.findViewById(R.id.button_time_spent_weekly);
        timeSpentWeekly.setTextColor(goal.getColor());

        Button timeSpentMonthly = (Button) rootView.findViewById(R.id.button_time_spent_monthly);
        timeSpentMonthly.setTextColor(goal.getColor());

        Button timeSpentYearly = (Button) rootView.findViewById(R.id.button_time_spent_yearly);
        timeSpentYearly.setTextColor(goal.getColor());

        // The chart starts on the daily view; updateTimeSpentChart changes this to "week", "month"
        // or "year", and any other value falls through to yearly.
        timeSpentGranularity = "day";

        // X positions 0..DATA_POINTS-1 match the indices used for bars and text labels in the
        // chart.
        x = new int[DATA_POINTS];
        for (int i=0; i < x.length; i++) {
            x[i] = i;
        }
        // Must run after timeSpentGranularity is set, because getSeries reads it and calls equals
        // on it.
        setUpTimeSpentChart();

        // YTD
        ((TextView) rootView.findViewById(R.id.text_all_time)).setTextColor(goal.getColor());
        ((TextView) rootView.findViewById(R.id.text_all_time_completed)).setText(getYTDCompleted());
        ((TextView) rootView.findViewById(R.id.text_all_time_scheduled)).setText(getYTDScheduled());

        Button viewTasksButton = ((Button) rootView.findViewById(R.id.button_view_tasks));
        String viewTasksText = String.format(getString(R.string.view_goal_tasks), goal.getName());
        viewTasksButton.setTextColor(goal.getColor());
        viewTasksButton.setText(viewTasksText);

        ((GoalDetailActivity) getActivity()).styleActionBar(goal);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        ((GoalsAndTasksApp) getActivity().getApplication()).saveCurrentTaskAndGoal();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");

        // Rebuilds the chart on every resume with the series queried again, so data logged
        // meanwhile is shown.
        timeSpentDailySeries = timeSpentWeeklySeries = timeSpentMonthlySeries = timeSpentYearlySeries = null;
        setUpTimeSpentChart();
    }

    private String formatGoalHours(double numHours) {
        // Rounds to two decimals before display, e.g. 10 hours a week shown per day is 1.4285...
        // and becomes 1.43.
        double rounded = (Math.round(numHours * 100.0) / 100.0);
        String result = Double.toString(rounded) + getString(R.string.hrs);
        return result;
    }

    // Goal averages
    private void setUpAverageValues(View rootView) {
        // set up the daily average
        ((TextView) rootView.findViewById(R.id.text_average_day_value)).setText(calculateDailyAverage());
        ((TextView) rootView.findViewById(R.id.text_average_week_value)).setText(calculateWeeklyAverage());
        ((TextView) rootView.findViewById(R.id.text_average_month_value)).setText(calculateMonthlyAverage());
        ((TextView) rootView.findViewById(R.id.text_average_year_value)).setText(calculateYearlyAverage());
    }

    /**
     * Returns the date the user joined, or null if it is not stored
     */
    private GregorianCalendar getInstallDate() {
        // First get timestamp for when the user first launched the app
        String timestamp = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("timestampJoined", null);
        // With no stored join timestamp, every average shows "-".
        if (timestamp == null) {
            return null;
        }
        GregorianCalendar gc = Schedule.convertFromDbDatetime(timestamp);
        return gc;
    }

    private String calculateDailyAverage() {
        // install date
        GregorianCalendar installDate = getInstallDate();
        if(installDate == null) {
            return "-";
        }
        GregorianCalendar current = (GregorianCalendar) GregorianCalendar.getInstance();
        // always start yesterday, since today is always partial
        current.add(Calendar.DAY_OF_YEAR, -1);
        int installDateDayOfYear = installDate.get(Calendar.DAY_OF_YEAR);
        int installDateYear = installDate.get(Calendar.YEAR);
        ArrayList<Integer> dailyValues = new ArrayList<Integer>();
        // Up to DATA_POINTS full days are averaged, fewer if the install date is more recent.
        for(int i = 0; i < DATA_POINTS; i++) {
            GregorianCalendar date = (GregorianCalendar) current.clone();
            date.add(Calendar.DAY_OF_YEAR, -i);
            // stop at dates before the install year
            if(date.get(Calendar.YEAR) < installDateYear) {
                break;
            }
            // stop at or before the install day
            else if(date.get(Calendar.YEAR) == installDateYear && date.get(Calendar.DAY_OF_YEAR) <= installDateDayOfYear) {
                break;
            }
            String start = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(date.get(Calendar.DAY_OF_YEAR), date.get(Calendar.YEAR)));
            String end = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(date.get(Calendar.DAY_OF_YEAR), date.get(Calendar.YEAR)));
            int total = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), start, end, true, "day");
            dailyValues.add(total);
        }
        return formatAverageResult(dailyValues);
    }

    private String calculateWeeklyAverage() {
        // install date
        GregorianCalendar installDate = getInstallDate();
        if(installDate == null) {
            return "-";
        }
        GregorianCalendar current = (GregorianCalendar) GregorianCalendar.getInstance();
        // always start last week, since this week is always partial
        current.add(Calendar.WEEK_OF_YEAR, -1);
        int installDateWeekOfYear= installDate.get(Calendar.WEEK_OF_YEAR);
        int installDateYear = installDate.getWeekYear();
        ArrayList<Integer> totals = new ArrayList<Integer>();
        for(int i = 0; i < DATA_POINTS; i++) {
            GregorianCalendar date = (GregorianCalendar) current.clone();
            date.add(Calendar.WEEK_OF_YEAR, -i);
            int weekOfYear = date.get(Calendar.WEEK_OF_YEAR);
            int yearOfEpoch = date.getWeekYear();
            // stop at dates before the install year
            if(yearOfEpoch < installDateYear) {
                break;
            }
            // stop at or before the install week
            else if(yearOfEpoch == installDateYear && weekOfYear <= installDateWeekOfYear) {
                break;
            }

            String start = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(weekOfYear, yearOfEpoch));
            String end = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(weekOfYear, yearOfEpoch));
            int total = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), start, end, true, "week");
            totals.add(total);
        }
        return formatAverageResult(totals);
    }

    private String calculateMonthlyAverage() {
        // install date
        GregorianCalendar installDate = getInstallDate();
        if(installDate == null) {
            return "-";
        }
        GregorianCalendar current = (GregorianCalendar) GregorianCalendar.getInstance();
        // always start last month, since this month is always partial
        current.add(Calendar.MONTH, -1);
        int installDateMonth = installDate.get(Calendar.MONTH);
        int installDateYear = installDate.get(Calendar.YEAR);
        ArrayList<Integer> totals = new ArrayList<Integer>();
        for(int i = 0; i < DATA_POINTS; i++) {
            GregorianCalendar date = (GregorianCalendar) current.clone();
            date.add(Calendar.MONTH, -i);
            int month = date.get(Calendar.MONTH);
            int yearOfEpoch = date.get(Calendar.YEAR);
            // stop at dates before the install year
            if(yearOfEpoch < installDateYear) {
                break;
            }
            // stop at or before the install month
            else if(yearOfEpoch == installDateYear && month <= installDateMonth) {
                break;
            }

            String start = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(month, yearOfEpoch));
            String end = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(month, yearOfEpoch));
            int total = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), start, end, true, "month");
            totals.add(total);
        }
        return formatAverageResult(totals);
    }

    private String calculateYearlyAverage() {
        // install date
        GregorianCalendar installDate = getInstallDate();
        if(installDate == null) {
            return "-";
        }
        GregorianCalendar current = (GregorianCalendar) GregorianCalendar.getInstance();
        // always start last year, since this year is always partial
        current.add(Calendar.YEAR, -1);
        int installDateYear = installDate.get(Calendar.YEAR);
        ArrayList<Integer> totals = new ArrayList<Integer>();
        for(int i = 0; i < DATA_POINTS; i++) {
            // Years are counted down by subtraction rather than with Calendar.add, which gives the
            // same result for whole years.
            int yearOfEpoch = current.get(Calendar.YEAR) - i;
            // stop at or before the install year
            if(yearOfEpoch <= installDateYear) {
                break;
            }

            String start = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(yearOfEpoch));
            String end = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(yearOfEpoch));
            int total = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), start, end, true, "year");
            totals.add(total);
        }
        return formatAverageResult(totals);
    }

    /**
     * Takes per-period totals in minutes and returns the mean in hours; an empty list means no
     * complete period since install.
     */
    private String formatAverageResult(ArrayList<Integer> averagesList) {
        if(averagesList.isEmpty()) {
            return "-";
        }
        Integer sum = 0;
        for(Integer i : averagesList) {
            sum = sum + i;
        }
        // result is in minutes, convert to hours
        double average = ((double) sum / averagesList.size()/60);
        return formatGoalHours(average);
    }



    // List of members and their roles
    private void setUpMembersInfo(View rootView) {
        ((TextView) rootView.findViewById(R.id.goal_members)).setTextColor(goal.getColor());

        Button editGoalButton = (Button) rootView.findViewById(R.id.button_edit_goal_members);
        editGoalButton.setTextColor(goal.getColor());
        editGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anonymous users can't manage members, so they are offered account creation
                // instead.
                if (User.isUserAnon(getActivity())) {
                    alertNeedAccount();
                } else {
                    openGoalMembersActivity();
                }
            }
        });

        // list of members who are sharing this goal
        if (goal.getIs_shared() == Goal.IS_SHARED) {
            rootView.findViewById(R.id.text_not_shared).setVisibility(View.GONE);

            ListView listView = (ListView) rootView.findViewById(R.id.members_list);
            listView.setVisibility(View.VISIBLE);

            Cursor membersCursor = Collaborator.getGoalMembersCursor(goal.getId());
            String[] fromFields = new String[] {"_id", AppData.COLLABORATORS_NICKNAME, AppData.COLLABORATORS_EMAIL, AppData.GOAL_MEMBERS_STATUS};
            int[] toViews = new int[] {R.id.view_icon, R.id.text_nickname, R.id.text_email, R.id.text_status};
            SimpleCursorAdapter adapter;

            // Flags 0 means the adapter does not observe content changes, so the list reflects the
            // cursor as queried when the view was built.
            adapter = new SimpleCursorAdapter(getActivity(), R.layout.row_member_info, membersCursor, fromFields, toViews, 0);
            // The binder replaces the raw _id and gm_status values with an icon and a status text.
            adapter.setViewBinder(VIEW_BINDER);
            listView.setAdapter(adapter);
        }
    }

    // alert method to tell users that it is necessary to have an account to share a goal with collaborators
    private void alertNeedAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.create_account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent createAccountIntent = new Intent(getActivity(), UserCreateAccountActivity.class);
                // Signals the account screen that this is a conversion of the existing anonymous
                // user.
                createAccountIntent.putExtra(UserCreateAccountActivity.ANON_CONVERSION, true);
                startActivity(createAccountIntent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.setMessage(R.string.collab_requires_account)
                .setTitle(R.string.you_have_no_account);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void openGoalMembersActivity() {
        // Uses the application context, so the members screen does not receive this activity's
        // context.
        Intent addMembersIntent = new Intent(getActivity().getApplicationContext(), GoalMembersActivity.class);
        startActivity(addMembersIntent);
    }

    /**
     * Uses the selected granularity (day, week, month, year) to update the chart
     */
    public void updateTimeSpentChart(String granularity) {
        Log.i(TAG, "updateTimeSpentChart called with granulrity: " + granularity);
        // Only the granularity changes; a series cached since the last resume is reused.
        timeSpentGranularity = granularity;
        setUpTimeSpentChart();
    }

    private void setUpTimeSpentChart() {
        Log.i(TAG, "setUpTimeSpentChart called");
        XYSeries series = getSeries();

        // Create a dataset to hold each series
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(series);
        // Combine all the renderers into one for the entire chart
        XYMultipleSeriesRenderer multipleRenderer = createRenderer();
        multipleRenderer.setXTitle(xLabel);
        // Add labels
        for (int i = 0; i < DATA_POINTS; i++) {
            multipleRenderer.addXTextLabel(i, timeSpentLabels[i]);
        }

        // Clear the chart container
        LinearLayout chartContainer =
                (LinearLayout) rootView.findViewById(R.id.chart_goal_time_spent);
        // Removes the previous chart, otherwise every call would stack another chart view.
        chartContainer.removeAllViews();
        // Finally, create the bar chart
        View chartView = ChartFactory.getBarChartView(
                getActivity().getApplicationContext(), dataSet, multipleRenderer, BarChart.Type.DEFAULT);

        // Add bar chart view to linear layout
        chartContainer.addView(chartView);
    }

    /**
     * Call the correct method based on the granularity selected, then returns
     * the result the call to that method.
     * Also sets the xLabel title and the timeSpentLabels
     * @return dailySeries or weeklySeries or timeSpentMonthlySeries or timeSpentYearlySeries
     */
    private XYSeries getSeries() {
        // Each branch builds its series once and keeps it in a field until onResume clears it;
        // later calls reuse it along with the matching labels.
        XYSeries series;
        // Any granularity other than "day", "week" or "month" is treated as yearly.
        if (timeSpentGranularity.equals("day")) {
            Log.i(TAG, "getSeries called for Daily data");
            // Create an X range to plot time spent for each bar
            if (timeSpentDailySeries == null) {
                Log.i(TAG, "Getting daily data fresh");
                // The create methods fill the label array as a side effect, so the labels are read
                // only after this call.
                series = createDailySeries();
                xLabel = getResources().getString(R.string.days);
                timeSpentLabels = timeSpentDailyLabels;
            } else {
                Log.i(TAG, "Getting saved daily data");
                series = timeSpentDailySeries;
                xLabel = getResources().getString(R.string.days);
                timeSpentLabels = timeSpentDailyLabels;
            }
        } else if (timeSpentGranularity.equals("week")) {
            // Create an X range to plot time spent for each bar
            if (timeSpentWeeklySeries == null) {
                series = createWeeklySeries();
                xLabel = getResources().getString(R.string.weeks);
                timeSpentLabels = timeSpentWeeklyLabels;
            } else {
                series = timeSpentWeeklySeries;
                xLabel = getResources().getString(R.string.weeks);
                timeSpentLabels = timeSpentWeeklyLabels;
            }
        } else if (timeSpentGranularity.equals("month")) {
            // Create an X range to plot time spent for each bar
            if (timeSpentMonthlySeries == null) {
                series = createMonthlySeries();
                xLabel = getResources().getString(R.string.months);
                timeSpentLabels = timeSpentMonthlyLabels;
            } else {
                series = timeSpentMonthlySeries;
                xLabel = getResources().getString(R.string.months);
                timeSpentLabels = timeSpentMonthlyLabels;
            }
        } else {
            // Create an X range to plot time spent for each bar
            if (timeSpentYearlySeries == null) {
                series = createYearlySeries();
                xLabel = getResources().getString(R.string.years);
                timeSpentLabels = timeSpentYearlyLabels;
            } else {
                series = timeSpentYearlySeries;
                xLabel = getResources().getString(R.string.years);
                timeSpentLabels = timeSpentYearlyLabels;
            }
        }
        return series;
    }

    /**
     * Creates a series of time spent daily for the last 10 days
     * @return timeSpentDaily
     */
    private XYSeries createDailySeries() {
        timeSpentDailySeries = new XYSeries("TimeSpentDaily");
        Schedule day = new Schedule("day");
        // Mapped to a double array to make it easier when adding later
        Double[] timeSpentDaily = new Double[DATA_POINTS];
        timeSpentDailyLabels = new String[DATA_POINTS];
        // Walks backwards from the current period while filling the arrays from the end, so index
        // 0 is the oldest period and index DATA_POINTS-1 the current one.
        for (int i = DATA_POINTS; i > 0; i--) {
            String dayStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(day.getDayOfYear(), day.getYear()));
            String dayEnd = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(day.getDayOfYear(), day.getYear()));
            // queryGoalTime returns an integer (minutes). Convert it to hours (double)
            Double hours = (double) Math.round(
                    (double) GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), dayStart, dayEnd, true, "day")
                            / 60.0 * 100) / 100;
            // Unlike the averages, the current, partial period is included as the last bar.
            timeSpentDaily[i - 1] = hours;
            timeSpentDailyLabels[i - 1] = makeDailyLabel(day);
            // move to the previous day
            day.getDatetime().add(Calendar.DAY_OF_MONTH, -1);
        }
        for (int k = 0; k < DATA_POINTS; k++) {
            timeSpentDailySeries.add(k, (double) timeSpentDaily[k]);
        }
        return timeSpentDailySeries;
    }

    /**
     * Creates a series of time spent weekly for the last 10 weeks
     *
     * @return timeSpentWeekly
     */
    private XYSeries createWeeklySeries() {
        timeSpentWeeklySeries = new XYSeries("TimeSpentWeekly");
        Schedule week = new Schedule("week");
        // Mapped to a double array to make it easier when adding later
        Double[] timeSpentWeekly = new Double[DATA_POINTS];
        timeSpentWeeklyLabels = new String[DATA_POINTS];
        for (int i = DATA_POINTS; i > 0; i--) {
            String weekStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(week.getWeekOfYear(), week.getDatetime().getWeekYear()));
            String weekEnd = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(week.getWeekOfYear(), week.getDatetime().getWeekYear()));
            // queryGoalTime returns an integer (minutes). Convert it to hours (double)
            Double hours = (double) Math.round(
                    (double) GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), weekStart, weekEnd, true, "week")
                            / 60.0 * 100) / 100;
            timeSpentWeekly[i - 1] = hours;
            timeSpentWeeklyLabels[i - 1] = makeWeeklyLabel(week);
            // move to the previous week
            week.getDatetime().add(Calendar.WEEK_OF_YEAR, -1);
        }
        for (int k = 0; k < DATA_POINTS; k++) {
            timeSpentWeeklySeries.add(k, (double) timeSpentWeekly[k]);
        }
        return timeSpentWeeklySeries;
    }

    /**
     * Creates a series of time spent monthly for the last 10 months
     * @return timeSpentMonthly
     */
    private XYSeries createMonthlySeries() {
        timeSpentMonthlySeries = new XYSeries("TimeSpentMonthly");
        Schedule month = new Schedule("month");
        // Mapped to a double array to make it easier when adding later
        Double[] timeSpentMonthly = new Double[DATA_POINTS];
        timeSpentMonthlyLabels = new String[DATA_POINTS];
        for (int i = DATA_POINTS; i > 0; i--) {
            String monthStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(month.getMonth(), month.getYear()));
            String monthEnd = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(month.getMonth(), month.getYear()));
            // queryGoalTime returns an integer (minutes). Convert it to hours (double)
            Double hours = (double) Math.round(
                    (double) GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), monthStart, monthEnd, true, "month")
                            / 60.0 * 100) / 100;
            timeSpentMonthly[i - 1] = hours;
            timeSpentMonthlyLabels[i - 1] = makeMonthlyLabel(month);
            // move to the previous month
            month.getDatetime().add(Calendar.MONTH, -1);
        }
        for (int k = 0; k < DATA_POINTS; k++) {
            timeSpentMonthlySeries.add(k, (double) timeSpentMonthly[k]);
        }
        return timeSpentMonthlySeries;
    }

    /**
     * Creates a series of time spent yearly for the last 10 years
     * @return timeSpentYearly
     */
    private XYSeries createYearlySeries() {
        timeSpentYearlySeries = new XYSeries("TimeSpentYearly");
        Schedule year = new Schedule("year");
        // Mapped to a double array to make it easier when adding later
        Double[] timeSpentYearly = new Double[DATA_POINTS];
        timeSpentYearlyLabels = new String[DATA_POINTS];
        for (int i = DATA_POINTS; i > 0; i--) {
            String yearStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(year.getYear()));
            String yearEnd = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(year.getYear()));
            // queryGoalTime returns an integer (minutes). Convert it to hours (double)
            Double hours = (double) Math.round(
                    (double) GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), yearStart, yearEnd, true, "year")
                            / 60.0 * 100) / 100;
            timeSpentYearly[i - 1] = hours;
            timeSpentYearlyLabels[i - 1] = makeYearlyLabel(year);
            // move to the previous year
            year.getDatetime().add(Calendar.YEAR, -1);
        }
        for (int k = 0; k < DATA_POINTS; k++) {
            timeSpentYearlySeries.add(k, (double) timeSpentYearly[k]);
        }
        return timeSpentYearlySeries;
    }

    /**
     * Returns the month and day (12.1) for the date provided formatted according to locale and
     * user preference.
     * @param day
     * @return label
     */
    private String makeDailyLabel(Schedule day) {
        SimpleDateFormat sdf;

        String dateFormat = ((GoalsAndTasksApp) getActivity().getApplication()).getDateFormat();
        if (dateFormat.equals("M/d/yyyy")) {
            sdf = new SimpleDateFormat("M/d", Schedule.LOCALE);
        } else if (dateFormat.equals("d.M.yyyy")) {
            sdf = new SimpleDateFormat("d.M", Schedule.LOCALE);
        } else {
            // not a user-selected option but a sensible default (also the best for year-month-day order sorting)
            sdf = new SimpleDateFormat("MM-dd", Schedule.LOCALE);
        }
        sdf.setTimeZone(Schedule.TIMEZONE);
        return sdf.format(day.getDatetime().getTime());
    }

    /**
     * Returns the start date of the week instead of the actual week number,
     * followed by a dash ("m/d-").
     * @param week
     * @return label
     */
    private String makeWeeklyLabel(Schedule week) {
        SimpleDateFormat sdf;
        String dateFormat = ((GoalsAndTasksApp) getActivity().getApplication()).getDateFormat();
        if (dateFormat.equals("M/d/yyyy")) {
            sdf = new SimpleDateFormat("M/d", Schedule.LOCALE);
        } else if (dateFormat.equals("d.M.yyyy")) {
            sdf = new SimpleDateFormat("d.M", Schedule.LOCALE);
        } else {
            // not a user-selected option but a sensible default (also the best for year-month-day order sorting)
            sdf = new SimpleDateFormat("MM-dd", Schedule.LOCALE);
        }
        sdf.setTimeZone(Schedule.TIMEZONE);
        // The label is the first day of the week plus a trailing dash, e.g. "3/5-" for the M/d
        // format.
        return sdf.format(Schedule.firstMinuteInWeek(week.getWeekOfYear(), week.getDatetime().getWeekYear()).getDatetime().getTime()) + "-";
    }

    /**
     * Returns the abbreviated month (Jan)
     * @param month
     * @return label
     */
    private String makeMonthlyLabel(Schedule month) {
        // "LLL" is the stand-alone abbreviated month name in the given locale.
        SimpleDateFormat sdf = new SimpleDateFormat("LLL", Schedule.LOCALE);
        sdf.setTimeZone(Schedule.TIMEZONE);
        return sdf.format(month.getDatetime().getTime());
    }

    /**
     * Returns the year
     * @param year
     * @return label
     */
    private String makeYearlyLabel(Schedule year) {
        return Integer.toString(year.getDatetime().get(Calendar.YEAR));
    }

    /**
     * Create the rendering notes for the time spent chart
     * @return
     */
    private XYMultipleSeriesRenderer createRenderer() {
        // Create a renderer for the set of points.
        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        // Color of series
        renderer1.setColor(goal.getColor());
        // Fill points with renderer color
        renderer1.setFillPoints(true);
        // Show values of points
        renderer1.setDisplayChartValues(true);
        // Move values up (to the right for a horizontal chart)
        renderer1.setDisplayChartValuesDistance(5);
        // Text alignment values
        renderer1.setChartValuesTextAlign(Paint.Align.RIGHT);
        // Text size values
        renderer1.setChartValuesTextSize(20);

        // Combine all the renderers into one
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // Make the chart horizontal (default is vertical)
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Get rid of the zoom button
        renderer.setZoomButtonsVisible(false);
        // Disable panning
        renderer.setPanEnabled(false, false);
        // Disable zooming
        renderer.setZoomEnabled(false,false);
        // Both zoom setters are called; the two-argument form covers each axis and this one the
        // chart as a whole.
        renderer.setZoomEnabled(false);
        // Disable external zoom
        renderer.setExternalZoomEnabled(false);
        // Anti-aliasing on
        renderer.setAntialiasing(true);
        // Space between the bars
        renderer.setBarSpacing(0.5);
        // Bar thickness
        renderer.setBarWidth(20);
        // Apply background color
        renderer.setApplyBackgroundColor(true);
        // Transparent background color
        renderer.setBackgroundColor(Color.TRANSPARENT);
        // Set margin color to Transparent
        renderer.setMarginsColor(getResources().getColor(R.color.transparent));
        // Set point size
        renderer.setPointSize(1.0F);
        // Disable background grid lines
        renderer.setShowGridY(false);
        renderer.setShowGridX(false);
        renderer.setShowGrid(false);

        // Configure the number of labels for X (numeric labels)
        renderer.setXLabels(0);
        // Hours axis title
        renderer.setYTitle(getResources().getString(R.string.hours));

        // Set axis limits, minimum then maximum
        renderer.setXAxisMin(-1);
        renderer.setXAxisMax(DATA_POINTS);

        // Do not show legend
        renderer.setShowLegend(false);

        // Set title size for axes
        renderer.setAxisTitleTextSize(Utils.dpToPx(18, getActivity()));
        // Set label size for axes (text)
        renderer.setLabelsTextSize(Utils.dpToPx(10, getActivity()));
        // Align Y labels to the right
        renderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

        // Padding for the x-axis (on y since the chart is rotated)
        renderer.setXLabelsPadding(10);
        // Padding for the y-axis (on x since the chart is rotated)
        renderer.setYLabelsPadding(10);

        // Margins of the chart (top, left, bottom, right) to allow for the bar labels
        renderer.setMargins(new int[] {Utils.dpToPx(20, getActivity()), Utils.dpToPx(55, getActivity()),
                Utils.dpToPx(15, getActivity()), Utils.dpToPx(0, getActivity())});
        // Color of the labels (text)
        renderer.setLabelsColor(getResources().getColor(R.color.text_second_level));
        // Color of the x axis labels
        renderer.setXLabelsColor(getResources().getColor(R.color.text_second_level));
        // Color of y axis labels
        renderer.setYLabelsColor(0, getResources().getColor(R.color.text_second_level));
        renderer.addSeriesRenderer(renderer1);
        return renderer;
    }

    private String getYTDCompleted() {
        Schedule now = new Schedule("year");
        String yearStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(now.getYear()));
        // The range ends now, so this counts completed time for the year so far.
        String yearEnd = Schedule.convertToDbDatetime(now);
        // Completed time from the start of the year until now, in minutes
        int ytdCompleted = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), yearStart, yearEnd, true, "year");
        return Task.toFormatedDuration(ytdCompleted) + " " + getString(R.string.completed);
    }

    private String getYTDScheduled() {
        Schedule now = new Schedule("year");
        String yearStart = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(now.getYear()));
        String yearEnd = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(now.getYear()));
        // Scheduled time for the whole year, in minutes
        int ytdScheduled = GoalsAndTasksApp.getAppData().queryGoalTime(goal.getId(), yearStart, yearEnd, false, "year");
        return Task.toFormatedDuration(ytdScheduled) + " " + getString(R.string.scheduled);
    }

    /*
     * Changes the database data query results, formats and displays them regarding their type
     */
    public final static SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
            // replaces icon and status (owner, member or invited) for each row
            if (cursor.getColumnIndexOrThrow("_id") == column) {
                // an id of 2 gets the filled user icon, any other id the outlined one
                if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) != 2) {
                    ((ImageView) view).setImageResource(R.drawable.ic_person_outline_white_24dp);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.ic_person_white_24dp);
                }
                return true;
            } else if (cursor.getColumnIndexOrThrow("gm_status") == column) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("gm_status"));

                // A gm_status of 4 shows owner and 5 member; every other value, including unknown
                // ones, shows invited.
                switch (status) {
                    case GoalMember.OWNER:
                        ((TextView) view).setText(R.string.owner);
                        break;
                    case GoalMember.MEMBER:
                        ((TextView) view).setText(R.string.member);
                        break;
                    default:
                        ((TextView) view).setText(R.string.invited);
                        break;

                }
                return true;
            } else {
                // Returning false lets the adapter bind the nickname and email columns as plain
                // text.
                return false;
            }
        }
    };

}
