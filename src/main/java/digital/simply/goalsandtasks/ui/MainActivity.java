/*
 * Runs the app's main screen: a navigation drawer switches one content container between the
 * overview, goals, tasks, planner, alerts, settings, theme, account and about sections, and the
 * activity also handles callbacks from the goal and task lists and from the status and schedule
 * dialogs. The starting section comes from the TOP_LEVEL_ACTION intent extra, or else from the
 * application's default section. Each show method stores its section key in horizonActivityStr,
 * which also serves as the fragment tag and is passed to dialogs and restart intents. Sections use
 * both framework and support fragments, so each swap first clears whatever the other fragment
 * manager holds in the container. A stack of drawer menu ids drives the back key, and bulk task
 * edits save their changes, then finish and restart the activity on the same section so it
 * reloads.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDayDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleMonthDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleTimeDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleWeekDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleYearDialog;
import digital.simply.goalsandtasks.ui.components.TaskStatusDialog;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.ScheduleDialogHandler;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.Arrays;
import java.util.Stack;

/**
 * Most of the listener interfaces it implements are routed to ScheduleDialogHandler or to the
 * application object; onItemSelected, onNothingSelected and the two negative-click callbacks are
 * empty.
 */
public class MainActivity extends AppCompatActivity
                            implements GoalListFragment.Callbacks,
                            TaskListFragmentType.Callbacks,
                            AdapterView.OnItemSelectedListener,
                            NavigationView.OnNavigationItemSelectedListener,
                            TaskScheduleDialog.ScheduleDialogListener,
                            TaskScheduleTimeDialog.ScheduleDialogListener,
                            TaskScheduleDayDialog.ScheduleDialogListener,
                            TaskScheduleWeekDialog.ScheduleDialogListener,
                            TaskScheduleYearDialog.ScheduleDialogListener,
                            TaskScheduleMonthDialog.ScheduleDialogListener,
                            TaskStatusDialog.StatusDialogListener {

    /**
     * A single-method callback that MainActivity declares but does not implement itself.
     */
    public interface NavigateBack {
        public void navigateToFragmentThatOpenedMe();
    }

    static final String TAG = "MainActivity";
    /**
     * Intent extra key holding a section name. onCreate reads it, and it is written when the
     * activity restarts itself or opens TaskEditActivity, so the next screen knows which section
     * to return to.
     */
    public static final String TOP_LEVEL_ACTION = "top_level_action";

    static String ALERTS = "alerts";
    public static String OVERVIEW = "overview";
    static String GOALS = "goals";
    static String TASKS = "tasks";
    static String PLANNER = "planner";
    static String SETTINGS = "settings";
    static String THEME = "theme";
    static String ACCOUNT = "account";
    static String ABOUT = "about";
    /**
     * The section that goToFragmentWithMenuID falls back to when it gets a menu id it does not
     * recognise.
     */
    static String DEFAULT_VIEW = PLANNER;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout = null;
    /**
     * Key of the section being shown. Every show method sets it before its fragment transaction,
     * because it becomes the fragment's tag; the OVERVIEW tag lookups in the chart handlers depend
     * on this.
     */
    private String horizonActivityStr = "";
    /**
     * Section fragments are created on first show and reused afterwards. Null means that section
     * has not been opened yet, which is why updateUIDataChange and the planner helpers check for
     * null first.
     */
    private OverviewFragment overviewLayout = null;
    private GoalListFragment goalLayout = null;
    private TaskListFragment taskLayout = null;
    private PlannerMainFragment plannerLayout = null;
    private AlertFragment alertLayout = null;
    private SettingsFragment settingsLayout = null;
    private ThemeFragment themeLayout = null;
    private AccountFragment accountLayout = null;
    private AboutFragment aboutLayout = null;
    /**
     * Drawer menu ids in the order they were visited. onCreate seeds the bottom entry,
     * onNavigationItemSelected pushes, and onBackPressed pops and then re-shows the new top
     * without pushing again.
     */
    private Stack<Integer> backStack = new Stack<>();
    /**
     * True only after goalMasterDetailSetup finds a goal_detail_container in the layout;
     * onGoalItemSelected uses it to choose between an inline detail fragment and a separate
     * activity.
     */
    private boolean mTwoPane;
    /**
     * Planner granularity. Null until the first showPlanner() call reads the application default,
     * and kept after that.
     */
    String scheduleGranularity = null;

    Toolbar toolbar;
    NavigationView navigationView;
    SharedPreferences sp;

    /** A reference to the Firebase */
    DatabaseReference mFirebaseRef;

    /** Data from the authenticated user */
    protected String mEncodedEmail;
    protected String mProvider;

    protected GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called");

        Log.e(TAG, "User ID: " + User.getCurrentUserID(this));

        Log.e(TAG, "Firebase User Key: " + User.getCurrentUserKey(this));

        setContentView(R.layout.activity_main);

        // RETRIEVE THE TOP LEVEL ACTION FROM AN INTENT
        Intent mainActivityIntent = getIntent();
        // getStringExtra returns null when the extra is missing, so the next check handles both a
        // missing extra and an empty value.
        horizonActivityStr = mainActivityIntent.getStringExtra(TOP_LEVEL_ACTION);

        if (horizonActivityStr == null || horizonActivityStr.equals("")) {
            // then set to default view from preferences
            GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
            // Launches without an explicit section open the section chosen in the application's
            // settings.
            horizonActivityStr = gt.getDefaultSection();
        }

        // Content is placed before the back stack is seeded. The section that opened first is the
        // bottom entry; a key that names no other section seeds the planner.
        populateContent(horizonActivityStr);
        // Example: "tasks" is at index 2, so R.id.task_menu_item is pushed. "planner" is not in
        // this list, so indexOf gives -1 and R.id.schedule_menu_item is pushed.
        int first = Arrays.asList(OVERVIEW, GOALS, TASKS, ALERTS, SETTINGS, THEME, ACCOUNT, ABOUT)
                .indexOf(horizonActivityStr);
        backStack.push(first < 0 ? R.id.schedule_menu_item : new int[]{R.id.overview_menu_item,
                R.id.goal_menu_item, R.id.task_menu_item, R.id.alert_menu_item, R.id.settings_menu_item,
                R.id.theme_menu_item, R.id.account_menu_item, R.id.about_menu_item}[first]);

        // SET UP TOOLBAR
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Up navigation is turned off; the drawer toggle built in createDrawerMenu supplies the
        // toolbar's navigation button.
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(false);

        Utils.colorStatusBar(Utils.colorHexToInt("#212121"), this);
        // This must run after the toolbar field is assigned, because the drawer toggle is bound to
        // that toolbar.
        createDrawerMenu();

        GoalsAndTasksApp globalVars = (GoalsAndTasksApp)getApplication();
        // Registers this instance with the application object as the current activity.
        globalVars.setCurrentActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration theNewConfig ) {
        // Only delegates. When the activity is recreated instead, populateContent's
        // empty-container check keeps restored fragments from being added a second time.
        super.onConfigurationChanged(theNewConfig);

    }

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    /**
     * Reloads everything by finishing and relaunching with the same intent, so the same
     * TOP_LEVEL_ACTION section opens again.
     */
    public void dataHasChanged() {
        this.finish();
        startActivity(this.getIntent());
    }

    @Override
    public void onBackPressed() {
        // The bottom entry is never popped. With one entry left, the press does nothing, and
        // because super is not called the activity stays open. Example: stack [schedule, goals]
        // pops goals, then peek gives schedule and showPlanner runs.
        if (backStack.size() > 1){
            backStack.pop();
            goToFragmentWithMenuID(backStack.peek());
        }
    }

    // region UI Setup
    private void createDrawerMenu() {
        // CREATE SIDEBAR DRAWER MENU
        drawerLayout = (DrawerLayout)findViewById(R.id.activity_drawer_layout);

        // Styling is applied before the view is stored in navigationView; both calls look up the
        // same drawer_menu view.
        Theme.styleDrawerMenu((NavigationView)findViewById(R.id.drawer_menu));

        // SETUP SIDE DRAWER
        navigationView = (NavigationView)findViewById(R.id.drawer_menu);
        // Drawer taps are handled by onNavigationItemSelected in this class.
        navigationView.setNavigationItemSelectedListener( this);
        setUpDrawerFooter();

        // The two overrides only call super; the toggle connects the drawer to the toolbar's
        // navigation button.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // syncState makes the toggle icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        // SET UP ALERT BADGE
        int alertCount = AlertFragment.getActiveCount(this);
        // The badge is styled only when there are active alerts. With a count of zero, the alert
        // item's action view is left as it is.
        if (alertCount > 0) {
            MenuItem alertMenuItem = navigationView.getMenu().findItem(R.id.alert_menu_item);
            // This cast relies on the alert menu item's action view being a TextView.
            TextView alertCounter = (TextView) alertMenuItem.getActionView();
            alertCounter.setBackground(getResources().getDrawable(R.drawable.badge_alert));
            alertCounter.setGravity(Gravity.CENTER);
            alertCounter.setTypeface(null, Typeface.BOLD);
            alertCounter.setTextColor(0xFFFFFFFF);
            alertCounter.setText(Integer.toString(alertCount));
        }

        // PUT HOME DISPLAY WHERE USER INDICATED PREFERENCE
        // IN APPLICATION SETTINGS
        GoalsAndTasksApp gt = (GoalsAndTasksApp ) getApplication();
        String defaultSection = gt.getDefaultSection();
        ImageView circle;
        // Only overview and tasks have their own marker. Any other default section, the planner
        // included, marks the schedule item.
        if (defaultSection.equals(OVERVIEW)) {
            circle = (ImageView) navigationView.getMenu().findItem(R.id.overview_menu_item).getActionView();
        } else if (defaultSection.equals(TASKS)) {
            circle = (ImageView) navigationView.getMenu().findItem(R.id.task_menu_item).getActionView();
        } else {
            circle = (ImageView) navigationView.getMenu().findItem(R.id.schedule_menu_item).getActionView();
        }
        Drawable background = getResources().getDrawable(R.drawable.badge_home);
        int accentColor = Theme.getAccentColor(this);
        // SRC_IN keeps the badge's shape and fills it with the theme accent colour.
        background.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        circle.setBackground(background);

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Log.i(TAG, "called: onNavigationItemSelected");
        // The section is shown before its id is pushed, so the stack top always matches what is on
        // screen. Choosing the same item twice pushes a duplicate entry.
        menuItem.setChecked(true);
        Integer menuItemID = menuItem.getItemId();
        goToFragmentWithMenuID(menuItemID);
        drawerLayout.closeDrawer(Gravity.START);
        backStack.push(menuItemID);
        return true;
    }

    /**
     * Shows the section for a menu id without changing backStack; onBackPressed relies on this
     * when it re-shows the entry under the one it popped.
     */
    private void goToFragmentWithMenuID(Integer menuItemID) {

        if (menuItemID == R.id.overview_menu_item ) {
            showOverview();
        } else if (menuItemID == R.id.goal_menu_item) {
            showGoals();
        } else if (menuItemID == R.id.task_menu_item) {
            showTasks();
        } else if (menuItemID == R.id.schedule_menu_item) {
            showPlanner();
        } else if (menuItemID == R.id.alert_menu_item) {
            showAlerts();
        } else if (menuItemID == R.id.settings_menu_item) {
            showSettings();
        } else if (menuItemID == R.id.theme_menu_item) {
            showTheme();
        } else if (menuItemID == R.id.account_menu_item) {
            showAccount();
        } else if (menuItemID == R.id.about_menu_item) {
            showAbout();
        } else {
            // populateContent only places a fragment when the container is empty, so this fallback
            // can leave the current section on screen.
            horizonActivityStr = DEFAULT_VIEW;
            populateContent(horizonActivityStr);
            Log.e(TAG, "landed in ELSE in onItemClick");
        }

        // Checks the drawer item here as well, so a back press also moves the highlight.
        navigationView.getMenu().findItem(menuItemID).setChecked(true);

    }
    /**
     * Maps a section key to its show method. Keys are compared with equals against distinct
     * constants, so at most one branch runs.
     */
    private void populateContent(String mainActString) {
        // if statement prevents us from repopulating the fragments upon rotation.

        if (getFragmentManager().findFragmentById(R.id.main_activity_content) == null &&
                getSupportFragmentManager().findFragmentById(R.id.main_activity_content) == null) {
            if (mainActString != null) {
                Log.i(TAG, "populateContent method: mainActString is not null, it's " +
                        mainActString);
                if (mainActString.equals(OVERVIEW)){
                    showOverview();
                }
                if (mainActString.equals(GOALS)) {
                    showGoals();
                }
                if (mainActString.equals(TASKS)) {
                    showTasks();
                }
                if (mainActString.equals(PLANNER)) {
                    showPlanner();
                }
                if (mainActString.equals(ALERTS)) {
                    showAlerts();
                }
                if (mainActString.equals(SETTINGS)) {
                    showSettings();
                }
                if (mainActString.equals(THEME)) {
                    showTheme();
                }
                if (mainActString.equals(ABOUT)) {
                    showAbout();
                }
                if (mainActString.equals(ACCOUNT)) {
                    showAccount();
                }
            } else {
                // A null key opens the planner.
                Log.i(TAG, "populateContent method: mainActString is null");
                showPlanner();
            }
        }
    }
    private void showOverview() {
        Log.i(TAG, "called showOverview");

        // Set before replaceContentHolder, which uses this value as the fragment tag.
        horizonActivityStr = OVERVIEW;
        if (overviewLayout == null) {
            overviewLayout = new OverviewFragment();
        }
        Analytics.logEventOpenedOverviewSectionView();
        replaceContentHolder(overviewLayout);
    }

    private void showGoals() {
        Log.i(TAG, "called showGoals");

        horizonActivityStr = GOALS;
        if (goalLayout == null) {
            goalLayout = new GoalListFragment();
        }
        Analytics.logEventOpenedGoalsSectionView();
        replaceContentHolder(goalLayout);
    }

    private void showTasks() {
        Log.i(TAG, "called showTasks");

        horizonActivityStr = TASKS;
        if (taskLayout == null) {
            taskLayout = new TaskListFragment();
        } else {
            // Reusing the task list clears any filter left from an earlier visit, so the section
            // always opens unfiltered.
            taskLayout.clearFilter();
        }
        Analytics.logEventOpenedTasksSectionView();
        // The task list is a support fragment, so the support manager places it.
        replaceSupportContentHolder(taskLayout);
    }

    private void showPlanner() {
        Log.i(TAG, "called showPlanner");

        horizonActivityStr = PLANNER;
        if (plannerLayout == null) {
            // The granularity is read from the application only once; later calls reuse the stored
            // value.
            if (scheduleGranularity == null) {
                GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
                scheduleGranularity = gt.getDefaultSchedView();
            }

            // The analytics event is sent only when the planner is created, not when a cached
            // planner is shown again.
            Analytics.logEventOpenedPlannerSectionView(scheduleGranularity);
            plannerLayout = PlannerMainFragment.newInstance(scheduleGranularity,
                    GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD);
        }

        replaceSupportContentHolder(plannerLayout);
    }

    /**
     * Always builds a new planner at the given granularity and page position and replaces the
     * cached one, so later showPlanner() calls show this instance.
     */
    public void showPlanner(String granularity, int position) {
        horizonActivityStr = PLANNER;
        plannerLayout = PlannerMainFragment.newInstance(granularity, position);

        replaceSupportContentHolder(plannerLayout);
    }

    private void showAlerts() {
        Log.i(TAG, "called showAlerts");

        horizonActivityStr = ALERTS;
        if (alertLayout == null) {
            alertLayout = new AlertFragment();
        }
        Analytics.logEventOpenedAlertsSectionView();
        replaceContentHolder(alertLayout);
    }

    private void showSettings() {
        Log.i(TAG, "called showSettings");

        horizonActivityStr = SETTINGS;
        if (settingsLayout == null) {
            settingsLayout = new SettingsFragment();
        }
        Analytics.logEventOpenedSettingsSectionView();
        replaceContentHolder(settingsLayout);
    }

    private void showTheme() {
        Log.i(TAG, "called showTheme");

        horizonActivityStr = THEME;
        if (themeLayout == null) {
            themeLayout = new ThemeFragment();
        }
        Analytics.logEventOpenedSettingsSectionView();
        replaceContentHolder(themeLayout);
    }

    private void showAccount() {
        Log.i(TAG, "called showAccount");

        horizonActivityStr = ACCOUNT;
        if (accountLayout == null) {
            accountLayout = new AccountFragment();
        }
        Analytics.logEventOpenedAccountSectionView();
        replaceContentHolder(accountLayout);
    }

    private void showAbout() {
        Log.i(TAG, "called showAbout");

        horizonActivityStr = ABOUT;
        if (aboutLayout == null) {
            aboutLayout = new AboutFragment();
        }
        Analytics.logEventOpenedAboutSectionView();
        replaceContentHolder(aboutLayout);
    }

    /**
     * Places a framework fragment in the main container. A fragment that is already visible is
     * left alone, which makes showing the current section again a no-op.
     */
    private void replaceContentHolder(Fragment f) {
        if (!f.isVisible()) {
            // Clears any support fragment first, so only one fragment manager has a fragment in
            // the container.
            removeSupportContent();

            FragmentTransaction fTrans = getFragmentManager().beginTransaction();

            fTrans.replace(R.id.main_activity_content, f, horizonActivityStr);
            // The transaction goes on the fragment manager's own back stack, but onBackPressed
            // never calls super, so the back key does not pop it here.
            fTrans.addToBackStack(null);
            fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fTrans.commit();

        }
        Log.i(TAG, "called replaceContentHolder method for " +
                horizonActivityStr);
    }

    /**
     * Does nothing when the support manager has no fragment in the container.
     */
    private void removeSupportContent() {
        if (getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_content) != null) {

            androidx.fragment.app.FragmentTransaction sfTrans = getSupportFragmentManager().beginTransaction();
            sfTrans.remove(getSupportFragmentManager()
                    .findFragmentById(R.id.main_activity_content));
            sfTrans.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            sfTrans.commit();

        }
    }
    /**
     * The support-fragment counterpart of replaceContentHolder: it clears the framework fragment,
     * then replaces, attaches and commits.
     */
    private void replaceSupportContentHolder(androidx.fragment.app.Fragment f) {
        if (!f.isVisible()) {

            removeContent();

            androidx.fragment.app.FragmentTransaction sfTrans = getSupportFragmentManager().beginTransaction();
            sfTrans.replace(R.id.main_activity_content, f, horizonActivityStr);
            // Attaching after the replace covers a fragment instance that had been detached before
            // being reused.
            sfTrans.attach(f);
            sfTrans.addToBackStack(null);
            sfTrans.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            sfTrans.commit();
            Log.i(TAG, "called replaceSupportContentHolder method for " + horizonActivityStr);
        }
    }
    /**
     * Does nothing when the framework manager has no fragment in the container.
     */
    private void removeContent() {
        if (getFragmentManager()
                .findFragmentById(R.id.main_activity_content) != null) {

            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            fTrans.remove(getFragmentManager()
                    .findFragmentById(R.id.main_activity_content));
            fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            fTrans.commit();

        }
    }

    private void setUpDrawerFooter() {
        TextView upgradeFooter = (TextView)findViewById(R.id.footer_item_upgrade);
        // Premium users never see the upgrade entry. Everyone else gets a click listener that
        // opens the purchase screen.
        boolean showUpgrade = !User.isUserPaidPremium(this);
        if (showUpgrade) {
            upgradeFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPurchaseActivity();
                }
            });
        } else {
            upgradeFooter.setVisibility(View.GONE);
        }
    }

    private void goToPurchaseActivity() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        // Tells PurchaseActivity that the purchase flow started from the drawer.
        intent.putExtra(PurchaseActivity.SOURCE_TAG, "MainMenu");
        startActivity(intent);
    }
    // endregion

    // region Menu Item Selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    // endregion

    // region Goal Actions

    public void openEditGoals() {
        Intent editGoalsIntent = new Intent(MainActivity.this, GoalListActivity.class);
        startActivity(editGoalsIntent);
    }

    public void openNewGoalActivity() {
        Intent newGoalIntent = new Intent(MainActivity.this, GoalNewActivity.class);
        startActivity(newGoalIntent);
    }

    public void openEditGoalActivity() {
        Intent editGoalIntent = new Intent(MainActivity.this, GoalEditActivity.class);
        startActivity(editGoalIntent);
    }

    private void toastGoalUpdated() {
        Context context = getApplicationContext();
        String text = getString(R.string.edit_goal_edited_confirmation);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Three outcomes, checked in order. If tasks are attached, a dialog offers to reset the goal's
     * hours instead. Otherwise, the default goal only gets an informational dialog. Any other goal
     * is deleted at once. A default goal with tasks attached therefore gets the tasks dialog.
     */
    public void deleteGoal() {
        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        int goalID = gt.getCurrentGoal().getId();

        int taskCount = GoalsAndTasksApp.getAppData().totalTasksAttachedToGoal(goalID);

        if (taskCount > 0) {
            deleteGoalConfirmationTasks();
        } else {
            if (gt.isDefaultGoal(goalID)) {
                deleteGoalConfirmationDefault();
            } else {
                deleteGoalInDb();
            }
        }
        Log.i(TAG, "deleteGoal called");
    }

    /**
     * Works on the application's current goal. After the delete, the cached goal list is refreshed
     * before GoalListActivity opens, so the removed goal no longer appears there.
     */
    private void deleteGoalInDb() {
        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        int goalID = gt.getCurrentGoal().getId();
        GoalsAndTasksApp.getAppData().deleteGoal(goalID);
        gt.refreshGoalsList();
        Intent parentActivityIntent = new Intent(getApplicationContext(), GoalListActivity.class);
        startActivity(parentActivityIntent);
        toastGoalDeleted();
    }

    private void deleteGoalConfirmationTasks() {

        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        // Final so the button listener can capture it. It is read when the dialog opens, not when
        // the button is pressed.
        final int goalID = gt.getCurrentGoal().getId();

        AlertDialog.Builder goalDeleteDialog = new AlertDialog.Builder( this);
        goalDeleteDialog.setPositiveButton(R.string.delete_goal_confirmation_change,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeGoalPercent(goalID);
                    }
                });
        goalDeleteDialog.setNegativeButton(R.string.delete_goal_confirmation_cancel,
                new DialogInterface.OnClickListener() {
                    // The cancel button has no action; the dialog just closes.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        goalDeleteDialog.setMessage(R.string.delete_goal_confirmation_message_tasks).setTitle(R.string.delete_goal_confirmation_title);

        AlertDialog dialog = goalDeleteDialog.create();
        dialog.show();
    }
    private void deleteGoalConfirmationDefault() {
        AlertDialog.Builder goalDeleteDialog = new AlertDialog.Builder(this);
        // Cannot be dismissed by back or an outside tap, so the message has to be acknowledged
        // with OK. OK does nothing else, so the goal is kept.
        goalDeleteDialog.setCancelable(false);
        goalDeleteDialog.setPositiveButton(R.string.delete_goal_confirmation_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        goalDeleteDialog.setMessage(R.string.delete_goal_confirmation_message_default).
                setTitle(R.string.delete_goal_confirmation_title);

        AlertDialog dialog = goalDeleteDialog.create();
        dialog.show();
    }

    private void toastGoalDeleted() {
        Context context = getApplicationContext();
        String text = getString(R.string.edit_goal_deleted_confirmation);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Despite the name, this resets the goal's hours per week through the app data layer. It then
     * refreshes the goal list, opens GoalListActivity and shows the "edited" toast.
     */
    private void changeGoalPercent(int goalID) {
        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        GoalsAndTasksApp.getAppData().resetGoalHoursPerWeek(goalID);
        gt.refreshGoalsList();
        Intent parentActivityIntent = new Intent(this, GoalListActivity.class);
        startActivity(parentActivityIntent);
        toastGoalUpdated();
    }
// endregion


    // region Calendar and Planner Actions

    private void bringPlannerToToday() {
        // The planner may never have been shown, so these helpers do nothing until plannerLayout
        // exists.
        if (plannerLayout != null) {
            plannerLayout.goToToday();
            Analytics.logEventPlannerJumpToToday();
        }
    }

    private void toggleDoneInPlanner() {
        if (plannerLayout != null) {
            plannerLayout.hideOrShowDone();
            Analytics.logEventPlannerToggleDone();
        }
    }

    public void refreshPlannerPage(int pageID) {
        Log.i(TAG, "calling to refresh next ViewPager page from Main Activity");
        if (plannerLayout != null) {
            plannerLayout.refreshPageContent(pageID);
        }
    }

    public void refreshPlannerAllPages() {
        Log.i(TAG, "calling to refresh next ViewPager page from Main Activity");
        if (plannerLayout != null) {
            GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
            // Rebuilds every planner page around the page index stored in the application.
            plannerLayout.updateAllPages(gt.currentSchedPage);
        }
    }
    // endregion

    public void onGoalItemSelected(String id) {
        // The chosen goal is handed on only through the application's current goal; the detail
        // fragment and the detail activity get no arguments or extras.
        Log.i(TAG, "Goal List Item Selected");
        setCurrentGoal(id);

        if (mTwoPane) {
            GoalDetailFragment fragment = new GoalDetailFragment();
            getFragmentManager().beginTransaction().replace(R.id.goal_detail_container, fragment).commit();
        } else {
            Intent detailIntent = new Intent(this, GoalDetailActivity.class);
            startActivity(detailIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    private void setCurrentGoal(String id) {
        // The id comes in as text. parseInt throws NumberFormatException for a non-numeric string.
        int goalID = Integer.parseInt(id);
        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        Goal selectedGoal = gt.getGoalFromID(goalID);
        gt.setCurrentGoal(selectedGoal);
    }

    private void goalMasterDetailSetup() {
        // Two-pane mode is detected from the layout: the detail container exists only in the wide
        // layout.
        if (findViewById(R.id.goal_detail_container) != null) {
            mTwoPane = true;
            GoalListFragment goalListFragment = (GoalListFragment) getFragmentManager()
                    .findFragmentById(R.id.goal_list);
            // The list keeps the tapped row activated, so the two-pane view shows which goal is
            // open.
            goalListFragment.setActivateOnItemClick(true);

        }
    }

    public void onTaskItemSelected(String id) {
        Log.i(TAG, "Task List Item Selected");
        setCurrentTask(id);
        Intent detailIntent = new Intent(this, TaskEditActivity.class);
        // Passes the current section so the edit screen knows which section it was opened from.
        detailIntent.putExtra(TOP_LEVEL_ACTION, horizonActivityStr);
        startActivity(detailIntent);
    }

    private void setCurrentTask(String id) {
        int taskID = Integer.parseInt(id);
        GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplication();
        Task selectedTask = gt.getTaskFromID(taskID);
        gt.setCurrentTask(selectedTask);
        // The current goal is also set to the task's goal, so the goal and task held by the
        // application always belong together.
        Goal selectedGoal = gt.getGoalFromID(selectedTask.getGoalID());
        gt.setCurrentGoal(selectedGoal);
    }

    public void updateTaskListCursor() {
        if (taskLayout != null) {
            taskLayout.updateCursor();
        }
    }

    /**
     * With exactly one task selected, the dialog opens on that task's status. With several or none
     * selected, it opens on the application's default status.
     */
    public void setUpStatusDialog(long[] current, SimpleCursorAdapter listAdapter,
                                  Cursor cursor) {
        StatusGT status;
        if (current.length == 1) {
            int taskID = (int) current[0];
            status = Task.getTask(taskID).getStatus();
        } else {
            GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplicationContext();
            status = gt.getDefaultStatus();
        }
        Log.d(TAG, "The status sent to the dialog is: " + status.getName());
        TaskStatusDialog dialog = new TaskStatusDialog();
        Bundle args = new Bundle();
        args.putInt("id", status.getId());
        args.putString("name", status.getName());
        args.putInt("rank", status.getRank());
        // Along with the status fields, the dialog gets the selected ids and the current section
        // under "callingActivity".
        args.putLongArray("checkedIDs", current);
        args.putString("callingActivity", horizonActivityStr);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "TaskStatusDialog");
    }

    public void onStatusDialogPositiveClick(StatusGT status, long[] checkedIds,
                                            String fragmentAction) {

        // Each selected id is narrowed from long to int before the task is looked up, updated and
        // saved one by one.
        for (long taskId : checkedIds) {
            Log.i(TAG, "trying to change status of task: " + Long.toString(taskId));

            int id = (int)taskId;
            Task task = Task.getTask(id);
            task.setStatus(status);
            task.updateInDatabase();
        }

        Intent parentActivityIntent = getIntent();
        // The restart intent carries fragmentAction as TOP_LEVEL_ACTION, so onCreate reopens that
        // section. finish comes before startActivity, so the old instance is replaced rather than
        // stacked.
        parentActivityIntent.putExtra(TOP_LEVEL_ACTION, fragmentAction);
        finish();
        startActivity(parentActivityIntent);

        toastTaskStatusChanged();
    }

    private void toastTaskStatusChanged() {
        CharSequence text = getString(R.string.status_task_confirmation);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * Chooses the starting schedule the same way setUpStatusDialog chooses the status. The dialog
     * is stored in the application before it is shown, so the sub-dialog and toggle handlers below
     * can find it later.
     */
    public void setUpScheduleDialog(long[] current,  SimpleCursorAdapter listAdapter,
                                    Cursor cursor) {

        Schedule sched;
        if (current.length == 1) {
            int taskID = (int)current[0];
            sched = Task.getTask(taskID).getSchedule();
        } else {
            GoalsAndTasksApp gt = (GoalsAndTasksApp) getApplicationContext();
            sched = gt.getDefaultSchedule();
        }
        TaskScheduleDialog dialog = new TaskScheduleDialog();

        GoalsAndTasksApp gat = (GoalsAndTasksApp ) getApplication();
        gat.setScheduleDialog(dialog);
        ScheduleDialogHandler.showScheduleDialog(dialog, sched, current, getFragmentManager(),
                horizonActivityStr);
    }

    public void onSchedDialogPositiveClick(Schedule schedule, long[] checkedIds,
                                           String fragmentAction) {

        // The schedule is applied to all checked ids, then the activity restarts on fragmentAction
        // just as it does after a status change.
        ScheduleDialogHandler.handleSchedDialogPositiveClickForCAB(schedule, checkedIds,
                getApplicationContext());
        Intent parentActivityIntent = getIntent();
        parentActivityIntent.putExtra(TOP_LEVEL_ACTION, fragmentAction);
        finish();
        startActivity(parentActivityIntent);
    }
    /**
     * A negative click has no effect.
     */
    public void onSchedDialogNegativeClick() {
    }

    /**
     * Applies a sub-dialog's result to the main schedule dialog stored by setUpScheduleDialog. The
     * click and toggle handlers below also depend on that call having run first.
     */
    public void onSchedSubDialogPositiveClick(Schedule schedule) {
        ScheduleDialogHandler.handleSchedSubDialogPositiveClick
                (((GoalsAndTasksApp) getApplication()).getScheduleDialog(), schedule);
    }

    /**
     * Public with a single View parameter, the form a layout's onClick attribute requires.
     */
    public void scheduleTimeClickHandler(View v) {
        ScheduleDialogHandler.scheduleTimeClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                getFragmentManager(), v);
    }

    public void scheduleDayClickHandler(View v) {
        ScheduleDialogHandler.scheduleDayClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                getFragmentManager(), v);
    }

    public void scheduleWeekClickHandler(View v) {
        ScheduleDialogHandler.scheduleWeekClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                getFragmentManager(), v);
    }

    public void scheduleMonthClickHandler(View v) {
        ScheduleDialogHandler.scheduleMonthClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                getFragmentManager(), v);
    }

    public void scheduleYearClickHandler(View v) {
        ScheduleDialogHandler.scheduleYearClickHandler(
                ((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                getFragmentManager(), v);
    }

    public void onTimeToggle(View view) {
        ScheduleDialogHandler.onTimeToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(),
                view);

    }

    public void onDayToggle(View view) {
        ScheduleDialogHandler.onDayToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onWeekToggle(View view) {
        ScheduleDialogHandler.onWeekToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onMonthToggle(View view) {
        ScheduleDialogHandler.onMonthToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view);
    }

    public void onYearToggle(View view) {
        ScheduleDialogHandler.onYearToggle(((GoalsAndTasksApp) getApplication()).getScheduleDialog(), view,
                getApplicationContext());
    }

    public void setTimeSpentToDaily(View v) {
        // The overview fragment is found by the OVERVIEW tag that showOverview gives it. When no
        // overview has been added, the lookup returns null and nothing happens. The same lookup is
        // repeated in the seven methods below.
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            // Each handler of this group passes one of "day", "week", "month" or "year".
            frag.updateTimeSpentChart("day");
        }
    }

    public void setTimeSpentToWeekly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSpentChart("week");
        }
    }

    public void setTimeSpentToMonthly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSpentChart("month");
        }
    }

    public void setTimeSpentToYearly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSpentChart("year");
        }
    }

    public void setTimeSchedToDaily(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSchedChart("day");
        }
    }

    public void setTimeSchedToWeekly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSchedChart("week");
        }
    }

    public void setTimeSchedToMonthly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSchedChart("month");
        }
    }

    public void setTimeSchedToYearly(View v) {
        OverviewFragment frag = (OverviewFragment)getFragmentManager().findFragmentByTag(OVERVIEW);
        if (frag != null) {
            frag.updateTimeSchedChart("year");
        }
    }


    /**
     * Both spinner callbacks are empty.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onStatusDialogNegativeClick() {
    }

    public void showLoading() {
        // Looks the progress bar up on each call instead of keeping a field; hideLoading does the
        // same.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);
    }
    public void hideLoading() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Refreshes only the task and goal fragments that have been created; sections never opened are
     * skipped.
     */
    public void updateUIDataChange() {
        if (taskLayout != null) {
            taskLayout.updateCursor();
        }

        if (goalLayout != null) {
            goalLayout.updateGoals();
        }

    }
}
