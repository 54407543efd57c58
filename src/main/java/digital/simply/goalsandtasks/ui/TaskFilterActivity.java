package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.ui.adapters.TaskFilterExpandableListAdapter;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that shows the task sort and filter options as expandable lists.
 */
public class TaskFilterActivity extends AppCompatActivity{

    final static String TAG = "TaskFilterActivity";

    /**
     * Upper bound of the open-ended "over 3 hours" duration bucket, in minutes: 60*41 = 2460.
     */
    final static int MAXDURATION = 60*41;

    ExpandableListView expListViewSort;
    ExpandableListView expListViewFilter;
    TaskFilterExpandableListAdapter listAdapterFilter;
    TaskFilterExpandableListAdapter listAdapterSort;
    List<String> listDataHeaderFilter;
    List<Integer> listDataHeaderFilterIds;
    List<String> listDataHeaderSort;
    HashMap<String, List<List<String>>> listDataChildFilter;
    HashMap<String, List<List<String>>> listDataChildSort;

    /**
     * Maps a duration label's string id to {low, high} minutes. SparseArray keeps entries sorted
     * by key, so index order follows the resource ids rather than the order of append. Both the
     * child list and the min/max lookup walk by index, so they stay aligned.
     */
    SparseArray<int[]> durationDataMap = new SparseArray<>();
    int[] scheduleDataMap;

    public int userSortSelection;
    public SparseIntArray sortByOptions = new SparseIntArray();

    public static final String CHECKED = "checked";
    public static final String UNCHECKED = "unchecked";

    /**
     **************************** INITIALIZATION ****************************
     **/

    // Called when the activity is first created. This is where you should do all of your normal static set up: create views, bind data to lists, and so on.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEventOpenedTasksFilterView();
        setContentView(R.layout.activity_task_filter);
        showActionBar();
        expListViewSort = findViewById(R.id.lvExpSort);
        expListViewFilter = findViewById(R.id.lvExpFilter);

        // map of the 4 different duration filters with the first value = low and second value = high
        durationDataMap.append(R.string.d0to20min,new int[]{0,20});
        durationDataMap.append(R.string.d20to60min,new int[]{20,60});
        durationDataMap.append(R.string.d1to3hrs,new int[]{60,180});
        durationDataMap.append(R.string.d3OverHrs,new int[]{180,MAXDURATION});

        scheduleDataMap = new int[]{
                R.string.sched_current,
                R.string.sched_past_due,
                R.string.sched_future
        };

        // create the lists of filter options
        prepareListDataFiltering();
        prepareListDataSorting();

        // A stored selection of 0 means none was saved yet, so sorting by status is the default.
        int savedSortSelection = ((GoalsAndTasksApp)getApplication()).getUserSortSelectionHolder();
        if(savedSortSelection!=0)
            userSortSelection = savedSortSelection;
        else if(savedSortSelection == 0)
            userSortSelection = R.id.lblListItem;

        // define what each of the sort by options do
        sortByOptions.put(R.id.lblListItem, R.string.sby_status);
        sortByOptions.put(R.id.taskSortByGoalRadio, R.string.sby_goal);
        sortByOptions.put(R.id.taskSortByDurationRadio, R.string.sby_duration);
        sortByOptions.put(R.id.taskSortByScheduleRadio, R.string.sby_schedule);

        // create a new adapter that holds the 2 expandable lists
        listAdapterFilter = new TaskFilterExpandableListAdapter(this,
                listDataHeaderFilter, listDataChildFilter,R.layout.row_tasks_filter_list_parent,R.layout.row_tasks_filter_list_child_checkbox);
        listAdapterSort = new TaskFilterExpandableListAdapter(this,
                listDataHeaderSort, listDataChildSort,R.layout.row_tasks_filter_list_top,R.layout.row_tasks_filter_list_child_radio);

        // set the adapter to the list view so data displays
        expListViewFilter.setAdapter(listAdapterFilter);
        expListViewSort.setAdapter(listAdapterSort);

        expListViewFilter.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Log.d(TAG, "onChildClick for Filter called");

                // Each child row is [label, CHECKED or UNCHECKED]. The row is changed in place, so
                // the map saved in doneHandler keeps these choices.
                List<String> holder = listDataChildFilter.get(listDataHeaderFilter.get(groupPosition))
                        .get(childPosition);

                final CheckBox c = v.findViewById(R.id.checkboxFilter);
                if(c!=null) {
                    c.toggle();

                    if(c.isChecked()) {
                        holder.set(1, CHECKED);
                    }
                    if(!c.isChecked()) {
                        holder.set(1, UNCHECKED);
                    }
                }

