/*
 * Shows the app's goals in a list whose header holds a pie chart of weekly hours per goal and a
 * button that opens GoalIdealWeekActivity. onCreate takes the goals list from the application and
 * builds the adapter; onViewCreated adds the header and then the adapter; each onResume reloads
 * the list and rebuilds the chart from it. A tapped row's id goes to the host activity through
 * Callbacks, which onAttach requires, and the tapped position survives recreation under
 * STATE_ACTIVATED_POSITION. The floating button opens GoalNewActivity.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.ui.adapters.GoalArrayAdapter;

import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * A list fragment representing a list of Goals, with a pie chart header.
 * List items can be given an 'activated' state upon selection.
 * <p />
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class GoalListFragment extends ListFragment {

    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    static final String TAG = "GoalListFragment";
    /**
     * Package-visible adapter over the goals; onResume and updateGoals push fresh lists into it.
     */
    GoalArrayAdapter adapter;
    private DatabaseReference goalListRef;

    /**
     * The list last fetched in onCreate or onResume; createChart and setUpChartData read this
     * field.
     */
    private List<Goal> goalsList;
    private View headerView;
    /**
     * Set in onViewCreated and null before that, which refreshChart checks.
     */
    private LinearLayout chartContainer;

    /**
     * Series and renderer are kept across refreshes and emptied by refreshChart, so each rebuild
     * starts with no slices.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();
    private GraphicalView mChartView;
    /**
     * Written by createChart and read in the chart click handler to choose between a name-only and
     * a name-with-hours message.
     */
    private boolean usingEqualDistribution = false;


    /**
     * A dummy implementation of the {@link Callbacks} interface that only logs.
     * Used when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onGoalItemSelected(String id) {
            Log.i(TAG,"onItemSelected with id "+id);
        }
    };

    /**
     * Removed from goalListRef in onDestroy when that reference is set.
     */
    private ChildEventListener mActiveListRefListener;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Empty public constructor, which the framework uses to recreate the fragment.
     */
    public GoalListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads getActivity(), which is attached by the time onCreate runs.
        goalsList = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalsList();
        adapter = new GoalArrayAdapter(getActivity(), R.layout.row_goal , goalsList);
        Log.i(TAG, "on create called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.title_goal_list));
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_goal_list, container, false);

        CoordinatorLayout layout = (CoordinatorLayout) v.findViewById(R.id.layout_goals);
        layout.setBackground(Theme.getBackground(getActivity()));

        //FAB on click event
        setUpFAB(v);
        return v;
    }

    public void onResume(){
        super.onResume();
        Log.i(TAG, "Called onResume");
        // Reloads on every resume, so changes made on other screens show up when this one returns,
        // in both the rows and the chart.
        goalsList = ((GoalsAndTasksApp) getActivity().getApplication()).refreshGoalsList();
        adapter.updateGoals(goalsList);
        refreshChart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflate and add chart header
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_goal_list, getListView(), false);
        // The chart is placed inside this container; refreshChart skips its work while it is still
        // null.
        chartContainer = headerView.findViewById(R.id.goal_list_chart_container);

        // Budget time button
        Button budgetButton = headerView.findViewById(R.id.button_budget_time);
        budgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the ideal week budget screen
                Intent intent = new Intent(getActivity(), GoalIdealWeekActivity.class);
                startActivity(intent);
            }
        });

        // The header is added before setListAdapter, which older platform versions require; it
        // also shifts every goal row's position by the header count.
        getListView().addHeaderView(headerView);
        setListAdapter(adapter);
        // The ListView's own state isn't saved; the activated row is restored only through
        // STATE_ACTIVATED_POSITION below.
        getListView().setSaveEnabled(false);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // here is where we set up our options menu in the tool bar. (Done via menu.inflate)

        MenuInflater inflaterMenu = getActivity().getMenuInflater();
        inflaterMenu.inflate(R.menu.goal_list, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Unregister database listener
        if(goalListRef != null) {
            goalListRef.removeEventListener(mActiveListRefListener);
        }
    }

    /**
     * Updates goals based on the database.
     */
    public void updateGoals() {
        // Uses the static application context instead of getActivity() and refreshes the rows
        // only; the chart and the goalsList field stay as they were until the next onResume.
        List<Goal> goalsList = ((GoalsAndTasksApp) GoalsAndTasksApp.context).refreshGoalsList();
        adapter.updateGoals(goalsList);
        Log.i(TAG, "Goal List updated");
    }

    private void setUpFAB(View v) {
        FloatingActionButton fabNewGoal = (FloatingActionButton) v.findViewById(R.id.fabNewGoal);
        // The button is tinted with the goal accent color taken from the application.
        int accentColor = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalAccentColor();
        fabNewGoal.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        fabNewGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewGoal();
            }
        });
    }

    public void openNewGoal() {
        Intent intent = new Intent(getActivity(), GoalNewActivity.class);
        intent.putExtra("top_level_action", MainActivity.GOALS);
        startActivity(intent);
    }

    /* ─── Pie Chart Methods ─── */

    private void refreshChart() {
        // Before onViewCreated there is no container to draw into, so the rebuild is skipped.
        if (chartContainer == null) return;
        // Both series and renderer are fields, so without clearing them each resume would add a
        // second set of slices.
        mSeries.clear();
        mRenderer.removeAllRenderers();
        mChartView = null;
        chartContainer.removeAllViews();
        createChart();
    }

    private void createChart() {
        // With no goals the container stays empty, as refreshChart has already cleared it.
        if (goalsList == null || goalsList.isEmpty()) {
            Log.w(TAG, "No goals to display in chart");
            return;
        }

        // If no goal has hours above zero, every goal gets value 1, so three goals with no hours
        // show as three equal thirds.
        boolean hasAnyHours = false;
        for (Goal goal : goalsList) {
            if (goal.getHoursPerWeek() > 0) { hasAnyHours = true; break; }
        }
        usingEqualDistribution = !hasAnyHours;

        setUpChartData(usingEqualDistribution);
        styleChart();

        mChartView = ChartFactory.getPieChartView(getActivity(), mSeries, mRenderer);
        chartContainer.addView(mChartView);
        addChartClickListener();
    }

    private void setUpChartData(boolean useEqualValues) {
        // Goals with zero hours are left out, and one renderer is added per slice in the same
        // branch, so slice i takes renderer i's color. With goals A at 10 h, B at 0 h and C at 5
        // h, the chart has two slices, and series index 1 is C, not goalsList index 1.
        for (Goal goal : goalsList) {
            String name = goal.getName();
            double value = useEqualValues ? 1.0 : goal.getHoursPerWeek();
            int color = goal.getColor();
            if (value > 0) {
                mSeries.add(name, value);
                SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                r.setColor(color);
                mRenderer.addSeriesRenderer(r);
            }
        }
    }

    private void styleChart() {
        // Converted from dp and rounded by the int dpToPx below, so labels keep their size across
        // screen densities.
        float labelSize = dpToPx(18);
        mRenderer.setLabelsTextSize(labelSize);
        int textColor = getResources().getColor(android.R.color.white);
        mRenderer.setLabelsColor(textColor);
        mRenderer.setShowLegend(false);
        mRenderer.setLegendTextSize(40);
        mRenderer.setMargins(new int[]{20, 30, 15, 30});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setStartAngle(90);
        mRenderer.setPanEnabled(false);
        // Click support plus a selectable buffer of 10 lets getCurrentSeriesAndPoint find the
        // slice under a tap.
        mRenderer.setClickEnabled(true);
        mRenderer.setSelectableBuffer(10);
        // A transparent background is applied so the list background shows through the chart.
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    private void addChartClickListener() {
        mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the tap missed every slice, and then nothing is shown.
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    // The name comes from the series, not from goalsList, because skipped
                    // zero-hour goals make the two indexes differ.
                    String goalName = mSeries.getCategory(seriesSelection.getPointIndex());
                    String message;
                    Snackbar snackbar;
                    // In equal mode every value is 1, so only the name is shown.
                    if (usingEqualDistribution) {
                        snackbar = Snackbar.make(chartContainer, goalName, Snackbar.LENGTH_SHORT);
                    } else {
                        double hours = seriesSelection.getValue();
                        String hoursStr;
                        // Whole numbers print with no decimals, one-decimal values with one,
                        // others with two: 5.0 gives "5", 2.5 gives "2.5" since 25 % 1 is 0, and
                        // 2.25 gives "2.25".
                        if (hours % 1.0 < 0.01) hoursStr = String.valueOf((int) hours);
                        else if ((10 * hours) % 1.0 < 0.01) hoursStr = String.format(Locale.getDefault(), "%.1f", hours);
                        else hoursStr = String.format(Locale.getDefault(), "%.2f", hours);
                        message = goalName + ": " + hoursStr + " " + getString(R.string.hrs_per_wk);
                        snackbar = Snackbar.make(chartContainer, message, Snackbar.LENGTH_SHORT);
                    }
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Rounds to the nearest whole pixel, so 18 dp at a density of 1.5 gives 27.
     */
    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Thrown at attach time, so a host without Callbacks fails at once rather than on the
            // first row tap.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Positions below the header count belong to the chart header; taps there are ignored and
        // leave mActivatedPosition unchanged.
        if (position < listView.getHeaderViewsCount()) {
            return;
        }

        // The row's item id is passed to the host as a decimal string.
        mCallbacks.onGoalItemSelected(Long.toString(id));
        // Stores the list position with the header included, the same form setActivatedPosition
        // and setItemChecked take; under one header the first goal is position 1.
        mActivatedPosition = position;

        Log.i(TAG,"onListItemClick called with ID "+ Long.toString(id)+" and position "+Integer.toString(position));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no row was tapped, so onViewCreated's containsKey check skips
        // restoring.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);

        // Clicks the first goal when nothing has been activated yet.
        if (activateOnItemClick && mActivatedPosition == ListView.INVALID_POSITION) {
            // The header views come first, so the first goal sits right after them.
            int firstGoal = getListView().getHeaderViewsCount();
            // getCount includes the header, so with one header and no goals the count is 1 and
            // nothing is clicked.
            if (getListView().getCount() > firstGoal) {
                // performItemClick goes through onListItemClick, which notifies the host and
                // records mActivatedPosition.
                getListView().performItemClick(getListView(), firstGoal, getListView().getItemIdAtPosition(firstGoal));
            }
        }
    }

    private void setActivatedPosition(int position) {
        // For INVALID_POSITION the row recorded before is unchecked; otherwise the given row is
        // checked, and in both cases the field then follows the new position.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {

        /**
         * Called when a goal list item is selected.
         */
        void onGoalItemSelected(String goalId);
    }
}
