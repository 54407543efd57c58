package digital.simply.goalsandtasks.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.model.CloudSyncManager;

/** Analytics (job 38): a new device id is recorded as an app-open event in the user's customer analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    static int appOpens(String deviceId) {
        int count = 0;
        for (DataSnapshot event : AppTestSupport.read(CloudSyncManager.getUsersCustomerAnalyticsRef()).getChildren()) {
            if ("app-open".equals(event.child("event").getValue()) && deviceId.equals(event.child("value").getValue())) {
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

        assertNull(Utils.getSavedIID());
        AppTestSupport.idle();
        String deviceId = prefs.getString("DEVICE_ID", null);
        assertNotNull(deviceId);
        assertEquals(1, appOpens(deviceId));
    }
}
