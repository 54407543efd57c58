package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import digital.simply.colorpicker.ColorPickerDialog;
import digital.simply.colorpicker.ColorPickerSwatch;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.InputFilterMinMax;
import digital.simply.goalsandtasks.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Base of the goal editors (GoalNewActivity, GoalEditActivity): the name, the time of the goal as
 * hours per day, week, month or year (kept in step, stored as hours per week) and the colour.
 */
public abstract class GoalNewEditActivityType extends AppCompatActivity
        implements MainActivity.NavigateBack, ColorPickerSwatch.OnColorSelectedListener {

    static final String TAG = "GoalNewEditActivityType";

    /** Weeks in a year, as used for the month and year hours. */
    private static final double WEEKS_PER_YEAR = 52;

    protected double hoursPerWeek;
    protected int goalColor;
    protected EditText edit_text_new_goal_name;
    protected EditText edit_text_new_goal_day;
    protected View toolbarTopColor;

    private EditText editWeek, editMonth, editYear;
    private TextView percentText;
    private ImageView colorImage;
    /**
     * This is true while showHours fills the fields, so their watchers don't read the rounded text
     * back into hoursPerWeek.
     */
    private boolean updatingHours = false;
    /**
     * US symbols keep '.' as the decimal separator, which Double.parseDouble accepts. "0.##" keeps
     * at most two decimals, e.g. 10 / 7 shows as "1.43".
     */
    private final DecimalFormat hoursFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

    /** Saves the goal. */
    public abstract void doneHandler();

    /**
     * Called by the subclasses after setContentView, with hoursPerWeek and goalColor set.
     */
    protected void setUpUI() {
        Toolbar toolbar = findViewById(R.id.toolbar_goal_setup);
        toolbarTopColor = toolbar;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        edit_text_new_goal_name = findViewById(R.id.new_goal_name);
        edit_text_new_goal_day = findViewById(R.id.new_goal_day);
        editWeek = findViewById(R.id.new_goal_week);
        editMonth = findViewById(R.id.new_goal_month);
        editYear = findViewById(R.id.new_goal_year);
        percentText = findViewById(R.id.new_goal_percentage_max);

        // each field holds the same time in its own unit; the factor (units per week) turns it
        // into hours per week
        setUpHoursField(edit_text_new_goal_day, 7, "day");
        setUpHoursField(editWeek, 1, "week");
        // Months per week is 12 / 52, so 20 hours a month gives 20 * 12 / 52 ≈ 4.62 hours a week.
        setUpHoursField(editMonth, 12 / WEEKS_PER_YEAR, "month");
        // 520 hours a year gives 520 / 52 = 10 hours a week.
        setUpHoursField(editYear, 1 / WEEKS_PER_YEAR, "year");
        // With zero hours the fields stay empty rather than showing "0".
        if (hoursPerWeek > 0) {
            showHours(null);
        }

        colorImage = findViewById(R.id.image_color);
        // A colour of 0 counts as unset, as in goalFieldsValid.
        if (goalColor != 0) {
            colorImage.setBackgroundColor(goalColor);
        }
        findViewById(R.id.color_picker).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showColorPickerDialog();
            }
        });
    }

    private void setUpHoursField(final EditText field, final double unitsPerWeek, String info) {
        // The most each field accepts is DEFAULT_WEEKLY_HOURS in that field's own unit, e.g. the
        // day limit is that value divided by 7.
        String max = hoursFormat.format(Goal.DEFAULT_WEEKLY_HOURS / unitsPerWeek);
        field.setFilters(new InputFilter[]{new InputFilterMinMax("0", max, this, info)});
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Skip the changes made by showHours itself.
                if (updatingHours) {
                    return;
                }
                double value = 0;
                // An empty field counts as 0 hours, which sets the other fields to 0.
                if (s.length() > 0) {
                    try {
                        // A comma separator ("1,5") or a lone "." throws here; the toast is shown
                        // and hoursPerWeek keeps its last value.
                        value = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), R.string.edit_goal_decimal_seperator_issue,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                hoursPerWeek = value * unitsPerWeek;
                // The field being typed in is passed on, so its own text is not replaced while the
                // user types.
                showHours(field);
            }
        });
    }

    /**
     * Writes hoursPerWeek into every hour field except the one being typed in.
     */
    private void showHours(EditText source) {
        // setText fires the watchers at once, so the flag must be set before these writes and
        // cleared after them.
        updatingHours = true;
        setHoursText(edit_text_new_goal_day, source, hoursPerWeek / 7);
        setHoursText(editWeek, source, hoursPerWeek);
        // E.g. 10 hours a week shows as 43.33 a month and 520 a year.
        setHoursText(editMonth, source, hoursPerWeek * WEEKS_PER_YEAR / 12);
        setHoursText(editYear, source, hoursPerWeek * WEEKS_PER_YEAR);
        updatingHours = false;
        percentText.setText(String.format(getString(R.string.hint_new_goal_percentage_info_a),
                Goal.calculatePercentFromHours(hoursPerWeek)));
    }

    private void setHoursText(EditText field, EditText source, double hours) {
        // This is an identity check: only the very field being typed in is skipped.
        if (field != source) {
            field.setText(hoursFormat.format(hours));
        }
    }

    private void showColorPickerDialog() {
        int[] colors = digital.simply.colorpicker.Utils.ColorUtils.colorChoice(this);
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                colors, goalColor, 5, 2);
        dialog.setOnColorSelectedListener(this);
        dialog.show(getFragmentManager(), "colorpicker");
    }

    @Override
    public void onColorSelected(int color) {
        goalColor = color;
        colorImage.setBackgroundColor(color);
        // The colour is shown on the toolbar and status bar at once, but it is stored only when
        // doneHandler saves the goal.
        toolbarTopColor.setBackgroundColor(color);
        Utils.colorStatusBarDarker(color, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done_button) {
            doneHandler();
        } else if (id == R.id.delete_goal_menu_item) {
            deleteGoal();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Deletes the app's current goal, or leaves it when it is shared (see Goal.respondToDelete).
     */
    protected void deleteGoal() {
        ((GoalsAndTasksApp) getApplication()).getCurrentGoal().respondToDelete(this);
    }

    /**
     * Checks the name, the hours and the colour. Every failed check shows its toast, so several
     * can appear at once; a colour of 0 counts as unset. True when all three pass.
     */
    protected boolean goalFieldsValid() {
        if (edit_text_new_goal_name.getText().length() == 0) {
            toastGoalNameNeeded();
        }

        // Only the day field is checked; typing in any hour field fills the day field, and "0"
        // passes.
        if (edit_text_new_goal_day.getText().length() == 0) {
            toastGoalPercentNeeded();
        }

        if (goalColor == 0) {
            toastGoalColorNeeded();
        }

        // The checks are repeated here; nothing between them and this line changes the name, the
        // day field or the colour.
        return (edit_text_new_goal_name.getText().length() != 0)
                && (edit_text_new_goal_day.getText().length() != 0)
                && (goalColor != 0);
    }

    protected void toastGoalNameNeeded() {
        Toast.makeText(getApplicationContext(), R.string.new_goal_needs_name_notification, Toast.LENGTH_SHORT).show();
    }

    protected void toastGoalPercentNeeded() {
        Toast.makeText(getApplicationContext(), R.string.new_goal_needs_percent_notification, Toast.LENGTH_SHORT).show();
    }

    protected void toastGoalColorNeeded() {
        Toast.makeText(getApplicationContext(), R.string.new_goal_needs_color_notification, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns to the section of MainActivity named by the "top_level_action" extra (goals when
     * there is none), clearing the screens above it.
     */
    public void navigateToFragmentThatOpenedMe() {
        String section = getIntent().getStringExtra(MainActivity.TOP_LEVEL_ACTION);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When there is no extra, the goals section is opened.
        intent.putExtra(MainActivity.TOP_LEVEL_ACTION, section == null ? MainActivity.GOALS : section);
        startActivity(intent);
    }
}
