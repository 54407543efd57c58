package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;

/** Job 9: moving between the main sections through the drawer, the back stack, the alert-count badge. */
@RunWith(RobolectricTestRunner.class)
public class SectionsJobsTest {

    /** The tag of the section fragment shown in the content frame (framework or androidx). */
    private static String shownSection(Activity main) {
        // Framework fragments are searched first and the first visible one wins; null means
        // neither manager shows a fragment.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f.isVisible()) return f.getTag();
        }
        // The cast holds only while the main screen is an AppCompatActivity.
        for (androidx.fragment.app.Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f.getTag();
        }
        return null;
    }

    @Test
    public void drawerOpensEachSectionAndBackReturnsThroughThem() {
        // Notifications turned off on the device: the alerts centre has one card to show, counted on the drawer's badge.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        Activity main = PlannerSteps.signUpWithGoal("sections-drawer@example.com");
        NavigationView nav = main.findViewById(R.id.drawer_menu);
        assertEquals("1", ((TextView) nav.getMenu().findItem(R.id.alert_menu_item).getActionView()).getText().toString());
        // The default section (the planner) carries the home mark.
        assertEquals("planner", shownSection(main));
        // The planner's drawer item is schedule_menu_item; its action view has a background, and
        // other items have none.
        assertTrue(nav.getMenu().findItem(R.id.schedule_menu_item).getActionView().getBackground() != null);
        assertTrue(nav.getMenu().findItem(R.id.overview_menu_item).getActionView().getBackground() == null);

        // items and sections are parallel: entry i of one must match entry i of the other.
        int[] items = {R.id.overview_menu_item, R.id.goal_menu_item, R.id.task_menu_item, R.id.alert_menu_item,
                R.id.settings_menu_item, R.id.theme_menu_item, R.id.account_menu_item, R.id.about_menu_item};
        String[] sections = {"overview", "goals", "tasks", "alerts", "settings", "theme", "account", "about"};
        for (int i = 0; i < items.length; i++) {
            AppTestSupport.section(main, items[i]);
            assertEquals(sections[i], shownSection(main));
            assertTrue(nav.getMenu().findItem(items[i]).isChecked());
        }

        // Back walks the sections visited, in reverse, down to the planner, which stays.
        for (int i = items.length - 2; i >= 0; i--) {
            main.onBackPressed();
            AppTestSupport.idle();
            assertEquals(sections[i], shownSection(main));
        }
        // Back from the first section returns to the planner, and a further Back leaves the
        // planner shown.
        main.onBackPressed();
        AppTestSupport.idle();
        assertEquals("planner", shownSection(main));
        main.onBackPressed();
        AppTestSupport.idle();
        assertEquals("planner", shownSection(main));

        // Start screen Tasks: Back from Goals returns to Tasks, the section that opened first.
        AppTestSupport.prefs().edit().putString("defaultSection", "3").commit();
        main = AppTestSupport.section(AppTestSupport.open(new Intent(main, MainActivity.class)), R.id.goal_menu_item);
        main.onBackPressed();
        AppTestSupport.idle();
        assertEquals("tasks", shownSection(main));
    }
}
