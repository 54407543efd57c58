/*
 * Builds the overview screen: two pie charts comparing each goal's weekly target hours with
 * recorded time, two bar charts of per-goal time over recent or upcoming days, weeks, months or
 * years, and a seven-day streak row fed by cloud reads. onCreateView sizes the layout from the
 * screen, which sets the shared bar count DATA_POINTS, and then draws both bar charts; onResume
 * redraws the pie charts and starts the streak update. Per-goal bar series come from helper
 * methods that also leave their x-axis labels and title in fields, which the chart setup reads
 * right after. Streak circles are filled only once all seven per-day queries have answered.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class OverviewFragment extends Fragment {
    
    static final String TAG = "OverviewFragment";
    
    /**
     * Axis title of the time-spent bar chart; getSpentSeries sets it as a side effect before
     * setUpTimeSpentChart reads it.
     */
    private String xLabelSpent;
    /**
     * Pie series and renderers are created once per fragment instance and outlive each inflated
     * view, so setUpIdealData and setUpRealData clear them before refilling.
     */
    private CategorySeries mSeriesIdeal = new CategorySeries("");
    private DefaultRenderer mRendererIdeal = new DefaultRenderer();
    private CategorySeries mSeriesReal = new CategorySeries("");
    private DefaultRenderer mRendererReal = new DefaultRenderer();
    private GraphicalView mChartViewIdeal ;
    private GraphicalView mChartViewReal ;
    /**
     * Sum of all time values read by setUpRealData, rows with zero time included; the real pie's
     * click listener divides by it to get a slice's percentage.
     */
    private int timeSpentTotal = 0;
    
    private View result;
    private Context context;
    /**
     * Goal list held by the application object; read in onCreateView and used by setMinHeights,
     * both bar charts and the ideal pie.
     */
    private List<Goal> goalsList;
    /**
     * Opened in createRealChart and read by setUpRealData; it is only valid between those calls,
     * because createRealChart closes it in a finally block.
     */
    private Cursor timeSpentCursor;
    
    
    /*              For TimeSpent and TimeSched   */
    private String timeSpentGranularity; // {day, week, month, year}
    private String timeSchedGranularity; // {day, week, month, year}
    /**
     * Number of bars per goal in each bar chart; it starts at 10 but setMinHeights overwrites it
     * from screen width and goal count. It is static, so every instance shares the last value
     * written.
     */
    static int DATA_POINTS = 10;
    private String xLabelSched;
    /**
     * Labels of the x axis now shown; each points at one of the per-granularity arrays below,
     * chosen by getSpentSeries or getSchedSeries.
     */
    String[] timeSpentLabels;
    String[] timeSchedLabels;
    String[] timeSpentDailyLabels, timeSchedDailyLabels;
    String[] timeSpentWeeklyLabels, timeSchedWeeklyLabels;
    String[] timeSpentMonthlyLabels, timeSchedMonthlyLabels;
    String[] timeSpentYearlyLabels, timeSchedYearlyLabels;
    
    /**
     * Last series built for each granularity; the create methods rebuild them for every goal, so
     * after a chart build they hold the last goal's data.
     */
    XYSeries timeSpentDailySeries, timeSchedDailySeries;
    XYSeries timeSpentWeeklySeries, timeSchedWeeklySeries;
    XYSeries timeSpentMonthlySeries, timeSchedMonthlySeries;
    XYSeries timeSpentYearlySeries, timeSchedYearlySeries;
    
    /**
     * Bar positions 0 through DATA_POINTS - 1, filled in barChartUI.
     */
    int[] x;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView called");
        
        context = getActivity().getApplicationContext();
        getActivity().setTitle(getString(R.string.overview_activity_name));
    
        // The goal list must be read before setMinHeights, which divides by its size, and
        // setMinHeights must run before barChartUI, since both bar charts and the x array are
        // sized by DATA_POINTS.
        goalsList = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalsList();
        
        if (mChartViewIdeal != null) mChartViewIdeal.repaint();
        if (mChartViewReal != null) mChartViewReal.repaint();
        
        result = inflater.inflate(R.layout.fragment_overview, container, false);
        
        result.setBackground(Theme.getSecondaryBackground(getActivity()));
        setMinHeights(result);
        
        // Both bar charts start at daily granularity here; the pie charts and the streak row are
        // left to onResume.
        barChartUI();
        
        return result;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");
    
        // Create the two pie charts.
        LinearLayout layoutIdeal = (LinearLayout) result.findViewById(R.id.chart_ideal_goals);
        LinearLayout layoutReal = (LinearLayout) result.findViewById(R.id.chart_real_goals);
        // New charts replace those of an earlier resume of the same view.
        layoutIdeal.removeAllViews();
        layoutReal.removeAllViews();
        createIdealChart(mChartViewIdeal, mRendererIdeal, mSeriesIdeal, layoutIdeal);
        createRealChart(mChartViewReal, mRendererReal, mSeriesReal, layoutReal);
        
        // Starts asynchronous streak reads; the circles are filled later, when all seven day
        // queries have answered.
        updateStreakDisplay();
    }
    
    
    private void setMinHeights(View result) {
        // get the size of the display
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Height and width come from the default display in pixels; a 1920-pixel-tall screen gives
        // the pie a minimum height of 1536.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        
        // set the minimum height of the pie chart to 80% of the screen height
        double h = height * 0.80;
        int minHeight = Double.valueOf(h).intValue();
        View pieChart = result.findViewById(R.id.overview_goal_pie);
        pieChart.setMinimumHeight(minHeight);
        
        // get # of data points depending on the width of the phone and number of goals
        int w = displaymetrics.widthPixels - 200;
        int numGoals = goalsList.size();
        // With no goals the divisor is taken as 2, so the division below is never by zero.
        numGoals = numGoals == 0 ? 2 : numGoals;
        // Integer division: a 1080-pixel-wide screen with 4 goals gives (1080 - 200) / 4 / 25 =
        // 220 / 25 = 8 bars per goal, about 25 pixels of width per bar across all goals.
        DATA_POINTS = w / numGoals / 25;
    }
    
    private void barChartUI() {
        // Tints the eight granularity buttons with the theme's accent color, resets both charts to
        // daily granularity, then builds both bar charts.
        int accentColor = Theme.getAccentColor(getActivity());
        // set the color of the toggle buttons
        Button btnTimeSpentDaily = (Button) result.findViewById(R.id.button_time_spent_daily);
        btnTimeSpentDaily.setTextColor(accentColor);
        Button btnTimeSpentWeekly = (Button) result.findViewById(R.id.button_time_spent_weekly);
        btnTimeSpentWeekly.setTextColor(accentColor);
        Button btnTimeSpentMonthly = (Button) result.findViewById(R.id.button_time_spent_monthly);
        btnTimeSpentMonthly.setTextColor(accentColor);
        Button btnTimeSpentYearly = (Button) result.findViewById(R.id.button_time_spent_yearly);
        btnTimeSpentYearly.setTextColor(accentColor);
        timeSpentGranularity = "day"; // default to Daily
        
        
        Button btnTimeSchedDaily = (Button) result.findViewById(R.id.button_time_sched_daily);
        btnTimeSchedDaily.setTextColor(accentColor);
        Button btnTimeSchedWeekly = (Button) result.findViewById(R.id.button_time_sched_weekly);
        btnTimeSchedWeekly.setTextColor(accentColor);
        Button btnTimeSchedMonthly = (Button) result.findViewById(R.id.button_time_sched_monthly);
        btnTimeSchedMonthly.setTextColor(accentColor);
        Button btnTimeSchedYearly = (Button) result.findViewById(R.id.button_time_sched_yearly);
        btnTimeSchedYearly.setTextColor(accentColor);
        timeSchedGranularity = "day"; // default to Daily
        
        
        // Filled after setMinHeights has fixed DATA_POINTS; 8 points give positions 0 to 7.
        x = new int[DATA_POINTS];
        for (int i = 0; i < DATA_POINTS; i++) {
            x[i] = i;
        }
        
        // create the two bar charts
        setUpTimeSpentChart();
        setUpTimeSchedChart();
        
    }
    
    
    /**
     * Stores the granularity and rebuilds the time-spent chart; any value other than day, week or
     * month is drawn as yearly by getSpentSeries.
     */
    public void updateTimeSpentChart(String granularity) {
        timeSpentGranularity = granularity; // TODO find a cleaner way to do this
        setUpTimeSpentChart();
    }
    
    /**
     * Same as updateTimeSpentChart for the scheduled chart; unknown values fall to yearly in
     * getSchedSeries.
     */
    public void updateTimeSchedChart(String granularity) {
        timeSchedGranularity = granularity; // TODO find a cleaner way to do this
        setUpTimeSchedChart();
    }
    
    
    private void setUpTimeSpentChart() {
        XYMultipleSeriesDataset doubleBarDataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer = createMultiRenderer();
        
        // The renderer is built before this check; with no goals the method returns before the
        // layout is cleared, so whatever chart the layout already holds remains.
        if (goalsList == null || goalsList.isEmpty()) return;
        
        // Each goal adds one series and one renderer in the same order, so the chart pairs series
        // i with renderer i and each goal's bars take its own color.
        for (Goal goal : goalsList) {
            doubleBarDataset.addSeries(getSpentSeries(goal));
            multiRenderer.addSeriesRenderer(createSeriesRenderer(goal));
        }
        
        // xLabelSpent and timeSpentLabels were set inside getSpentSeries during the loop, so this
        // must follow it; the labels come from the last goal, whose dates match every other
        // goal's.
        multiRenderer.setXTitle(xLabelSpent);
        // timeSpentLabels has exactly DATA_POINTS entries because the create method just sized it
        // from DATA_POINTS.
        for (int i = 0; i < DATA_POINTS; i++) {
            multiRenderer.addXTextLabel(i, timeSpentLabels[i]);
        }
        
        // associate a unique ID for the chart, so it can be accessed from the layout file.
        LinearLayout layout = (LinearLayout) result.findViewById(R.id.chart_goal_time_spent);
        
        // prevent adding duplicate charts to the layout
        layout.removeAllViews();
        
        // Each call makes a new chart view, which is why the layout was emptied first.
        final GraphicalView chartView = ChartFactory.getBarChartView(getActivity().getApplicationContext(), doubleBarDataset, multiRenderer, BarChart.Type.DEFAULT);
        layout.addView(chartView);
    }
    
    
    private void setUpTimeSchedChart() {
        Log.i(TAG, "setUpTimeSchedChart called");
        
        XYMultipleSeriesDataset doubleBarDataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multiRenderer = createMultiRenderer();
        
        // Same flow as the time-spent chart, but with scheduled time from getSchedSeries, which
        // also sets xLabelSched and timeSchedLabels read below.
        if (goalsList == null || goalsList.isEmpty()) return;
        
        for (Goal goal : goalsList) {
            doubleBarDataset.addSeries(getSchedSeries(goal));
            multiRenderer.addSeriesRenderer(createSeriesRenderer(goal));
        }
        
        multiRenderer.setXTitle(xLabelSched);
        for (int i = 0; i < DATA_POINTS; i++) {
            multiRenderer.addXTextLabel(i, timeSchedLabels[i]);
        }
        
        // associate a unique ID for the chart, so it can be accessed from the layout file.
        LinearLayout layout = (LinearLayout) result.findViewById(R.id.chart_goal_time_sched);
        
        // prevent adding duplicate charts to the layout
        layout.removeAllViews();
        
        final GraphicalView chartView = ChartFactory.getBarChartView(getActivity().getApplicationContext(), doubleBarDataset, multiRenderer, BarChart.Type.DEFAULT);
        layout.addView(chartView);
    }
    
    
    private XYSeries getSpentSeries(Goal goal) {
        // Each branch builds the series first and only then copies the label array, since the
        // builder replaces the per-granularity array field; copying first would keep the array of
        // the previous goal or granularity.
        if (timeSpentGranularity.equals("day")) {
            Log.i(TAG, "getSeries called for Daily data");
            timeSpentDailySeries = createDailySeries(goal);
            xLabelSpent = getResources().getString(R.string.days);
            timeSpentLabels = timeSpentDailyLabels;
            return timeSpentDailySeries;
        } else if (timeSpentGranularity.equals("week")) {
            timeSpentWeeklySeries = createWeeklySeries(goal);
            xLabelSpent = getResources().getString(R.string.weeks);
            timeSpentLabels = timeSpentWeeklyLabels;
            return timeSpentWeeklySeries;
        } else if (timeSpentGranularity.equals("month")) {
            timeSpentMonthlySeries = createMonthlySeries(goal);
            xLabelSpent = getResources().getString(R.string.months);
            timeSpentLabels = timeSpentMonthlyLabels;
            return timeSpentMonthlySeries;
        } else {
            // default to yearly if nothing else is specified
            timeSpentYearlySeries = createYearlySeries(goal);
            xLabelSpent = getResources().getString(R.string.years);
            timeSpentLabels = timeSpentYearlyLabels;
            return timeSpentYearlySeries;
        }
    }
    
    private XYSeries getSchedSeries(Goal goal) {
        // Mirrors getSpentSeries for scheduled time; the returned series is what the caller adds
        // to the dataset, and the axis title and label array are left in the sched fields.
        if (timeSchedGranularity.equals("day")) {
            Log.i(TAG, "getSeries called for Daily data");
            timeSchedDailySeries = createDailySeriesSched(goal);
            xLabelSched = getResources().getString(R.string.days);
            timeSchedLabels = timeSchedDailyLabels;
            return timeSchedDailySeries;
        } else if (timeSchedGranularity.equals("week")) {
            timeSchedWeeklySeries = createWeeklySeriesSched(goal);
            xLabelSched = getResources().getString(R.string.weeks);
            timeSchedLabels = timeSchedWeeklyLabels;
            return timeSchedWeeklySeries;
        } else if (timeSchedGranularity.equals("month")) {
            timeSpentMonthlySeries = createMonthlySeriesSched(goal);
            xLabelSched = getResources().getString(R.string.months);
            timeSchedLabels = timeSchedMonthlyLabels;
            return timeSpentMonthlySeries;
        } else {
            // default to yearly if nothing else is specified
            timeSchedYearlySeries = createYearlySeriesSched(goal);
            xLabelSched = getResources().getString(R.string.years);
            timeSchedLabels = timeSchedYearlyLabels;
            return timeSchedYearlySeries;
        }
        
    }
    
    
    private XYSeries createDailySeries(Goal g) {
        timeSpentDailySeries = new XYSeries("TimeSpentDaily");
    
        // start from today and step backwards
        Schedule s = new Schedule("day");
    
        // build the series between today and DATA_POINTS days ago (one series for each goal, with data points
        // representing time spent for the associated day)
        Double[] values = new Double[DATA_POINTS];
        timeSpentDailyLabels = new String[DATA_POINTS];
        
        // n counts down so the newest day lands last: index DATA_POINTS - 1 is today and index 0
        // is DATA_POINTS - 1 days ago, so with 3 points on a Wednesday the bars read Monday,
        // Tuesday, Wednesday.
        int n = DATA_POINTS;
        
        while (n > 0) {
            
            // The day's first and last minute bound the query, both converted to the database's
            // datetime string form.
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(s.getDayOfYear(), s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(s.getDayOfYear(), s.getYear()));
            
            // This builder passes true where the sched builders pass false; that flag is what
            // separates the two bar charts' data.
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, true, "day");
            
            // Divides by 60 and keeps two decimals: 95 becomes round(158.33) / 100.0 = 1.58, which
            // the y axis titles as hours.
            Double timeSpent = Math.round((timeSpentDouble/60) * 100) / 100.0; // round to 2 decimal places
            
            values[n - 1] = timeSpent;
            timeSpentDailyLabels[n - 1] = makeDailyLabel(s);
            
            // Moves the Schedule's own calendar back one day, so the next pass queries and labels
            // the day before.
            s.getDatetime().add(Calendar.DATE, -1);
            n--;
        }
        
        // Points are added in index order from 0, oldest first, once all values are known.
        for (int z = 0; z < DATA_POINTS; z++) {
            timeSpentDailySeries.add(z, values[z]);
        }
        
        return timeSpentDailySeries;
    }
    
    private XYSeries createWeeklySeries(Goal g) {
        timeSpentWeeklySeries = new XYSeries("TimeSpentWeekly");
    
        // start from the current week and step backwards
        Schedule s = new Schedule("week");
    
        // build the series between this week and DATA_POINTS weeks ago (one series for each goal, with data points
        // representing time spent for the associated week)
        Double[] values = new Double[DATA_POINTS];
        timeSpentWeeklyLabels = new String[DATA_POINTS];
        
        int n = DATA_POINTS;
        
        while (n > 0) {
            
            // Week bounds use the calendar's week year rather than its plain year, so a week that
            // straddles New Year is matched to the year that owns that week number.
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(s.getWeekOfYear(), s.getDatetime().getWeekYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(s.getWeekOfYear(), s.getDatetime().getWeekYear()));
            
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, true, "week");
            
            Double timeSpent = Math.round((timeSpentDouble/60)  * 100) / 100.0; // round to 2 decimal places
            
            values[n - 1] = timeSpent;
            timeSpentWeeklyLabels[n - 1] = makeWeeklyLabel(s);
            
            // Steps back one whole week; the next pass takes its bounds and label from the moved
            // calendar.
            s.getDatetime().add(Calendar.WEEK_OF_YEAR, -1);
            n--;
        }
        
        for (int z = 0; z < DATA_POINTS; z++) {
            timeSpentWeeklySeries.add(z, values[z]);
        }
        
        return timeSpentWeeklySeries;
    }
    
    private XYSeries createMonthlySeries(Goal g) {
        timeSpentMonthlySeries = new XYSeries("TimeSpentMonthly");
        
        
        // start from the current month and step backwards
        Schedule s = new Schedule("month");
        
        // build the series between this month and DATA_POINTS months ago (one series for each goal, with data points
        // representing time spent for the associated month)
        Double[] values = new Double[DATA_POINTS];
        timeSpentMonthlyLabels = new String[DATA_POINTS];
        
        int n = DATA_POINTS;
        
        while (n > 0) {
            
            // Bounds span the calendar month the Schedule currently sits in.
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(s.getMonth(), s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(s.getMonth(), s.getYear()));
            
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, true, "month");
            
            Double timeSpent = Math.round((timeSpentDouble/60)  * 100) / 100.0; // round to 2 decimal places
            
            values[n - 1] = timeSpent;
            timeSpentMonthlyLabels[n - 1] = makeMonthlyLabel(s);
            
            // Calendar.add rolls the year when stepping back from January, so the points can span
            // months of two or more years.
            s.getDatetime().add(Calendar.MONTH, -1);
            n--;
        }
        
        for (int z = 0; z < DATA_POINTS; z++) {
            timeSpentMonthlySeries.add(z, values[z]);
        }
        
        return timeSpentMonthlySeries;
    }
    
    
    private XYSeries createYearlySeries(Goal g) {
        timeSpentYearlySeries = new XYSeries("TimeSpentYearly");
        
        // start from the current year and step backwards
        Schedule s = new Schedule("year");
        
        // build the series between this year and DATA_POINTS years ago (one series for each goal, with data points
        // representing time spent for the associated year)
        Double[] values = new Double[DATA_POINTS];
        timeSpentYearlyLabels = new String[DATA_POINTS];
        
        int n = DATA_POINTS;
        
        while (n > 0) {
            
            // Each point covers a whole calendar year; with 8 points the oldest bar is seven years
            // back.
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(s.getYear()));
            
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, true, "year");
            
            Double timeSpent = Math.round((timeSpentDouble/60)  * 100) / 100.0; // round to 2 decimal places
            
            values[n - 1] = timeSpent;
            timeSpentYearlyLabels[n - 1] = makeYearlyLabel(s);
            
            s.getDatetime().add(Calendar.YEAR, -1);
            n--;
        }
        
        for (int z = 0; z < DATA_POINTS; z++) {
            timeSpentYearlySeries.add(z, values[z]);
        }
        
        return timeSpentYearlySeries;
    }
    
    
    private XYSeries createDailySeriesSched(Goal g) {
        timeSchedDailySeries = new XYSeries("TimeSpentDaily");
        
        // start from today and step forwards
        Schedule s = new Schedule("day");
        
        timeSchedDailyLabels = new String[DATA_POINTS];
        
        // n counts upward, so index 0 is today and each later index one day ahead, the mirror of
        // createDailySeries; points are added inside the loop because they arrive in order.
        int n = 0;
        
        while (n < DATA_POINTS) {
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInDay(s.getDayOfYear(), s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInDay(s.getDayOfYear(), s.getYear()));
            // Passing false asks queryGoalTime for the goal's scheduled side over the same day
            // bounds.
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, false, "day");
            // Rounded like the spent series: 150 gives 2.5.
            timeSpentDouble = Math.round((timeSpentDouble/60) * 100) / 100.0; // round to 2 decimal places, and add the value
            timeSchedDailySeries.add(n, timeSpentDouble);
            timeSchedDailyLabels[n] = makeDailyLabel(s);
            // The calendar moves forward only after labelling, so each label matches the bounds
            // just queried.
            s.getDatetime().add(Calendar.DATE, 1);
            n++;
        }
        return timeSchedDailySeries;
    }
    
    private XYSeries createWeeklySeriesSched(Goal g) {
        timeSchedWeeklySeries = new XYSeries("TimeSpent___");
        Schedule s = new Schedule("week");
        timeSchedWeeklyLabels = new String[DATA_POINTS];
        int n = 0;
        // Same forward walk as the daily version, one week per point starting with the current
        // week; bounds again use the week year.
        while (n < DATA_POINTS) {
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInWeek(s.getWeekOfYear(), s.getDatetime().getWeekYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInWeek(s.getWeekOfYear(), s.getDatetime().getWeekYear()));
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, false, "week");
            timeSpentDouble = Math.round((timeSpentDouble/60) * 100) / 100.0; // round to 2 decimal places, and add the value
            timeSchedWeeklySeries.add(n, timeSpentDouble);
            timeSchedWeeklyLabels[n] = makeWeeklyLabel(s);
            s.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);
            n++;
        }
        return timeSchedWeeklySeries;
    }
    
    private XYSeries createMonthlySeriesSched(Goal g) {
        timeSchedMonthlySeries = new XYSeries("TimeSpent___");
        Schedule s = new Schedule("week");
        timeSchedMonthlyLabels = new String[DATA_POINTS];
        int n = 0;
        // Walks forward one month per point from the month the Schedule starts in, querying that
        // month's first to last minute.
        while (n < DATA_POINTS) {
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInMonth(s.getMonth(), s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInMonth(s.getMonth(), s.getYear()));
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, false, "month");
            timeSpentDouble = Math.round((timeSpentDouble/60) * 100) / 100.0; // round to 2 decimal places, and add the value
            timeSchedMonthlySeries.add(n, timeSpentDouble);
            timeSchedMonthlyLabels[n] = makeMonthlyLabel(s);
            s.getDatetime().add(Calendar.MONTH, 1);
            n++;
        }
        return timeSchedMonthlySeries;
    }
    
    private XYSeries createYearlySeriesSched(Goal g) {
        timeSchedYearlySeries = new XYSeries("TimeSpent___");
        Schedule s = new Schedule("week");
        timeSchedYearlyLabels = new String[DATA_POINTS];
        int n = 0;
        // Walks forward one year per point from the year the Schedule starts in.
        while (n < DATA_POINTS) {
            String firstMin = Schedule.convertToDbDatetime(Schedule.firstMinuteInYear(s.getYear()));
            String lastMin = Schedule.convertToDbDatetime(Schedule.lastMinuteInYear(s.getYear()));
            double timeSpentDouble = GoalsAndTasksApp.getAppData().queryGoalTime(g.getId(), firstMin, lastMin, false, "year");
            timeSpentDouble = Math.round((timeSpentDouble/60) * 100) / 100.0; // round to 2 decimal places, and add the value
            timeSchedYearlySeries.add(n, timeSpentDouble);
            timeSchedYearlyLabels[n] = makeYearlyLabel(s);
            s.getDatetime().add(Calendar.YEAR, 1);
            n++;
        }
        return timeSchedYearlySeries;
    }
    
    private String makeDailyLabel(Schedule s) {
        String globalDateFormat = ((GoalsAndTasksApp) getActivity().getApplication()).getDateFormat();
        SimpleDateFormat df;
        // Shortens the app-wide date format to month and day: month 3, day 7 becomes 3/7 for
        // M/d/yyyy, 7.3 for d.M.yyyy, and 03-07 for any other format.
        if (globalDateFormat.equals("M/d/yyyy")) {
            df = new SimpleDateFormat("M/d", Schedule.LOCALE);
        } else if (globalDateFormat.equals("d.M.yyyy")) {
            df = new SimpleDateFormat("d.M", Schedule.LOCALE);
        } else {
            df = new SimpleDateFormat("MM-dd", Schedule.LOCALE);
        }
        // Formats in the Schedule's time zone, so the label names the same day the query bounds
        // were built for.
        df.setTimeZone(Schedule.TIMEZONE);
        String displayDate = df.format(s.getDatetime().getTime());
        return displayDate;
    }
    
    private String makeWeeklyLabel(Schedule s) {
        String globalDateFormat = ((GoalsAndTasksApp) getActivity().getApplication()).getDateFormat();
        SimpleDateFormat df;
        if (globalDateFormat.equals("M/d/yyyy")) {
            df = new SimpleDateFormat("M/d", Schedule.LOCALE);
        } else if (globalDateFormat.equals("d.M.yyyy")) {
            df = new SimpleDateFormat("d.M", Schedule.LOCALE);
        } else {
            df = new SimpleDateFormat("MM-dd", Schedule.LOCALE);
        }
        df.setTimeZone(Schedule.TIMEZONE);
        
        // The label uses the week's first minute, not the Schedule's own date, so every week's
        // label is its start date followed by a dash.
        Schedule weekStart = Schedule.firstMinuteInWeek(s.getWeekOfYear(), s.getDatetime().getWeekYear());
        
        String displayDate = df.format(weekStart.getDatetime().getTime()) + "-"; // only give the start date for the week
        return displayDate;
    }
    
    private String makeMonthlyLabel(Schedule s) {
        // LLL yields the stand-alone abbreviated month name in Schedule.LOCALE.
        SimpleDateFormat df = new SimpleDateFormat("LLL", Schedule.LOCALE); //3-letter Month
        df.setTimeZone(Schedule.TIMEZONE);
        String displayDate = df.format(s.getDatetime().getTime());
        return displayDate;
    }
    
    private String makeYearlyLabel(Schedule s) {
        // Only the calendar year number is shown, read from the Schedule's calendar.
        int year = s.getDatetime().get(Calendar.YEAR);
        String displayLabel = Integer.toString(year);
        return displayLabel;
    }
    
    
    private XYMultipleSeriesRenderer createMultiRenderer() {
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        // Shared styling for both bar charts; a fresh renderer is made for each build, since
        // series renderers are added to it per goal.
        multiRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        
        // user cannot zoom or scroll
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setPanEnabled(false, false);
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setZoomEnabled(false);
        multiRenderer.setExternalZoomEnabled(false);
        
        multiRenderer.setAntialiasing(true);
        multiRenderer.setBarSpacing(.5); // bar spacing is a fraction of the width of the bar
        multiRenderer.setBarWidth(20f); // width of each individual bar
        multiRenderer.setApplyBackgroundColor(true);
        multiRenderer.setBackgroundColor(Color.TRANSPARENT);
        multiRenderer.setMarginsColor(getResources().getColor(R.color.transparent));
        multiRenderer.setPointSize(1f);// size of the points (data value) to be displayed
        
        
        // no grid lines
        multiRenderer.setShowGridY(false);
        multiRenderer.setShowGridX(false);
        multiRenderer.setShowGrid(false);
        
        // hide the automatic labels along the x-axis
        multiRenderer.setXLabels(0);
        
        
        multiRenderer.setYTitle(getResources().getString(R.string.hours));
        
        // The axis runs from -1 to DATA_POINTS so the bars at 0 and DATA_POINTS - 1 are not
        // clipped at the edges; 8 points give an axis from -1 to 8.
        final double minX = -1;
        final double maxX = DATA_POINTS;
        multiRenderer.setXAxisMin(minX);
        multiRenderer.setXAxisMax(maxX);
        
        // turn off the Legend
        multiRenderer.setShowLegend(false);
        
        // Set the text and label size to remain consistent across screensizes
        multiRenderer.setAxisTitleTextSize(dpToPx(18));
        multiRenderer.setLabelsTextSize(dpToPx(10));
        
        // alignment of the label numbers relative to the y-axis
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
        
        // Padding of labels (space between label numbers and axis
        multiRenderer.setXLabelsPadding(10f);
        multiRenderer.setYLabelsPadding(10f);
        
        // margins of the chart: top, left, bottom, right
        multiRenderer.setMargins(new int[]{dpToPx(20), dpToPx(55), dpToPx(15), dpToPx(0)});
        
        // set color of the labels
        multiRenderer.setLabelsColor(getResources().getColor(R.color.text_second_level));
        multiRenderer.setXLabelsColor(getResources().getColor(R.color.text_second_level));
        multiRenderer.setYLabelsColor(0, getResources().getColor(R.color.text_second_level));
        
        return multiRenderer;
    }
    
    private XYSeriesRenderer createSeriesRenderer(Goal g) {
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        // Bars take the goal's own color, and each bar's value is drawn on the chart,
        // right-aligned and 5 units away.
        seriesRenderer.setColor(g.getColor());
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setDisplayChartValues(true);
        seriesRenderer.setDisplayChartValuesDistance(5);
        seriesRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        seriesRenderer.setChartValuesTextSize(20f);
        
        return seriesRenderer;
    }
    
    private int dpToPx(float dps) {
        // Converts density-independent pixels with the current display metrics and rounds: at
        // density 2.0, 18 dp gives 36 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics()));
    }
    
    // Create the ideal chart, the chart showing the ideal amount time to be spent per goal
    private void createIdealChart(GraphicalView mChartViewIDEAL, DefaultRenderer mRendererIDEAL, CategorySeries mSeriesIDEAL, LinearLayout layoutIdeal) {
        Log.i(TAG, "createChart called");
        // A pie needs at least two goals to compare; with zero or one the warning text is shown
        // and no chart is built.
        if (goalsList.size() <= 1) {
            Log.d(TAG, "goals list size 0 or 1");
            TextView tv = (TextView) result.findViewById(R.id.textViewWarningNoIdealGoals);
            tv.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "goals cursor count NOT 0");
            
            // With no existing view, the data is filled, styled, and a new pie view with its click
            // listener is added to the emptied layout; an existing view is only repainted.
            if (mChartViewIDEAL == null) {
                Log.d(TAG, "createChart entered ==null IF");
                setUpIdealData(mRendererIDEAL, mSeriesIDEAL);
                styleChart(mRendererIDEAL);
                mChartViewIDEAL = ChartFactory.getPieChartView(context, mSeriesIDEAL, mRendererIDEAL);
                layoutIdeal.addView(mChartViewIDEAL);
                addIdealClickListeners(mChartViewIDEAL);
            } else {
                mChartViewIDEAL.repaint();
                Log.i(TAG, "createChart entered !=null IF");
            }
            
        }
    }
    
    // Create the real chart, the chart showing time spent per goal
    private void createRealChart(GraphicalView mChartViewREAL, DefaultRenderer mRendererREAL, CategorySeries mSeriesREAL, LinearLayout layoutReal) {
        Log.i(TAG, "createChart called");
        // The cursor is opened before the try so the finally block closes it on every later path,
        // including an exception while building the chart.
        timeSpentCursor = GoalsAndTasksApp.getAppData().queryGoalTimeSpent();
        try {
            // No rows means no recorded time at all, so the warning text is shown instead of a
            // chart.
            if (timeSpentCursor.getCount() == 0) {
                Log.d(TAG, "time spent cursor count 0");
                TextView tv = (TextView) result.findViewById(R.id.textViewWarningNoRealGoals);
                tv.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "time spent cursor count NOT 0");
                
                if (mChartViewREAL == null) {
                    Log.d(TAG, "createChart entered ==null IF");
                    // setUpRealData reads timeSpentCursor, so it has to run here, inside the try,
                    // before the finally closes the cursor.
                    setUpRealData(mRendererREAL, mSeriesREAL);
                    styleChart(mRendererREAL);
                    mChartViewREAL = ChartFactory.getPieChartView(context, mSeriesREAL, mRendererREAL);
                    layoutReal.addView(mChartViewREAL);
                    addRealClickListeners(mChartViewREAL);
                } else {
                    mChartViewREAL.repaint();
                    Log.i(TAG, "createChart entered !=null IF");
                }
            }
        } finally {
            timeSpentCursor.close();
        }
    }
    
    // method to style any of the graphs
    private void styleChart(DefaultRenderer mRenderer) {
        // Used for both pies; label size scales with density but the margins are raw pixel values.
        mRenderer.setLabelsTextSize(dpToPx(18));
        mRenderer.setLabelsColor(getResources().getColor(R.color.text_second_level));
        mRenderer.setShowLegend(false);
        mRenderer.setLegendTextSize(50);
        mRenderer.setMargins(new int[]{20, 30, 15, 0});//top, left, bottom, right
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setStartAngle(90);//set starting position of pie graph
        mRenderer.setPanEnabled(false);
        // Clicks must be enabled, with a 10-pixel buffer, for getCurrentSeriesAndPoint in the
        // click listeners to find a slice.
        mRenderer.setClickEnabled(true);
        mRenderer.setSelectableBuffer(10);//set buffer for click distances
    }
    
    
    private void setUpIdealData(DefaultRenderer mRendererIDEAL, CategorySeries mSeriesIDEAL) {
        Log.i(TAG, "setUpIdealData called");
        
        // Series and renderers are fields that outlive the view, so they are emptied first and
        // filled with the current goals, each once.
        mSeriesIDEAL.clear();
        mRendererIDEAL.removeAllRenderers();
            
            String gName;
            double gHoursPerWeek;
            int gColor;
            // Series entries and renderers are added in pairs, so slice i always takes the color
            // of the goal at entry i.
            for (Goal g : goalsList) {
                gName = g.getName();
                gHoursPerWeek = g.getHoursPerWeek();
                gColor = g.getColor();
                
                // Only add a goal to the chart if the ideal time is above 0
                // Disregard, and don't show, goals with no ideal time
                if (gHoursPerWeek > 0) {
                    mSeriesIDEAL.add(gName, gHoursPerWeek);
                    SimpleSeriesRenderer mRenderGoal = new SimpleSeriesRenderer();
                    mRenderGoal.setColor(gColor);
                    mRendererIDEAL.addSeriesRenderer(mRenderGoal);
                }
            }
    }
    
    private void setUpRealData(DefaultRenderer mRendererREAL, CategorySeries mSeriesREAL) {
        Log.i(TAG, "setUpRealData called");
        
        // Emptied first, like the ideal data, so each goal's current time is added once.
        mSeriesREAL.clear();
        mRendererREAL.removeAllRenderers();
        // Reset before summing so a repeated resume does not add each goal's time twice.
        timeSpentTotal = 0;
            // moveToFirst returns false on an empty cursor, leaving the chart data and total
            // empty.
            if (timeSpentCursor.moveToFirst()) {
                Log.i(TAG, "timeSpentCursor entered");
                do {
                    String gName = timeSpentCursor.getString(timeSpentCursor.getColumnIndexOrThrow("goal_name"));
                    // getColumnIndexOrThrow throws if the query result lacks the named column.
                    int hoursSpent = timeSpentCursor.getInt(timeSpentCursor.getColumnIndexOrThrow("TotalTimeSpent"));
                    
                    timeSpentTotal += hoursSpent;
                    
                    // Get the color associated with the category and add to the multiRenderer
                    int gColor = timeSpentCursor.getInt(timeSpentCursor.getColumnIndexOrThrow("goal_color"));
                    
                    // Don't add a goal if it has no time spent associated with it
                    if (hoursSpent > 0) {
                        mSeriesREAL.add(gName, hoursSpent);
                        SimpleSeriesRenderer mRenderGoal = new SimpleSeriesRenderer();
                        mRenderGoal.setColor(gColor);
                        mRendererREAL.addSeriesRenderer(mRenderGoal);
                    }
                } while (timeSpentCursor.moveToNext());
            }
    }
    
    
    private void addIdealClickListeners(final GraphicalView mChartView) {
        Log.i(TAG, "addIdealClickListeners called");
        mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns null when the touch did not land on a slice, which the check below
                // ignores.
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    // Trims trailing zeros: 5.0 shows as 5, 2.5 as 2.5 and 2.25 as 2.25; a
                    // fraction under 0.01, as in 5.004, is dropped by the int cast.
                    double hoursPerWeek = seriesSelection.getValue();
                    String calculatedHours;
                    
                    // based off number of tenths place, remove trailing 0s leaving only as many as necessary
                    if (hoursPerWeek % 1 < 0.01) { // number is a whole number
                        calculatedHours = String.valueOf((int) hoursPerWeek);
                    } else if ((hoursPerWeek * 10) % 1 < 0.01) { // 1 decimal place
                        calculatedHours = String.format(Locale.getDefault(),"%.1f", hoursPerWeek);
                    } else {
                        calculatedHours = String.format(Locale.getDefault(),"%.2f", hoursPerWeek);
                        
                    }
                    // The slice index doubles as the category index in mSeriesIdeal, the same
                    // series object the chart draws.
                    Toast.makeText(context, calculatedHours + " " + getString(R.string.hrs_per_wk) + " " + mSeriesIdeal.getCategory(seriesSelection.getPointIndex()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    private void addRealClickListeners(final GraphicalView mChartView) {
        mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    
                    // A slice of 30 out of a total of 120 gives round(3000 / 120) = 25 percent.
                    double value = seriesSelection.getValue();
                    // timeSpentTotal also adds rows with zero time, which add nothing.
                    int percent = (int) Math.round((value * 100) / timeSpentTotal);
                    String category = mSeriesReal.getCategory(seriesSelection.getPointIndex());
    
                    // Calculate weeks since install
                    double weeksSinceInstall = Math.max(1, (double)getDaysSinceInstall() / 7); // at least 1 if app was installed less than 7 days ago
                    // The value divided by 60 is spread over the weeks since install, at least 1:
                    // a value of 600 after 14 days gives round(10 / 2) = 5.
                    int avgHoursSpentPerWeek = (int) Math.round((value / 60) / weeksSinceInstall);

                    Toast.makeText(context, percent + "% " + category + "\n" + getString(R.string.avg_hrs_per_week, avgHoursSpentPerWeek), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    // Create Streak
    
    // Collect the date ids of the prior seven days
    private List<String> getPast7DayIds() {
        List<String> dateIds = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        
        // Adds ids from i = 6 down to 0, so the list is oldest first and ends with i = 0;
        // updateStreakCirclesAndHighlights treats index i as 6 - i days ago.
        for (int i = 6; i >= 0; i--) {
            dateIds.add(UserStatsStreak.getDateId(i));
        }
        
        return dateIds;
    }
    
    private void loadCompletionDataAndUpdateUI(List<String> dateIds) {
        // One slot per date, pre-filled with 0 so each callback can set its own index in whatever
        // order answers arrive.
        List<Integer> taskCounts = new ArrayList<>();
        // Dates still awaiting an answer; the callback that empties this list triggers the single
        // UI update.
        final List<String> pendingQueries = new ArrayList<>(dateIds);
        
        for (int i = 0; i < dateIds.size(); i++) {
            taskCounts.add(0);
        }
        
        // With an empty id list no query runs and the circles are never updated; getPast7DayIds
        // supplies seven ids.
        for (int i = 0; i < dateIds.size(); i++) {
            final String dateId = dateIds.get(i);
            final int index = i;
            
            // One single-value read per day under the user's history node; the day's count is the
            // number of children stored for that date.
            CloudSyncManager.getUsersHistoryRef()
                    .child(dateId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            int taskCount = (int) snapshot.getChildrenCount();
                            taskCounts.set(index, taskCount);
                            
                            // Removal and the empty check happen together under the lock, so only
                            // the last callback to finish sees the list go empty.
                            synchronized (pendingQueries) {
                                pendingQueries.remove(dateId);
                                if (pendingQueries.isEmpty()) {
                                    updateStreakCirclesAndHighlights(taskCounts);
                                }
                            }
                        }
                        
                        @Override
                        public void onCancelled(DatabaseError error) {
                            Log.e(TAG, "Failed to query task count for day " + dateId + ": " + error.getMessage());
                            // A failed read counts as zero tasks and still completes its slot, so
                            // one failure does not hold back the update.
                            taskCounts.set(index, 0);
                            
                            synchronized (pendingQueries) {
                                pendingQueries.remove(dateId);
                                if (pendingQueries.isEmpty()) {
                                    updateStreakCirclesAndHighlights(taskCounts);
                                }
                            }
                        }
                    });
        }
    }
    
    private List<Boolean> getHighlightStatusForDays(List<Integer> taskCounts) {
        List<Boolean> highlightStatus = new ArrayList<>();
        
        // Entry i - 1 is true when day i - 1 and day i both have tasks, so seven counts give six
        // flags; counts 0, 2, 3, 0 give false, true, false.
        for (int i = 1; i < taskCounts.size(); i++) {
            boolean currentDayHasTasks = taskCounts.get(i - 1) > 0;
            boolean nextDayHasTasks = taskCounts.get(i) > 0;
            boolean highlight = currentDayHasTasks && nextDayHasTasks;
            
            highlightStatus.add(highlight);
        }
        
        return highlightStatus;
    }
    
    private void setStreakCount() {
        DatabaseReference streakRef = CloudSyncManager.getUsersCurrentStreakRef();
        
        streakRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The read may answer after the fragment has left its activity, when its resources
                // and views are unusable, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                
                Object value = snapshot.getValue();
                // A missing node reads as 0; the value is cast to Number and intValue taken, so
                // any numeric type stored there works.
                int streakCount = (value != null) ? ((Number) value).intValue() : 0;
                
                displayStreakCount(streakCount);
                Log.d(TAG, "OverviewFragment > setStreakCount - onDataChange: " + streakCount);
            }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "OverviewFragment > setStreakCount - onCancelled: " + databaseError.getMessage());
            }
        });
    }
    
    // Calculate days since user joined
    private int getDaysSinceInstall() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String joinedTimestamp = sharedPref.getString("timestampJoined", null);
        
        // Without a stored join timestamp the user counts as joined today.
        if (joinedTimestamp == null) {
            return 0;
        }
        
        GregorianCalendar joinDate = Schedule.convertFromDbDatetime(joinedTimestamp);
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        
        long millisSinceJoined = today.getTimeInMillis() - joinDate.getTimeInMillis();
        // Whole days by truncation: 36 hours since joining gives 1.
        int daysSinceJoined = (int)(millisSinceJoined / (1000 * 60 * 60 * 24)); // ms to days
        
        return daysSinceJoined;
    }
    
    private int getWeekStart() {
        int daysSinceJoined = getDaysSinceInstall();
        
        // For new users (less than 6 days, so today, at most 6 days after the join day, stays in
        // the row), start display from their join date
        if (daysSinceJoined < 6) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String joinedTimestamp = sharedPref.getString("timestampJoined", null);
            
            if (joinedTimestamp != null) {
                GregorianCalendar joinDate = Schedule.convertFromDbDatetime(joinedTimestamp);
                // Returns a Calendar day of week, 1 for Sunday to 7 for Saturday: joining on a
                // Tuesday starts the row on Tuesday (3).
                return joinDate.get(Calendar.DAY_OF_WEEK);
            }
            // Reached when no timestamp is stored, since getDaysSinceInstall then returned 0.
            return Calendar.SUNDAY;
        }
        
        // For older users, start the week five days before today
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Wraps into 1 to 7: on a Wednesday (4) this is -1 + 7 = 6, Friday, which puts today at
        // position 5 with one slot after it.
        int stableWeekStart = currentDay - 5;
        return stableWeekStart < 1 ? stableWeekStart + 7 : stableWeekStart;
    }
    
    
    private String[] getOrderedDayAbbreviations() {
        int weekStart = getWeekStart();
        
        String[] dayAbbrevs = {
                getString(R.string.day_abbrev_sunday),
                getString(R.string.day_abbrev_monday),
                getString(R.string.day_abbrev_tuesday),
                getString(R.string.day_abbrev_wednesday),
                getString(R.string.day_abbrev_thursday),
                getString(R.string.day_abbrev_friday),
                getString(R.string.day_abbrev_saturday)
        };
        
        String[] orderedAbbrevs = new String[7];
        
        // Rotate the array based on week start
        for (int i = 0; i < 7; i++) {
            // Rotates from the week start: weekStart 6 gives source indexes 5, 6, 0, 1, 2, 3, 4,
            // so the row reads Friday through Thursday.
            int sourceIndex = (weekStart - 1 + i) % 7;
            orderedAbbrevs[i] = dayAbbrevs[sourceIndex];
        }
        
        return orderedAbbrevs;
    }
    
    private void displayStreakCount(int streakCount) {
        TextView streakText = (TextView) result.findViewById(R.id.streak_text);
        streakText.setText(getString(R.string.streak_days, streakCount));
    }
    
    // Update Streak UI Circles
    private void updateStreakDisplay() {
        List<String> dateIds = getPast7DayIds();
        // Shows the stored streak count from its own cloud read, independent of the daily circles.
        setStreakCount();
        
        // Setup day letters based on week start
        String[] orderedAbbrevs = getOrderedDayAbbreviations();
        LinearLayout dayLetters = (LinearLayout) result.findViewById(R.id.streak_day_letters);
        
        // The day-letter layout is expected to hold seven TextView children, one per circle
        // position.
        for (int i = 0; i < 7; i++) {
            TextView dayLabel = (TextView) dayLetters.getChildAt(i);
            dayLabel.setText(orderedAbbrevs[i]);
        }
        
        // Asynchronous; the circles change only after all seven reads answer, while the info boxes
        // below update at once from UserStatsStreak.
        loadCompletionDataAndUpdateUI(dateIds);
        
        // Update the streak info box
        updateStreakInfoBox();
        // Update the challenge info box
        updateStreakChallengeInfoBox();
    }
    
    private void updateStreakCirclesAndHighlights(List<Integer> dailyTaskCounts) {
        // Runs from a network callback that can arrive after the fragment is detached, when
        // getResources and getActivity would fail.
        if (!isAdded()) {
            return;
        }
        List<Boolean> highlightStatus = getHighlightStatusForDays(dailyTaskCounts);
        // Today's slot in the rotated row: on a Wednesday (4) with weekStart 6, (4 - 6 + 7) % 7 =
        // 5.
        int todayPosition = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - getWeekStart() + 7) % 7;
        
        // Every circle and count is reset to gray and hidden first, so positions with no day in
        // the seven-day window, such as the slot after today, stay blank.
        for (int position = 0; position < 7; position++) {
            String circleIdName = "streak_circle_" + position;
            int circleId = getResources().getIdentifier(circleIdName, "id", getActivity().getPackageName());
            View circle = result.findViewById(circleId);
            if (circle != null) {
                circle.setBackgroundTintList(
                        ColorStateList.valueOf(getResources().getColor(R.color.streak_inactive_gray))
                );
            }
            
            String countIdName = "streak_count_" + position;
            int countId = getResources().getIdentifier(countIdName, "id", getActivity().getPackageName());
            TextView countText = (TextView) result.findViewById(countId);
            if (countText != null) {
                countText.setVisibility(View.INVISIBLE);
            }
        }
        
        // Highlights exist only for positions 1 to 6; each joins a circle to the one before it.
        for (int i = 1; i < 7; i++) {
            String highlightIdName = "streak_highlight_" + i;
            int highlightId = getResources().getIdentifier(highlightIdName, "id", getActivity().getPackageName());
            View highlight = result.findViewById(highlightId);
            if (highlight != null) {
                highlight.setVisibility(View.INVISIBLE);
            }
        }
        
        for (int i = 0; i < dailyTaskCounts.size(); i++) {
            int daysAgo = 6 - i;
            // Maps a day to its slot by counting back from today; with today at 5, six days ago
            // maps to -1 and is skipped, and five days ago maps to 0.
            int displayPosition = todayPosition - daysAgo;
            
            if (displayPosition >= 0 && displayPosition < 7) {
                // Only today has daysAgo 0, so only today is drawn as active.
                boolean isInactive = (daysAgo > 0); // past days
                updateCircleColorAndCount(displayPosition, dailyTaskCounts.get(i), isInactive);
                
                // Position 0 has no highlight, and i = 0 has no earlier day to pair with; flag i -
                // 1 joins day i with the day before it.
                if (displayPosition > 0 && i > 0) {
                    boolean highlight = highlightStatus.get(i - 1);
                    updateHighlighter(displayPosition, highlight);
                }
            }
        }
    }
    
    private void updateCircleColorAndCount(int circlePosition, int taskCount, boolean isInactive) {
        String circleIdName = "streak_circle_" + circlePosition;
        // Views are found by composed id names such as streak_circle_3; the null checks skip any
        // position the layout lacks.
        int circleId = getResources().getIdentifier(circleIdName, "id", getActivity().getPackageName());
        View circle = result.findViewById(circleId);
        if (circle != null) {
            if (taskCount > 0) {
                // Filled orange - tasks completed
                circle.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fire_orange)));
            } else if (isInactive) {
                // Gray outline - past days with no tasks (allows 0 to be visible)
                GradientDrawable outlineDrawable = createOutlineCircle(getResources().getColor(R.color.streak_no_tasks_gray));
                // setBackground replaces the circle's drawable with the outline rather than
                // tinting the existing one.
                circle.setBackground(outlineDrawable);
            } else {
                // Completely gray - future/today with no tasks
                circle.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.streak_inactive_gray)));
            }
        }
        
        String countIdName = "streak_count_" + circlePosition;
        int countId = getResources().getIdentifier(countIdName, "id", getActivity().getPackageName());
        TextView countText = (TextView) result.findViewById(countId);
        if (countText != null) {
            if (taskCount > 0) {
                countText.setText(String.valueOf(taskCount));
                countText.setTextColor(getResources().getColor(android.R.color.white));
                countText.setVisibility(View.VISIBLE);
            } else if (isInactive) {
                // Show "0" on past days with no tasks
                countText.setText("0");
                countText.setTextColor(getResources().getColor(R.color.streak_inactive_gray));
                countText.setVisibility(View.VISIBLE);
            } else {
                // Still hide numbers for today/future with no tasks
                countText.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private GradientDrawable createOutlineCircle(int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.TRANSPARENT); // No fill
        drawable.setStroke(dpToPx(2), strokeColor); // 2dp stroke in the given color
        return drawable;
    }
    
    
    private void updateHighlighter(int circlePosition, boolean shouldShow) {
        // Highlight views are named streak_highlight_1 to streak_highlight_6; callers pass only
        // positions above 0.
        String highlightIdName = "streak_highlight_" + circlePosition;
        int highlightId = getResources().getIdentifier(highlightIdName, "id", getActivity().getPackageName());
        View highlight = result.findViewById(highlightId);
        if (highlight != null) {
            if (shouldShow) {
                // Orange highlighter - consecutive orange circles
                highlight.setVisibility(View.VISIBLE);
            } else {
                // Hidden highlighter - gap in streak or inactive days
                highlight.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    //Update Streak Info Box
    private void updateStreakInfoBox() {
        // Get streak status details
        int streakStatus = UserStatsStreak.getStreakStatus();
        // Status code and streak count are read synchronously from UserStatsStreak, not from the
        // cloud read in setStreakCount.
        int currentStreakCount = UserStatsStreak.getCurrentStreakFromSharedPrefs();
        
        // Find the info box views
        ImageView infoIcon = (ImageView) result.findViewById(R.id.streak_info_icon);
        TextView infoText = (TextView) result.findViewById(R.id.streak_info_text);
        LinearLayout infoBox = (LinearLayout) result.findViewById(R.id.streak_info_box);
        
        if (infoIcon == null || infoText == null || infoBox == null) {
            return; // Views not found, exit safely
        }
        
        // Set the message and styling based on streak status
        String message = getStreakInfoMessage(streakStatus, currentStreakCount);
        infoText.setText(message);
        
        // Set icon and color based on status
        int iconRes = getStreakInfoIcon(streakStatus);
        infoIcon.setImageResource(iconRes);
        
        int colorRes = getStreakInfoColor(streakStatus);
        infoIcon.setColorFilter(getResources().getColor(colorRes));
        
        // Update box styling to match icon color
        GradientDrawable boxDrawable = new GradientDrawable();
        boxDrawable.setShape(GradientDrawable.RECTANGLE);
        boxDrawable.setColor(Color.parseColor("#F5F5F5")); // Light gray background (neutral)
        // The border color follows the icon's color resource, resolved here to a color value.
        boxDrawable.setStroke(dpToPx(1), getResources().getColor(colorRes)); // 1dp stroke with icon color
        boxDrawable.setCornerRadius(dpToPx(8)); // Modern rounded corners
        
        infoBox.setBackground(boxDrawable);
    }
    
    private String getStreakInfoMessage(int status, int currentStreak) {
        switch (status) {
            case 1:
                // Status 1 has its own message for a one-day streak; longer streaks are formatted
                // into the extended message.
                if (currentStreak == 1) {
                    return getString(R.string.streak_info_first_day);
                } else {
                    return getString(R.string.streak_info_extended, currentStreak);
                }
            case 2:
                return getString(R.string.streak_info_needs_extension, currentStreak);
            case 3:
            // Statuses 3 and 4 share a message built from the previous streak's length, or a
            // start-new message when that length is 0.
            case 4:
                int lastStreakCount = UserStatsStreak.getLastStreakCount();
                if (lastStreakCount > 0) {
                    return getString(R.string.streak_info_broken, lastStreakCount);
                } else {
                    return getString(R.string.streak_info_start_new);
                }
            // Any other code, 0 included, shows the loading message.
            default:
                return getString(R.string.streak_info_loading);
        }
    }
    
    private int getStreakInfoIcon(int status) {
        switch (status) {
            // Statuses 2, 3 and unknown codes all get the fire icon; only 1 and 4 differ.
            case 1:
                return R.drawable.check_circle_24;
            case 2:
                return R.drawable.ic_fire;
            case 3:
                return R.drawable.ic_fire;
            case 4:
                return R.drawable.ic_refresh_white_24dp;
            default:
                return R.drawable.ic_fire; // Default to fire icon
        }
    }
    
    private int getStreakInfoColor(int status) {
        // Returns a color resource id, not a color; the caller resolves it with getColor.
        switch (status) {
            case 1:
                return R.color.accent_dark;
            case 2:
                return R.color.fire_orange;
            case 3:
            case 4:
                return R.color.accent;
            default:
                return R.color.fire_orange; // Default orange
        }
    }
    
    // Update challenge info box separately
    private void updateStreakChallengeInfoBox() {
        LinearLayout challengeBox = (LinearLayout) result.findViewById(R.id.streak_challenge_info_box);
        String challengeStatus = UserStatsStreak.getChallengeStatus();
        
        // Constant-first equals handles a null status, which hides the box.
        if ("in-progress".equals(challengeStatus)) {
            challengeBox.setVisibility(View.VISIBLE);
            
            UserStatsStreak.getChallengeStartDate();
            
            // Update challenge message
            TextView challengeText = (TextView) result.findViewById(R.id.streak_challenge_info_text);
            challengeText.setText("7-Day Streak Challenge in progress!");
            
            // Update icon color
            ImageView challengeIcon = (ImageView) result.findViewById(R.id.streak_challenge_info_icon);
            challengeIcon.setColorFilter(getResources().getColor(R.color.fire_orange));
            
            // Update box styling
            GradientDrawable challengeDrawable = new GradientDrawable();
            challengeDrawable.setShape(GradientDrawable.RECTANGLE);
            challengeDrawable.setColor(Color.parseColor("#F5F5F5"));
            challengeDrawable.setStroke(dpToPx(1), getResources().getColor(R.color.fire_orange));
            challengeDrawable.setCornerRadius(dpToPx(8));
            challengeBox.setBackground(challengeDrawable);
        } else {
            // GONE rather than INVISIBLE, so the hidden box takes no space in the layout.
            challengeBox.setVisibility(View.GONE);
        }
    }
    
}
