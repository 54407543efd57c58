package digital.simply.goalsandtasks.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FirebaseMessaging;

import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.CustomerAnalyticsPOJO;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.PurchaseMultiDeviceActivity;
import digital.simply.goalsandtasks.ui.UserBaseActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

public class Utils {

    // Constants
    final static String TAG = "Utils";


    /**
     * Returns the version of the app as defined in this Android project
     * @param context
     * @return
     */
    public static String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "" is returned when the app's own package cannot be found.
        return "";
    }

    /**
     * Gets the first System Account term that qualifies as an Email
     * @param context the Activity used to execute this method (for UI updates)
     * @return the first email in the list of System Accounts
     */
    public static String getFirstSystemEmail(Context context)
    {
        final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        int len = accounts.length;
        for (int i = 0; i < len; i++) {
            Account account = accounts[i];
            // Only accounts whose name matches the platform email pattern count; the first match
            // in AccountManager order wins, and "" means none.
            if (EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    /**
     * Builds "<encoded email or unknownGoogleAccount>--<ANDROID_ID or unknownDevice>"; both parts
     * fall back to fixed words, so the result is never empty.
     */
    public static String getUnknownUserInfo(Context context)
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null||deviceId.equals(""))
        {
            deviceId = "unknownDevice";
        }
        String email = getFirstSystemEmail(context);
        if(email.equals(""))
        {
            email = "unknownGoogleAccount";
        }
        else
        {
            email = UserBaseActivity.encodeEmail(email);
        }
        email = email + "--" + deviceId;
        return email;
    }

    public static String getGoogleEmailIfAvailable(Context context)
    {
        String email = getFirstSystemEmail(context);
        if(email.equals(""))
        {
            // Converts the "" sentinel from getFirstSystemEmail into null for callers.
            email = null;
        }
        return email;
    }

    public static String getFirstPartOfEmail(String firstPartOfEmail)
    {
        int index;
        if(null!=firstPartOfEmail)
        {
            index = firstPartOfEmail.indexOf('@');
            // Returns the text before the first '@'; input without '@', or null, gives "".
            if(index >= 0)
            {
                firstPartOfEmail = firstPartOfEmail.substring(0,index);
            }
            else
            {
                firstPartOfEmail = "";
            }
        }
        else
        {
            firstPartOfEmail = "";}
        return firstPartOfEmail;
    }

    /**
     * This method closes the soft keyboard
     * @param activity the Activity currently on the screen
     */
    public static void closeKeyboard(Activity activity)
    {
        // method to close the keyboard upon leaving the Activity
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        IBinder windowToken;
        if (null==focusedView) {
            // create that focusedView by passing in the Activity
            focusedView = new View(activity);
        }
        windowToken = focusedView.getWindowToken();
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * This method will set an onTouch listener on a given View to close the soft keyboard.  Notice
     * that this method should be used in conjunction with the closeKeyboard method that will remove
     * keyboard focus when the keyboard closes.  Without that keyboard focus will remain on the previous
     * EditText and will just result in having to hit the tab key again to get back to the last input
     * field.
     * @param view The View that should perform the closing of the keyboard
     * @param activity The Activity for the View
     */
    public static void hideKeyboardOnTouch(View view, Activity activity)
    {
        final Context app = activity.getApplicationContext();

        //Set up touch CallBack
        view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Moving focus onto the touched view takes it away from the EditText. Returning
                // false leaves the touch unconsumed, so the view's own click handling still runs.
                v.requestFocusFromTouch();
                InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into px
     * @return An int value to represent px equivalent to dp value
     */
    public static int dpToPx(int dp, Activity activity)
    {
        // At density 3.0, 16 dp gives 48 px; the result is rounded rather than truncated.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics()));
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @return A int value to represent dp equivalent to px value
     */
    public static int pxToDp(int px, Activity activity) {
        // densityDpi / 160 is the dp scale factor: at 480 dpi, 300 px gives 300 / 3 = 100 dp.
        // Rounding means small values can become 0.
        return Math.round(px / (activity.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Returns the height of the system status bar in pixels
     * @param context the context of the Activity for which we are trying to get this measurement
     * @return height in pixels of the Android system status bar
     */
    public static int getStatusBarHeight(Context context)
    {
        int result = 0;
        // Looked up by name in the platform's resources; 0 means the id does not exist, and the
        // method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * One place to calculate device height
     * @return an int representing device height
     */
    public static int deviceHeight()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Depends on the app having a current Activity; deviceWidth and longSide share this
        // requirement.
        Display display = GoalsAndTasksApp.getApplication().getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * One place to calculate device width
     * @return an int representing device width
     */
    public static int deviceWidth()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = GoalsAndTasksApp.getApplication().getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * One place to calculate the longer side of the device
     * @return an int representing the larger of device width and height
     */
    public static int longSide()
    {
        int width = deviceWidth();
        int height = deviceHeight();
        if(width>height)
        {
            return width;
        }
        else
        {
            return height;
        }
    }

    public static void colorStatusBar(int color, Activity activity)
    {
        Window window = activity.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(color);
    }

    public static void colorStatusBarDarker(int color, Activity activity)
    {
        colorStatusBar(getDarkerColor(color), activity);
    }

    public static int getDarkerColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness drops to 70%; saturation is scaled by 1.4, and HSVToColor clamps anything
        // above 1. A gray (saturation 0) stays gray and only darkens.
        hsv[2] *= 0.7f;         //decrease Brightness
        hsv[1] *= 1.4;          //increase Saturation
        return Color.HSVToColor(hsv);
    }

    /**
     * This method converts the integer representation of a color into a hexadecimal string
     * @param color the integer representation of the color
     * @return the string hex representation
     */
    public static String colorIntToHex(int color)
    {
        // The mask drops the alpha byte, so transparency is lost: 0x80FF0000 becomes "#FF0000".
        // %06X pads to six digits, so 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * This method converts a color from hexadecimal into its integer form
     * @param colorHex the color specified with a string hex representation
     * @return the integer representation of this color
     */
    public static int colorHexToInt(String colorHex)
    {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; it also
        // accepts "#AARRGGBB" and some color names.
        return Color.parseColor(colorHex);
    }

    /**
     * Since user may designate any day as the first day of the week this function renumbers
     * the days relative to that start day.
     * @param dayOfWeek a number 1-7 where Sunday = 1, Monday = 2, etc.
     * @return a number 1-7 where the first day of the week = 1, the next day of the week = 2, etc.
     */
    public static int getAdjustedDayOfWeek(int dayOfWeek)
    {
        int startOfWeek = GoalsAndTasksApp.getWeekStart();
        // Example with startOfWeek = 2 (Monday): Monday gives 1, Saturday (7) gives 7+1-2 = 6,
        // Sunday (1) gives 1+(8-2) = 7. The result stays in 1..7 for inputs in 1..7.
        if(dayOfWeek == startOfWeek)
        {
            //Given day is the start day
            return 1;
        }
        else if(startOfWeek == 1)
        {
            //If Sunday (1) is the preferred start day subsequent days will remain within their range 1-7
            return dayOfWeek;
        }
        else if(dayOfWeek>startOfWeek)
        {
            // Days after the start count from it: with start 4, day 5 gives 2.
            return dayOfWeek+1-startOfWeek;
        }
        else
        {
            //The first day of the week is determined by the user and may not always be Sunday.
            return dayOfWeek + (8-startOfWeek);
        }
    }

    public static GradientDrawable createSingleColorGradient(int color)
    {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color,getDarkerColor(color)});
        gradient.setCornerRadius(0f);
        return gradient;
    }

    /**
     * Does nothing for a valid Activity; logs a warning when the Activity is null
     */
    public static void celebrate(Activity currentActivity, View rootView)
    {
        // A non-null Activity returns immediately; only the null case does anything, and that is
        // just the warning.
        if(null!= currentActivity)
        {
            return;
        }
        else
        {
            Log.w("Utils","Method celebrate called with a null Activity argument");
        }
    }

    private static Executor executor;

    public static Executor provideAppExecutor() {
        final int COMPUTE_THREAD_PRIORITY = 10;
        int desiredTotalThreadCount = Runtime.getRuntime().availableProcessors() - 1;
        int normalizedThreadCount = Math.max(1, desiredTotalThreadCount);

        if(null==executor) {
            // Created lazily on first call and never replaced; the check is unsynchronized, so two
            // threads calling this concurrently the first time can each build a pool. Thread count
            // is cores minus one, at least 1: 8 cores gives 7 threads, 1 core gives 1.
            executor = Executors.newFixedThreadPool(normalizedThreadCount, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new PrioritizedThread(COMPUTE_THREAD_PRIORITY, r);
                }
            });
        }

        return executor;
    }

    /**
     * The saved token, not the deviceID argument, is passed as the first key; it may be null when
     * nothing is saved yet.
     */
    public static void checkMultiDevice(String deviceID)
    {
        String firebaseKey;
        Log.i("Utils","Called checkMultiDevice : " + "Starting check for Pro");
        firebaseKey = getSavedIID(); //Get the saved device ID
        GoalsAndTasksApp.getAppData();
        CloudSyncManager.checkDeviceIdInList(firebaseKey,deviceID);
        CloudSyncManager.addDeviceIdToLog(firebaseKey,deviceID);
        CloudSyncManager.updateFirebaseInstanceID(firebaseKey,deviceID);
    }

    public static void checkDefaultDevice()
    {
        Log.i("Utils", "Now checking if this is the default device");
        
        // Use saved FCM token if there is one
        String deviceID;
        String savedToken = getSavedIID();
        
        // When no token is saved, getSavedIID has already started one getIIDAndSave request, and
        // the else branch starts a second token request, so compareIIDs may run twice with the
        // same token.
        if (savedToken != null) {
            Log.i("Utils", "checkDefaultDevice - Using saved IID from SharedPreferences");
            deviceID = savedToken;
            CloudSyncManager.checkDeviceDefaultId(deviceID, User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "checkDefaultDevice"));
        } else {
            // No saved token, get fresh FCM token
            Log.i("Utils", "checkDefaultDevice - No saved IID, getting fresh token from Firebase Messaging");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.e("Utils", "checkDefaultDevice - Failed to get FCM token", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.i("Utils", "checkDefaultDevice - Got fresh FCM token: " + token);
                    // Passing null forces the fresh token to be saved even though none was stored,
                    // before it is checked against the default device.
                    compareIIDs(null, token, GoalsAndTasksApp.getApplication());
                    CloudSyncManager.checkDeviceDefaultId(token, User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "checkDefaultDevice"));
                }
            });
        }
    }

    public static void deviceConflict(Context context, String deviceID)
    {
        // Open the multi-device purchase screen
        Intent i = new Intent(context, PurchaseMultiDeviceActivity.class);
        i.putExtra("IID", deviceID);
        // Required because the context may be the Application rather than an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static String getIID(GoalsAndTasksApp context)
    {
        final GoalsAndTasksApp app = context;
        final String oldDeviceID = getSavedIID();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "token getToken failed", task.getException());
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("device_id_retrieval_failure", TAG+">getIID");
                    crashlytics.recordException(task.getException());
                    return;
                }
                String token = task.getResult();
                Log.i(TAG,"FCM Token from Firebase API: " + token);
                // Use the shared compareIIDs method which properly checks for changes
                compareIIDs(oldDeviceID, token, app);
            }
        });
        // Returns the value saved before the async token request; the fresh token lands in
        // SharedPreferences later via compareIIDs, not in this return value.
        return oldDeviceID;
    }

    public static void getIIDAndSaveToFirebaseAsDefault(GoalsAndTasksApp context)
    {
        final GoalsAndTasksApp app = context;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "token getToken failed", task.getException());
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("device_id_retrieval_failure", TAG+">getIIDAndSaveToFirebaseAsDefault");
                    crashlytics.recordException(task.getException());
                    return;
                }
                //First immediately compare the IID with SharedPreferences
                String newDeviceID = task.getResult();
                // Read inside the callback, not before the request, so the comparison uses
                // whatever is stored when the token arrives.
                String oldDeviceID = getSavedIID();
                // Compare and update SharedPreferences if needed
                compareIIDs(oldDeviceID, newDeviceID, app);
                // Update Firebase
                String userFirebaseKey = User.getCurrentUserKey(app);
                CloudSyncManager.setDeviceAsDefault(newDeviceID, userFirebaseKey);
            }
        });
    }

    /**
     * Requests the current FCM token from Firebase and saves it in SharedPreferences.
     * @param app the app context
     */
    public static void getIIDAndSave(GoalsAndTasksApp app)
    {
        final GoalsAndTasksApp context = app;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "token getToken failed", task.getException());
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("device_id_retrieval_failure", TAG+">getIIDAndSave");
                    crashlytics.recordException(task.getException());
                    return;
                }
                String token = task.getResult();
                Log.i(TAG,"getIIDAndSave - Got FCM token: " + token);
                compareIIDs(null, token, context);
            }
        });
    }

    public static String getSavedIID()
    {
        String ret = null;
        GoalsAndTasksApp app = (GoalsAndTasksApp) GoalsAndTasksApp.getContext().getApplicationContext();
        // Retrieve preferences from application context
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        ret = sp.getString("DEVICE_ID", null);
        Log.i(TAG, "getIID retrieved saved IID: " + ret);
        // A missing token starts an async fetch and this call still returns null; the saved value
        // appears only on a later call after getIIDAndSave completes.
        if(ret == null)
        {
            // This device has no saved IID, request one from Firebase but do not set it as the default device
            Log.i(TAG, "No saved IID found. Requesting a new one (will not set as Firebase default).");
            getIIDAndSave(app);
        }
        return ret;
    }

    private static void compareIIDs(String oldIID, String newIID, GoalsAndTasksApp app) {
        // A null oldIID always counts as a change, so callers pass null to force the token to be
        // written and an app-open event to be logged even if it matches what is stored.
        if (oldIID != null && newIID.equals(oldIID)) {
            // Nothing changed
            return;
        }
        Log.i(TAG, "The device ID has changed from: " + oldIID + " to: " + newIID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        // Same "DEVICE_ID" key that getSavedIID reads; apply() writes asynchronously, so a read
        // right after may still see the old value in memory only if another editor raced it.
        editor.putString("DEVICE_ID", newIID);
        editor.apply();
        CustomerAnalyticsPOJO.makeAppOpenEvent(newIID).write();
    }

    public static void fbWrite(final DatabaseReference ref, Object o)
    {
        ref.setValue(o, new DatabaseReference.CompletionListener() {
            
            public void onComplete(DatabaseError error, DatabaseReference reference) {
                if(error==null)
                {
                    Log.v("Utils","write successful");
                }
                else
                {
                    Log.e("Utils","write NOT successful. Location: " + ref.toString());
                    Log.e("Utils",error.getDetails());
                    Log.e("Utils",error.getMessage());
                    // The failure is logged under a timestamp key with details, message and path
                    // joined by "---", so the logged entry holds the failed path.
                    CloudSyncManager.getGlobalAnalyticsRef().child("upload-failed")
                            .child(Schedule.createFirebaseTimestamp())
                            .setValue(error.getDetails() + "---" + error.getMessage() + "---REF:" + ref.toString());
                }
            }
        });
    }

    public static int getVersionNumber()
    {
        int verCode;
        try {
            Context context = GoalsAndTasksApp.context;
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            // versionCode is deprecated on newer APIs but is still readable; 0 means the package
            // lookup failed.
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            verCode = 0;
        }
        return verCode;
    }

    public static int getTransparentColor(int fullColor)
    {
        // keep the RGB part and set alpha to 50%
        return fullColor & 0x00FFFFFF | 0x80000000;
    }

    private static class PrioritizedThread extends Thread {
        private final int prio;
        private final Runnable runnable;

        public PrioritizedThread(int priority, Runnable runnable) {
            prio = priority;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Sets the Linux nice value (10 = lower than default) on this pool thread itself, so
            // it must run here inside run() rather than in the constructor, which executes on the
            // creating thread. super.run() does nothing because no Runnable was passed to Thread's
            // constructor; the pool task only executes through runnable.run().
            android.os.Process.setThreadPriority(prio);
            super.run();
            runnable.run();
        }
    }
}
