/*
 * Decides when to offer a first-impression feedback dialog and stores the answer in Firebase.
 * determinePopUp checks a count and two SharedPreferences flags, and when all of them pass it
 * calls askForFirstImpression. That method shows the dialog and sets the completion flag.
 * submitFirstImpression writes the user key, name, email and both answers as children of a fresh
 * reference, then logs an analytics event.
 */
package digital.simply.goalsandtasks.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.LoadingActivity;
import digital.simply.goalsandtasks.ui.components.FeedbackFirstImpressionDialog;

public class Feedback {
    static final String TAG = "Feedback";

    public static String FEEDBACK_FIRST_IMPRESSION_COMPLETE = "feedback_first_impression_complete";

    public static void determinePopUp (Activity activity, int monthsNullCombosSize, SharedPreferences sharedPref) {
        Log.i(TAG,"determinePopUp called");

        // Fires only for a count from 3 to 30 inclusive, after the overlay tutorial is done and
        // before the feedback flag is set; a count of 2 or 31 never shows it.
        if (monthsNullCombosSize <= 30 && monthsNullCombosSize > 2
                && sharedPref.getBoolean(LoadingActivity.OVERLAY_TUTORIAL_COMPLETE,false) == true
                && sharedPref.getBoolean(FEEDBACK_FIRST_IMPRESSION_COMPLETE,false) == false) {

            askForFirstImpression(activity,sharedPref);
        }

    }
    public static void askForFirstImpression (Activity activity,SharedPreferences sharedPref) {
        if (activity !=null) {
            FragmentManager fm = activity.getFragmentManager();
            DialogFragment firstImpressionDialog = new FeedbackFirstImpressionDialog();
            firstImpressionDialog.show(fm, "FeedbackFirstDialog");

            // The flag is set as soon as the dialog is shown, not when feedback is submitted, so
            // dismissing the dialog still keeps it from coming back; with a null activity nothing
            // is shown or stored.
            sharedPref.edit().putBoolean(FEEDBACK_FIRST_IMPRESSION_COMPLETE, true).apply();
        }
    }

    public static void submitFirstImpression(Context context, String buttonFeedback, String freeFeedback) {

        Log.v(TAG, "writing submission to firebase");
        DatabaseReference fbmNewFRef = CloudSyncManager.getNewGlobalFeedbackFirstImpressionRef();
        fbmNewFRef.child("userkey").setValue(User.getCurrentUserKeyIfExists(context));
        fbmNewFRef.child("name").setValue(User.getCurrentUserName(context));
        fbmNewFRef.child("email").setValue(User.getCurrentUserEmail(context));

        fbmNewFRef.child("button-feedback").setValue(buttonFeedback);
        fbmNewFRef.child("free-feedback").setValue(freeFeedback);

        Analytics.logEventFeedback(FEEDBACK_FIRST_IMPRESSION_COMPLETE, buttonFeedback, freeFeedback);
    }
}
