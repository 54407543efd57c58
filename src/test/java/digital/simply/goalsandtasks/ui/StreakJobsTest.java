/*
 * Exercises the daily streak and the 7-day challenge of UserStatsStreak from a signed-up user's
 * point of view under Robolectric. Each test calls signedUp first, which fills the shared main and
 * goal fields. Tasks are then completed against that goal, and daysPass stands in for time passing
 * by moving every stored streak date into the past instead of moving the clock.
 * processAppOpenForStats is then called to let the app react to the gap. The outcome is read from
 * the streak and challenge status, the prefs, the cloud nodes under ~/measurement and the alert
 * card reached through the drawer.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

/** The daily streak and the 7-day challenge: completing tasks, days passing, the alerts, survey and reward screens. */
@RunWith(RobolectricTestRunner.class)
public class StreakJobsTest {

    /**
     * Set by signedUp; the other helpers read these fields, so they need it called first.
     */
    private MainActivity main;
    private Goal goal;

    private void signedUp(String email) {
        main = (MainActivity) signUp(email);
        goal = addGoal("Health", 5);
    }

    /** A task completed as the editor or planner does it: its status set to Done and the task updated. */
    private Task complete(String name) {
        // Each call adds and completes a new task of 20 minutes under the shared goal, even if a
        // task with the same name already exists.
        return completeTask(goal, name, 20);
    }

