/*
 * Builds a screen of alert cards, one row for each condition that currently holds: a running
 * special offer, streak or challenge state, disabled notifications and an anonymous account.
 * onCreateView inflates the container and calls each card builder in turn. A builder that finds
 * its condition true fills a card through makeAlert and appends it, so cards appear in call order.
 * The static getActiveCount reuses the same condition checks without building views, and
 * alertNoAlerts uses it to reveal a fallback view when nothing applies. The other methods seed
 * sample data, dump preferences, copy or clear database records and reset streak and planner
 * preferences.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no instance state of its own, so the cards are worked out again each time onCreateView
 * runs.
 */
public class AlertFragment extends Fragment {
    /**
     * Log tag used by every Log call here, including the streak and preference reset helpers.
     */
    static String TAG = "AlertFragment";

    /**
     * Inflates fragment_alert, themes its background and fills alert_holder with whatever cards
     * apply at this moment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.alert_activity_name));
        View view = inflater.inflate(R.layout.fragment_alert, container, false);
        LinearLayout alertsLayout = view.findViewById(R.id.alert_holder);
        view.setBackground(Theme.getBackground(getActivity()));

        // Call order sets the order of cards on screen. alertNoAlerts checks the conditions again
        // itself rather than counting the rows added here, so it does not depend on the builders
        // above.
        showPromo(alertsLayout);
        alertStreakChallenge(alertsLayout);
        alertEnableNotifications(alertsLayout);
        alertCreateAccount(alertsLayout);
        alertNoAlerts(alertsLayout);

        return view;
    }

    /**
     * Counts the true alert conditions with the same static checks the card builders use, without
     * touching any view. The streak check is streakAlertCountHelper, whose cases differ from those
     * that build the streak card. Example: an anonymous user with notifications off, no offer and
     * no challenge gives 2.
     */
    public static int getActiveCount(Context activity) {
        int alertsCount = 0;
        if (promoAlertActive(activity)) {
            alertsCount++;
        }
        if (createAccountAlertActive(activity)) {
            alertsCount++;
        }
        if (enableNotifAlertActive(activity)) {
            alertsCount++;
        }
        if (streakAlertCountHelper(activity)) {
            alertsCount++;
        }

        return alertsCount;
    }

    /**
     * Inflates one card from row_alert and sets its title, details and single button. It is
     * inflated with no parent, and the caller's addView attaches it.
     */
    private ViewGroup makeAlert(String titleString, String messageString, String buttonString, View.OnClickListener clickListener) {
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.row_alert, null);

