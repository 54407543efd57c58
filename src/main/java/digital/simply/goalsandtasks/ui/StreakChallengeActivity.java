/*
 * Shows the streak challenge screen. As soon as it is created, it marks the challenge as in
 * progress, records the date id from getDateId(0) as its start, and logs a start event. Both
 * exits, the options menu and the start button, only close the screen with the same fade and
 * slide-down animation.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;
import digital.simply.goalsandtasks.utils.Utils;

public class StreakChallengeActivity extends AppCompatActivity {

    static String TAG = "StreakChallengeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streak_challenge);

        Log.i(TAG, "StreakChallengeActivity opened");

        // Set the background
        View rootLayout = findViewById(R.id.root);
        rootLayout.setBackground(Theme.getBackground(this));

        // Set the status bar color
        int primaryDark = getResources().getColor(R.color.primary_dark);
        Utils.colorStatusBar(primaryDark, this);

        // Status and start date are set here on creation, so the start button itself records
        // nothing.
        UserStatsStreak.setChallengeStatus("in-progress");
        UserStatsStreak.setChallengeStartDate(UserStatsStreak.getDateId(0));

        Analytics.logEventStreakChallengeStarted();

    }

    /**
     * Any selected menu item closes the screen; the item is not inspected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //finish activity and return to previous
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down_exit);
        return true;
    }




    public void onStartChallengeClick(View view) {
        Log.i(TAG, "Start Challenge button clicked - closing activity");
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down_exit);
    }
}