    /** Days passing: every stored day of the streak moves n days into the past. */
    private static void daysPass(int n) {
        // Stored ids are parsed with LocalDate.parse, so they must be ISO day strings. For
        // example, n = 2 turns each stored day into the day two days earlier, so that today looks
        // two days after it.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[]{"streak_extended_date", "streak_reset_date", "streak_challenge_start_date"}) {
            String id = prefs().getString(key, null);
            // Keys never written are skipped, such as the challenge start before any challenge
            // exists.
            if (id != null) editor.putString(key, LocalDate.parse(id).minusDays(n).toString());
        }
        // commit, not apply, so the shifted days are already in place for the next read.
        editor.commit();
    }

    private void startChallenge() {
        // Just opening the challenge screen sets the status to in-progress and the start to today,
        // before its button is pressed.
        StreakChallengeActivity challenge = (StreakChallengeActivity) open(new Intent(main, StreakChallengeActivity.class));
        assertEquals("in-progress", UserStatsStreak.getChallengeStatus());
        assertEquals(UserStatsStreak.getDateId(0), UserStatsStreak.getChallengeStartDate());
        // The click handler is called directly with no view; the screen is expected to close
        // itself.
        challenge.onStartChallengeClick(null);
        assertTrue(challenge.isFinishing());
    }

    /** The one card of the alerts screen, opened from the drawer. */
    private ViewGroup alertCard() {
        // Opens the overview section first, then its alerts item; child 1 of the holder is taken
        // as the card.
        section(section(main, R.id.overview_menu_item), R.id.alert_menu_item);
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.alert_holder)).getChildAt(1);
    }

    private static String title(ViewGroup card) {
        return ((TextView) card.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void completingTasksExtendsTheStreakOncePerDay() {
        signedUp("streak-days@example.com");
        // Status 3 means no completion yet. Two completions on the same day give status 1 and a
        // streak of 1, while the day's history holds both task keys.
        assertEquals(3, UserStatsStreak.getStreakStatus());
        Task first = complete("Run");
        complete("Swim");
        assertEquals(1, UserStatsStreak.getStreakStatus());
        assertEquals(1, prefs().getInt("streak_current", 0));
        assertEquals(1L, node("~/measurement/current-streak").getValue());
        assertTrue(node("~/measurement/history/" + UserStatsStreak.getDateId(0)).hasChild(first.getFirebaseKey()));
        assertEquals(2, node("~/measurement/history/" + UserStatsStreak.getDateId(0)).getChildrenCount());

        // After one day the status is 2 and the streak is still alive; a completion raises it to
        // 2, and longest follows.
        daysPass(1);
        assertEquals(2, UserStatsStreak.getStreakStatus());
        complete("Run");
        assertEquals(2, prefs().getInt("streak_current", 0));
        assertEquals(2L, node("~/measurement/longest-streak").getValue());

        // A gap of two days means a missed day. The app-open step resets current to 0 with status
        // 4 and keeps 2 as the last count. A day later the status is 3, and the next completion
        // starts again at 1 while longest stays 2.
        daysPass(2);
        UserStatsStreak.processAppOpenForStats(main);
        idle();
        assertEquals(4, UserStatsStreak.getStreakStatus());
        assertEquals(0L, node("~/measurement/current-streak").getValue());
        assertEquals(2, UserStatsStreak.getLastStreakCount());
        daysPass(1);
        assertEquals(3, UserStatsStreak.getStreakStatus());
        complete("Run");
        assertEquals(1, prefs().getInt("streak_current", 0));
        assertEquals(2L, node("~/measurement/longest-streak").getValue());
    }

    @Test
    public void aChallengeOfSevenDaysInARowEndsInTheReward() {
        signedUp("streak-success@example.com");
        startChallenge();
        // Days 1 to 6: each day a completion, then a day passes and the app opens; the challenge
        // must stay in progress throughout. The seventh completion, on the day the card calls day
        // 7, turns it into success.
        for (int day = 1; day < 7; day++) {
            complete("Run");
            daysPass(1);
            UserStatsStreak.processAppOpenForStats(main);
            assertEquals("in-progress", UserStatsStreak.getChallengeStatus());
        }
        assertEquals(main.getString(R.string.alert_challenge_day_active_title, 7), title(alertCard()));
        complete("Run");
        assertEquals("success", UserStatsStreak.getChallengeStatus());

        ViewGroup card = alertCard();
        assertEquals(main.getString(R.string.alert_challenge_success_title), title(card));
        card.findViewById(R.id.button).performClick();
        Intent next = nextStarted();
        // The source tag tells the purchase screen which alert opened it.
        assertEquals("StreakSuccessAlert", next.getStringExtra(PurchaseActivity.SOURCE_TAG));
        Activity reward = open(next);
        assertEquals(main.getString(R.string.streak_reward_congrats_message),
                ((TextView) reward.findViewById(R.id.streak_reward_congrats_text)).getText().toString());
    }

    @Test
    public void aMissedDayFailsTheChallengeAndTheSurveyLeadsToTheReward() {
        signedUp("streak-failure@example.com");
        startChallenge();
        complete("Run");
        // One completion, then two days pass with no completion between them, so a day is missed
        // and the challenge fails.
        daysPass(2);
        UserStatsStreak.processAppOpenForStats(main);
        assertEquals("failure", UserStatsStreak.getChallengeStatus());

        ViewGroup card = alertCard();
        assertEquals(main.getString(R.string.alert_challenge_failure_title), title(card));
        card.findViewById(R.id.button).performClick();
        Activity survey = open(nextStarted());
        assertTrue(survey instanceof StreakSurveyActivity);
        click(survey, R.id.q1_option1);
        click(survey, R.id.q2_option1);
        type(survey, R.id.q3_text, "Paper lists");
        click(survey, R.id.q4_scale3);
        click(survey, R.id.submit_button);

        // Submitting the survey sets survey-offer and records a function call whose data carries
        // the free text as q3OtherTools.
        assertEquals("survey-offer", UserStatsStreak.getChallengeStatus());
        DataSnapshot calls = node("functions-calls/submitStreakSurvey");
        assertEquals("Paper lists", calls.getChildren().iterator().next().child("data/q3OtherTools").getValue());
        Activity reward = open(nextStarted());
        assertEquals(main.getString(R.string.streak_survey_reward_congrats_message),
                ((TextView) reward.findViewById(R.id.streak_reward_congrats_text)).getText().toString());
    }

    @Test
    public void aDeclinedSurveyLeavesTheDailyStreakCard() {
        signedUp("streak-declined@example.com");
        startChallenge();
        // No completion at all before the day passes, which is enough to fail the challenge.
        daysPass(1);
        UserStatsStreak.processAppOpenForStats(main);
        ViewGroup card = alertCard();
        assertEquals(main.getString(R.string.alert_challenge_failure_title), title(card));
        // The second button declines the survey.
        card.findViewById(R.id.button2).performClick();
        idle();
        assertEquals("survey-declined", UserStatsStreak.getChallengeStatus());
        // The running screen is not rebuilt on its own, so a new MainActivity is opened on the
        // alerts section; the card then falls back to the streak-start alert.
        main = (MainActivity) open(new Intent(main, MainActivity.class).putExtra("top_level_action", "alerts")); // as recreated
        assertEquals(main.getString(R.string.alert_streak_start_title), title(alertCard()));
    }
}
