package digital.simply.goalsandtasks.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.ui.components.BallPoolView;
import digital.simply.goalsandtasks.ui.components.BucketView;
import digital.simply.goalsandtasks.ui.components.SegmentedProgressBar;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared fragment for the "Set Your Ideal Week" goal allocation UI.
 *
 * The weekly hour budget is shown as balls in a pool; the user moves balls
 * (one ball = one hour, partial balls for fractions) into one bucket per goal.
 *
 * Used in two modes:
 * - MODE_ONBOARDING: part of the onboarding flow (logs onboarding analytics)
 * - MODE_STANDALONE: used on its own
 */
public class GoalIdealWeekFragment extends Fragment {

    /**
     * Log tag for this fragment; the same value prefixes every load and save message.
     */
    static final String TAG = "GoalIdealWeekFragment";

    public static final int MODE_ONBOARDING = 0;
    public static final int MODE_STANDALONE = 1;

    /**
     * Preference key, stored device-wide rather than per goal, that marks the first-visit bonus
     * hour as already granted.
     */
    private static final String PREF_SET_GOALS_STARTED = "onboarding_set_goals_started";

    public static final String ARG_MODE = "mode";
    public static final String ARG_DELAY_START = "delay_start";

    // Flying ball sizes in dp: lifted balls start larger and shrink to the
    // resting size as they land
    private static final float LIFTED_BALL_SIZE_DP = 33.6f;
    private static final float RESTING_BALL_SIZE_DP = 28.0f;

    // Animation
    private static final int ANIM_DURATION_PER_BALL_MS = 350;
    private static final int MULTI_BALL_STAGGER_MS = 80;
    /**
     * The arc peak rises above the midpoint by this fraction of the vertical distance between
     * start and end.
     */
    private static final float ARC_HEIGHT_FRACTION = 0.35f;

    // State
    private int mode = MODE_ONBOARDING;
    private boolean delayStart = false;
    private List<Goal> goals;
    /**
     * Index i matches goals.get(i); the array is rebuilt whenever goals are reloaded.
     */
    private double[] bucketHours; // current hours per goal bucket (double for sub-hour precision)
    private int totalHoursPerWeek; // budget for the week in hours
    private int liftedWholeBalls = 0; // number of whole balls currently lifted
    /**
     * Whole and partial lifted amounts are still counted in bucketHours or pool hours; they are
     * only hidden from the display until they are dropped.
     */
    private double liftedPartialAmount = 0; // fractional amount currently lifted (0-1), 0 = no partial lifted
    private int liftedSourceIndex = -1; // -1 = pool, >=0 = bucket index
    /**
     * Only set for pool-to-bucket flights, which add to bucketHours on landing. Until then, the
     * pool display subtracts this amount so the hours do not show in two places.
     */
    private double ballsInTransitHours = 0; // hours currently in flight (subtracted from display during animation)
    /**
     * Holds goal IDs rather than indexes, so a reload that reorders goals does not log a goal
     * twice.
     */
    private Set<Integer> goalsWithTimeChangeLogged = new HashSet<>(); // Goal IDs logged for onboarding_goal_times_changed

    // UI references
    private GridLayout bucketGrid;
    private BucketView[] bucketViews;
    private TextView[] bucketLabels;
    private BallPoolView ballPoolView;
    private TextView ballPoolLabel;
    private FrameLayout animationOverlay;
    private TextView averagePerDayText;
    private SegmentedProgressBar progressBudget;

    // Animation lock -- true while a flight animation is running
    private boolean animationInProgress = false;
    /**
     * Holds only the most recent starter ball animator, which is enough because starter balls fly
     * one after another.
     */
    private ValueAnimator activeStarterAnim = null;
    /**
     * Checked by animator end callbacks, which can still run after the view is torn down.
     */
    private boolean viewDestroyed = false;

    // Amounts below this are treated as zero.
    private static final double PARTIAL_EPSILON = 0.01;

    // Used to turn hours per week into an average per day.
    private static final int DAYS_PER_WEEK = 7;

    /**
     * Implemented by the host to be notified when the allocation is confirmed.
     */
    public interface OnIdealWeekActionListener {
        /** Called when the user confirms the allocation. */
        void onIdealWeekComplete();
    }

    private OnIdealWeekActionListener listener;

