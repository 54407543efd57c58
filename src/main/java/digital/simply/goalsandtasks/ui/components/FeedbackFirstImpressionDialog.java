/*
 * Builds an AlertDialog around an inflated layout holding a radio group and a text box. On OK the
 * checked radio id is mapped to a label, "none" when nothing is checked, and sent with the typed
 * text through Feedback.submitFirstImpression. Cancel closes the dialog without sending anything.
 */
package digital.simply.goalsandtasks.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Feedback;

/**
 * Asks new users for their first impression: one of four answers and an optional free text, sent
 * with Feedback.submitFirstImpression.
 */
public class FeedbackFirstImpressionDialog extends DialogFragment {
    static final String TAG = "FeedbackFirstDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null parent is passed because the AlertDialog supplies the container once the view is
        // given to setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_feedback_first, null);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        final EditText textFeedback = (EditText) view.findViewById(R.id.text_feedback);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feedback_first_impression_title);
        builder.setMessage(R.string.feedback_first_impression_message);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Returns -1 when no button is checked, which matches none of the ids and leaves
                // the label "none".
                int checked = radioGroup.getCheckedRadioButtonId();
                String button = "none";
                if (checked == R.id.rb_positive) {
                    button = "positive";
                } else if (checked == R.id.rb_neutral) {
                    button = "neutral";
                } else if (checked == R.id.rb_neutral2) {
                    button = "neutral2";
                } else if (checked == R.id.rb_negative) {
                    button = "negative";
                }
                // The free text is sent as typed, possibly empty; nothing here requires an answer
                // before sending.
                Feedback.submitFirstImpression(getActivity(), button, textFeedback.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        return builder.create();
    }
}
