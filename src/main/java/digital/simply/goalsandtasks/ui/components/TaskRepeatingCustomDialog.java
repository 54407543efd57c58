/*
 * Builds a custom repeat rule for a task in a dialog. The rule is held in one RepeatingTask that
 * is read from the fragment arguments, and every widget writes its edits straight into it. Two
 * numeric fields set the task's frequency and count, a spinner picks daily, weekly, monthly or
 * yearly, and a second spinner picks day-based or week-based monthly repeats. The end condition is
 * either a date or a number of repeats. After each accepted edit the summary line is rebuilt from
 * the task, and the allowed choices depend on the granularity of the task's start schedule. The
 * done button checks the fields and hands the task to the host activity.
 */
package digital.simply.goalsandtasks.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.PurchaseActivity;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The host activity must implement RepeatingCustomDialogListener, because the done button casts
 * getActivity() to it; any other host throws ClassCastException on done.
 */
public class TaskRepeatingCustomDialog extends DialogFragment implements
        AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Gets the edited task only after the frequency, count and until fields all pass their checks
     * and the rule yields fewer than 500 tasks.
     */
    public interface RepeatingCustomDialogListener {
        void onRepeatingCustomDialogPositiveClick(RepeatingTask rt);
    }

    static final String TAG = "TaskRepCustomDialog";
    /**
     * Starts true but is overwritten from User.isUserPremium during setup, before any button is
     * wired.
     */
    Boolean isPremium = true;
    /**
     * The single task edited in place by every handler; it is the object passed to the listener on
     * done.
     */
    RepeatingTask rt;
    RepeatingCustomDialogListener mListener;
    View root;
    TextView summaryText, untilDate;
    EditText countText, typeText, untilTimes;
    Spinner typeSpinner, monthSpinner;
    RadioButton radioDate, radioTimes;
    RelativeLayout daily, weekly, monthly, yearly;
    /**
     * Backs both the date picker's starting day and the value stored when the date radio is
     * chosen.
     */
    GregorianCalendar tempUntilCal;
    /**
     * Once untilDateLocked is true after the user picks a date, automatic default updates leave
     * the date text and value alone.
     */
    Boolean initalSetup, untilDateLocked = false, untilTimesLocked = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments are the only source of the task, since nothing is written in
        // onSaveInstanceState.
        Bundle extras = getArguments();
        if (extras != null) {
            rt = RepeatingTask.fromSavedState(extras);
        } else {
            // Without arguments the dialog still works on a fresh task whose start has "week"
            // granularity, so only weekly and coarser types pass isTypeValid.
            rt = new RepeatingTask(new Schedule("week"));
            Log.w(TAG, "RepeatingTask was not recovered from Saved State Bundle");
        }

        Activity activity = getActivity();
        // The layout holds all the widgets, including the done and upgrade buttons, so the builder
        // gets no buttons of its own.
        root = View.inflate(getActivity().getApplicationContext(), R.layout.dialog_task_repeat_custom, null);
        initUI(root);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.repeat_custom_dialog_title);
        builder.setView(root);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes nothing to outState, so a recreated dialog rebuilds from getArguments() alone and
        // loses unsaved edits.
        return;
    }

    private void initUI(View root) {
        initalSetup = true;
        // The summary is set up last because setUpUntil can change the task, for example by
        // turning NO_REPEAT into SIMPLE_WEEKLY, and the summary must show the result.
        setUpPremiumCheck(root);
        setUpCountTimes(root);
        setUpType(root);
        setUpMonthly(root);
        setUpUntil(root);
        setUpSummary(root);
        // initalSetup stays true while the widgets are wired and is cleared by this handler 500 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initalSetup = false;
            }
        }, 500);
    }

    private void setUpPremiumCheck(View root) {
        // Free users get the premium notice and the upgrade footer, and their done button only
        // closes the dialog; premium users get the validating done button.
        isPremium = User.isUserPremium(getActivity());
        if (!isPremium) {
            ((TextView) root.findViewById(R.id.text_premium)).setVisibility(View.VISIBLE);
            setUpUpgradeButton(root);
        } else {
            setUpDoneButton(root);
        }
    }

    private void setUpDoneButton(View root) {
        Button doneButton = root.findViewById(R.id.button_done);
        doneButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // The && chain stops at the first failing check, so a bad frequency leaves the
                // count and until fields unchecked until the next press.
                if (saveFreq() && saveCount() && checkUntil()) {

                    // checkHowMany is the size of the rule; at 500 or more the dialog stays open
                    // with a toast and the listener is not called.
                    if (rt.checkHowMany() < 500) {

                        RepeatingCustomDialogListener customListener = (RepeatingCustomDialogListener) getActivity();
                        customListener.onRepeatingCustomDialogPositiveClick(rt);
                        dismiss();

                    } else {
                        String toastMsg = getString(R.string.notice_this_will_create_too_many_tasks);
                        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void setUpUpgradeButton(View root) {
        // The footer and its button start the purchase screen tagged with the source
        // "CustomRepeat"; the dialog stays open behind it.
        LinearLayout footerUpgrade = (LinearLayout) root.findViewById(R.id.footer_item_upgrade);
        footerUpgrade.setVisibility(View.VISIBLE);

        Button upgradeButton = root.findViewById(R.id.button_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PurchaseActivity.class);
                i.putExtra(PurchaseActivity.SOURCE_TAG, "CustomRepeat");
                startActivity(i);
            }
        });

        // In the free layout the same done button is relabelled and only dismisses, so edits never
        // reach the listener.
        Button doneButton = root.findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        doneButton.setText(R.string.close_without_saving);
    }

    private void setUpCountTimes(View root) {
        countText = (EditText) root.findViewById(R.id.edit_text_count);
        // The text is filled before the watcher is attached, so the first fill does not fire
        // afterTextChanged.
        countText.setText(Integer.toString(rt.getFrequency()));
        countText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs on every keystroke but uses the silent parser, so a half-typed value such as an
            // empty field is neither reset nor reported.
            public void afterTextChanged(Editable s) {
                if (trySaveFreq()) {
                    resetSummary();
                }
            }
        });
        // Leaving the field runs the strict check, which reports a bad entry and rewrites the
        // field to 1.
        countText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveFreq();
                }
            }
        });
    }

    /**
     * Strict parse for the frequency: zero or non-numeric text shows a toast, resets the field to
     * 1 and returns false; any other value is stored as its absolute value.
     */
    private boolean saveFreq() {
        try {
            int count = Integer.parseInt(String.valueOf(countText.getText()));
            if (count == 0) {
                invalidHelper(countText, 1);
                return false;
            } else {
                // A negative entry is accepted as its magnitude, e.g. "-3" stores frequency 3.
                rt.setFrequency(Math.abs(count));
                return true;
            }
        } catch (NumberFormatException nfe) {
            invalidHelper(countText, 1);
            return false;
        }
    }

    /**
     * Same parse as saveFreq but without the toast or reset, so typing is never interrupted; it
     * returns true only when a value was stored.
     */
    private boolean trySaveFreq() {
        try {
            int count = Integer.parseInt(String.valueOf(countText.getText()));
            if (count == 0) {
                return false;
            } else {
                rt.setFrequency(Math.abs(count));
                return true;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private void setUpType(View root) {
        setUpTypeCount(root);
        setUpNavSpinner(root);
    }

    /**
     * Binds the count field to rt.getCount() with the same silent-on-typing, strict-on-blur
     * pattern as the frequency field.
     */
    private void setUpTypeCount(View root) {
        typeText = (EditText) root.findViewById(R.id.edit_type);
        typeText.setText(Integer.toString(rt.getCount()));
        typeText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (trySaveCount()) {
                    resetSummary();
                }
            }
        });
        typeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveCount();
                }
            }
        });
    }

    /**
     * Strict check for the count: zero or unparsable text gives a toast, resets to 1 and returns
     * false; otherwise the absolute value is stored.
     */
    private boolean saveCount() {
        try {
            int count = Integer.parseInt(String.valueOf(typeText.getText()));
            if (count == 0) {
                invalidHelper(typeText, 1);
                return false;
            } else {
                rt.setCount(Math.abs(count));
                return true;
            }
        } catch (NumberFormatException nfe) {
            invalidHelper(typeText, 1);
            return false;
        }
    }

    /**
     * Silent counterpart of saveCount used by the watcher; nothing is shown and nothing is reset
     * on bad input.
     */
    private boolean trySaveCount() {
        try {
            int count = Integer.parseInt(String.valueOf(typeText.getText()));
            if (count == 0) {
                return false;
            } else {
                rt.setCount(Math.abs(count));
                return true;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * The setText here fires the field's TextWatcher, so the reset value is also saved, e.g. "0"
     * becomes "1" and trySaveFreq stores 1.
     */
    private void invalidHelper(EditText editText, int resetVal) {
        String toastText = getString(R.string.notice_needs_to_be_number);
        Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
        editText.setText(Integer.toString(resetVal));
    }

    private void setUpNavSpinner(View root) {
        typeSpinner = (Spinner) root.findViewById(R.id.nav_spinner);

        List<CharSequence> dropDownPlural = new ArrayList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.repeating_task_options_plural_array)));
        // Type choices the start granularity forbids stay in the list but are drawn gray; a pick
        // is refused later in onTypeUpdated.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.row_spinner_simple, dropDownPlural) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Positions are zero-based while types count from 1, so position 2 (monthly) is
                // checked as type 3.
                if (isTypeValid(position + 1)) {
                    tv.setTextColor(Color.BLACK);
                } else {
                    tv.setTextColor(Color.GRAY);
                }
                return view;
            }
        };
        typeSpinner.setAdapter(spinnerArrayAdapter);
        // The selection is set before the listener is attached, so this initial setSelection does
        // not go through onItemSelected.
        typeSpinner.setSelection(getTypeSpinnerIDFromRTType(rt.getType()));
        typeSpinner.setOnItemSelectedListener(this);
        Utils.hideKeyboardOnTouch(typeSpinner, getActivity());
    }

    /**
     * Maps a task type to its spinner position by dropping the sign and subtracting one, e.g. -3
     * or 3 gives position 2, monthly.
     */
    private int getTypeSpinnerIDFromRTType(int type) {
        if (type == 0) {
            return 1; // for weekly spinner item
        }
        return Math.abs(type) - 1;
    }

    /**
     * A repeat type may not be finer than the start's granularity: "year" allows only 4, "month"
     * allows 3 and up, "week" allows 2 and up. For a "month" start, weekly (2) is refused.
     */
    private Boolean isTypeValid(int newType) {
        newType = Math.abs(newType);
        String granularity = rt.getStart().getGranularity();
        switch (granularity) {
            case "year":
                if (newType >= 4) { return true;
                } else { return false; }
            case "month":
                if (newType >= 3) { return true;
                } else { return false; }
            case "week":
                if (newType >= 2) { return true;
                } else { return false; }
        }
        // "day" and any granularity not listed above accept every type.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener; the type spinner is matched by id and any other
        // spinner is treated as the month spinner.
        int parentId = parent.getId();
        if (parentId == R.id.nav_spinner) {
            onTypeItemSelected(parent, view, position, id);
        } else {
            onMonthItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Type selection area
     **/
    private void onTypeItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each position maps to a negative type code, -1 daily to -4 yearly; every check compares
        // magnitudes with Math.abs.
        switch (position) {
            case 0: { /** Daily Selection **/
                onTypeUpdated(-1, daily, view);
                break;
            }
            case 1: { /** Weekly Selector **/
                onTypeUpdated(-2, weekly, view);
                break;
            }
            case 2: { /** Monthly Selector **/
                onTypeUpdated(-3, monthly, view);
                break;
            }
            case 3: { /** Yearly Selector **/
                onTypeUpdated(-4, yearly, view);
                break;
            }
            // An unexpected position falls back to weekly.
            default: {
                onTypeUpdated(-2, weekly, view);
                break;
            }
        }
    }

    /**
     * On a valid type, the layout visibility is refreshed, the type is stored, and the summary is
     * rebuilt. The until defaults are recomputed only when the magnitude of the type changed.
     */
    private void onTypeUpdated(int newType, RelativeLayout layout, View view) {
        if (isTypeValid(newType)) {
            initalSetup = true;
            showContent(view, layout, newType);
            // Compared by magnitude, so switching between 2 and -2 keeps the current until values.
            Boolean typeChanged = Math.abs(newType) != Math.abs(rt.getType());
            rt.setType(newType);
            if (typeChanged) {
                updateUntilForType(newType);
            }
            resetSummary();
            initalSetup = false;
        } else {
            // A refused pick shows a toast naming the start granularity and the refused type, and
            // the task is left unchanged.
            String msg = String.format(
                    getString(R.string.notice_conflict_repeating_task_type),
                    granularityToString(rt.getStart().getGranularity()), typeToString(newType));
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            // Moves the spinner back to the position of the type still stored in the task.
            typeSpinner.setSelection(getTypeSpinnerIDFromRTType(rt.getType()));
        }
    }

    /**
     * "day" and any unknown granularity both map to the day string.
     */
    private String granularityToString(String gran) {
        switch (gran) {
            case "week":
                return getString(R.string.week);
            case "month":
                return getString(R.string.month);
            case "year":
                return getString(R.string.year);
            case "day":
            default:
                return getString(R.string.day);
        }
    }

    /**
     * The sign is ignored, and type 1 or any unknown value maps to the daily string.
     */
    private String typeToString(int type) {
        switch (Math.abs(type)) {
            case 2: {
                return getString(R.string.weekly);
            }
            case 3: {
                return getString(R.string.monthly);
            }
            case 4: {
                return getString(R.string.yearly);
            }
            case 1:
            default: {
                return getString(R.string.daily);
            }
        }
    }

    /** Until Area **/
    private void setUpUntil(View root) {
        // Both radios are first checked from the stored until type; the calls at the end of this
        // method set them again once every field exists.
        radioDate = root.findViewById(R.id.radio_until);
        radioDate.setChecked(rt.getUntilType() == RepeatingTask.UNTIL_DATE);
        Utils.hideKeyboardOnTouch(radioDate, getActivity());
        radioDate.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setEndUntilDate();
            }
        });

        radioTimes = root.findViewById(R.id.radio_times);
        radioTimes.setChecked(rt.getUntilType() == RepeatingTask.NUMBER_REPEATS);
        Utils.hideKeyboardOnTouch(radioTimes, getActivity());
        radioTimes.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setEndUntilTimes(untilTimes.getText());
            }
        });

        // Computed before the date text and picker are wired, since openDatePicker and
        // setEndUntilDate read it.
        tempUntilCal = resetTempCal();
        untilDate = root.findViewById(R.id.text_end_date);
        setEndUntilDateText();
        Utils.hideKeyboardOnTouch(untilDate, getActivity());
        untilDate.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the date text selects date mode at once, with the current calendar
                // value, and then opens the picker.
                setEndUntilDate();
                openDatePicker();
            }
        });

        untilTimes = root.findViewById(R.id.edit_end_times);
        setEndUntilTimesText();
        untilTimes.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setEndUntilTimes(untilTimes.getText());
            }
        });
        // Focusing the count field switches the end rule to a repeat count, read from whatever the
        // field holds.
        untilTimes.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setEndUntilTimes(untilTimes.getText());
                }
            }
        });

        // This comes last because setEndUntilDate and setEndUntilTimes touch both radios and both
        // end fields, which are only assigned above.
        if (rt.getUntilType() == RepeatingTask.UNTIL_DATE) {
            setEndUntilDate();
        } else if (rt.getUntilType() == RepeatingTask.NUMBER_REPEATS) {
            setEndUntilTimes(untilTimes.getText());
        } else {
            thereIsNoUntilHelper("setUpUntil");
        }
    }

    /**
     * Logs the bad until type and records it in Crashlytics as the key "custom-rt-until", with -1
     * used when the task is null.
     */
    private void thereIsNoUntilHelper(String method) {
        Log.e(TAG, "The until type has no valid value.");
        Boolean isRtNull = true;
        int rtUntilType = -1;
        if (rt != null) {
            isRtNull = false;
            rtUntilType = rt.getUntilType();
        }
        FirebaseCrashlytics.getInstance().setCustomKey(
                "custom-rt-until",
                "rt null: " + Boolean.toString(isRtNull) + " | type: " + Integer.toString(rtUntilType)
        );
    }

    /**
     * Switches to date mode: the date radio is checked, the count text is grayed, and the task
     * gets the date from tempUntilCal.
     */
    private void setEndUntilDate() {
        radioDate.setChecked(true);
        radioTimes.setChecked(false);
        untilDate.setTextColor(Color.BLACK);
        untilTimes.setTextColor(Color.LTGRAY);

        rt.setUntilType(RepeatingTask.UNTIL_DATE);
        // The value stored is tempUntilCal as a database datetime string, so it is the date last
        // picked or computed.
        rt.setUntilValue(Schedule.convertToDbDatetimeCal(tempUntilCal));
    }

    /**
     * Switches to count mode and stores the parsed number as the until value. Returns false when
     * the text isn't a number; then the field is reset to the type's default count and a toast is
     * shown.
     */
    private Boolean setEndUntilTimes(Editable text) {
        rt.setUntilType(RepeatingTask.NUMBER_REPEATS);

        Boolean savedValue = true;
        // Starts at 1, and that is what gets stored when parsing fails. Unlike saveFreq, zero and
        // negative numbers are stored as parsed.
        int times = 1;
        try {
            times = Integer.parseInt(String.valueOf(text));
        } catch(NumberFormatException e) {
            savedValue = false;
            invalidHelper(untilTimes, RepeatingTask.calculateDefaultUntilNumber(rt.getType()));
        }

        rt.setUntilValue(Integer.toString(times));
        rt.setUntilType(RepeatingTask.NUMBER_REPEATS);

        radioDate.setChecked(false);
        radioTimes.setChecked(true);
        untilDate.setTextColor(Color.LTGRAY);
        untilTimes.setTextColor(Color.BLACK);

        return savedValue;
    }

    /**
     * Only count mode is checked again from the field; date mode always passes, because its value
     * comes from the picker or the computed default.
     */
    private Boolean checkUntil() {
        Boolean saved = true;
        if (rt.getUntilType() == RepeatingTask.NUMBER_REPEATS) {
            saved = setEndUntilTimes(untilTimes.getText());
        }
        return saved;
    }

    /**
     * Skipped once the user has picked a date. In date mode it shows the stored date. In count
     * mode it shows the default end date computed from the type and start.
     */
    private void setEndUntilDateText() {
        if (!untilDateLocked) {
            if (rt.getUntilType() == RepeatingTask.UNTIL_DATE) {
                Schedule temp = new Schedule(rt.getUntilValue(), rt.getStart().getGranularity());
                untilDate.setText(temp.toFormatedString(getActivity()));
            } else if (rt.getUntilType() == RepeatingTask.NUMBER_REPEATS) {
                String defaultUntil = RepeatingTask.calculateDefaultUntilDate(rt.getType(), rt.getStart());
                Schedule temp = new Schedule(defaultUntil, rt.getStart().getGranularity());
                untilDate.setText(temp.toFormatedString(getActivity()));
            } else {
                thereIsNoUntilHelper("setEndUntilDateText");
            }
        }
    }

    /**
     * Fills the count field: the stored count in count mode, falling back to the type's default if
     * it isn't a number; the default count in date mode.
     */
    private void setEndUntilTimesText() {
        if (!untilTimesLocked) {
            if (rt.getUntilType() == RepeatingTask.NUMBER_REPEATS) {
                int untilTimesVal = RepeatingTask.calculateDefaultUntilNumber(rt.getType());
                try {
                    untilTimesVal = Integer.parseInt(rt.getUntilValue());
                } catch (NumberFormatException e) {
                    untilTimesVal = RepeatingTask.calculateDefaultUntilNumber(rt.getType());
                }
                untilTimes.setText(Integer.toString(untilTimesVal));
            } else if (rt.getUntilType() == RepeatingTask.UNTIL_DATE) {
                // In date mode this also writes the stored date into the date text, so that text
                // is refreshed here as well.
                Schedule temp = new Schedule(rt.getUntilValue(), rt.getStart().getGranularity());
                untilDate.setText(temp.toFormatedString(getActivity()));
                untilTimes.setText(Integer.toString(RepeatingTask.calculateDefaultUntilNumber(rt.getType())));
            } else {
                // An until type that is neither date nor count is replaced by count mode, and
                // NO_REPEAT becomes SIMPLE_WEEKLY.
                rt.setUntilType(RepeatingTask.NUMBER_REPEATS);
                if (rt.getType() == RepeatingTask.NO_REPEAT) {
                    rt.setType(RepeatingTask.SIMPLE_WEEKLY);
                }
                RepeatingTask.calculateDefaultUntilNumber(rt.getType());
                // The until type is now NUMBER_REPEATS, so this second call takes the first branch
                // and the recursion stops after one level.
                setEndUntilTimesText();
            }
        }
    }

    /**
     * Runs when the repeat type's magnitude changes. Each field that isn't locked gets the default
     * for the new type. The task's until value is replaced only for the mode it is in, so the
     * other field shows a default the task does not hold.
     */
    private void updateUntilForType(int type) {
        if (!untilTimesLocked) {
            int updatedTimes = RepeatingTask.calculateDefaultUntilNumber(type);
            untilTimes.setText(Integer.toString(updatedTimes));
            if (rt.getUntilType() == RepeatingTask.NUMBER_REPEATS) {
                rt.setUntilValue(Integer.toString(updatedTimes));
            }
        }

        if (!untilDateLocked) {
            String updatedUntilDate = RepeatingTask.calculateDefaultUntilDate(type, rt.getStart());
            Schedule temp = new Schedule(updatedUntilDate, rt.getStart().getGranularity());
            untilDate.setText(temp.toFormatedString(getActivity()));
            // tempUntilCal follows the new default too, so the picker opens on it and a later
            // date-radio click stores it.
            tempUntilCal = Schedule.convertFromDbDatetime(updatedUntilDate);
            if (rt.getUntilType() == RepeatingTask.UNTIL_DATE) {
                rt.setUntilValue(updatedUntilDate);
            }
        }
    }

    /**
     * The picker opens on tempUntilCal; its own OK button is replaced so the chosen date is read
     * in setUntilDate, since onDateSet is empty.
     */
    private void openDatePicker() {
        final DatePickerDialog untilDatePickerDialog =  new DatePickerDialog(getActivity(), this,
                tempUntilCal.get(Calendar.YEAR),
                tempUntilCal.get(Calendar.MONTH),
                tempUntilCal.get(Calendar.DAY_OF_MONTH));
        untilDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            setUntilDate(untilDatePickerDialog.getDatePicker());
                            untilDatePickerDialog.dismiss();
                        }
                    }
                });
        untilDatePickerDialog.setCancelable(true);
        untilDatePickerDialog.show();
    }

    /**
     * In date mode the calendar is parsed from the stored value. Otherwise the stored count is
     * turned into a date for the type and start. If the count isn't a number, the datetime of a
     * plain "day" Schedule is used.
     */
    private GregorianCalendar resetTempCal() {
        if (rt.getUntilType() == RepeatingTask.UNTIL_DATE) {
            return Schedule.convertFromDbDatetime(rt.getUntilValue());
        } else {
            try {
                int until = Integer.parseInt(rt.getUntilValue());
                String newDate = RepeatingTask.calculateDefaultUntilValueHelper(rt.getType(), until, rt.getStart());
                // The computed date is parsed with "day" granularity before its calendar is taken.
                return new Schedule(newDate, "day").getDatetime();
            } catch (NumberFormatException e) {
                return new Schedule("day").getDatetime();
            }
        }
    }

    /**
     * Left empty: the picked date is handled by the replaced positive button, which calls
     * setUntilDate.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) { }

    /**
     * Stores the picked day as the task's end in date mode, using the lastMinute() of a "day"
     * schedule for that date, and refreshes the date text.
     */
    private void setUntilDate(DatePicker datePicker) {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int dayOfMonth = datePicker.getDayOfMonth();
        // Only a set date is kept for the date radio; a cancelled picker changes nothing.
        tempUntilCal.set(year, month, dayOfMonth);

        // A separate "day" Schedule is built for the stored value, while tempUntilCal keeps only
        // the year, month and day for the picker.
        Schedule temp = new Schedule("day");
        temp.setYear(year);
        temp.setMonth(month);
        temp.setDayOfMonth(dayOfMonth);
        Schedule endOfDay = temp.lastMinute();

        rt.setUntilType(RepeatingTask.UNTIL_DATE);
        rt.setUntilValue(Schedule.convertToDbDatetime(endOfDay));
        // The lock is lifted only so setEndUntilDateText can show the picked date. It is set again
        // afterwards so later type changes keep the user's date.
        untilDateLocked = false;
        setEndUntilDateText();
        untilDateLocked = true;
    }

    /** Summary area **/
    private void setUpSummary(View root) {
        summaryText = root.findViewById(R.id.text_summary);
        resetSummary();
    }

    /**
     * Rebuilt from the task after each accepted edit, so it always reflects what done would
     * submit.
     */
    private void resetSummary() {
        String summary = rt.toCustomString(getActivity());
        summaryText.setText(summary);
    }

    /** Content Selector **/
    private void resetContent(View root) {
        // The monthly options are the only area hidden here; showContent shows them again when
        // they apply.
        monthly.setVisibility(View.GONE);
    }

    /** Monthly Area **/
    private void setUpMonthly(View root) {
        monthly = (RelativeLayout) root.findViewById(R.id.main_monthly);
        setUpMonthSpinner(root);
    }

    private void setUpMonthSpinner(View root) {
        monthSpinner = (Spinner) root.findViewById(R.id.month_spinner);

        List<String> dayWeekMenu = new ArrayList<String>();
        // The two entries are labels built from the task: day-of-month first, week-of-month
        // second.
        dayWeekMenu.add(rt.toMonthTypeDay(getActivity()));
        dayWeekMenu.add(rt.toMonthTypeWeek(getActivity()));
        ArrayAdapter<String> dayweekAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_spinner_simple, dayWeekMenu);
        dayweekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(dayweekAdapter);
        // Position 1 is shown only for MONTHLY_WEEK_BASED; any other monthly type shows position
        // 0.
        monthSpinner.setSelection(rt.getMonthlyType() == RepeatingTask.MONTHLY_WEEK_BASED ? 1 : 0);
        monthSpinner.setOnItemSelectedListener(this);
        Utils.hideKeyboardOnTouch(monthSpinner, getActivity());
    }

    private void onMonthItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: { /** Day of the month **/
                // Position 0 maps to monthly type 1 and position 1 to type 2; other positions do
                // nothing.
                onMonthUpdated(1, daily, view);
                break;
            }
            case 1: { /** Week of the month Selector **/
                onMonthUpdated(2, weekly, view);
                break;
            }
        }
    }

    /**
     * A valid choice is stored and the summary is rebuilt. A refused one shows a toast naming the
     * start granularity and moves the spinner to the week-based entry.
     */
    private void onMonthUpdated(int newType, RelativeLayout layout, View view) {
        if (isMonthValid(newType)) {
            rt.setMonthlyType(newType);
            resetSummary();
        } else {
            String msg = String.format(
                    getString(R.string.notice_conflict_repeating_month_type),
                    granularityToString(rt.getStart().getGranularity()));
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            // On a "week" start, picking day-of-month moves the spinner to 1, whose selection
            // stores type 2 because week-based passes isMonthValid.
            monthSpinner.setSelection(1);
        }
    }

    /**
     * "day" starts (and unknown granularities) accept both monthly types, "week" starts only the
     * week-based type 2, and "month" or "year" starts accept neither.
     */
    private Boolean isMonthValid(int newType) {
        switch (rt.getStart().getGranularity()) {
            case "day": {
                return true;
            }
            case "week": {
                if (newType == 2) {
                    return true;
                }
                break;
            }
            case "month":
            case "year": {
                return false;
            }
            default: {
                return true;
            }
        }
        return false;
    }

    /**
     * Show the appropriate layout for the specific task type.
     **/
    private void showContent(View root, RelativeLayout layout, int type) {
        // The monthly area is hidden first, so it ends up visible only when the type's magnitude
        // is 3 and the start has "day" granularity.
        resetContent(root);

        switch (Math.abs(type)) {
            case 3: {
                // For a monthly type whose start isn't "day", this case falls through to the
                // shared break, leaving the area hidden.
                if (rt.getStart().getGranularity().equals("day")) {
                    layout.setVisibility(View.VISIBLE);
                    break;
                }
            }
            case 2:
            case 1:
            default:
                break;
        }
    }
}
