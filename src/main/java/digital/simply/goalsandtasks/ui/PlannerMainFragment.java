/*
 * Hosts the planner screen: a ViewPager of date pages at one granularity (day, week, month or
 * year), a footer for switching granularity, action-bar items for jumping back to today and
 * toggling done tasks, a one-time overlay tutorial, and a daily timed session gate for users who
 * are not paid premium. Page index VIEWPAGER_COUNT_BACKWARD is the current period, and the offset
 * from it drives both the page titles (makeActionBarTitle) and the Today button's arrow. The page
 * position and granularity are copied into the GoalsAndTasksApp object on every page change, and
 * onCreateView reads them back so a rebuilt view resumes where the user was. onViewCreated builds
 * the pager first; the title, tutorial and premium gate all depend on it. The free session's start
 * time lives in default SharedPreferences, and two chained main-thread Handler phases count it
 * down.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Main planner view within main activity. Is also the top level host for the planner functionality.
 * As such this contains a ViewPager of PlannerSlideFragments.
 */

public class PlannerMainFragment extends Fragment{
    private static final boolean DEBUG_ALWAYS_SHOW_TUTORIAL = false;

    /**
     * Preference key for the free session's start time in epoch milliseconds; 0, the default used
     * when reading it, means no session has been started.
     */
    private static final String KEY_PLANNER_SESSION_START = "planner_session_start";

    /**
     * Argument keys written by newInstance; onCreateView reads them only as fallbacks when the
     * application object holds no saved value.
     */
    public static final String KEY_GRANULARITY = "granularity";
    public static final String KEY_POSITION = "position";
    static final String TAG = "PlannerMainFragment";

    /**
     * Root view inflated in onCreateView; view lookups, snackbars and alreadyHidden all go through
     * it, so they must not run before onCreateView.
     */
    View result;

    /**
     * Static, so it is shared by every instance of this class; newInstance, onCreateView, the
     * footer buttons and startTutorial all write it, and the adapter reads it whenever it builds a
     * new page.
     */
    private static String granularity;

    private ViewPager schedPager;
    private ScheduleSlidePagerAdapter schedPagerAdapter;
    private Menu actionBarMenu;
    /**
     * Index of the page on screen: VIEWPAGER_COUNT_BACKWARD is the current period, lower indices
     * are past periods and higher ones are future periods.
     */
    private int currentPosition;
    /**
     * Local copy of the application's showDone; hideOrShowDone writes both, so after a toggle they
     * hold the same value.
     */
    private Boolean showDone;


    private LinearLayout freeInfoBar;
    private Button freeInfoBarTextButton;
    private android.widget.ImageButton freeInfoBarIconButton;
    private View plannerLockOverlay;
    /**
     * The current countdown phase's handler and callback; each startFreeTimer call replaces both,
     * which lets onPause cancel whichever phase is pending.
     */
    private Handler freeTimerHandler;
    private Runnable freeTimerRunnable;
    /**
     * Values returned by getFreeUserSessionState and branched on in premiumCheck.
     */
    private static final int SESSION_NOT_STARTED = 0;
    private static final int SESSION_ACTIVE = 1;
    private static final int SESSION_EXPIRED = 2;
    /**
     * 5 * 60 * 1000 = 300,000 ms, the length of one free session; the countdown spends all but the
     * last 60,000 ms of it in phase one.
     */
    private static final long SESSION_DURATION_MS = 5 * 60 * 1000; // 5 minutes in milliseconds

    // Tutorial overlay fields
    private View tutorialBlockOverlay;
    /**
     * True from startTutorial until endTutorial; the delayed step callbacks check it so that no
     * further step appears once the tutorial has ended.
     */
    private boolean activeTutor = false;
    private ShowcaseView currentShowcase;
    /**
     * Index of the last step shown; showTutorialStep ignores any step at or below it, so a
     * repeated hide callback cannot show the same step twice, and -1 lets step 0 run.
     */
    private int currentTutorialStep = -1;

    // Tutorial step constants
    private static final int TUTORIAL_STEP_WELCOME = 0;
    /**
     * Steps run in this order, each starting 150 ms after the previous showcase hides; the step
     * after TUTORIAL_STEP_GET_STARTED reaches the switch default, which ends the tutorial.
     */
    private static final int TUTORIAL_STEP_DATE_LINKS = 1;
    private static final int TUTORIAL_STEP_TIME_TOTAL = 2;
    private static final int TUTORIAL_STEP_DAILY_NAV = 3;
    private static final int TUTORIAL_STEP_MONTHLY_YEARLY = 4;
    private static final int TUTORIAL_STEP_ZOOM_LEVELS = 5;
    private static final int TUTORIAL_STEP_MAIN_MENU = 6;
    private static final int TUTORIAL_STEP_GET_STARTED = 7;

    // Padding for ovals around targets (in dp)
    private static final int OVAL_PADDING_DP = 24;

    /**
     * Fragments must have a public no-argument constructor, which the system uses when it
     * recreates them; the values are passed through the arguments Bundle instead.
     */
    public PlannerMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlannerMainFragment.
     */
    public static PlannerMainFragment newInstance(String gran, int pos) {
        PlannerMainFragment fragment = new PlannerMainFragment();
        // Sets the shared static granularity at once as well as storing it in the arguments;
        // onCreateView may still replace it with the granularity saved in the application object.
        granularity = gran;
        Bundle args = new Bundle();
        args.putString(KEY_GRANULARITY, gran);
        args.putInt(KEY_POSITION, pos);
        fragment.setArguments(args);
        Log.v(TAG, "newInstance called");
        return fragment;
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected here;
     * currentPosition is still 0 when it is logged, because it is only assigned in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.v(TAG, "onCreate called. Position:" + Integer.toString(currentPosition) +
                " Granularity: " + granularity);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retrieve arguments
        granularity = ((GoalsAndTasksApp)getActivity().getApplication()).currentSchedGranularity;
        if(granularity == null){
            granularity = getArguments().getString(KEY_GRANULARITY,
                    ((GoalsAndTasksApp)getActivity().getApplication()).getDefaultSchedView());
        }
        // Populate vars
        currentPosition = ((GoalsAndTasksApp)getActivity().getApplication()).currentSchedPage;
        // A saved page of 0 counts as "nothing saved", so in that case the argument is used, and
        // with no argument the page for the current period (VIEWPAGER_COUNT_BACKWARD).
        if (currentPosition == 0){  // if nothing saved in App at this point
            currentPosition = getArguments().getInt(KEY_POSITION, GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD);
        }
        showDone = ((GoalsAndTasksApp)getActivity().getApplication()).showDone;

        // Inflate the layout for this fragment
        result = inflater.inflate(R.layout.fragment_planner_main, container, false);

        // Wires and tints the new-task button, then applies the Theme drawables to the screen
        // background, the page body and the footer menu.
        setUpFAB(result);
        CoordinatorLayout bg=(CoordinatorLayout) result.findViewById(R.id.layout_sched);
        bg.setBackground(Theme.getBackground(getActivity()));
        View body = result.findViewById(R.id.planner_body);
        body.setBackground(Theme.getBodyScreen(getActivity()));
        LinearLayout menu = result.findViewById(R.id.planner_menu);
        menu.setBackground(Theme.getMenuScreen(getActivity()));

        // Find free user UI elements
        freeInfoBar = (LinearLayout) result.findViewById(R.id.free_info_bar);
        freeInfoBarIconButton = (ImageButton) result.findViewById(R.id.free_info_bar_icon_button);
        freeInfoBarTextButton = (Button) result.findViewById(R.id.free_info_bar_text_button);
        plannerLockOverlay = result.findViewById(R.id.planner_lock_overlay);

        // Find tutorial overlay reference
        tutorialBlockOverlay = result.findViewById(R.id.tutorial_block_overlay);

        Log.v(TAG, "onCreateView called. Position:" + Integer.toString(currentPosition) +
                " Granularity: " + granularity);
        return result;
    }

