package digital.simply.goalsandtasks.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.util.ArrayList;

/**
 * Dialog for picking the status of the checked tasks, one choice among the user's statuses. The
 * arguments give the current status ("id", "name", "rank"), the tasks ("checkedIDs") and the
 * section to return to ("callingActivity").
 */
public class TaskStatusDialog extends DialogFragment {
    static final String TAG = "TaskStatusDialog";

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface StatusDialogListener {
        void onStatusDialogPositiveClick(StatusGT status, long[] checkedIds, String fragmentAction);
        void onStatusDialogNegativeClick();
    }

    StatusGT status;
    long[] checkedIDs;
    String callingActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Built from the arguments, this is the preselected status and the result if OK is pressed
        // with no change.
        status = new StatusGT(args.getInt("id"), args.getString("name"), args.getInt("rank"));
        checkedIDs = args.getLongArray("checkedIDs");
        callingActivity = args.getString("callingActivity");

        // No parent is given; the AlertDialog supplies the container when the view is set.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_task_status, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.statusTaskRadioGrp);

        // One button per status; its id is the status id, so the checked id finds the status.
        final ArrayList<StatusGT> statuses =
                ((GoalsAndTasksApp) getActivity().getApplication()).getUserStatusList();
        for (StatusGT st : statuses) {
            RadioButton button = new RadioButton(getActivity());
            // Each button's view id is set to the status id, so status ids must differ from one
            // another.
            button.setId(st.getId());
            button.setText(st.getName());
            radioGroup.addView(button);
        }
        // The initial check is made before the listener is set, so it does not replace the status
        // built from the arguments.
        radioGroup.check(status.getId());
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If the checked id matches no status, the status stays as it was.
                for (StatusGT st : statuses) {
                    if (st.getId() == checkedId) {
                        status = st;
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.status);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((StatusDialogListener) getActivity()).onStatusDialogPositiveClick(status, checkedIDs,
                        callingActivity);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((StatusDialogListener) getActivity()).onStatusDialogNegativeClick();
            }
        });
        return builder.create();
    }
}
