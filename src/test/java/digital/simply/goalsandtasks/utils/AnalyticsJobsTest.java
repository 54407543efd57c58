package digital.simply.goalsandtasks.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.model.CloudSyncManager;

/** Analytics (job 38): a new device id is recorded as an app-open event in the user's customer analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private static Iterable<DataSnapshot> events() {
        return AppTestSupport.read(CloudSyncManager.getUsersCustomerAnalyticsRef()).getChildren();
    }

    /** The app-open events for the device id logged since the events seen before. */
    static int appOpensSince(Set<String> before, String deviceId) {
        int count = 0;
        for (DataSnapshot event : events()) {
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
        prefs.edit().remove("DEVICE_ID").commit();
        Set<String> before = new HashSet<>();
        for (DataSnapshot event : events()) before.add(event.getKey());

        assertNull(Utils.getSavedIID());
        AppTestSupport.idle();
        String deviceId = prefs.getString("DEVICE_ID", null);
        assertNotNull(deviceId);
        assertEquals(1, appOpensSince(before, deviceId));
    }
}