        TextView title = layout.findViewById(R.id.title);
        title.setText(titleString);
        TextView message = (TextView) layout.findViewById(R.id.details);
        message.setText(messageString);
        TextView button = layout.findViewById(R.id.button);
        button.setText(buttonString);
        button.setOnClickListener(clickListener);
        return layout;
    }

    /**
     * Two-button variant of the card. Only this variant sets button2 to VISIBLE, so single-button
     * cards leave it at whatever visibility row_alert gives it.
     */
    private ViewGroup makeAlert(String titleString, String messageString, String button1String, View.OnClickListener button1On,
                                String button2String, View.OnClickListener button2On) {
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.row_alert, null);

        TextView title = layout.findViewById(R.id.title);
        title.setText(titleString);
        TextView message = (TextView) layout.findViewById(R.id.details);
        message.setText(messageString);
        TextView button1 = layout.findViewById(R.id.button);
        button1.setText(button1String);
        button1.setOnClickListener(button1On);
        TextView button2 = layout.findViewById(R.id.button2);
        button2.setText(button2String);
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(button2On);
        return layout;
    }

    /**
     * The offer activity decides whether the promotion is running. showPromo and getActiveCount
     * both call this, so the card and the count agree.
     */
    private static boolean promoAlertActive(Context activity) {
        boolean active = PurchaseActivitySpecialOffer.isPromoActive(activity);
        return active;
    }

    private void showPromo(ViewGroup alertsLayout) {

        if (promoAlertActive(getContext())) {
            // The details text is the offer message, a space, then the remaining-time string from
            // the offer activity. It is computed once when the view is built, so it does not count
            // down while the screen stays open.
            String messageString = getResources().getString(R.string.alert_offer_details) + " " + PurchaseActivitySpecialOffer.timeUntilOfferExpires(getActivity());
            String buttonString = getResources().getString(R.string.alert_offer_button);
            String titleString = getResources().getString(R.string.alert_offer);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PurchaseActivitySpecialOffer.class);
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "SpecialOfferAlert");
                    startActivity(intent);
                    // Finishing the host activity after starting the offer screen means Back from
                    // the offer does not return to this alert list.
                    getActivity().finish();
                }
            };
            alertsLayout.addView(makeAlert(titleString, messageString, buttonString, clickListener));
        }

    }

    /**
     * True only when User reports an anonymous account, which is the one case that shows the
     * create-account card.
     */
    private static boolean createAccountAlertActive(Context activity) {
        boolean active = false;
        if (User.isUserAnon(activity)) {
            active = true;
        }
        return active;
    }

    private void alertCreateAccount(ViewGroup alertsLayout) {
        if (createAccountAlertActive(getContext())) {
            String messageString = getResources().getString(R.string.alert_anon_account_details);
            String buttonString = getResources().getString(R.string.button_create_account);
            String titleString = getResources().getString(R.string.alert_anon_account);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), UserCreateAccountActivity.class);
                    intent.putExtra(UserCreateAccountActivity.ANON_CONVERSION, true);
                    startActivity(intent);
                    getActivity().finish();
                }
            };
            alertsLayout.addView(makeAlert(titleString, messageString, buttonString, clickListener));
        }
    }

    /**
     * Reads the app-wide notification switch through NotificationManagerCompat on the application
     * context. The answer therefore does not depend on which Context the caller passes.
     */
    private static boolean enableNotifAlertActive(Context activity) {
        boolean active = false;
        if (!NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled()) {
            active = true;
        }
        return active;
    }

    private void alertEnableNotifications(ViewGroup alertsLayout) {
        if (enableNotifAlertActive(getContext())) {
            String messageString = getString(R.string.alert_enable_notifications_details);
            String buttonString = getString(R.string.alert_enable_notifications_button);
            String titleString = getString(R.string.alert_enable_notifications_title);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Links to this app's notification settings.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    // The package extra names which app's notification page the settings screen
                    // opens. The host activity is not finished, and nothing removes the card until
                    // the view is built again.
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
                    startActivity(intent);
                }
            };
            alertsLayout.addView(makeAlert(titleString, messageString, buttonString, clickListener));
        }
    }

    /**
     * Decides whether the streak card adds to getActiveCount. A null status counts nothing, and
     * success, failure and survey-offer always count. Any other status, such as in-progress or
     * survey-declined, counts only for streak status 2 or 3. Example: in-progress with status 1
     * returns false although alertStreakChallenge shows a day-complete card for it, which is why
     * alertNoAlerts also checks for in-progress.
     */
    static private boolean streakAlertCountHelper(Context context) {
        String challengeStatus = UserStatsStreak.getChallengeStatus();

        boolean active = false;
        if (challengeStatus == null) {
            // no challenge
        } else if (challengeStatus.equals("success") || challengeStatus.equals("failure") || challengeStatus.equals("survey-offer")) {
            // success, failure and survey offer
            active = true;
        } else {
            // otherwise count it only for streak status 2 or 3
            int streakStatus = UserStatsStreak.getStreakStatus();
            active |= (streakStatus == 3);
            active |= (streakStatus == 2);
        }

        return active;
    }

    /**
     * Builds at most one streak or challenge card from the challenge status and, for some
     * statuses, the streak status. Each branch fills the title, message, button text and listener.
     * The shared addView at the end runs only when a branch has set both a title and a listener.
     */
    private void alertStreakChallenge(ViewGroup alertsLayout){
        String challengeStatus = UserStatsStreak.getChallengeStatus();
        
        if(challengeStatus==null) {
            // no challenge
            return;
        }
        
        // Empty strings and a null listener stand for "no card". A branch that matches nothing
        // leaves them that way, and the final guard then skips adding. Example: in-progress with
        // streak status 3 ends with an empty title and no card.
        String messageString = "";
        String buttonString = "";
        String titleString = "";
        View.OnClickListener clickListener = null;

        if (challengeStatus.equals("in-progress")) {
            // get the user's current day of the challenge
            int challengeDay = getChallengeCurrentDay();
            // The challenge counts as seven days here. A start two days ago gives day 3, so
            // daysRemaining is 4.
            int daysRemaining = 7 - challengeDay;

            // challenge is in progress - the alert depends on the streak status
            int streakStatus = UserStatsStreak.getStreakStatus();
            
            if (streakStatus == 1) {
                // today's day of the challenge is complete
                titleString = getString(R.string.alert_challenge_day_complete_title, challengeDay);
                messageString = getString(R.string.alert_challenge_day_complete_details, daysRemaining);
                buttonString = getString(R.string.alert_challenge_view_progress);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Navigate to MainActivity and load the overview fragment
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("top_level_action", MainActivity.OVERVIEW);
                        startActivity(intent);
                    }
                };
                
            } else if (streakStatus == 2) {
                // today's day of the challenge is still active
                titleString = getString(R.string.alert_challenge_day_active_title, challengeDay);
                messageString = getString(R.string.alert_challenge_day_active_details, daysRemaining);
                buttonString = getString(R.string.alert_challenge_view_challenge);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Navigate to MainActivity and load the overview fragment
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("top_level_action", MainActivity.OVERVIEW);
                        startActivity(intent);
                    }
                };
            }
        }else if (challengeStatus.equals("success")){

            // success alert - provide a link to get the reward
            titleString = getString(R.string.alert_challenge_success_title);
            messageString = getString(R.string.alert_challenge_success_details);
            buttonString = getString(R.string.alert_challenge_success_acknowledge);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Success and survey-offer both open the streak reward screen. They differ
                    // only in their strings and the SOURCE_TAG value passed.
                    Intent intent = new Intent(getActivity(), PurchaseStreakRewardActivity.class);
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "StreakSuccessAlert");
                    startActivity(intent);
                }
            };

        }else if (challengeStatus.equals("survey-offer")){

            // survey reward alert - provide a link to claim the reward
            titleString = getString(R.string.alert_survey_reward_title);
            messageString = getString(R.string.alert_survey_reward_details);
            buttonString = getString(R.string.alert_survey_claim_reward);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PurchaseStreakRewardActivity.class);
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "SurveyRewardAlert");
                    startActivity(intent);
                }
            };

        }else if(challengeStatus.equals("failure")){
            // format title and message for failure survey
            titleString = getString(R.string.alert_challenge_failure_title);
            messageString = getString(R.string.alert_challenge_failure_survey_offer);
            buttonString = getString(R.string.alert_challenge_accept_survey);
            // Text for the second button, which declines the survey.
            String button2String = getString(R.string.alert_challenge_decline_survey);

            // clickListeners to handle the survey offer
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), StreakSurveyActivity.class);
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "StreakFailureSurvey");
                    startActivity(intent);
                }
            };
            View.OnClickListener button2On = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mark the survey as declined and rebuild the screen without this alert
                    UserStatsStreak.setChallengeStatus("survey-declined");
                    Log.i(TAG, "User declined streak challenge survey offer");
                    // recreate rebuilds the host activity, so onCreateView runs again. With the
                    // status now survey-declined, this method falls through to the final else and
                    // may show a streak card in place of the survey offer.
                    getActivity().recreate();
                }
            };

            // Failure is the only case with two buttons, so it adds its card here with the
            // two-button makeAlert and returns before the single-button guard below.
            alertsLayout.addView(makeAlert(titleString, messageString, buttonString, clickListener, button2String, button2On));
            return;
        }
        else {
            // Any status not matched above reaches this branch, survey-declined for example. The
            // card then depends only on the streak status: 2 builds the extend card, 3 builds the
            // start card, and any other value builds none.
            Log.d(TAG, "STREAK ALERT: challengeStatus is:" + challengeStatus + " | Streak Status is: " +
                    Integer.toString(UserStatsStreak.getStreakStatus()));
            // check status
            if (UserStatsStreak.getStreakStatus() == 2) {
                // The current streak count from shared preferences fills the extend message. A
                // streak of 5 becomes the format argument of alert_streak_extend_details.
                int streak = UserStatsStreak.getCurrentStreakFromSharedPrefs();
                // extend streak alert
                titleString = getString(R.string.alert_streak_extend_title);
                messageString = getString(R.string.alert_streak_extend_details, streak);
                buttonString = getString(R.string.alert_streak_extend_button);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("top_level_action", MainActivity.TASKS);
                        startActivity(intent);
                    }
                };
            } else if (UserStatsStreak.getStreakStatus() == 3) {
                // start streak alert
                titleString = getString(R.string.alert_streak_start_title);
                messageString = getString(R.string.alert_streak_start_details);
                buttonString = getString(R.string.alert_streak_start_button);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("top_level_action", MainActivity.TASKS);
                        startActivity(intent);
                    }
                };
            }
        }

        // This guard relies on the empty defaults set at the top of the method.
        if(!titleString.isEmpty() && clickListener!=null){
            alertsLayout.addView(makeAlert(titleString, messageString, buttonString, clickListener));
        }
    }

    /**
     * Turns the stored challenge start date id into a day number that starts at 1. A missing id
     * and a negative days-ago value both fall back to day 1. Otherwise the days-ago count is
     * raised by one, so a start today gives day 1 and a start three days ago gives day 4.
     */
    private int getChallengeCurrentDay(){
        String startDateId = UserStatsStreak.getChallengeStartDate();
        Log.d(TAG,"Streak alert startdateid: "+startDateId);

        if (startDateId == null) {
            Log.w(TAG, "Streak Challenge start date is null");
            return 1; // default to day 1
        }
        int challengeDay = UserStatsStreak.dateIdToDaysAgo(startDateId);
        Log.d(TAG,"Streak alert startdateid: "+Integer.toString(challengeDay));
        if(challengeDay<0){
            Log.w(TAG, "Streak Challenge start date is negative");
            challengeDay = 1;
        }else{
            challengeDay++; // dateIdToDaysAgo returns 0 if current day.
        }
        
        return challengeDay;
    }

    /**
     * Shows the fallback view only when getActiveCount is zero and no challenge is in progress.
     * The extra in-progress test covers status 1, which streakAlertCountHelper does not count even
     * though a card is shown. showOther is looked up inside alertsLayout, so it has to sit within
     * alert_holder in fragment_alert.
     */
    private void alertNoAlerts(ViewGroup alertsLayout) {
        boolean streakAlert = "in-progress".equals(UserStatsStreak.getChallengeStatus());
        if (getActiveCount(getContext()) == 0 && !streakAlert) {
            View showOther = alertsLayout.findViewById(R.id.showOther);
            showOther.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands off to AppData to set up the collaboration starter data. Nothing here reads any
     * result.
     */
    private void dbCheck() {
        GoalsAndTasksApp.getAppData().setUpCollabStarterData();
    }

    /**
     * Deletes the node for an account under the users path, keyed by the encoded form of the
     * email, because writing null to a Firebase reference removes it. The completion listener has
     * an empty body, so the caller is not told the outcome.
     */
    private void deleteAccount(String email) {
        Log.e(TAG, "delete_user called delete Account email: " + email);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference ref = db.getReferenceFromUrl("https://goals-db.example//users");
        String encodedEmail = UserBaseActivity.encodeEmail(email);
        Log.e(TAG, "delete_user encoded email: " + encodedEmail);
        // A write happens only for a non-null, non-empty encoded key. Otherwise nothing is
        // deleted.
        if (encodedEmail != null && !encodedEmail.equals("")) {
            ref = ref.child(encodedEmail);
            Log.e(TAG, "delete_user ref: " + ref.toString());
            ref.setValue(null)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
        }
    }

    /**
     * Writes every entry of the default SharedPreferences into debugText, one "key : value" line
     * per entry, each preceded by a newline. Example: a Boolean entry x set to true adds "\nx :
     * true". An entry whose value matches none of the listed types still adds an empty line.
     */
    public void loadPreferences(TextView debugText) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Map<String, ?> allEntries = pref.getAll();
        String allKeys = "";

        // Entries come out in whatever order the map from getAll iterates, not in insertion or key
        // order.
        for (String key : allEntries.keySet()) {

            Object value = allEntries.get(key);
            String toPrint = "";

            if (value instanceof Boolean) toPrint = key + " : " + (Boolean) value;
            if (value instanceof Float) toPrint = key + " : " + (Float) value;
            if (value instanceof Integer) toPrint = key + " : " + (Integer) value;
            if (value instanceof Long) toPrint = key + " : " + (Long) value;
            if (value instanceof String) toPrint = key + " : " + (String) value;
            if (value instanceof Set) toPrint = key + " : " + (Set) value;

            allKeys += "\n" + toPrint;
        }

        debugText.setText(allKeys);
    }

    /**
     * Copies whatever is stored at fromPath to toPath with one read and one write, then shows a
     * toast with the outcome. The read listener fires once. Writing the snapshot value replaces
     * toPath as a whole, and if fromPath holds nothing the value is null and the write removes
     * toPath.
     */
    private void copyFirebaseRecord(DatabaseReference fromPath, final DatabaseReference toPath) {
        fromPath.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The toasts in these callbacks go through getActivity(), so the fragment has to
                // still be attached when the database responds.
                toPath.setValue(dataSnapshot.getValue(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                        if (firebaseError != null) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.copy_failed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.copy_success, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, for example one refused by database rules, reports failure and
                // skips the write entirely.
                Toast.makeText(getActivity().getApplicationContext(), "onCancelled- copy fail", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Seeds AppData with seven goals and many repeating tasks across one year. Every task uses the
     * Action status from the application and is inserted as soon as it is built, while the shared
     * Schedule still holds that task's date. Each loop then moves its Schedule forward and stops
     * once the year has changed.
     */
    public void addDummyData() {
        // create some test data for the current year
        StatusGT status = ((GoalsAndTasksApp) getActivity().getApplication()).getStatusWithName("Action");
        AppData ad = GoalsAndTasksApp.getAppData();
        // Goals use fixed ids 1 to 7. What a second run does with the same ids depends on
        // AppData.insertGoal.
        Goal g1 = new Goal(1, "Friends & Family", Color.parseColor("#c55c7d"), 10.0, "active", 0);
        Goal g2 = new Goal(2, "Hobbies", Color.parseColor("#74c4a3"), 5.0, "active", 0);
        Goal g3 = new Goal(3, "Fitness", Color.parseColor("#69886b"), 10.0, "active", 0);
        Goal g4 = new Goal(4, "Housework", Color.parseColor("#ff8400"), 5.0, "active", 0);
        Goal g5 = new Goal(5, "School", Color.parseColor("#6ca9e8"), 25.0, "active", 0);
        Goal g6 = new Goal(6, "Business", Color.parseColor("#445d6f"), 30.0, "active", 0);
        Goal g7 = new Goal(7, "Misc", Color.parseColor("#5c5a5a"), 0.0, "active", 0);

        ad.insertGoal(g1);
        ad.insertGoal(g2);
        ad.insertGoal(g3);
        ad.insertGoal(g4);
        ad.insertGoal(g5);
        ad.insertGoal(g6);
        ad.insertGoal(g7);

        // add weekly work tasks from day 10 of the year to the end of the year
        Schedule sch1 = new Schedule("day");
        // Only the day of year is set, so every loop works in the year the new Schedule already
        // carries, and each loop stores that year before starting.
        sch1.getDatetime().set(Calendar.DAY_OF_YEAR, 10);
        int year = sch1.getYear();
        while (sch1.getYear() == year) {
            // Setting DAY_OF_WEEK moves within the week holding the current date, so in the first
            // pass Monday can land a few days before day 10.
            sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            new digital.simply.goalsandtasks.model.Task("Research", 6, 150, sch1, status, "", 0, 0).insertIntoDatabase();
            new digital.simply.goalsandtasks.model.Task("Exercise", 3, 60, sch1, status, "", 0, 0).insertIntoDatabase();

            sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            new digital.simply.goalsandtasks.model.Task("Collect Invoices", 6, 60, sch1, status, "", 0, 0).insertIntoDatabase();
            new digital.simply.goalsandtasks.model.Task("Class", 5, 180, sch1, status, "", 0, 0).insertIntoDatabase();

            sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            new digital.simply.goalsandtasks.model.Task("Design Revision", 6, 180, sch1, status, "", 0, 0).insertIntoDatabase();
            new digital.simply.goalsandtasks.model.Task("Homework", 5, 60, sch1, status, "", 0, 0).insertIntoDatabase();

            sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            new digital.simply.goalsandtasks.model.Task("Prepare Presentation", 6, 300, sch1, status, "", 0, 0).insertIntoDatabase();

            sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            new digital.simply.goalsandtasks.model.Task("Exercise", 3, 90, sch1, status, "", 0, 0).insertIntoDatabase();


            // every 3rd week add a final revision on Friday
            if (sch1.getDatetime().get(Calendar.WEEK_OF_YEAR) % 3 == 0) {
                sch1.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                new digital.simply.goalsandtasks.model.Task("Final Revision", 6, 120, sch1, status, "", 0, 0).insertIntoDatabase();
            }

            // Adding a week keeps the calendar in step for the next pass. The loop ends when this
            // addition crosses into the next year.
            sch1.getDatetime().add(Calendar.WEEK_OF_YEAR, 1); // go up a week

        }

        // now some friends and family tasks
        Schedule sch2 = new Schedule("day");
        // Four call series start on days 10, 11, 12 and 13 and each repeats every 6 days, so they
        // fall on consecutive days. This first one lands on days 10, 16, 22 and onward.
        sch2.getDatetime().set(Calendar.DAY_OF_YEAR, 10);
        year = sch2.getYear();
        while (sch2.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Call Brian", 6, 60, sch2, status, "", 0, 0).insertIntoDatabase();
            sch2.getDatetime().add(Calendar.DAY_OF_YEAR, 6);
        }
        Schedule sch2b = new Schedule("day");
        sch2b.getDatetime().set(Calendar.DAY_OF_YEAR, 11);
        year = sch2b.getYear();
        while (sch2b.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Call Steve", 6, 30, sch2b, status, "", 0, 0).insertIntoDatabase();
            sch2b.getDatetime().add(Calendar.DAY_OF_YEAR, 6);
        }
        Schedule sch2c = new Schedule("day");
        sch2c.getDatetime().set(Calendar.DAY_OF_YEAR, 12);
        year = sch2c.getYear();
        while (sch2c.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Call Chris", 1, 45, sch2c, status, "", 0, 0).insertIntoDatabase();
            sch2c.getDatetime().add(Calendar.DAY_OF_YEAR, 6);
        }
        Schedule sch2d = new Schedule("day");
        sch2d.getDatetime().set(Calendar.DAY_OF_YEAR, 13);
        year = sch2d.getYear();
        while (sch2d.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Call Mike", 6, 60, sch2d, status, "", 0, 0).insertIntoDatabase();
            sch2d.getDatetime().add(Calendar.DAY_OF_YEAR, 6);
        }

        // The email series use the same staggered starts with a 4-day step. The second one, for
        // example, lands on days 11, 15, 19 and onward.
        Schedule sch3a = new Schedule("day");
        sch3a.getDatetime().set(Calendar.DAY_OF_YEAR, 10);
        year = sch3a.getYear();
        while (sch3a.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Email Corrine", 6, 60, sch3a, status, "", 0, 0).insertIntoDatabase();
            sch3a.getDatetime().add(Calendar.DAY_OF_YEAR, 4);
        }
        Schedule sch3b = new Schedule("day");
        sch3b.getDatetime().set(Calendar.DAY_OF_YEAR, 11);
        year = sch3b.getYear();
        while (sch3b.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Email Alison", 6, 45, sch3b, status, "", 0, 0).insertIntoDatabase();
            sch3b.getDatetime().add(Calendar.DAY_OF_YEAR, 4);
        }
        Schedule sch3c = new Schedule("day");
        sch3c.getDatetime().set(Calendar.DAY_OF_YEAR, 12);
        year = sch3c.getYear();
        while (sch3c.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Email Beth", 6, 60, sch3c, status, "", 0, 0).insertIntoDatabase();
            sch3c.getDatetime().add(Calendar.DAY_OF_YEAR, 4);
        }
        Schedule sch3d = new Schedule("day");
        sch3d.getDatetime().set(Calendar.DAY_OF_YEAR, 13);
        year = sch3d.getYear();
        while (sch3d.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Email Lisa", 1, 30, sch3d, status, "", 0, 0).insertIntoDatabase();
            sch3d.getDatetime().add(Calendar.DAY_OF_YEAR, 4);
        }

        // some hobby tasks
        Schedule sch3 = new Schedule("day");
        // One hobby task every 5 days starting at day 10: days 10, 15, 20 and onward.
        sch3.getDatetime().set(Calendar.DAY_OF_YEAR, 10);
        year = sch3.getYear();
        while (sch3.getYear() == year) {
            new digital.simply.goalsandtasks.model.Task("Crafting", 2, 120, sch3, status, "", 0, 0).insertIntoDatabase();
            sch3.getDatetime().add(Calendar.DAY_OF_YEAR, 5);
        }

        // some chores around the house
        Schedule cleaningSch = new Schedule("day");
        // Cleaning starts on the Sunday of the week holding day 10. Adding whole weeks keeps every
        // later one on a Sunday.
        cleaningSch.getDatetime().set(Calendar.DAY_OF_YEAR,10);
        cleaningSch.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        year = cleaningSch.getYear();
        while (cleaningSch.getYear() == year){
            new digital.simply.goalsandtasks.model.Task("Cleaning", 4, 60, cleaningSch, status, "", 0, 0).insertIntoDatabase();
            cleaningSch.getDatetime().add(Calendar.WEEK_OF_YEAR,1);
        }

        // some personal tasks
        Schedule sch4 = new Schedule("day");
        // Four different tasks rotate through consecutive Saturdays, each step adding a week. Each
        // task therefore repeats every four weeks, and the year check runs only before each group
        // of four.
        sch4.getDatetime().set(Calendar.DAY_OF_YEAR, 10);
        year = sch4.getYear();
        while (sch4.getYear() == year) {
            sch4.getDatetime().set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            new digital.simply.goalsandtasks.model.Task("Meet Everyone", 1, 180, sch4, status, "", 0, 0).insertIntoDatabase();
            sch4.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);

            new digital.simply.goalsandtasks.model.Task("Happy Hour", 1, 90, sch4, status, "", 0, 0).insertIntoDatabase();
            sch4.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);

            new digital.simply.goalsandtasks.model.Task("Rock Climbing", 3, 200, sch4, status, "", 0, 0).insertIntoDatabase();
            sch4.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);

            new digital.simply.goalsandtasks.model.Task("Movie Night", 1, 180, sch4, status, "", 0, 0).insertIntoDatabase();
            sch4.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);
        }
    }


    /**
     * Test-only: Reset streak to make it appear no task has been done today.
     */
    private void resetStreakForTesting() {
        Log.d(TAG, "Resetting streak for testing - setting extended date to yesterday");

        // Set last extended date to dateId 1 (yesterday)
        // This makes UserStatsStreak think no task has been done today
        String yesterdayId = UserStatsStreak.getDateId(1);
        // Stores the date id from getDateId(1) under streak_extended_date in the default
        // preferences. The streak count is then set to 1 through CloudSyncManager.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("streak_extended_date", yesterdayId)
                .apply();

        // Also reset the current streak count to 1 
        CloudSyncManager.setCurrentStreakSharedPrefs(1);

        // The toast tells the tester to complete a task after this reset.
        Log.d(TAG, "Streak reset complete - extended date set to: " + yesterdayId);
        Toast.makeText(getActivity(), "Streak reset to yesterday. Complete a task to test dialog!", Toast.LENGTH_LONG).show();
    }

    /**
     * Test-only: Reset planner session start time to make it appear no tasks planned yet.
     */
    private void resetPlannerSessionForTesting() {
        Log.d(TAG, "Resetting planner session for testing");

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        long now = System.currentTimeMillis();
        // Storing zero under planner_session_start is what marks that no planner session has
        // started.
        editor.putLong("planner_session_start", 0); // No session started

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

    }

    private void testing(View view) {
    }
}
