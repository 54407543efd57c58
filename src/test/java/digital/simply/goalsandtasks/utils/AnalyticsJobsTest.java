/*
 * Reads the user's analytics lists from the database to check what the app logged. The first test
 * clears the saved device id and notes the existing event keys. Pending work should then create
 * one id and exactly one new app-open event carrying it, and later a global app-open record ending
 * in that id. The second test runs Schedule timestamps through a shadow so each write gets a
 * distinct key. It then checks that a created and completed task leaves one record of each event.
 */
package digital.simply.goalsandtasks.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Schedule;

/** Analytics (job 38): a new device id is recorded as an app-open event in the user's customer analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    /**
     * All children of the user's customer analytics ref; each is an event with "event" and "value"
     * fields.
     */
    private static Iterable<DataSnapshot> events() {
        return AppTestSupport.read(CloudSyncManager.getUsersCustomerAnalyticsRef()).getChildren();
    }

    /** The app-open events for the device id logged since the events seen before. */
    static int appOpensSince(Set<String> before, String deviceId) {
        int count = 0;
        for (DataSnapshot event : events()) {
            // deviceId must be non-null here, or equals throws NullPointerException.
            if (!before.contains(event.getKey()) && "app-open".equals(event.child("event").getValue())
                    && deviceId.equals(event.child("value").getValue())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aNewDeviceIdIsLoggedAsAnAppOpen() {
        Activity main = AppTestSupport.signUp("analytics-open@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Removing the saved id makes the app treat the device as new.
        prefs.edit().remove("DEVICE_ID").commit();
        Set<String> before = new HashSet<>();
        // Keys already present, such as events logged during sign-up, are excluded from the count
        // below.
        for (DataSnapshot event : events()) before.add(event.getKey());

        assertNull(Utils.getSavedIID());
        AppTestSupport.idle();
        String deviceId = prefs.getString("DEVICE_ID", null);
        assertNotNull(deviceId);
        // Exactly one: a second app-open for the same id makes the count 2 and fails.
        assertEquals(1, appOpensSince(before, deviceId));

        // The app's start-up work logs the open in the global list, its record keeping the device tag.
        AppTestSupport.idleFor(4000);
        DataSnapshot open = AppTestSupport.read(CloudSyncManager.getGlobalAnalyticsAppOpenRef()
                .child("analytics-open@example,com")).getChildren().iterator().next();
        assertTrue(String.valueOf(open.getValue()).endsWith("--Device:" + deviceId));
    }

    /** The app's Firebase timestamps, each waiting for a new millisecond, as on a slower device: each write gets its own key. */
    @Implements(Schedule.class)
    public static class DistinctStamps {
        /**
         * The stamp last returned; the loop below compares against it.
         */
        private static String last;

        @Implementation
        protected static String createFirebaseTimestamp() {
            String stamp;
            // Calls the real method again until the clock yields a different stamp. Two writes in
            // the same millisecond would otherwise share a key, and the second would replace the
            // first.
            do {
                stamp = Shadow.directlyOn(Schedule.class, "createFirebaseTimestamp");
            } while (stamp.equals(last));
            return last = stamp;
        }
    }

    @Test
    @Config(shadows = DistinctStamps.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void aTaskMadeAndDoneIsRecordedOnceEach() {
        AppTestSupport.signUp("analytics-task@example.com");
        AppTestSupport.completeTask(AppTestSupport.addGoal("Work", 10), "Report", 60);
        // Records are collected in key order and compared as lists. [new, completed] passes; a
        // duplicate, such as [new, completed, completed], or a reversed order fails.
        List<Object> once = Arrays.asList(Analytics.TASK_NEW_EVENT, Analytics.TASK_COMPLETED_EVENT), records = new ArrayList<>();
        for (DataSnapshot record : AppTestSupport.read(CloudSyncManager.getUsersAnalyticsRef()).getChildren()) {
            if (once.contains(record.getValue())) records.add(record.getValue());
        }
        assertEquals(once, records);
    }
}