    /**
     * Factory method to create a new instance with the given mode.
     */
    public static GoalIdealWeekFragment newInstance(int mode, boolean delayStart) {
        // Mode and delay are passed as arguments so they survive the fragment being recreated.
        GoalIdealWeekFragment fragment = new GoalIdealWeekFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_DELAY_START, delayStart);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context fails at
        // once.
        if (context instanceof OnIdealWeekActionListener) {
            listener = (OnIdealWeekActionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnIdealWeekActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, the fields keep their defaults: onboarding mode with no delayed
            // start.
            mode = getArguments().getInt(ARG_MODE, MODE_ONBOARDING);
            delayStart = getArguments().getBoolean(ARG_DELAY_START, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goal_ideal_week, container, false);
        // A recreated view starts live again after an earlier onDestroyView
        viewDestroyed = false;

        // Read before setMax and before any pool math. Every later calculation treats this budget
        // as the fixed total.
        totalHoursPerWeek = GoalsAndTasksApp.getAppData().getWeeklyBudgetHours();

        ballPoolView = rootView.findViewById(R.id.ball_pool);
        ballPoolLabel = rootView.findViewById(R.id.ball_pool_label);

        bucketGrid = rootView.findViewById(R.id.bucket_grid);
        // Let bucket contents draw outside their bounds
        bucketGrid.setClipChildren(false);
        bucketGrid.setClipToPadding(false);

        animationOverlay = rootView.findViewById(R.id.animation_overlay);
        averagePerDayText = rootView.findViewById(R.id.average_per_day);

        progressBudget = rootView.findViewById(R.id.progress_budget);
        // The bar maximum equals the budget, so allocations beyond the budget overflow its scale.
        progressBudget.setMax(totalHoursPerWeek);

        ballPoolView.setOnBallPoolTapListener(() -> {
            // Both tap targets ignore input during flights so lifted state cannot change
            // mid-animation.
            if (animationInProgress) return;
            onPoolTap();
        });

        // Also allow tapping anywhere in the pool area
        rootView.findViewById(R.id.ball_pool_container).setOnClickListener(v -> {
            if (animationInProgress) return;
            onPoolTap();
        });

        // Order matters: bucket state needs goals, the grid needs bucketHours, and views need the
        // grid arrays.
        loadGoals();
        initBucketState();
        buildBucketGrid();
        updateAllViews();

        // Run the starter animation once the grid has been laid out.
        if (!delayStart) {
            // Ball positions come from view locations on screen, which are only valid after
            // layout. The listener removes itself so the starter runs once.
            bucketGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bucketGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The fragment may have been removed before the first layout pass.
                    if (!isAdded()) return;
                    runStarterAnimation();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hours are written to the goals each time the fragment pauses, not only when the user
        // finishes.
        saveGoalHours();
    }

    @Override
    public void onDestroyView() {
        // Lets running animation callbacks know the views are gone
        viewDestroyed = true;
        super.onDestroyView();
        if (activeStarterAnim != null) {
            // Cancelling fires onAnimationEnd, which returns early because viewDestroyed is
            // already true.
            activeStarterAnim.cancel();
            activeStarterAnim = null;
        }
        // Cleared here because starter callbacks that bail out after destruction leave the lock
        // set.
        animationInProgress = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Public method for the parent to request finishing.
     * Ignored while a flight animation is running; otherwise the allocation
     * is validated and the listener is notified.
     */
    public void requestFinish() {
        // Finishing during a flight would validate hours that have not yet been credited to the
        // target bucket.
        if (animationInProgress) return;
        onFinishRequested();
    }

    /** Returns true if a flight animation is in progress. */
    public boolean isAnimationInProgress() {
        return animationInProgress;
    }

    /**
     * Re-reads the weekly budget, rebuilds the grid, and plays the starter
     * animation that flies one ball into each goal bucket.
     */
    public void refreshBudgetAndStart() {
        // Unlike onCreateView, this ignores delayStart and always runs the starter animation.
        // Bucket hours are reset to the values stored in the goals, so unsaved changes are
        // discarded.
        totalHoursPerWeek = GoalsAndTasksApp.getAppData().getWeeklyBudgetHours();
        progressBudget.setMax(totalHoursPerWeek);

        // Reload bucket hours from the goals and rebuild the grid
        initBucketState();
        // The old containers must go first, or the new ones would stack in the same grid cells.
        bucketGrid.removeAllViews();
        buildBucketGrid();
        updateAllViews();

        bucketGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bucketGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!isAdded()) return;
                runStarterAnimation();
            }
        });
    }

    private void loadGoals() {
        goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        Log.i(TAG, "Loaded " + goals.size() + " goals");
    }

    private void initBucketState() {
        // An empty goal list gives an empty array; every loop below then does nothing.
        bucketHours = new double[goals.size()];
        for (int i = 0; i < goals.size(); i++) {
            bucketHours[i] = goals.get(i).getHoursPerWeek();
        }
    }

    private void buildBucketGrid() {
        bucketViews = new BucketView[goals.size()];
        bucketLabels = new TextView[goals.size()];

        // Fixed bucket height for consistent 2-column layout
        int bucketHeightPx = (int) dpToPx(120);

        for (int i = 0; i < goals.size(); i++) {
            Goal goal = goals.get(i);

            // Create container for each bucket + label
            LinearLayout container = new LinearLayout(requireContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            container.setClipChildren(false);
            container.setClipToPadding(false);
            int containerPadding = (int) dpToPx(6);
            container.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

            // Semi-transparent dark background behind each bucket
            GradientDrawable containerBg = new GradientDrawable();
            containerBg.setShape(GradientDrawable.RECTANGLE);
            // Black at roughly 16% alpha.
            containerBg.setColor(0x29000000);
            containerBg.setCornerRadius(dpToPx(8));
            container.setBackground(containerBg);

            GridLayout.LayoutParams containerParams = new GridLayout.LayoutParams();
            // Width 0 combined with column weight 1f splits the two columns evenly.
            containerParams.width = 0;
            containerParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // Two columns filled row by row. For example, index 5 goes to column 1, row 2.
            containerParams.columnSpec = GridLayout.spec(i % 2, 1f);
            containerParams.rowSpec = GridLayout.spec(i / 2);
            int spacing = (int) dpToPx(4);
            int spacingH = (int) dpToPx(2);
            containerParams.setMargins(spacing, spacingH, spacing, spacingH);
            container.setLayoutParams(containerParams);

            // Goal name label above bucket
            TextView labelView = new TextView(requireContext());
            labelView.setText(goal.getName());
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(0, (int) dpToPx(2), 0, (int) dpToPx(4));
            labelView.setShadowLayer(6f, 2f, 2f, Color.BLACK);
            container.addView(labelView);

            // Bucket view
            BucketView bucketView = new BucketView(requireContext());
            // The bucket reports this index back through its tap listener.
            bucketView.setGoalIndex(i);
            bucketView.setBucketColor(goal.getColor());
            bucketView.setBallCount(wholeBalls(bucketHours[i]));
            bucketView.setPartialFraction(fractionalPart(bucketHours[i]));
            LinearLayout.LayoutParams bucketParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, bucketHeightPx);
            bucketView.setLayoutParams(bucketParams);
            bucketView.setOnBucketTapListener(bucketIdx -> {
                if (animationInProgress) return;
                onBucketTap(bucketIdx);
            });
            bucketViews[i] = bucketView;
            container.addView(bucketView);

            // Hours label below bucket (allows manual entry)
            TextView hoursLabel = new TextView(requireContext());
            hoursLabel.setTextColor(Color.WHITE);
            hoursLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            hoursLabel.setGravity(Gravity.CENTER);
            int labelPadding = (int) dpToPx(4);
            hoursLabel.setPadding(0, labelPadding, 0, labelPadding);
            hoursLabel.setShadowLayer(6f, 2f, 2f, Color.BLACK);
            updateBucketLabel(hoursLabel, bucketHours[i]);
            // Copied into a final local so the lambda captures this iteration's index.
            final int manualIdx = i;
            hoursLabel.setOnClickListener(v -> {
                if (animationInProgress) return;
                showManualEntryDialog(manualIdx);
            });
            bucketLabels[i] = hoursLabel;
            container.addView(hoursLabel);

            bucketGrid.addView(container);
        }
    }

    /**
     * Handle tap on the ball pool.
     * - If balls are lifted from a bucket, they fly back into the pool.
     * - Otherwise each tap lifts one more whole ball from the pool, or the
     * remaining fractional amount once no whole balls are left.
     */
    private void onPoolTap() {
        // Lifted balls fly to pool
        if (liftedWholeBalls + liftedPartialAmount > 0 && liftedSourceIndex >= 0) {
            final int sourceIdx = liftedSourceIndex;
            final int wholeCount = liftedWholeBalls;
            final double partialAmount = liftedPartialAmount;
            double amount = liftedWholeBalls + liftedPartialAmount;
            // The bucket is debited before the flight and ballsInTransitHours is not set, so the
            // pool shows the returned hours at once.
            bucketHours[sourceIdx] -= amount;
            liftedWholeBalls = 0;
            liftedPartialAmount = 0;
            liftedSourceIndex = -1;
            updateAllViews();
            animateBallFlight(bucketViews[sourceIdx], ballPoolView,
                    wholeCount,
                    partialAmount,
                    () -> {
                        logTimeChangeForGoal(sourceIdx);
                        updateAllViews();
                    });
            return;
        }

        // Lift from pool
        double poolHours = getPoolHours();
        // Pool hours still include balls already lifted from the pool. Subtracting them stops a
        // tap from lifting more than the pool holds. Example: pool 3.5 with 3 lifted gives 0.5, so
        // the next tap lifts the partial.
        double effectiveSupply = poolHours - (liftedWholeBalls + liftedPartialAmount);
        // If there are whole balls available, pick one more.
        if (wholeBalls(effectiveSupply) > 0) {
            liftedSourceIndex = -1;
            liftedWholeBalls++;
        } else if (fractionalPart(effectiveSupply) > 0
                && liftedPartialAmount < PARTIAL_EPSILON) {
            // Fallback: lift remaining fractional amount
            liftedSourceIndex = -1;
            liftedPartialAmount = fractionalPart(effectiveSupply);
        }
        // Otherwise nothing to lift
        updateAllViews();
    }

    /**
     * Handle tap on a bucket.
     * - Balls lifted from the pool fly into the tapped bucket.
     * - Tapping the bucket the balls were lifted from lifts more: the
     * partial first if not yet lifted, then one more whole ball per tap.
     * - Tapping another bucket while holding balls from a bucket cancels
     * the lift.
     * - Otherwise the tap lifts from the bucket: its partial if it has one,
     * else one whole ball.
     */
    private void onBucketTap(int goalIndex) {
        // liftedSourceIndex tells the cases apart: -1 means the pool, an index means that bucket.
        double liftedTotal = liftedWholeBalls + liftedPartialAmount;

        // Case 1: Dropping balls lifted from the pool into this bucket
        if (liftedTotal > 0 && liftedSourceIndex == -1) {
            double amount = liftedWholeBalls + liftedPartialAmount;
            final int targetIdx = goalIndex;
            final double totalAmt = amount;
            final int wholeCount = liftedWholeBalls;
            final double partialAmount = liftedPartialAmount;
            // Hidden from the pool display until the balls land
            ballsInTransitHours = amount;
            liftedWholeBalls = 0;
            liftedPartialAmount = 0;
            liftedSourceIndex = -1;
            updateAllViews(); // Pool shrinks immediately
            animateBallFlight(ballPoolView, bucketViews[goalIndex],
                    wholeCount,
                    partialAmount,
                    () -> {
                        // totalAmt was captured before the lift fields were cleared, so the credit
                        // matches what was lifted.
                        bucketHours[targetIdx] += totalAmt;
                        ballsInTransitHours = 0;
                        logTimeChangeForGoal(targetIdx);
                        updateAllViews();
                    });
            return;
        }

        // Case 2: Tapping the bucket the balls were lifted from lifts more
        if (liftedTotal > 0 && liftedSourceIndex == goalIndex) {
            double amount = bucketHours[goalIndex];
            double remaining = amount - liftedTotal;

            // Stops lifting once the unlifted remainder is below PARTIAL_EPSILON. Example: bucket
            // 3.5 with 0.5 lifted leaves 3.0, so the next tap lifts one whole ball.
            if (remaining > PARTIAL_EPSILON) {
                if (liftedPartialAmount < PARTIAL_EPSILON
                        && fractionalPart(amount) >= PARTIAL_EPSILON) {
                    // Lift just the partial first:
                    liftedPartialAmount = fractionalPart(bucketHours[goalIndex]);
                } else if (wholeBalls(remaining) > 0) {
                    // Lift one more whole ball (if any left)
                    liftedWholeBalls++;
                }
            }
            updateAllViews();
            return;
        }

        // Case 3: Tap a different bucket WHILE holding ball(s) from a bucket
        // cancels the current selection.
        if (liftedTotal > 0 && liftedSourceIndex >= 0) {
            liftedWholeBalls = 0;
            liftedPartialAmount = 0;
            liftedSourceIndex = -1;
            updateAllViews();
            return;
        }

        // Case 4: Initial lift
        // Lift the partial if the bucket holds a fractional amount,
        // otherwise one whole ball.
        double amount = bucketHours[goalIndex];
        // Empty buckets, up to PARTIAL_EPSILON, cannot start a lift.
        if (amount > PARTIAL_EPSILON) {
            liftedSourceIndex = goalIndex;
            double frac = fractionalPart(amount);
            if (frac >= PARTIAL_EPSILON) {
                // Lift just the partial
                liftedPartialAmount = frac;
                liftedWholeBalls = 0;
            } else {
                // Lift whole ball
                liftedWholeBalls = 1;
                liftedPartialAmount = 0;
            }
        }

        updateAllViews();
    }

    /**
     * Log onboarding_goal_times_changed once per goal if mode is onboarding.
     */
    private void logTimeChangeForGoal(int goalIndex) {
        // Guards against stale indexes, for example after a reload shrank the goal list.
        if (goalIndex < 0 || goalIndex >= goals.size()) return;
        if (mode != MODE_ONBOARDING) return;
        int goalId = goals.get(goalIndex).getId();
        // Each goal is logged at most once for the life of this fragment instance.
        if (!goalsWithTimeChangeLogged.contains(goalId)) {
            goalsWithTimeChangeLogged.add(goalId);
            Analytics.logEventOnboardingGoalTimesChanged();
        }
    }

    private double getPoolHours() {
        double allocated = 0;
        for (double h : bucketHours) {
            allocated += h;
        }
        // The result is negative when the buckets exceed the budget; callers clamp it for display.
        return totalHoursPerWeek - allocated;
    }

    private int wholeBalls(double hours) {
        // Clamps to 0 so a negative pool or overdrawn bucket shows no balls. Example: 2.7 gives 2.
        return Math.max(0, (int) Math.floor(hours));
    }

    private double fractionalPart(double hours) {
        // Negative input reports no fraction, so a negative amount never yields a partial ball.
        if (hours < 0) return 0;
        double frac = hours - Math.floor(hours);
        // Fractions below PARTIAL_EPSILON are reported as 0. This is also the test for whether a
        // value is printed with a decimal.
        return (frac >= PARTIAL_EPSILON) ? frac : 0;
    }

    // Update all UI views to reflect current state.
    private void updateAllViews() {
        double poolHours = getPoolHours();
        double totalLifted = liftedWholeBalls + liftedPartialAmount;
        // Pool display subtracts in-flight balls so the count matches exactly
        // what the arc animation shows flying toward the destination bucket.
        double poolDisplay = Math.max(0, poolHours - ballsInTransitHours);
        ballPoolView.setAvailableBalls(wholeBalls(poolDisplay));
        ballPoolView.setPartialFraction(fractionalPart(poolDisplay));
        // Lifted pool state is drawn only when the pool is the lift source.
        ballPoolView.setLiftedCount(liftedSourceIndex == -1 ? liftedWholeBalls : 0);
        ballPoolView.setPartialIsLifted(liftedSourceIndex == -1 && liftedPartialAmount >= PARTIAL_EPSILON);
        ballPoolView.setLiftedPartialFraction(
                liftedSourceIndex == -1 ? liftedPartialAmount : 0.0);
        // The label uses the undisplaced pool hours, so during a flight it can differ from the
        // balls shown.
        ballPoolLabel.setText(formatAvailableHours(poolHours));

        for (int i = 0; i < goals.size(); i++) {
            double bucketDisplay = bucketHours[i];
            if (liftedSourceIndex == i) {
                // The lifted part still belongs to bucketHours, so it is subtracted here only for
                // the ball display.
                bucketDisplay -= totalLifted;
            }
            // Safety clamp, ensure no negative display
            bucketDisplay = Math.max(0, bucketDisplay);
            bucketViews[i].setBallCount(wholeBalls(bucketDisplay));
            bucketViews[i].setPartialFraction(fractionalPart(bucketDisplay));
            bucketViews[i].setLiftedCount(liftedSourceIndex == i ? liftedWholeBalls : 0);
            bucketViews[i].setLiftedIncludesPartial(
                    liftedSourceIndex == i && liftedPartialAmount >= PARTIAL_EPSILON);
            bucketViews[i].setLiftedPartialFraction(
                    liftedSourceIndex == i ? liftedPartialAmount : 0.0);
            // The label shows the full bucketHours, including any lifted part.
            updateBucketLabel(bucketLabels[i], bucketHours[i]);
        }

        updateTotals();
    }

    private String formatAvailableHours(double hours) {
        if (fractionalPart(Math.abs(hours)) > 0) {
            String hoursStr = String.format(Locale.getDefault(), "%.1f", hours);
            return getString(R.string.onboarding_available_hours_decimal, hoursStr);
        }
        // A whole number of hours; a negative pool is tested by its size, so -0.5 keeps its decimal.
        return getString(R.string.onboarding_available_hours, (int) hours);
    }

    private void updateBucketLabel(TextView label, double hours) {
        // Example: 10.5 hours/week gives 1.5 per day, and 7 hours gives exactly 1.0.
        double avgPerDay = hours / DAYS_PER_WEEK;
        String avgStr = String.format(Locale.getDefault(), "%.1f", avgPerDay);

        // hours/week
        String weekLine;
        if (fractionalPart(hours) > 0) {
            weekLine = String.format(Locale.getDefault(), "%.1f", hours)
                    + " " + getString(R.string.onboarding_hours_per_week);
        } else {
            weekLine = (int) hours + " " + getString(R.string.onboarding_hours_per_week);
        }

        // avg hours/day
        String dayLine = (avgPerDay == 1.0)
                ? getString(R.string.onboarding_hours_per_day, avgStr)
                : getString(R.string.onboarding_hours_per_day_plural, avgStr);

        // build a styled SpannableString
        String full = weekLine + "\n" + dayLine;
        SpannableString sp = new SpannableString(full);
        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, weekLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new UnderlineSpan(), 0, weekLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The +1 skips the newline, so only the day line is dimmed.
        sp.setSpan(new ForegroundColorSpan(0x99FFFFFF),
                weekLine.length() + 1, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // ~60% white

        label.setText(sp);
    }

    private void updateTotals() {
        // Build segment data for the progress bar
        List<SegmentedProgressBar.Segment> segments = new ArrayList<>();
        double allocatedHours = 0;
        for (int i = 0; i < goals.size(); i++) {
            allocatedHours += bucketHours[i];
            // Near-empty goals get no segment, while their hours still count toward the total.
            if (bucketHours[i] > PARTIAL_EPSILON) {
                segments.add(new SegmentedProgressBar.Segment(
                        (float) bucketHours[i], goals.get(i).getColor()));
            }
        }

        progressBudget.setSegments(segments);

        String allocStr;
        if (fractionalPart(allocatedHours) > 0) {
            allocStr = String.format(Locale.getDefault(), "%.1f", allocatedHours);
        } else {
            allocStr = String.valueOf((int) allocatedHours);
        }
        progressBudget.setText(getString(R.string.onboarding_total_allocated_decimal,
                allocStr, totalHoursPerWeek));

        averagePerDayText.setText(R.string.onboarding_average_per_day);
    }

    // Show dialog for manual hours-per-week entry.
    private void showManualEntryDialog(int goalIndex) {
        // Drop any lifted selection
        liftedWholeBalls = 0;
        liftedPartialAmount = 0;
        liftedSourceIndex = -1;
        updateAllViews();

        Goal goal = goals.get(goalIndex);

        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(R.string.onboarding_hours_per_week);
        if (bucketHours[goalIndex] > PARTIAL_EPSILON) {
            if (fractionalPart(bucketHours[goalIndex]) > 0) {
                // Two decimals, so values like 2.25 round-trip; the locale may use a comma, which
                // OK converts back.
                input.setText(String.format(Locale.getDefault(), "%.2f", bucketHours[goalIndex]));
            } else {
                input.setText(String.valueOf((int) bucketHours[goalIndex]));
            }
            input.selectAll();
        }

        // Pad the input a bit
        int padding = (int) dpToPx(20);
        FrameLayout container = new FrameLayout(requireContext());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        new AlertDialog.Builder(requireContext())
                .setTitle(goal.getName())
                .setView(container)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    double hoursValue;
                    try {
                        // Accept a decimal comma, as the prefilled value uses the default locale
                        hoursValue = Double.parseDouble(text.replace(',', '.'));
                        // Negative input becomes 0; the value has no upper limit and may exceed
                        // the budget.
                        if (hoursValue < 0) {
                            hoursValue = 0;
                        }
                    } catch (NumberFormatException e) {
                        // Empty or unparseable text sets the goal to 0 instead of keeping the
                        // previous value.
                        hoursValue = 0;
                    }

                    bucketHours[goalIndex] = hoursValue;

                    logTimeChangeForGoal(goalIndex);

                    updateAllViews();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Validate goal hours and proceed to complete.
     */
    private void onFinishRequested() {
        // Counts goals holding more than PARTIAL_EPSILON hours; zero means every goal is empty.
        int goalsWithNoTime = 0;
        StringBuilder zeroGoalNames = new StringBuilder();
        double totalAllocated = 0;
        for (int i = 0; i < goals.size(); i++) {
            totalAllocated += bucketHours[i];
            if (bucketHours[i] > PARTIAL_EPSILON) {
                goalsWithNoTime++;
            } else {
                zeroGoalNames.append("\n\u2022 ").append(goals.get(i).getName());
            }
        }

        // Checks run in order, and only the first failing one is shown. Continuing from a warning
        // skips the rest, including the over-budget check.
        if (goalsWithNoTime == 0) {
            // No goal has any time -- warn
            showWarningDialog(
                    getString(R.string.onboarding_goals_dialog_no_times_title),
                    getString(R.string.onboarding_goals_dialog_no_times_text));
            return;
        }

        // Reached only when at least one goal has time; zeroGoalNames lists the empty ones.
        if (goalsWithNoTime < goals.size()) {
            // Some goals have no time -- warn but allow override
            String message = getString(R.string.onboarding_goals_dialog_some_zero_text) + "\n" + zeroGoalNames.toString();
            showWarningDialog(
                    getString(R.string.onboarding_goals_dialog_some_zero_title),
                    message);
            return;
        }

        // Under budget passes silently; only exceeding the budget warns.
        if (totalAllocated > totalHoursPerWeek) {
            // Over budget -- warn but allow override
            showWarningDialog(
                    getString(R.string.onboarding_goals_dialog_over_budget_title),
                    getString(R.string.onboarding_goals_dialog_over_budget_text));
            return;
        }

        // All good -- proceed
        proceedToComplete();
    }

    /**
     * Show a warning dialog with "Go Back" and "Continue Anyway" options.
     */
    private void showWarningDialog(String title, String message) {
        String continueLabel = (mode == MODE_STANDALONE)
                ? getString(R.string.goal_ideal_week_dialog_finish_anyway)
                : getString(R.string.onboarding_goals_dialog_continue_anyway);

        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.onboarding_goals_dialog_go_back, (dialog, which) ->
                        dialog.dismiss())
                .setPositiveButton(continueLabel, (dialog, which) -> proceedToComplete())
                .show();
    }

    /**
     * Final step: notify the listener.
     */
    private void proceedToComplete() {
        // Null after onDetach, so a late confirmation does nothing.
        if (listener != null) {
            listener.onIdealWeekComplete();
        }
    }

    /**
     * Save current bucket hours to each goal in the database.
     */
    private void saveGoalHours() {
        // onPause can run before onCreateView has loaded goals.
        if (goals == null) return;
        for (int i = 0; i < goals.size(); i++) {
            // Writes every goal, including ones the user did not change.
            goals.get(i).setHoursPerWeek(bucketHours[i]);
            GoalsAndTasksApp.getAppData().updateGoal(goals.get(i));
            Log.i(TAG, "Saved goal: " + goals.get(i).getName() + " = " + bucketHours[i] + " hrs/week");
        }
    }

    /**
     * Animate ball(s) flying from source to destination along an arc.
     * Input is locked until the last ball lands, then onComplete runs.
     *
     * Balls are staggered MULTI_BALL_STAGGER_MS apart when moving
     * multiple.
     *
     * A partial ball (drawn gray) is the last one in the sequence.
     *
     * Balls shrink from the lifted size to the resting size as they move.
     *
     * If there is nothing to animate, onComplete runs immediately.
     *
     * @param from          source view (pool or bucket)
     * @param to            destination view (pool or bucket)
     * @param wholeCount    number of whole balls to animate
     * @param partialAmount fractional amount (0-1), 0 = no partial to animate
     * @param onComplete    callback after last ball lands
     */
    private void animateBallFlight(View from, View to, int wholeCount, double partialAmount, Runnable onComplete) {
        // One extra ball for a partial amount
        int partialBalls = (partialAmount >= PARTIAL_EPSILON) ? 1 : 0;
        // Example: 3 whole balls plus 0.5 gives 4 flying balls, the last one gray.
        int totalBalls = wholeCount + partialBalls;
        if (totalBalls <= 0) {
            // Zero balls leaves the input unlocked and completes synchronously.
            if (onComplete != null) onComplete.run();
            return;
        }

        // Lock input for the duration of the animation
        animationInProgress = true;

        int[] fromLoc = new int[2];
        from.getLocationOnScreen(fromLoc);

        int[] toLoc = new int[2];
        to.getLocationOnScreen(toLoc);

        int[] overlayLoc = new int[2];
        // All positions are converted into overlay coordinates because the flying views live in
        // the overlay.
        animationOverlay.getLocationOnScreen(overlayLoc);

        boolean flyingFromPool = (from == ballPoolView);
        boolean flyingToPool = (to == ballPoolView);
        // Starting Y -- pool ball center, or bucket lifted-ball center
        float startY;
        if (flyingFromPool) {
            startY = fromLoc[1] + ballPoolView.getBallCenterY() - overlayLoc[1];
        } else {
            // Bucket - lifted ball position
            startY = fromLoc[1] + ((BucketView) from).getLiftedBallCenterY() - overlayLoc[1];
        }
        float endY = flyingToPool
                ? toLoc[1] + ballPoolView.getBallCenterY() - overlayLoc[1]
                : toLoc[1] + to.getHeight() / 2f - overlayLoc[1];
        // X for destination
        float endX = flyingToPool
                ? (toLoc[0] + ballPoolView.getBallCenterX(0) - overlayLoc[0])
                : (toLoc[0] + to.getWidth() / 2f - overlayLoc[0]);
        // Ball scale
        float startBallSizePx = dpToPx(LIFTED_BALL_SIZE_DP);
        float endBallSizePx = dpToPx(RESTING_BALL_SIZE_DP);

        // A one-element array lets the callbacks share and update the landed count.
        final int[] completedCount = {0};

        for (int i = 0; i < totalBalls; i++) {
            final boolean isPartial = partialBalls > 0 && (i == totalBalls - 1);

            // Starting X for this ball
            final float ballStartX;
            if (flyingFromPool) {
                // Pool balls start from their own slots, by index; bucket balls all start from the
                // bucket center.
                ballStartX = fromLoc[0] + ballPoolView.getBallCenterX(i) - overlayLoc[0];
            } else {
                // Bucket
                ballStartX = fromLoc[0] + from.getWidth() / 2f - overlayLoc[0];
            }
            // Arc peak above midpoint, proportional
            final float arcPeakY = (startY + endY) / 2f
                    - Math.abs(endY - startY) * ARC_HEIGHT_FRACTION;

            // Per-ball values captured for the animation:
            final float ballEndX = endX;
            final float ballStartY = startY;
            final float ballEndY = endY;
            final float ballStartSizePx = startBallSizePx;
            final float ballEndSizePx = endBallSizePx;

            // Create flying ball view.
            // Partial = gray to indicate less than whole hour.
            View flyingBall = new View(requireContext());
            GradientDrawable ballDrawable = new GradientDrawable();
            ballDrawable.setShape(GradientDrawable.OVAL);
            ballDrawable.setColor(isPartial ? 0xFF999999 : 0xFFFFFFFF);
            flyingBall.setBackground(ballDrawable);

            int sizePx = (int) ballStartSizePx;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
            flyingBall.setX(ballStartX - ballStartSizePx / 2f);
            flyingBall.setY(ballStartY - ballStartSizePx / 2f);
            animationOverlay.addView(flyingBall, params);

            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(ANIM_DURATION_PER_BALL_MS);
            // Example: 4 balls start at 0, 80, 160 and 240 ms, so the last lands at 590 ms.
            anim.setStartDelay(i * MULTI_BALL_STAGGER_MS);
            anim.addUpdateListener(animation -> {
                float t = (float) animation.getAnimatedValue();

                // Eased progress along the arc: t squared
                float ballT = t * t;

                // X moves linearly
                float x = ballStartX + (ballEndX - ballStartX) * t;

                // Quadratic Bezier arc Y
                float oneMinusT = 1 - ballT;
                float y = oneMinusT * oneMinusT * ballStartY
                        + 2 * oneMinusT * ballT * arcPeakY
                        + ballT * ballT * ballEndY;

                // Size shrinks linearly with t, from lifted to resting size.
                float size = ballStartSizePx + (ballEndSizePx - ballStartSizePx) * t;
                float sizeHalf = size / 2f;

                // Position, centering ball on coordinates
                flyingBall.setX(x - sizeHalf);
                flyingBall.setY(y - sizeHalf);

                // Update ball size
                ViewGroup.LayoutParams lp = flyingBall.getLayoutParams();
                lp.width = (int) size;
                lp.height = (int) size;
                // Needed so the new layout size takes effect each frame.
                flyingBall.requestLayout();
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Guard against firing after view destroyed / detached
                    if (viewDestroyed || !isAdded()) {
                        animationInProgress = false;
                        return;
                    }
                    animationOverlay.removeView(flyingBall);
                    completedCount[0]++;
                    // Only the last ball to land unlocks input and runs onComplete, once.
                    if (completedCount[0] >= totalBalls) {
                        // Last ball landed -- unlock and call the completion callback
                        animationInProgress = false;
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            });

            anim.start();
        }
    }

    /**
     * Flies one ball from the pool into each bucket in turn. On the first
     * visit each bucket also receives one hour. Input is locked until the
     * sequence ends.
     */
    private void runStarterAnimation() {

        // Track if this is the first visit to the set goals
        // screen (first visit is 1 bonus ball per goal)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean starterGiven = prefs.getBoolean(PREF_SET_GOALS_STARTED, false);
        boolean isFirstVisit = !starterGiven;
        // The flag is written before the animation runs, so an interrupted first visit does not
        // grant the bonus again.
        if (!starterGiven) {
            prefs.edit().putBoolean(PREF_SET_GOALS_STARTED, true).apply();
        }

        // Lock input during the entire starter sequence
        animationInProgress = true;

        // Temporarily show extra balls in the pool
        int[] extraBallsRemaining = {goals.size()};
        int poolHours = wholeBalls(getPoolHours());
        // One extra ball per goal is shown; each starter ball removes one as it leaves.
        ballPoolView.setAvailableBalls(Math.max(0, poolHours) + extraBallsRemaining[0]);
        ballPoolView.setLiftedCount(0);

        // Animate the balls one after another
        animateStarterBall(0, isFirstVisit, extraBallsRemaining);
    }

    private void animateStarterBall(int bucketIndex, boolean isFirstVisit, int[] extraBallsRemaining) {
        // Stop if the fragment is no longer attached
        if (!isAdded()) {
            animationInProgress = false;
            return;
        }
        // After the last bucket, views are refreshed from bucketHours, replacing the temporary
        // pool count.
        if (bucketIndex >= goals.size()) {
            animationInProgress = false;
            updateAllViews();
            return;
        }

        float startSizePx = dpToPx(RESTING_BALL_SIZE_DP);

        // Start and end sizes are equal, so starter balls do not shrink.
        float endSizePx = dpToPx(RESTING_BALL_SIZE_DP);

        // Flying ball view
        View flyingBall = new View(requireContext());
        GradientDrawable ballDrawable = new GradientDrawable();
        ballDrawable.setShape(GradientDrawable.OVAL);
        ballDrawable.setColor(0xFFFFFFFF);
        flyingBall.setBackground(ballDrawable);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) startSizePx, (int) startSizePx);
        animationOverlay.addView(flyingBall, params);

        // Screen positions relative to the overlay
        int[] poolLoc = new int[2];
        ballPoolView.getLocationOnScreen(poolLoc);
        int[] overlayLoc = new int[2];
        animationOverlay.getLocationOnScreen(overlayLoc);
        float startX = poolLoc[0] + ballPoolView.getBallCenterX(0) - overlayLoc[0];
        float startY = poolLoc[1] + ballPoolView.getBallCenterY() - overlayLoc[1];

        int[] bucketLoc = new int[2];
        bucketViews[bucketIndex].getLocationOnScreen(bucketLoc);
        float endX = bucketLoc[0] + bucketViews[bucketIndex].getWidth() / 2f - overlayLoc[0];
        float endY = bucketLoc[1] + bucketViews[bucketIndex].getHeight() / 2f - overlayLoc[1];

        float startSizePxFinal = startSizePx;
        float endSizePxFinal = endSizePx;
        flyingBall.setX(startX - startSizePx / 2f);
        flyingBall.setY(startY - startSizePx / 2f);
        // Decrease the number of temporarily visible balls:
        extraBallsRemaining[0]--;
        int poolTake = wholeBalls(getPoolHours());
        ballPoolView.setAvailableBalls(Math.max(0, poolTake) + extraBallsRemaining[0]);

        // Bezier arc:
        float arcPeakY = (startY + endY) / 2f - Math.abs(endY - startY) * ARC_HEIGHT_FRACTION;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(ANIM_DURATION_PER_BALL_MS);
        anim.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // Eased progress along the arc:
            float ballT = t * t;

            // X moves linearly
            float x = startX + (endX - startX) * t;

            // Quadratic Bezier arc Y
            float oneMinusT = 1 - ballT;
            float y = oneMinusT * oneMinusT * startY
                    + 2 * oneMinusT * ballT * arcPeakY
                    + ballT * ballT * endY;

            float size = startSizePxFinal + (endSizePxFinal - startSizePxFinal) * t;
            float sizeHalf = size / 2f;

            // Position, centering ball on coordinates
            flyingBall.setX(x - sizeHalf);
            flyingBall.setY(y - sizeHalf);

            ViewGroup.LayoutParams lp = flyingBall.getLayoutParams();
            lp.width = (int) size;
            lp.height = (int) size;
            flyingBall.requestLayout();
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Bail out entirely if the view was destroyed mid-animation
                if (viewDestroyed || !isAdded()) {
                    // Returns without unlocking; onDestroyView clears the lock.
                    return;
                }
                animationOverlay.removeView(flyingBall);
                if (isFirstVisit) {
                    // Only first visits credit the hour; otherwise the flight is visual only.
                    bucketHours[bucketIndex] += 1;
                }

                // Bump the target bucket's ball count
                bucketViews[bucketIndex].setBallCount(wholeBalls(bucketHours[bucketIndex]));

                // Animate next ball
                animateStarterBall(bucketIndex + 1, isFirstVisit, extraBallsRemaining);
            }
        });

        // Overwritten per ball, so onDestroyView cancels whichever ball is in flight.
        activeStarterAnim = anim;
        anim.start();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

}
