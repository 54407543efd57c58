/*
 * Lets the user pick a weekly hour budget in a dialog built in code, then hosts
 * GoalIdealWeekFragment, which works with that budget. On first launch onCreate adds the fragment
 * and opens the dialog; after recreation it looks the fragment up again and reopens the dialog if
 * the saved flag says it was showing. Confirming the dialog stores the hours in the app data,
 * sends them to analytics and calls the fragment's refreshBudgetAndStart. Back and the toolbar's
 * close icon are handed to the fragment's requestFinish, and the fragment ends the screen through
 * onIdealWeekComplete. The budgetDialog field ties the dialog to state saving and to teardown.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

/**
 * Entry point for the Define Budget feature.
 * Shows the budget selection dialog first.
 */
public class GoalIdealWeekActivity extends AppCompatActivity
        implements GoalIdealWeekFragment.OnIdealWeekActionListener {

    /**
     * Set in both branches of onCreate; it stays null if the tagged fragment can't be found, and
     * every use below checks for null first.
     */
    private GoalIdealWeekFragment fragment;
    /**
     * The latest dialog from showBudgetDialog; onSaveInstanceState reads it to record whether it
     * is open, and onDestroy closes it.
     */
    private AlertDialog budgetDialog;
    private static final String TAG = "GoalIdealWeekActivity";
    /**
     * Bundle key for a boolean that tells a recreated activity to show the budget dialog again.
     */
    private static final String KEY_BUDGET_DIALOG_SHOWING = "budget_dialog_showing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_ideal_week);

        Analytics.logEventOpenedGoalsIdealWeekView();

        applyBackground();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is read right after setSupportActionBar, which installs the toolbar
        // as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow becomes a close icon; a press on it reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        setTitle(R.string.budget_your_time);
        Utils.colorStatusBar(Utils.colorHexToInt("#212121"), this);

        // The fragment is only created on first launch. After a recreation the fragment manager
        // restores the fragment, and it is found again by the same tag that was used to add it.
        // The dialog is shown again if it was still open.
        if (savedInstanceState == null) {
            fragment = GoalIdealWeekFragment.newInstance(1, true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, "ideal_week_fragment")
                    .commit();
            // Ask for budget first
            showBudgetDialog();
        } else {
            fragment = (GoalIdealWeekFragment) getSupportFragmentManager()
                    .findFragmentByTag("ideal_week_fragment");
            if (savedInstanceState.getBoolean(KEY_BUDGET_DIALOG_SHOWING)) {
                showBudgetDialog();
            }
        }
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    /**
     * Stacks two layers: the theme's background drawable first and the black_overlay color on top,
     * so the overlay is drawn over the theme image.
     */
    private void applyBackground() {
        Drawable[] bgDrawables = {
                Theme.getBackground(this),
                new ColorDrawable(getResources().getColor(R.color.black_overlay))};
        LayerDrawable backgroundDrawable = new LayerDrawable(bgDrawables);
        findViewById(R.id.goal_ideal_week_root).setBackground(backgroundDrawable);
    }

    private void showBudgetDialog() {
        // With no saved budget existingHours is -1, and that value is never read because each
        // later use is inside a hasExisting check.
        boolean hasExisting = GoalsAndTasksApp.getAppData().hasWeeklyBudgetHours();
        int existingHours = hasExisting
                ? GoalsAndTasksApp.getAppData().getWeeklyBudgetHours() : -1;

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // dpToPx returns a float and the cast truncates it; at a density of 2.0, 24 dp gives 48
        // px.
        int pad = (int) dpToPx(24);
        layout.setPadding(pad, (int) dpToPx(16), pad, (int) dpToPx(8));

        TextView prompt = new TextView(this);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        prompt.setLineSpacing(0, 1.3f);
        // With a saved budget the prompt asks to confirm it; otherwise it shows the first-time
        // description.
        if (hasExisting) {
            prompt.setText(R.string.goal_ideal_week_budget_confirm);
        } else {
            prompt.setText(R.string.onboarding_budget_description_1);
        }
        layout.addView(prompt);

        RadioGroup budgetGroup = new RadioGroup(this);
        budgetGroup.setOrientation(RadioGroup.VERTICAL);
        LinearLayout.LayoutParams rgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rgLp.topMargin = (int) dpToPx(16);
        budgetGroup.setLayoutParams(rgLp);

        // Each option adds a radio button plus a subtitle row to the group, and these ids are the
        // ones getHoursForCheckedId maps to hours.
        addRadioOption(budgetGroup, R.id.radio_whole_life,
                R.string.onboarding_budget_option_whole_life,
                R.string.onboarding_budget_option_whole_life_sub);
        addRadioOption(budgetGroup, R.id.radio_waking,
                R.string.onboarding_budget_option_waking,
                R.string.onboarding_budget_option_waking_sub);
        addRadioOption(budgetGroup, R.id.radio_work,
                R.string.onboarding_budget_option_work,
                R.string.onboarding_budget_option_work_sub);
        addRadioOption(budgetGroup, R.id.radio_personal,
                R.string.onboarding_budget_option_personal,
                R.string.onboarding_budget_option_personal_sub);
        addRadioOption(budgetGroup, R.id.radio_custom,
                R.string.onboarding_budget_option_custom,
                R.string.onboarding_budget_option_custom_sub);
        layout.addView(budgetGroup);

        // Numbers-only field for the custom choice, hidden until that radio is checked; its 40 dp
        // left margin matches the subtitles, so it lines up under the option text.
        EditText customEditText = new EditText(this);
        customEditText.setHint(R.string.onboarding_budget_custom_hint);
        customEditText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        customEditText.setVisibility(View.GONE);
        LinearLayout.LayoutParams customLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dpToPx(48));
        customLp.leftMargin = (int) dpToPx(40);
        customLp.topMargin = (int) dpToPx(4);
        customEditText.setLayoutParams(customLp);
        customEditText.setPadding((int) dpToPx(16), 0, (int) dpToPx(16), 0);
        layout.addView(customEditText);

        // Starts with the choose-an-option text; the OK handler swaps in the custom-error text
        // when the typed hours are rejected.
        TextView errorText = new TextView(this);
        errorText.setText(R.string.onboarding_budget_select_prompt);
        errorText.setTextColor(android.graphics.Color.parseColor("#FF6B6B"));
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        errLp.topMargin = (int) dpToPx(12);
        errorText.setLayoutParams(errLp);
        layout.addView(errorText);

        scrollView.addView(layout);

        // Registered before the pre-selection below, so checking the custom option there also
        // reveals the custom field. Any change of choice hides a shown error.
        budgetGroup.setOnCheckedChangeListener((group, checkedId) -> {
            customEditText.setVisibility(checkedId == R.id.radio_custom ? View.VISIBLE : View.GONE);
            if (checkedId == R.id.radio_custom) customEditText.requestFocus();
            errorText.setVisibility(View.GONE);
        });

        // Pre-select existing budget
        if (hasExisting) {
            // Maps the saved hours back to a preset, using the same values getHoursForCheckedId
            // returns; any other amount, say 60, checks the custom option and puts "60" in the
            // field.
            if (existingHours == 168) budgetGroup.check(R.id.radio_whole_life);
            else if (existingHours == 112) budgetGroup.check(R.id.radio_waking);
            else if (existingHours == 40) budgetGroup.check(R.id.radio_work);
            else if (existingHours == 50) budgetGroup.check(R.id.radio_personal);
            else {
                budgetGroup.check(R.id.radio_custom);
                customEditText.setText(String.valueOf(existingHours));
            }
        }

        // setCancelable(false) keeps taps outside from closing the dialog; OK gets no listener
        // here because its click handler is replaced after show().
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_budget_title)
                .setView(scrollView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        budgetDialog = dialog;

        // Since the dialog can't be cancelled, the back key is caught here on key-up: it closes
        // both the dialog and the activity and consumes the event.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                finish();
                return true;
            }
            return false;
        });

        // Must come before getButton, because AlertDialog creates its buttons when shown and
        // getButton returns null before that.
        dialog.show();

        // Override positive button so we don't auto-dismiss on validation failure
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // getCheckedRadioButtonId gives -1 when nothing is checked, which only happens for a
            // first-time budget with no pre-selection.
            int checkedId = budgetGroup.getCheckedRadioButtonId();
            if (checkedId == -1) {
                errorText.setVisibility(View.VISIBLE);
                return;
            }

            // A negative result means the custom text was empty, not a number or out of range; the
            // dialog stays open with the error visible.
            int hours = getHoursForCheckedId(checkedId, customEditText);
            if (hours < 0) {
                errorText.setText(R.string.onboarding_budget_custom_error);
                errorText.setVisibility(View.VISIBLE);
                return;
            }

            // Saved before the dialog closes and before the fragment is told, so the new value is
            // already stored when refreshBudgetAndStart runs.
            GoalsAndTasksApp.getAppData().saveWeeklyBudgetHours(hours);
            Log.i(TAG, "Budget confirmed: " + hours + " hours/week");
            Analytics.setUserPropertyWeeklyBudget(hours);

            dialog.dismiss();

            // Refresh fragment to use the budget
            if (fragment != null) {
                fragment.refreshBudgetAndStart();
            }
        });
    }

    /**
     * The fixed id lets RadioGroup report this button as checkedId. The subtitle TextView goes
     * into the group too; as a plain view it takes no part in checking.
     */
    private void addRadioOption(RadioGroup group, int id, int titleRes, int subtitleRes) {
        RadioButton radio = new RadioButton(this);
        radio.setId(id);
        radio.setText(titleRes);
        radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        radio.setPadding((int) dpToPx(8), (int) dpToPx(8), 0, (int) dpToPx(2));
        group.addView(radio);

        TextView subtitle = new TextView(this);
        subtitle.setText(subtitleRes);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setAlpha(0.6f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.leftMargin = (int) dpToPx(40);
        subLp.bottomMargin = (int) dpToPx(12);
        subtitle.setLayoutParams(subLp);
        group.addView(subtitle);
    }

    /**
     * Returns the preset hours or the parsed custom text, and -1 for rejected input. Examples: "
     * 45 " trims to 45; "0" is accepted; "200" is above 168 and gives -1; a number too large for
     * an int throws NumberFormatException and also gives -1.
     */
    private int getHoursForCheckedId(int checkedId, EditText customEditText) {
        if (checkedId == R.id.radio_whole_life) return 168;
        if (checkedId == R.id.radio_waking) return 112;
        if (checkedId == R.id.radio_work) return 40;
        if (checkedId == R.id.radio_personal) return 50;
        if (checkedId == R.id.radio_custom) {
            String text = customEditText.getText().toString().trim();
            if (text.isEmpty()) return -1;
            try {
                int hours = Integer.parseInt(text);
                return (hours >= 0 && hours <= 168) ? hours : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The close icon acts like back: with a fragment present the fragment handles it through
        // requestFinish, otherwise the activity ends at once.
        if (id == android.R.id.home) {
            if (fragment != null) {
                fragment.requestFinish();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.requestFinish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only when a dialog exists and is on screen, so a confirmed or never-shown dialog is
        // not reopened after recreation.
        outState.putBoolean(KEY_BUDGET_DIALOG_SHOWING,
                budgetDialog != null && budgetDialog.isShowing());
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps its window from outliving the activity; the flag saved
        // earlier lets onCreate build a new one.
        if (budgetDialog != null) {
            budgetDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onIdealWeekComplete() {
        // Called by the fragment through OnIdealWeekActionListener once it is done.
        finish();
    }
}
