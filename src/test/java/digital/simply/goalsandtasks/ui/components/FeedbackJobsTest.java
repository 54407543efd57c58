/*
 * Opens the first-impression dialog for a signed-up user, picks the positive button and types free
 * text. It then checks the completion flag in preferences and finds this user's entry among the
 * stored feedback by its e-mail.
 */
package digital.simply.goalsandtasks.ui.components;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.utils.Feedback;

/** First-impression feedback (job 37): the dialog's answer is stored under feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @Test
    public void theFirstImpressionAnswerIsStoredUnderFeedback() {
        Activity main = AppTestSupport.signUp("feedback-first@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        Feedback.askForFirstImpression(main, prefs);
        // Runs pending work so the dialog exists before getLatestAlertDialog reads it.
        AppTestSupport.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.rb_positive).performClick();
        ((EditText) dialog.findViewById(R.id.text_feedback)).setText("Clear and calm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertTrue(prefs.getBoolean(Feedback.FEEDBACK_FIRST_IMPRESSION_COMPLETE, false));
        // The parent of a newly made feedback ref is the node holding the stored entries, so the
        // test scans it rather than one key.
        DataSnapshot day = AppTestSupport.read(CloudSyncManager.getNewGlobalFeedbackFirstImpressionRef().getParent());
        DataSnapshot mine = null;
        // Other tests may write entries under the same parent; the loop keeps the last one with
        // this e-mail. If none matches, mine stays null and the next line throws
        // NullPointerException.
        for (DataSnapshot entry : day.getChildren()) {
            if ("feedback-first@example.com".equals(entry.child("email").getValue())) {
                mine = entry;
            }
        }
        assertEquals("positive", mine.child("button-feedback").getValue());
        assertEquals("Clear and calm", mine.child("free-feedback").getValue());
        assertEquals("Tester", mine.child("name").getValue());
    }
}
