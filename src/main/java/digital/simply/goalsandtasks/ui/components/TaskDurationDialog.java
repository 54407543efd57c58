package digital.simply.goalsandtasks.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.util.concurrent.TimeUnit;

/**
 * Dialog for picking a task duration as hours plus minutes. The step size of the minute picker
 * follows the "durationInterval" setting.
 */
public class TaskDurationDialog extends DialogFragment {
    static final String TAG = "TaskDurationDialog";
    int durationMinutes;
    Dialog dialog;
    protected AlertDialog mAlertDialog;
    TextView userValueText;
    NumberPicker hourPicker;
    NumberPicker minutePicker;
    int mins;
    int hrs;

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface DurationDialogListener{
        void onDurDialogPositiveClick(int durationMinutes);
        void onDurDialogNegativeClick();
    }

    DurationDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After recreation the saved value wins over the arguments, so the user's edits survive.
        // Without saved state, the arguments must hold "duration" or getInt gives 0.
        if (savedInstanceState != null) {
            durationMinutes = savedInstanceState.getInt("duration");
        } else if (savedInstanceState == null) {
            // Use input from activity instead
            durationMinutes = getArguments().getInt("duration");
        }

        final Activity activity = getActivity();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_task_duration, null);

        // Get UI elements from the layout.
        hourPicker = (NumberPicker) view.findViewById(R.id.numberPickerHours);
        minutePicker = (NumberPicker) view.findViewById(R.id.numberPickerMinutes);
        userValueText = (TextView) view.findViewById(R.id.text_user_duration);


        // Get and set user interval settings. Interval sets minutes increments.
        getIntervalSetting();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.duration_dialog_title);

        // Add action buttons.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On positive click tell the listener to set duration.
                ((DurationDialogListener) getActivity()).onDurDialogPositiveClick(durationMinutes);
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        builder.setView(view);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void getIntervalSetting() {
        // 300 selects five-minute steps and 60 selects single minutes. Any other value goes to the
        // reset branch below.
        int interval = User.FIVE_MINUTES;

        // Get interval setting.
        try {
            // Get duration interval setting from shared prefs.
            interval = Integer.parseInt(GoalsAndTasksApp.prefs.getString("durationInterval", "300"));
        } catch (Exception e) {
            // Print error to log and fall back to the default interval.
            Log.e(TAG, "Error loading task duration dialog. Error details: " + e.getMessage());
            // getString throws ClassCastException when the stored value is not a String, so only
            // that case resets the user settings.
            if (e instanceof ClassCastException) {
                // We need to reset user settings. Settings have not been correctly saved and we
                // will get parsing errors.
                User.resetUserSettings(getActivity());
            }
        }

        if (interval == User.FIVE_MINUTES) {
            // Rounds to nearest 5 because interval is every 5 minutes.
            durationMinutes = (Math.round(durationMinutes / 5f) * 5);
            // The minute picker is set up before setUpText so mins has a value when the text is
            // built.
            setUpNumberPickerMinutes();
            // This sets hrs, so setUpText must come after it.
            setUpNumberPickerHours();
            setUpText();
        } else if (interval == User.ONE_MINUTE) {
            setUpNumberPickerMinutesSingle();
            setUpNumberPickerHours();
            setUpText();
        } else {
            // Print error to log.
            Log.e(TAG, "There is an invalid Duration Interval setting!");

            // Reset the setting to the default interval and try again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("durationInterval", User.FIVE_MINUTES);
            prefsEditor.apply();

            getIntervalSetting();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // This saves the value built from the pickers, not the original argument, so
        // onCreateDialog restores the edited duration.
        bundle.putInt("duration", durationMinutes);
    }


    // Sets up the hour picker, used for every interval setting.
    private void setUpNumberPickerHours() {
        Log.i(TAG, "setUpNumberPickerHours called");
        if (hourPicker == null) {
            Log.i(TAG, "number picker is null");
            return;
        }

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(40);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Set initial value to the hours.
        hrs = (int) TimeUnit.MINUTES.toHours(durationMinutes);
        hourPicker.setValue(hrs);

        // Set listener for number picker inc/dec arrows and swipes.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "Minutes NumberPicker change value." );
                hrs = hourPicker.getValue();
                // Each listener sees only its own picker, so hrs and mins are kept in fields and
                // the total is rebuilt from both, e.g. 2 hours and 15 minutes give 135.
                durationMinutes = (hrs * 60) + mins;
                setUpText();
            }
        });
    }


    // Called if user setting is set to 5 minute increment.
    private void setUpNumberPickerMinutes() {
        Log.i(TAG, "setUpNumberPickerMinutes called");
        final String[] displayedValues = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

        if (minutePicker == null) {
            Log.i(TAG, "number picker is null");
            return;
        }

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(11);
        minutePicker.setDisplayedValues(displayedValues);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Set initial value to the displayed value matching the current duration minutes.
        mins = (int) TimeUnit.MINUTES.toMinutes(durationMinutes % 60);

        // This maps the minute value to its picker index, e.g. 35 matches index 7. If no entry
        // matches, the picker keeps its current index while mins keeps its own value.
        for (int i = 0; i < 12; i++) {
            if (displayedValues[i].equals(Integer.toString(mins))) {
                minutePicker.setValue(i);
            }
        }

        // Set listener for number picker inc/dec arrows and swipes.
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "Minutes NumberPicker change value." );
                // The picker value is an index from 0 to 11, so the real minutes come from
                // displayedValues, e.g. index 7 gives 35.
                mins = Integer.parseInt(displayedValues[minutePicker.getValue()]);
                durationMinutes = (hrs * 60) + mins;
                setUpText();
            }
        });
    }


    // Called if user setting is set to single minute increments. Assumes value to be 1 minute.
    private void setUpNumberPickerMinutesSingle() {
        Log.i(TAG, "setUpNumberPickerMinutesSingle called");

        if (minutePicker == null) {
            Log.i(TAG, "number picker is null");
            return;
        }

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Set initial value to the current duration minutes.
        int initialVal = (int) TimeUnit.MINUTES.toMinutes(durationMinutes % 60);
        mins = initialVal;
        minutePicker.setValue(initialVal);

        // Set listener for number picker inc/dec arrows and swipes.
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "Minutes NumberPicker change value." );
                mins = newVal;
                durationMinutes = (hrs * 60) + mins;
                setUpText();
            }
        });
    }

    // Formats text shown to user so that displays in hrs/min.
    private void setUpText() {
        String userText = Task.toFormatedDuration(hrs, mins);
        // userValueText comes from the inflated layout and must exist before any picker setup
        // calls this.
        userValueText.setText(userText);
    }

}
