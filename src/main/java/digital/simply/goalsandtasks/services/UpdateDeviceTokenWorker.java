/*
 * Fetches the current FCM registration token and writes it into the device-token field of every
 * child under the user's "notifications" node, reporting the outcome to WorkManager through a
 * ListenableFuture. startWork wraps the asynchronous chain in CallbackToFutureAdapter, so the
 * worker stays running until a callback sets the completer. Each path ends by setting the
 * completer: failure for a failed or null token, a cancelled query or any caught exception, and
 * success once the loop has issued its writes. Because the setValue tasks are not awaited, success
 * means the writes were issued, not that the server confirmed them.
 */
package digital.simply.goalsandtasks.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.UserNotification;

public class UpdateDeviceTokenWorker extends ListenableWorker {

    private static final String TAG = "UpdateDeviceTokenWorker";

    public UpdateDeviceTokenWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // getFuture runs this lambda right away; the returned string only labels the future for
        // debugging, while the real Result arrives later through the completer.
        return CallbackToFutureAdapter.getFuture(completer -> {
            updateAllDeviceTokens(completer);
            return "UpdateDeviceTokenWorker";
        });
    }

    private void updateAllDeviceTokens(CallbackToFutureAdapter.Completer<Result> completer) {
        try {
            // Get new FCM registration token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // Exceptions thrown inside the listener would otherwise escape the outer
                        // try, and the future would never complete, leaving the work hanging.
                        try {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM token failed", task.getException());
                                completer.set(Result.failure());
                                return;
                            }

                            String newToken = task.getResult();
                            // A successful task can still yield null; writing null would delete
                            // the field, so this is treated as a failure.
                            if (newToken == null) {
                                Log.w(TAG, "FCM token is null");
                                completer.set(Result.failure());
                                return;
                            }

                            Log.i(TAG, "Got FCM token, updating notifications");

                            // The user reference is resolved only after the token has arrived,
                            // inside the callback, so an exception here is caught below.
                            DatabaseReference userRef = CloudSyncManager.getUserRef();
                            DatabaseReference notifsRef = userRef.child("notifications");

                            // A single-value read delivers one snapshot and then detaches; an
                            // empty node skips the loop and still reports success.
                            notifsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    try {
                                        for (DataSnapshot notifSnapshot : dataSnapshot.getChildren()) {
                                            String notifKey = notifSnapshot.getKey();
                                            // Each notification gets its own write to just the
                                            // device-token child, so with three notifications
                                            // there are three setValue calls and the other fields
                                            // stay untouched.
                                            notifsRef.child(notifKey).child(UserNotification.KEY_DEVICE_TOKEN).setValue(newToken);
                                        }
                                        Log.i(TAG, "Successfully updated device tokens on all notifications");
                                        completer.set(Result.success());
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error updating notifications: " + e.getMessage());
                                        completer.set(Result.failure());
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Log.e(TAG, "Firebase query cancelled: " + databaseError.getMessage());
                                    // Cancellation, for example when the read is denied, must
                                    // still complete the future.
                                    completer.set(Result.failure());
                                }
                            });
                        } catch (Exception callbackException) {
                            Log.e(TAG, "Error in FCM token callback: " + callbackException.getMessage());
                            completer.set(Result.failure());
                        }
                    });
        } catch (Exception e) {
            // Catches synchronous errors raised while starting the token fetch, before any
            // callback is registered.
            Log.e(TAG, "Error starting FCM token fetch: " + e.getMessage());
            completer.set(Result.failure());
        }
    }
}