                // Returning false leaves the click unconsumed, so default list handling still
                // runs.
                return false;
            }
        });




        // set up so this can be the active activity
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        app.setCurrentActivity(this);
    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        if (view.getId() == R.id.lblListItem) {
            // Selection only changes when the button becomes checked. Unchecked events leave the
            // previous choice.
            if (checked)
                userSortSelection = R.id.lblListItem;
        } else if (view.getId() == R.id.taskSortByGoalRadio) {
            if (checked)
                userSortSelection = R.id.taskSortByGoalRadio;
        } else if (view.getId() == R.id.taskSortByDurationRadio) {
            if (checked)
                userSortSelection = R.id.taskSortByDurationRadio;
        } else if (view.getId() == R.id.taskSortByScheduleRadio) {
            if (checked)
                userSortSelection = R.id.taskSortByScheduleRadio;
        }
    }

    public void selectAllHandler(View view) {
    }

    public void selectNoneHandler(View view) {
    }

    @Override
    public void onContentChanged(){
        super.onContentChanged();
        Log.d(TAG,"onContentChanged called");
    }

    /**
     * Header order here fixes the indexes 0 to 3 (status, goal, duration, schedule) used
     * throughout the rest of this class.
     */
    private void prepareListDataFiltering() {
        listDataHeaderFilterIds = new ArrayList<>();
        listDataHeaderFilter = new ArrayList<>();
        listDataHeaderFilterIds.add(R.string.fby_status);
        listDataHeaderFilterIds.add(R.string.fby_goal);
        listDataHeaderFilterIds.add(R.string.fby_duration);
        listDataHeaderFilterIds.add(R.string.fby_schedule);

        // convert string ids into strings
        for (int id : listDataHeaderFilterIds) {
            listDataHeaderFilter.add(getString(id));
        }

        HashMap<String,List<List<String>>> savedFilterState = ((GoalsAndTasksApp)getApplication()).getListDataChildFilterHolder();

        // A filter state kept from an earlier visit is reused, so earlier selections reappear.
        // Otherwise every option starts checked. The goals are always the present ones.
        if(savedFilterState!=null)
            listDataChildFilter = savedFilterState;

        if(savedFilterState == null) {
            listDataChildFilter = new HashMap<>();

            // add all the status types
            List<List<String>> statusList = new ArrayList<>();
            for (StatusGT s : ((GoalsAndTasksApp) getApplication()).getStatusList()) {
                List<String> optionRow = new ArrayList<>();
                optionRow.add(s.getName());
                optionRow.add(CHECKED);
                statusList.add(optionRow);
            }

            // add all the 4 different duration options
            List<List<String>> durationList = new ArrayList<>();
            for (int i = 0; i < durationDataMap.size(); i++) {
                List<String> optionRow = new ArrayList<>();
                optionRow.add(getString(durationDataMap.keyAt(i)));
                optionRow.add(CHECKED);
                durationList.add(optionRow);
            }


            // add all the 3 different scheduling options
            List<List<String>> scheduleList = new ArrayList<>();
            for (int i = 0; i < scheduleDataMap.length; i++) {
                List<String> optionRow = new ArrayList<>();
                optionRow.add(getString(scheduleDataMap[i]));
                optionRow.add(CHECKED);
                scheduleList.add(optionRow);
            }

            // Keys are the localized header strings, so lookups must go through
            // listDataHeaderFilter.
            listDataChildFilter.put(listDataHeaderFilter.get(0), statusList); // Header, Child Data
            listDataChildFilter.put(listDataHeaderFilter.get(2), durationList);
            listDataChildFilter.put(listDataHeaderFilter.get(3), scheduleList);
        }

        // add all the goals, each with its tick kept by name, a new one checked
        List<List<String>> goalList = new ArrayList<>();
        for (Goal g : ((GoalsAndTasksApp) getApplication()).getGoalsList()) {
            List<String> optionRow = new ArrayList<>();
            optionRow.add(g.getName());
            optionRow.add(CHECKED);
            if (savedFilterState != null) {
                for (List<String> kept : savedFilterState.get(listDataHeaderFilter.get(1))) {
                    if (kept.get(0).equals(g.getName())) optionRow.set(1, kept.get(1));
                }
            }
            goalList.add(optionRow);
        }
        listDataChildFilter.put(listDataHeaderFilter.get(1), goalList);
    }

    /**
     * The sort list has a single header with one status row. Its second element is empty because
     * sort rows carry no checked state.
     */
    private void prepareListDataSorting() {
        listDataHeaderSort = new ArrayList<>();
        listDataChildSort = new HashMap<>();

        // add top row
        listDataHeaderSort.add(getString(R.string.sort));

        // add option for status
        List<String> statusList = new ArrayList<>();
        statusList.add(getString(R.string.sby_status));
        statusList.add("");

        List<List<String>> fullList = new ArrayList<>();
        fullList.add(statusList);

        listDataChildSort.put(listDataHeaderSort.get(0), fullList);
    }

    /**
     * respond to user menu interactions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected called");
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_save_filter) {
            Log.i(TAG, "SAVE clicked in Filter");
            doneHandler();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            navigateToFragmentThatOpenedMe();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * setup the action toolbar at the top of the screen, enabling back/up with a close icon
     */
    private void showActionBar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // Up shows a close icon. It returns to the tasks screen without saving the filter.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * CLEAR_TOP returns to an existing MainActivity and drops any screens above it, opening the
     * tasks section.
     */
    protected void navigateToFragmentThatOpenedMe() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("top_level_action", MainActivity.TASKS);
        startActivity(intent);
    }


    /**
     **************************** REFRESHING ALL TASKS ****************************
     **/

    public void doneHandler() {
        Log.i(TAG,"doneHandler called");

        // These three values are handed to the tasks screen, which queries with them.
        List<Integer> itemsToChange = assemblefilterFieldStringIds(); // e.g. fby_goal; fby_status
        List<List<String>> filterVals = assembleListOfFilterValues(); // e.g. [coding, physical]; [action, waiting, done]
        int sortField = getSelectedSortField(); // e.g. goal

        // stores current filter status to re-display if a user chooses to use filter again
        ((GoalsAndTasksApp) getApplication()).setListDataChildFilterHolder(listDataChildFilter);
        ((GoalsAndTasksApp) getApplication()).setUserSortSelectionHolder(userSortSelection);

        Log.i(TAG, "doneHandler called with sort string " + getString(sortField));
        Log.i(TAG,"doneHandler called with filter "+getString(sortField));

        // return to the tasks view
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("top_level_action", "tasks");
        intent.putIntegerArrayListExtra(TaskListFragment.ARG_FILTER_FIELDS, new ArrayList<>(itemsToChange));
        intent.putExtra(TaskListFragment.ARG_FILTER_VALUES, new ArrayList<>(filterVals));
        intent.putExtra(TaskListFragment.ARG_SORT_FIELD, sortField);
        startActivity(intent);
    }

    private int getSelectedSortField() {
        return sortByOptions.get(userSortSelection);
    }

    private List<List<String>> assembleListOfFilterValues(){
        List<List<String>> rows = new ArrayList<>();
        // Relies on the map holding exactly one entry per header id, in the same order as
        // listDataHeaderFilterIds.
        for(int i = 0;i<listDataChildFilter.size();i++){
            rows.add(getSelectedFilterFieldHelper(listDataHeaderFilterIds.get(i)));
        }
        return rows;
    }

    /**
     * Returns the checked labels for status and goal, the checked schedule string ids as decimal
     * text, or a [low, high] pair per checked bucket for duration.
     */
    private List<String> getSelectedFilterFieldHelper(int HeaderStringID){
        List<String> row = new ArrayList<>();

        // check if doing duration since special case values make this harder
        if(HeaderStringID == R.string.fby_duration){

            List<List<String>> partialList = listDataChildFilter.get(listDataHeaderFilter.get(2));//duration

            // Each checked duration bucket adds its own low and high, so unchecked buckets stay out
            // and with nothing checked no task matches.
            for(int i=0;i<partialList.size();i++){
                if(partialList.get(i).get(1)==CHECKED) {
                    row.add(Integer.toString(durationDataMap.valueAt(i)[0]));
                    row.add(Integer.toString(durationDataMap.valueAt(i)[1]));
                }
            }
        }else {

            List<List<String>> partialList = null;

            // first get the list that matches the correct attribute
            if (HeaderStringID == R.string.fby_goal) {
                partialList = listDataChildFilter.get(listDataHeaderFilter.get(1));//goal
                for(int i =0;i<partialList.size();i++){
                    if(partialList.get(i).get(1)==CHECKED) {
                        row.add(partialList.get(i).get(0));
                    }
                }
            } else if (HeaderStringID == R.string.fby_status) {
                partialList = listDataChildFilter.get(listDataHeaderFilter.get(0));//status
                for(int i =0;i<partialList.size();i++){
                    if(partialList.get(i).get(1)==CHECKED) {
                        row.add(partialList.get(i).get(0));
                    }
                }

            } else if (HeaderStringID == R.string.fby_schedule) {
                partialList = listDataChildFilter.get(listDataHeaderFilter.get(3));//schedule
                for(int i =0;i<partialList.size();i++){
                    if(partialList.get(i).get(1)==CHECKED) {
                        // Emits the schedule option's resource id rather than its label.
                        row.add(Integer.toString(scheduleDataMap[i]));
                    }
                }
            }
        }// end if(HeaderStringID == R.string.fby_duration)
        return row;
    }

    // returns list of string ids e.g. fby_status; fby_goal
    private List<Integer> assemblefilterFieldStringIds(){
        return this.listDataHeaderFilterIds;
    }
}
