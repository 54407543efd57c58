/*
 * Checks how a free account's default device is chosen in the cloud database. signedUp prepares an
 * account, optionally with another device already listed and set as the default, and stores the
 * account key in the field that defaultDevice reads. Each test then calls Utils.checkDefaultDevice
 * and checks two things: which device is stored as the default, and which screen, if any, was
 * started. Buttons on the conflict screen are found by their visible text rather than by id.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Utils;

/** One device per free account: the default device, the conflict screen and the transfer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Key of the signed-up account, set by signedUp and used by defaultDevice; it is null until
     * signedUp has run.
     */
    private String key;

    /** Signs up, runs the launch work (it lists this device), and gives the account another device first. */
    private void signedUp(String email, String otherDevice, String otherModel) {
        key = User.getCurrentUserKey(signUp(email));
        idleFor(5000);
        if (otherDevice != null) {
            // The other device is listed under its id with a model name and made the account's
            // default before any check runs.
            CloudSyncManager.getUsersDevicesListRef(key).child(otherDevice).child("name").setValue(otherModel);
            CloudSyncManager.setDeviceAsDefault(otherDevice, key);
        }
        // Takes the next started intent off the queue, so the next nextStarted call sees what the
        // check itself starts.
        nextStarted();
    }

    private String defaultDevice() {
        return (String) read(CloudSyncManager.getUsersDevicesDefaultRef(key)).getValue();
    }

    private static Button button(View view, String text) {
        // Searches depth-first for a Button whose text equals the given string exactly; the first
        // match wins, and null comes back when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aSecondDeviceIsSentToTheConflictScreenAndCanBecomeTheDefault() {
        signedUp("device-second@example.com", "first-phone", "Other Phone");
        Utils.checkDefaultDevice(); // as the purchase check does when it finds no subscription
        Intent next = nextStarted();
        assertEquals(PurchaseMultiDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The conflict screen receives this install's id in its "IID" extra.
        assertEquals(Utils.getSavedIID(), next.getStringExtra("IID"));

        Activity screen = open(next);
        // Asking to transfer reveals the second section, which names this device's model.
        button(screen.findViewById(R.id.root), screen.getString(R.string.transfer_to_this_device_question)).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.second_section).getVisibility());
        assertEquals(Build.MODEL, ((TextView) screen.findViewById(R.id.tv_model_name)).getText().toString());
        button(screen.findViewById(R.id.root), screen.getString(R.string.transfer_to_this_device)).performClick();
        idle();
        // After the transfer, this install's id is the stored default and the main screen is
        // started.
        assertEquals(Utils.getSavedIID(), defaultDevice());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFirstDeviceOrTheSameModelBecomesTheDefaultWithoutAConflict() {
        signedUp("device-first@example.com", null, null);
        Utils.checkDefaultDevice();
        idle();
        // With no other device listed, this install becomes the default and no screen is started.
        assertEquals(Utils.getSavedIID(), defaultDevice());
        assertNull(nextStarted());

        // An older install listed with this device's own model and set as the default is replaced
        // without sending the user to the conflict screen.
        CloudSyncManager.getUsersDevicesListRef(key).child("old-install").child("name").setValue(Build.MODEL);
        CloudSyncManager.setDeviceAsDefault("old-install", key);
        Utils.checkDefaultDevice();
        idle();
        assertEquals(Utils.getSavedIID(), defaultDevice());
        assertNull(nextStarted());
    }
}
