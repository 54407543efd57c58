/*
 * Base activity for the goal screens, giving them shared navigation to the goal edit screen and
 * the new-goal screen. Each screen is started with an Intent built from this activity, and
 * subclasses such as GoalDetailActivity override openEditGoalActivity.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import digital.simply.goalsandtasks.R;

public abstract class GoalEditingActivityType extends AppCompatActivity {

    static final String TAG = "GoalEditingActivityType";

    public void openEditGoalActivity() {
        Intent intent = new Intent(this, GoalEditActivity.class);
        startActivity(intent);
    }

    private void toastGoalUpdated() {
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_goal_edited_confirmation), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void openNewGoalActivity() {
        Intent intent = new Intent(this, GoalNewActivity.class);
        startActivity(intent);
    }

}