    /**
     * Order matters: the pager must exist before the title is set, before startTutorial (which may
     * rebuild the pager and reads its pages) and before premiumCheck (which changes the pager's
     * top margin).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "called onViewCreated");
        setUpSchedViewPager(result);
        setUpFooter(result);
        setActionBarTitle(currentPosition);
        startTutorial();
        premiumCheck();
    }

    /**
     * Only the pending countdown callback is removed; the session start remains in preferences, so
     * when the view is built again premiumCheck works out the remaining time and resumeFreeTimer
     * restarts the countdown.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clean up free user timer
        if (freeTimerHandler != null && freeTimerRunnable != null) {
            freeTimerHandler.removeCallbacks(freeTimerRunnable);
            Log.i(TAG, "Free timer cleaned up in onPause");
        }
    }

    private void setUpSchedViewPager(View view){
        Log.v(TAG, "called setUpSchedViewPager");
        // Removes every child fragment from an earlier view of this fragment before a fresh
        // adapter is attached to the new pager.
        clearChildFragments();
        // Clear any existing references to the old adapter and pager when creating new pager
        schedPager = null;
        schedPagerAdapter = null;
        // Instantiate a ViewPager and a PagerAdapter.
        schedPager = (ViewPager) view.findViewById(R.id.pager_sched);
        schedPagerAdapter = new ScheduleSlidePagerAdapter(getChildFragmentManager());
        schedPager.setAdapter(schedPagerAdapter);
        // set page number that is initially shown
        schedPager.setCurrentItem(currentPosition);
        // Each page change updates the title, currentPosition and the Today item, and stores page
        // and granularity in the application object for onCreateView to read later.
        schedPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // set current position to new title
                setActionBarTitle(position);
                currentPosition = position;
                checkActionBarMenuDisabled();
                ((GoalsAndTasksApp)getActivity().getApplication()).currentSchedPage = position;
                ((GoalsAndTasksApp)getActivity().getApplication()).currentSchedGranularity =
                        granularity;
            }
        });
    }

    /**
     * Rebuilds the pager after a granularity change: listeners are dropped, registered pages
     * destroyed, a new adapter attached, and the pager is then moved to the current period.
     */
    private void updateViewPager(){
        Log.v(TAG, "called updateViewPager");
        schedPager.clearOnPageChangeListeners();        // avoids accumulating page change listeners
        // attempt to free memory of the old pages
        if(schedPagerAdapter != null) {
            // destroyAll removes each registered page and then every remaining child fragment, so
            // no page built with the old granularity stays attached.
            schedPagerAdapter.destroyAll(schedPager);
        }

        schedPagerAdapter = new ScheduleSlidePagerAdapter(getChildFragmentManager());
        schedPager.setAdapter(schedPagerAdapter);
        // set page number that is initially shown once the new adapter is attached,
        // then start listening for page changes again
        schedPager.post(new Runnable() {
            @Override
            public void run() {
                schedPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // set current position to new title
                        setActionBarTitle(position);
                        currentPosition = position;
                        checkActionBarMenuDisabled();
                        ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedPage = position;
                        ((GoalsAndTasksApp) getActivity().getApplication()).currentSchedGranularity =
                                granularity;
                    }
                });
                // The jump to the current period is made without animation (smoothScroll false).
                schedPager.setCurrentItem(GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD,false);
            }
        });
    }

    /**
     * Removes all child fragments in one transaction; commit() is asynchronous, so the removal
     * completes on a later pass of the main thread, not before this method returns.
     */
    private void clearChildFragments() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for(Fragment f: getChildFragmentManager().getFragments()){
            ft.remove(f);
        }
        ft.commit();
    }


    /**
     * Animated scroll to the current period; the page-change listener then updates the title, the
     * Today item and the application state.
     */
    public void goToToday(){
        schedPager.setCurrentItem(GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD);
    }

    /**
     * Forces a page to be rebuilt: destroyItem also removes it from registeredFragments, so the
     * next instantiateItem finds nothing registered and goes through the base adapter, which asks
     * getItem for a new PlannerSlideFragment.
     */
    public void hardRefreshPageContent(int position){
        Log.i(TAG, "called hardRefreshPageContent");
        PlannerSlideFragment frag = schedPagerAdapter.getRegisteredFragment(position);
        if (frag != null) {
            schedPagerAdapter.destroyItem(schedPager, position, frag);
        }
        schedPagerAdapter.instantiateItem(schedPager, position);
    }

    /**
     * Tries a cheap in-place refresh first and rebuilds the page only when no fragment is
     * registered at that position.
     */
    public void refreshPageContent(int position){
        PlannerSlideFragment frag = schedPagerAdapter.getRegisteredFragment(position);
        if(frag != null) {
            frag.refreshContent();
        } else {
            // If fragment is null, try a hard refresh to force it to be created/recreated
            Log.w(TAG, "refreshPageContent: fragment at position " + position + " is null, forcing hard refresh");
            hardRefreshPageContent(position);
        }
    }

    /**
     * Refreshes the given page and its two neighbours; a position that has no registered page,
     * such as -1 when passedPosition is 0, returns null from the SparseArray and is skipped.
     */
    public void updateAllPages(int passedPosition) {
        PlannerSlideFragment frag = schedPagerAdapter.getRegisteredFragment(passedPosition);
        if(frag != null) {
            frag.refreshContent();
        }
        PlannerSlideFragment frag2 = schedPagerAdapter.getRegisteredFragment(passedPosition - 1);
        if(frag2 != null) {
            frag2.refreshContent();
        }
        PlannerSlideFragment frag3 = schedPagerAdapter.getRegisteredFragment(passedPosition + 1);
        if(frag3 != null) {
            frag3.refreshContent();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is inflated with the activity's inflater, and the Menu is kept so that page
        // changes and done toggles can update its items later.
        getActivity().getMenuInflater().inflate(R.menu.schedule_granularity, menu);
        actionBarMenu = menu;

        // test for day vs other for displaying today option
        checkActionBarMenuDisabled();
        // Update icon tint based on current showDone state
        updateHideDoneIconTint();
    }

    // shows or hides the today action bar menu item depending on current fragment
    private void checkActionBarMenuDisabled(){
        // Arrow direction points back toward the current period: on a future page (for example
        // VIEWPAGER_COUNT_BACKWARD + 3) the item shows a left arrow, on a past page a right arrow,
        // and on the current page it is hidden and disabled.
        if(actionBarMenu != null) {
            MenuItem item = actionBarMenu.findItem(R.id.goto_today);

            if(item != null) {
                if (currentPosition == GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD) {
                    item.setEnabled(false);
                    item.setVisible(false);
                } else if (currentPosition > GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD) {
                    item.setEnabled(true);
                    item.setVisible(true);
                    item.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_left_white_24dp));
                } else {
                    item.setEnabled(true);
                    item.setVisible(true);
                    item.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_right_white_24dp));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Each handled item still falls through to super, so the method returns the superclass
        // result in every case.
        if(item.getItemId() == R.id.goto_today){
            goToToday();
        }
        else if (item.getItemId() == R.id.hide_done){
            hideOrShowDone();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry point for callers; it only logs.
     */
    public void refreshData() {
        Log.i(TAG, "Called empty method refreshData()");
    }


    /**
     * A pager adapter that represents the PlannerSlideFragment pages and keeps track of the created ones.
     */
    private class ScheduleSlidePagerAdapter extends FragmentStatePagerAdapter {
        SparseArray<PlannerSlideFragment> registeredFragments = new SparseArray<PlannerSlideFragment>();

        public ScheduleSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Hands back an already registered page if one exists; otherwise it builds a new page from
         * the static granularity as it is at the moment of the call.
         */
        @Override
        public PlannerSlideFragment getItem(int position) {
            Log.v(TAG, "adapter: getitem position: " + Integer.toString(position));
            PlannerSlideFragment fragment = registeredFragments.get(position);
            if (fragment != null){
                return fragment;
            }
            else {
                return PlannerSlideFragment.newInstance(granularity, position);
            }

        }

        public PlannerSlideFragment getExistingItem(int position) {
            Log.v(TAG, "adapter: getExistingItem position: " + Integer.toString(position));
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            // Pages run from 0 to FORWARD + BACKWARD - 1 with the current period at index
            // BACKWARD, so there are BACKWARD earlier pages and FORWARD - 1 later ones.
            return GoalsAndTasksApp.VIEWPAGER_COUNT_FORWARD + GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.v(TAG, "adapter: instantiateItem position: " + Integer.toString(position));
            // A page already registered is returned as it is, skipping the base adapter's lookup
            // and transaction; only a new page goes through super and is then recorded.
            PlannerSlideFragment fragment = getExistingItem(position);
            if(fragment == null) {
                // call regular code
                PlannerSlideFragment frag = (PlannerSlideFragment) super.instantiateItem(container, position);
                registeredFragments.put(position, frag);
                Log.v(TAG, "adapter: instantiateItem (just created) position: " + Integer.toString(position));
                return frag;
            }
            else{
                Log.v(TAG, "adapter: instantiateItem (already exists) position: " + Integer.toString(position));
                return fragment;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.v(TAG, "adapter: destroyItem position: " + Integer.toString(position));
            // The entry is removed before super runs, so registeredFragments never holds a page
            // that the base adapter has already destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returning null means no page states are saved with the pager, so after a restore every
         * page is built afresh through getItem.
         */
        @Override
        public Parcelable saveState() {      // Get rid of Bundle of ParcelableParcelable which can't be used twice
            return null;
        }

        public void destroyAll(ViewGroup container) {
            Log.v(TAG,"adapter: destroyAll");
            // Iterates from the end because destroyItem removes entries from the SparseArray
            // during the loop; with 3 entries it handles index 2, then 1, then 0, and each index
            // it reads is still valid.
            for (int i = registeredFragments.size() - 1; i >= 0; i--){
                int key = registeredFragments.keyAt(i);
                this.destroyItem(container, key, registeredFragments.valueAt(i));
            }
            // Any child fragment still attached after the loop is also removed.
            clearChildFragments();
        }

        public PlannerSlideFragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Forgets the page at this position and notifies the pager that the data has changed.
         */
        public void removeView(int i){
            Log.v(TAG, "adapter: removeView");
            registeredFragments.remove(i);
            notifyDataSetChanged();
        }
    }

    // Hide/Show Done
    public void hideOrShowDone(){
        // When first using app this might be NULL, since showDone is only set to true when set once
        if (((GoalsAndTasksApp)getActivity().getApplication()).showDone == null){
            Log.v(TAG, "Show done is NULL in App");
            ((GoalsAndTasksApp)getActivity().getApplication()).showDone = alreadyHidden();
        }
        Log.v(TAG, "Show done starting as: " +
                Boolean.toString(((GoalsAndTasksApp)getActivity().getApplication()).showDone));
        ((GoalsAndTasksApp)getActivity().getApplication()).showDone = !((GoalsAndTasksApp)getActivity().getApplication()).showDone;
        showDone = ((GoalsAndTasksApp)getActivity().getApplication()).showDone;
        // Only the current page and its two neighbours are updated; other registered pages are not
        // touched here.
        if (showDone){
            // show done for pages around this position (3)
            showDoneForPage(currentPosition);
            showDoneForPage(currentPosition + 1);
            showDoneForPage(currentPosition - 1);
            // Snackbar
            Snackbar.make(result, R.string.notif_show_done, Snackbar.LENGTH_SHORT).show();
        } else {
            // hide done for pages around this position (3)
            hideDoneForPage(currentPosition);
            hideDoneForPage(currentPosition + 1);
            hideDoneForPage(currentPosition - 1);
            // Snackbar
            Snackbar.make(result, R.string.notif_hide_done, Snackbar.LENGTH_SHORT).show();
        }
        updateHideDoneIconTint();
        Log.v(TAG, "Show done ending as: " +
                Boolean.toString(((GoalsAndTasksApp)getActivity().getApplication()).showDone));
    }

    /**
     * Uses the first task row found in the whole view tree as a sample of the current visibility.
     */
    private boolean alreadyHidden(){
        // This finds the first matching task row in the fragment's view tree. With no row,
        // nothing counts as hidden.
        View row = result.findViewById(R.id.layout_task_row_simple);
        return row != null && View.GONE == row.getVisibility();
    }

    private void hideDoneForPage(int position){
        Log.i(TAG, "Called hide done for: " + Integer.toString(position));
        PlannerSlideFragment plannerSlideFragment = schedPagerAdapter.getRegisteredFragment(position);  // will be null if it hasn't been instantiated yet
        if(plannerSlideFragment != null){
            plannerSlideFragment.hideDone();
        }
    }

    private void showDoneForPage(int position){
        Log.i(TAG, "Called show done for: " + Integer.toString(position));
        PlannerSlideFragment plannerSlideFragment = schedPagerAdapter.getRegisteredFragment(position);
        if(plannerSlideFragment != null){
            plannerSlideFragment.showDone();
        }
    }

    /**
     * mutate() gives this menu icon its own drawable state, so the colour filter does not carry
     * over to other uses of the same resource; white marks done tasks as shown and the accent
     * colour marks them as hidden.
     */
    private void updateHideDoneIconTint() {
        if (actionBarMenu != null) {
            MenuItem item = actionBarMenu.findItem(R.id.hide_done);
            if (item != null) {
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.mutate();
                    if (showDone) {
                        icon.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.accent), android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }


    /**
     * Sets the activity title to the date label for the given page at the current granularity.
     */
    private void setActionBarTitle(int pos){
        getActivity().setTitle(makeActionBarTitle(pos, granularity, getActivity().getApplicationContext()));
    }


    // static so it can be used without a fragment instance
    public static String makeActionBarTitle(int pos, String gran, Context context){
        Schedule sched = new Schedule(gran);
        // Offset from the current period, applied in units of the granularity: with gran "month"
        // and pos = VIEWPAGER_COUNT_BACKWARD - 2, it moves the Schedule's datetime back two months
        // before formatting it.
        int day = pos - GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;
        if(gran.equals("day")) {
            sched.getDatetime().add(Calendar.DAY_OF_YEAR, day);
        } else if (gran.equals("week")) {
            sched.getDatetime().add(Calendar.WEEK_OF_YEAR, day);
        } else if (gran.equals("month")) {
            sched.getDatetime().add(Calendar.MONTH, day);
        } else if (gran.equals("year")) {
            sched.getDatetime().add(Calendar.YEAR, day);
        } else {
            // Default is week
            sched.getDatetime().add(Calendar.WEEK_OF_YEAR, day);
        }
        return sched.toFormatedString(context);
    }

    private void setUpFAB(View result) {
        FloatingActionButton fabNewTask = (FloatingActionButton) result.findViewById(R.id.fabNewTask);

        // Set FAB background color to current goal/offer color
        int goalColor = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalAccentColor();
        fabNewTask.setBackgroundTintList(android.content.res.ColorStateList.valueOf(goalColor));
        fabNewTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewTask();
            }
        });
    }

    public void openNewTask(){
        Intent intent = new Intent(getActivity(), TaskNewActivity.class);
        MainActivity mainActivity = (MainActivity)getActivity();
        MainActivity act = ((MainActivity)getActivity());
        // The planner as source, the current granularity and the current page position are passed
        // to TaskNewActivity as extras.
        intent.putExtra("top_level_action", MainActivity.PLANNER);
        intent.putExtra("granularity",granularity);
        intent.putExtra("position",currentPosition);
        startActivity(intent);
    }

    private void setUpFooter(View result) {
        // Get footer buttons
        final Button day = (Button) result.findViewById(R.id.button_day);
        final Button week = (Button) result.findViewById(R.id.button_week);
        final Button month = (Button) result.findViewById(R.id.button_month);
        final Button year = (Button) result.findViewById(R.id.button_year);

        // Highlights the button for the granularity in effect when the view is built.
        initColor(day,week,month,year);

        //Add on click listeners
        day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newGranularity = "day";
                updateNewGranularity(newGranularity,view,day,week,month,year);
                Analytics.logEventPlannerViewDaily();
            }

        });
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newGranularity = "week";
                updateNewGranularity(newGranularity,view,day,week,month,year);
                Analytics.logEventPlannerViewWeekly();
            }
        });
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newGranularity = "month";
                updateNewGranularity(newGranularity,view,day,week,month,year);
                Analytics.logEventPlannerViewMonthly();
            }
        });
        year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newGranularity = "year";
                updateNewGranularity(newGranularity, view,day,week,month,year);
                Analytics.logEventPlannerViewYearly();
            }
        });
    }

    private void updateNewGranularity(String newGranularity, View view, Button day, Button week,
                                      Button month, Button year){
        // only do more if value is different
        if(!this.granularity.equals(newGranularity)) {
            this.granularity = newGranularity;
            updateView(view, day, week, month, year);
        }
    }

    private void updateView(View view, Button day, Button week, Button month, Button year){
        // The pager is rebuilt first; its new pages read the static granularity that
        // updateNewGranularity has just set.
        updateViewPager();

        changeColor(view, day,week,month,year);
        // The title is set for the current period's page, which is the page updateViewPager moves
        // the rebuilt pager to.
        setActionBarTitle(GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD);   // default position

    }

    /**
     * The view passed in is the tapped footer button; it becomes white and the other three black.
     */
    private void changeColor(View view, Button day, Button week, Button month, Button year){
        // Turn all the text colors black
        day.setTextColor(Color.BLACK);
        week.setTextColor(Color.BLACK);
        month.setTextColor(Color.BLACK);
        year.setTextColor(Color.BLACK);
        // change the text color of selected button
        Button selected = (Button) view;
        selected.setTextColor(Color.WHITE);
    }

    private void initColor(Button day, Button week, Button month, Button year){
        if(granularity.equals("day")){
            day.setTextColor(Color.WHITE);
        }
        else if (granularity.equals("month")){
            month.setTextColor(Color.WHITE);
        }
        else if (granularity.equals("year")){
            year.setTextColor(Color.WHITE);
        }
        else{       // granularity.equals("week")
            week.setTextColor(Color.WHITE);
        }
    }

    /**
     * Decides whether the overlay tutorial should be shown.
     * It is only shown once, and only if the user joined at most a week ago.
     * @return true if the tutorial should be shown
     */
    private boolean shouldShowOverlayTutorial() {
        boolean shouldShow;

        // Returns false once completion is recorded in preferences; returns true when no join
        // timestamp is stored; otherwise compares the time since joining with 7 * 24 * 60 * 60 *
        // 1000 = 604,800,000 ms.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (sharedPreferences.getBoolean(LoadingActivity.OVERLAY_TUTORIAL_COMPLETE, false)) {
            shouldShow = false;
        } else {
            String timestampJoined = sharedPreferences.getString("timestampJoined", null);
            if (timestampJoined == null) {
                shouldShow = true;
            } else {
                GregorianCalendar timeJoined = Schedule.convertFromDbDatetime(timestampJoined);
                GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
                long difference = today.getTimeInMillis() - timeJoined.getTimeInMillis();
                // For example, joining 3 days ago gives 259,200,000 ms, which is within the week,
                // so the tutorial is shown.
                if (difference > 7L * 24 * 60 * 60 * 1000) {
                    // More than a week since joining: never show it, and mark it complete so
                    // this check is skipped from now on
                    shouldShow = false;
                    LoadingActivity.saveOverlayTutorialComplete(getActivity());
                } else {
                    shouldShow = true;
                }
            }
        }
        return shouldShow;
    }

    /**
     * Start the new overlay tutorial.
     */
    private void startTutorial() {
        // Has effect only when shouldShowOverlayTutorial allows it; otherwise nothing changes.
        if (shouldShowOverlayTutorial()) {
            activeTutor = true;

            // 1. Force granularity to week view
            if (!granularity.equals("week")) {
                // The tutorial's targets assume the week view, so any other granularity is
                // switched to week and the pager rebuilt; the move to the current period is
                // posted, so the rebuilt pages appear later.
                granularity = "week";
                updateViewPager();
            }

            // 2. Show tutorial overlay (block interactions)
            if (tutorialBlockOverlay != null) {
                // Shows the overlay view over the planner while the tutorial runs; endTutorial
                // hides it again.
                tutorialBlockOverlay.setVisibility(View.VISIBLE);
            }

            // 3. Disable drawer opening
            DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
            if (drawerLayout != null) {
                // The drawer stays closed and locked until endTutorial unlocks it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // 4. Mark tutorial as complete/shown
            LoadingActivity.saveOverlayTutorialComplete(getActivity());

            // 5. Start step-by-step showcases
            currentTutorialStep = -1;  // Reset to allow showTutorialStep to run
            showTutorialStep(TUTORIAL_STEP_WELCOME);
        }
    }

    /**
     * Show a specific tutorial step using Material Showcase
     */
    private void showTutorialStep(int step) {
        // Skips the step when the tutorial is inactive or the step is not after the last one
        // shown.
        if (!activeTutor || step <= currentTutorialStep) {
            return;
        }
        currentTutorialStep = step;
        // Each step gets a new ShowcaseView; the previous one has already hidden, since hiding is
        // what schedules this step.
        currentShowcase = null;  // Load fresh

        // Material Showcase target and views
        PointTarget showcaseTarget = null;
        View showcaseView = null;

        // Tutorial content
        int titleResId = R.string.tutorial_welcome_title;
        int textResId = R.string.tutorial_welcome_text;

        // Calculate oval padding
        float ovalPaddingPx = Utils.dpToPx(OVAL_PADDING_DP, getActivity());

        // Configure oval for specific targets
        OvalShowcaseDrawer ovalDrawer = null;

        // Each step picks its strings and at most one kind of target: a PointTarget computed from
        // screen coordinates, a View, or nothing for a centred message; an oval drawer is built
        // only when the target's size is known.
        switch (step) {
            case TUTORIAL_STEP_WELCOME:
                titleResId = R.string.tutorial_welcome_title;
                textResId = R.string.tutorial_welcome_text;
                break;
            case TUTORIAL_STEP_DATE_LINKS:
                titleResId = R.string.tutorial_date_links_title;
                textResId = R.string.tutorial_date_links_text;
                // Target the first visible hour text view (earliest time)
                showcaseView = findFirstViewInPage(R.id.text_hour);
                if (showcaseView != null) {
                    // Calculate oval bounds for the date hour view (left half of the view)
                    float viewHeight = showcaseView.getHeight();
                    // The oval covers the left half of the hour view: for a 400 x 120 px view at
                    // (0, 500) the oval is 200 x 120 and the target point is (100, 560).
                    float ovalWidth = showcaseView.getWidth() / 2f;

                    // Create oval drawer with calculated bounds
                    ovalDrawer = new OvalShowcaseDrawer(ovalWidth, viewHeight, ovalPaddingPx);

                    // Target the center of the oval
                    int[] location = new int[2];
                    showcaseView.getLocationOnScreen(location);
                    int centerX = location[0] + (int)(ovalWidth / 2f);
                    int centerY = location[1] + (int)(viewHeight / 2f);
                    showcaseTarget = new PointTarget(centerX, centerY);
                }
                break;
            case TUTORIAL_STEP_TIME_TOTAL:
                titleResId = R.string.tutorial_time_total_title;
                textResId = R.string.tutorial_time_total_text;
                // Target any visible task_row_time_total view
                showcaseView = findFirstViewInPage(R.id.text_total_time);
                break;
            case TUTORIAL_STEP_DAILY_NAV:
                titleResId = R.string.tutorial_daily_nav_title;
                textResId = R.string.tutorial_daily_nav_text;
                showcaseView = result.findViewById(R.id.button_day);
                break;
            case TUTORIAL_STEP_MONTHLY_YEARLY:
                titleResId = R.string.tutorial_monthly_yearly_title;
                textResId = R.string.tutorial_monthly_yearly_text;
                View monthButton = result.findViewById(R.id.button_month);
                View yearButton = result.findViewById(R.id.button_year);
                // The oval spans from the month button's left edge to the year button's right
                // edge: month at x 300 and year at x 450, 150 px wide each, give left 300, right
                // 600 and a centre x of 450.
                if (monthButton != null && yearButton != null) {
                    // Target between month and year buttons
                    int[] monthLoc = new int[2];
                    int[] yearLoc = new int[2];
                    monthButton.getLocationOnScreen(monthLoc);
                    yearButton.getLocationOnScreen(yearLoc);
                    int left = monthLoc[0];
                    int right = yearLoc[0] + yearButton.getWidth();
                    int top = monthLoc[1];
                    int bottom = top + monthButton.getHeight();
                    int centerX = (left + right) / 2;
                    int centerY = (top + bottom) / 2;
                    showcaseTarget = new PointTarget(centerX, centerY);
                    ovalDrawer = new OvalShowcaseDrawer(right - left, bottom - top, ovalPaddingPx);
                }
                break;
            case TUTORIAL_STEP_ZOOM_LEVELS:
                titleResId = R.string.tutorial_zoom_levels_title;
                textResId = R.string.tutorial_zoom_levels_text;
                showcaseView = result.findViewById(R.id.planner_menu);

                // The oval is sized to the whole footer menu, and a ViewTarget on the menu sets
                // its position.
                if (showcaseView != null) {
                    // use entire top-box for small oval
                    float viewW = showcaseView.getWidth();
                    float viewH = showcaseView.getHeight();
                    ovalDrawer = new OvalShowcaseDrawer(viewW, viewH, ovalPaddingPx);
                }
                break;
            case TUTORIAL_STEP_MAIN_MENU:
                titleResId = R.string.tutorial_main_menu_title;
                textResId = R.string.tutorial_main_menu_text;
                // Target the hamburger menu button in toolbar
                View toolbar = getActivity().findViewById(R.id.toolbar);
                if (toolbar != null) {
                    int[] toolbarLocation = new int[2];
                    toolbar.getLocationOnScreen(toolbarLocation);
                    // Target is approximately at the left side of toolbar
                    int menuX = toolbarLocation[0] + toolbar.getHeight() / 2;
                    int menuY = toolbarLocation[1] + toolbar.getHeight() / 2;
                    showcaseTarget = new PointTarget(menuX, menuY);
                }
                break;
            case TUTORIAL_STEP_GET_STARTED:
                // Final step - no target, just message
                titleResId = R.string.tutorial_get_started_title;
                textResId = R.string.tutorial_get_started_text;
                break;
            // Any step index after the last one ends the tutorial instead of showing a showcase.
            default:
                endTutorial();
                return;
        }

        // Get button text based on step
        int buttonTextResId = (step == TUTORIAL_STEP_GET_STARTED)
                ? R.string.tutorial_button_go_plan
                : R.string.tutorial_button_next;

        // Build ShowcaseView
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity())
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentTitle(titleResId)
                .setContentText(textResId)
                .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Add delay before showing next step
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activeTutor) {
                                    showTutorialStep(step + 1);
                                }
                            }
                        }, 150);
                    }
                });

        // Use oval drawer or material showcase (circular)
        if (ovalDrawer != null) {
            builder.setShowcaseDrawer(ovalDrawer);
        } else {
            builder.withMaterialShowcase();
        }

        // Set target (PointTarget or ViewTarget)
        if (showcaseTarget != null) {
            builder.setTarget(showcaseTarget);
        } else if (showcaseView != null) {
            builder.setTarget(new ViewTarget(showcaseView));
        }

        // Build the current showcase
        currentShowcase = builder.build();
        currentShowcase.setButtonText(getString(buttonTextResId));

        // Position button in bottom-right corner
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom-right with a 12 dp margin on three sides and 80 dp at the bottom.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = Utils.dpToPx(12, getActivity());
        buttonParams.setMargins(margin, margin, margin, Utils.dpToPx(80, getActivity()));
        currentShowcase.setButtonPosition(buttonParams);

        // Explicit text position (1 = tv_top)
        // Steps 3-5 have text positioned above the focus
        if (step == TUTORIAL_STEP_DAILY_NAV ||
            step == TUTORIAL_STEP_MONTHLY_YEARLY ||
            step == TUTORIAL_STEP_ZOOM_LEVELS) {
            currentShowcase.forceTextPosition(1);
        }

        // Force normal text alignment (left-aligned)
        currentShowcase.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
        currentShowcase.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);

    }

    /**
     * Find the first visible view with the given ID within the current page's schedLayout
     * Checks each child of schedHolder until a visible representation is found
     */
    private View findFirstViewInPage(int viewId) {
        // Returns null when there is no adapter, no page registered at currentPosition, or no page
        // root or holder, so callers fall back to showing the step without a target.
        if (schedPagerAdapter == null) return null;

        PlannerSlideFragment fragment = schedPagerAdapter.getRegisteredFragment(currentPosition);
        if (fragment == null || fragment.rootView == null) return null;

        LinearLayout schedLayout = fragment.rootView.findViewById(R.id.schedHolder);
        if (schedLayout == null) return null;

        // Check each child of schedHolder for visible view
        for (int i = 0; i < schedLayout.getChildCount(); i++) {
            View child = schedLayout.getChildAt(i);
            View targetView = child.findViewById(viewId);
            if (targetView != null) {
                // Check if view is currently visible on screen
                Rect targetRect = new Rect();
                if (targetView.getGlobalVisibleRect(targetRect)) {
                    return targetView;
                }
            }
        }
        return null;
    }

    private void endTutorial() {
        // activeTutor is cleared before the showcase is hidden, so the hide callback's delayed
        // runnable finds it false and does not start another step.
        activeTutor = false;

        if (currentShowcase != null && currentShowcase.isShowing()) {
            currentShowcase.hide();
        }
        currentShowcase = null;

        // Hide tutorial overlay
        if (tutorialBlockOverlay != null) {
            tutorialBlockOverlay.setVisibility(View.GONE);
        }

        // Enable drawer use again
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Tutorial is now complete (saved when it started)
    }

    /**
     * Hides the given showcase only when it is not null.
     */
    private void svHide(ShowcaseView sv) {
        if(sv != null) sv.hide();
    }

    public void premiumCheck(){
        // A null result counts as not premium, so the free-user path runs.
        Boolean isPremium = User.isUserPaidPremium(getActivity().getApplicationContext());

        if (isPremium != null && isPremium){ return; }

        // Show info bar for all free users
        if (freeInfoBar != null) {
            freeInfoBar.setVisibility(View.VISIBLE);

            // Set info bar color to primary/accent color
            int accentColor = Theme.getAccentColor(getActivity());
            freeInfoBar.setBackgroundColor(accentColor);
        }

        // Move ViewPager down to make room for info bar
        if (schedPager != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) schedPager.getLayoutParams();
            params.topMargin = Utils.dpToPx(48, getActivity());
            schedPager.setLayoutParams(params);
        }

        // New account - first week
        if (User.isFirstWeek(getActivity().getApplicationContext())){
            styleInfoBarForNewUser();
            return;
        }

        // Other free users - one timed planner session per day
        int sessionState = getFreeUserSessionState();
        if (sessionState == SESSION_NOT_STARTED) {
            styleInfoBarSessionNotStarted();
            lockPlanner();
        } else if (sessionState == SESSION_ACTIVE) {
            styleInfoBarSessionActive();
            resumeFreeTimer();
        } else if (sessionState == SESSION_EXPIRED) {
            styleInfoBarSessionExpired();
            lockPlanner();
        }
    }

    /**
     * Get the current state of the free user planner session.
     * @return SESSION_NOT_STARTED, SESSION_ACTIVE, or SESSION_EXPIRED
     */
    private int getFreeUserSessionState() {
        android.content.SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        long sessionStart = prefs.getLong(KEY_PLANNER_SESSION_START, 0);

        // A stored value of 0, which is also the default when no value exists, means no session
        // has been started.
        if (sessionStart == 0) {
            return SESSION_NOT_STARTED;
        }

        // Check if session is from a different day
        java.util.Calendar sessionCal = java.util.Calendar.getInstance();
        sessionCal.setTimeInMillis(sessionStart);
        java.util.Calendar todayCal = java.util.Calendar.getInstance();

        // The comparison uses the device's default time zone, so one session is allowed per local
        // calendar day: a session started yesterday reads as NOT_STARTED today.
        if (sessionCal.get(java.util.Calendar.YEAR) != todayCal.get(java.util.Calendar.YEAR) ||
            sessionCal.get(java.util.Calendar.MONTH) != todayCal.get(java.util.Calendar.MONTH) ||
            sessionCal.get(java.util.Calendar.DAY_OF_MONTH) != todayCal.get(java.util.Calendar.DAY_OF_MONTH)) {
            return SESSION_NOT_STARTED;
        }

        // Session started today, check if still within duration
        long elapsed = System.currentTimeMillis() - sessionStart;
        if (elapsed < SESSION_DURATION_MS) {
            return SESSION_ACTIVE;
        } else {
            return SESSION_EXPIRED;
        }
    }

    /**
     * Style info bar for session not started state - tap button to start session
     */
    private void styleInfoBarSessionNotStarted() {
        setFreeInfoBarText(getString(R.string.planner_free_user_session_available));

        if (freeInfoBarIconButton != null) {
            freeInfoBarIconButton.setVisibility(View.GONE);
        }

        if (freeInfoBarTextButton != null) {
            freeInfoBarTextButton.setVisibility(View.VISIBLE);
            // The tap records the start first, so a state check made afterwards sees an active
            // session; it then unlocks the planner, restyles the bar and runs the full 300,000 ms
            // countdown.
            freeInfoBarTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlannerSession();
                    Analytics.logEventPlannerFreeTimerStart(false);
                    unlockPlanner();
                    styleInfoBarSessionActive();
                    startFreeTimer1(SESSION_DURATION_MS);
                }
            });
        }
    }

    /**
     * Style info bar for active session - show timer with hourglass icon
     */
    private void styleInfoBarSessionActive() {
        setFreeInfoBarText(getString(R.string.planner_free_user_session_in_progress));

        if (freeInfoBarTextButton != null) {
            freeInfoBarTextButton.setVisibility(View.GONE);
        }

        if (freeInfoBarIconButton != null) {
            freeInfoBarIconButton.setVisibility(View.VISIBLE);
            freeInfoBarIconButton.setImageResource(R.drawable.ic_hourglass_empty_white_24dp);
            // The listener is cleared so the icon no longer opens a dialog an earlier style may
            // have attached.
            freeInfoBarIconButton.setOnClickListener(null);
        }
    }

    /**
     * Style info bar for expired session - show message with info button
     */
    private void styleInfoBarSessionExpired() {
        setFreeInfoBarText(getString(R.string.planner_free_user_limited_access));

        if (freeInfoBarTextButton != null) {
            freeInfoBarTextButton.setVisibility(View.GONE);
        }

        if (freeInfoBarIconButton != null) {
            freeInfoBarIconButton.setVisibility(View.VISIBLE);
            freeInfoBarIconButton.setImageResource(R.drawable.ic_info_outline_white_48dp);
            freeInfoBarIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFreeUserInfoDialog();
                }
            });
        }
    }

    /**
     * Style info bar for new user (first week)
     */
    private void styleInfoBarForNewUser() {
        // Same layout as the expired style, but the icon opens the first-week dialog instead.
        setFreeInfoBarText(getString(R.string.planner_free_user_new_user_info));

        if (freeInfoBarTextButton != null) {
            freeInfoBarTextButton.setVisibility(View.GONE);
        }

        if (freeInfoBarIconButton != null) {
            freeInfoBarIconButton.setVisibility(View.VISIBLE);
            freeInfoBarIconButton.setImageResource(R.drawable.ic_info_outline_white_48dp);
            freeInfoBarIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNewUserPlannerInfoDialog();
                }
            });
        }
    }

    /**
     * Lock the planner by showing the overlay that blocks interaction
     */
    private void lockPlanner() {
        if (plannerLockOverlay != null) {
            // The overlay is shown over the planner and its click listener makes each tap on it
            // flash the info bar.
            plannerLockOverlay.setVisibility(View.VISIBLE);
            // Add click listener to flash info bar when user tries to interact
            plannerLockOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flashInfoBar();
                }
            });
            Log.i(TAG, "Planner locked - overlay is now visible");
        } else {
            Log.w(TAG, "lockPlanner called but plannerLockOverlay is null");
        }
    }

    /**
     * Unlock the planner by hiding the overlay
     */
    private void unlockPlanner() {
        if (plannerLockOverlay != null) {
            // Only the overlay is hidden; the info bar keeps whatever style it had.
            plannerLockOverlay.setVisibility(View.GONE);
            Log.i(TAG, "Planner unlocked - overlay is now hidden");
        } else {
            Log.w(TAG, "unlockPlanner called but plannerLockOverlay is null");
        }
    }

    /**
     * Flash the info bar orange to draw attention when user tries to interact with locked planner
     */
    private void flashInfoBar() {
        if (freeInfoBar == null) {
            Log.w(TAG, "flashInfoBar called but freeInfoBar is null");
            return;
        }

        // The accent colour is read before the flash so the delayed runnable can restore it; each
        // tap posts its own restore 300 ms later.
        final int accentColor = Theme.getAccentColor(getActivity());
        final int flashColor = getResources().getColor(R.color.brand_orange_light);

        // Set to orange immediately
        freeInfoBar.setBackgroundColor(flashColor);
        Log.i(TAG, "Info bar flashed orange");

        // After a short delay, return to accent color
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (freeInfoBar != null) {
                    freeInfoBar.setBackgroundColor(accentColor);
                }
            }
        }, 300); // 300ms flash effect
    }

    /**
     * Record the start time of today's planner session.
     */
    public void startPlannerSession() {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so getFreeUserSessionState sees the new value straight away.
        long currentTime = System.currentTimeMillis();
        editor.putLong(KEY_PLANNER_SESSION_START, currentTime);
        editor.apply();
        Log.i(TAG, "Planner session started at: " + currentTime);
    }

    /**
     * Resume the free timer if there's an active session
     */
    private void resumeFreeTimer() {
        android.content.SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        long sessionStart = prefs.getLong(KEY_PLANNER_SESSION_START, 0);

        if (sessionStart == 0) {
            Log.w(TAG, "resumeFreeTimer called but no session exists");
            return;
        }

        long elapsed = System.currentTimeMillis() - sessionStart;
        // The time left is computed from the stored start: an elapsed 100,000 ms leaves 200,000
        // ms, which startFreeTimer1 splits into 140,000 ms then 60,000 ms.
        long remaining = SESSION_DURATION_MS - elapsed;

        if (remaining > 0) {
            Log.i(TAG, "Resuming free timer with " + remaining + "ms remaining");
            Analytics.logEventPlannerFreeTimerStart(true);
            startFreeTimer1(remaining);
        } else {
            Log.i(TAG, "Session already expired, no timer needed");
        }
    }

    /**
     * Start first phase of free countdown timer.
     * Runs until there's 1 minute left, then triggers the message change.
     * @param duration Duration in milliseconds for this phase
     */
    private void startFreeTimer1(long duration) {
        // Cancel existing timer if any
        if (freeTimerHandler != null && freeTimerRunnable != null) {
            // Any pending phase is removed first, so at most one countdown callback is queued.
            freeTimerHandler.removeCallbacks(freeTimerRunnable);
        }

        // If duration is already ≤ 1 minute, just update text and start timer 2
        if (duration <= 60000) {
            Log.i(TAG, "Less than 60s remaining, updating text and starting timer 2");
            setFreeInfoBarText(getString(R.string.planner_free_user_session_last_minute));
            startFreeTimer2(duration);
            return;
        }

        // Start timer 1 for (duration - 60 seconds)
        long timer1Duration = duration - 60000;

        freeTimerHandler = new Handler(Looper.getMainLooper());
        freeTimerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Free session timer 1 expired - last minute!");
                setFreeInfoBarText(getString(R.string.planner_free_user_session_last_minute));
                // Immediately start timer 2 for the last minute
                startFreeTimer2(60000);
            }
        };

        freeTimerHandler.postDelayed(freeTimerRunnable, timer1Duration);
        Log.i(TAG, "Started free timer 1 for " + timer1Duration + "ms (leaving 60s for timer 2)");
    }

    /**
     * Start second phase of free countdown timer.
     * Runs the last minute, then triggers session expiration.
     * @param duration Duration in milliseconds for this phase (should be ~60 seconds)
     */
    private void startFreeTimer2(long duration) {
        // Cancel existing timer if any
        if (freeTimerHandler != null && freeTimerRunnable != null) {
            // The previous phase's callback is removed before the handler and runnable fields are
            // replaced, so onPause always cancels whichever phase is current.
            freeTimerHandler.removeCallbacks(freeTimerRunnable);
        }

        freeTimerHandler = new Handler(Looper.getMainLooper());
        freeTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // When this phase ends only the bar's style changes, to the expired message and
                // info button.
                Log.i(TAG, "Free session timer 2 expired - session ended");
                // Session has expired
                styleInfoBarSessionExpired();
            }
        };

        freeTimerHandler.postDelayed(freeTimerRunnable, duration);
        Log.i(TAG, "Started free timer 2 for " + duration + "ms");
    }

    /**
     * Show info dialog for free users explaining the limited access
     */
    public void showFreeUserInfoDialog() {
        // The positive button just dismisses the dialog; the neutral button opens
        // PurchaseActivity, with a source tag naming this dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.planner_free_user_info_dialog_title)
                .setMessage(R.string.planner_free_user_info_dialog_message)
                .setPositiveButton(R.string.planner_free_user_info_dialog_button_close, null)
                .setNeutralButton(R.string.planner_new_user_info_dialog_upgrade_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                        intent.putExtra(PurchaseActivity.SOURCE_TAG, "planner-info-dialog-expired");
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Show info dialog for new users (first week)
     */
    public void showNewUserPlannerInfoDialog() {
        // The positive button opens PurchaseActivityFirstWeek with a source tag naming this
        // dialog; the negative button just dismisses it.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.planner_new_user_info_dialog_title)
                .setMessage(R.string.planner_new_user_info_dialog_message)
                .setPositiveButton(R.string.planner_new_user_info_dialog_upgrade_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(getActivity(), PurchaseActivityFirstWeek.class);
                        intent.putExtra(PurchaseActivity.SOURCE_TAG, "planner-info-dialog");
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Update the text in the free info bar
     */
    public void setFreeInfoBarText(String text) {
        // Does nothing when the bar or its text view is missing, so it can be called before or
        // without the free-user layout.
        if (freeInfoBar != null) {
            TextView infoText = (TextView) freeInfoBar.findViewById(R.id.free_info_bar_text);
            if (infoText != null) {
                infoText.setText(text);
            }
        }
    }
}
