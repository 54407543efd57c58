/*
 * Holds one user's account details and app settings, and moves them between the device's default
 * SharedPreferences, Firebase Realtime Database snapshots and in-memory User objects. The
 * new-account constructor seeds defaults and the prefs constructor rebuilds the logged-in user
 * from prefs; both end by writing the object back to prefs. The static helpers read that prefs
 * copy, so prefs serve as the working store. dataSnapshotToUser turns a database snapshot into a
 * User, merging and rewriting a nested profile node when it finds one. The current-user key and ID
 * lookups fall back from default prefs to an older prefs file, the user ID or Firebase Auth, and
 * save some of what they find.
 */
package digital.simply.goalsandtasks.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.utils.Utils;
import digital.simply.goalsandtasks.utils.billing.BillingManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Object structure for user
 */
public class User {

    /**
     * Log tag shared by every Log call in this class.
     */
    static final String TAG = "User";

    /**
     * Stored in prefs as the string "theme". Only the prefs constructor, the snapshot helper and
     * setTheme set it, so the other constructors leave it at 0.
     */
    private int theme;

    /**
     * Firebase Auth UID, kept in prefs under "USER_ID".
     */
    private String userID;

    /**
     * Database key for this user. The new-account constructor makes it equal to userID, and the
     * snapshot helpers take it from the key of the snapshot's parent node.
     */
    private String userKey;

    /**
     * Kept in prefs under "USER_NAME"; email goes under "EMAIL" and also, encoded, under
     * "ENCODED_EMAIL".
     */
    private String name;

    private String email;

    /**
     * Set only by the full constructor and setPro, and never written to prefs here. Because it is
     * boxed it can be null, and toString then prints "null".
     */
    private Boolean isPro;

    /**
     * Boxed, but writeUserAccountInfoToSharedPrefs passes it to putBoolean, which unboxes it. It
     * must be non-null before any account write, or that write throws NullPointerException.
     */
    private Boolean isProMultiDevice;

    /**
     * Boxed, yet Double.toString in the settings writer unboxes it, so it must be non-null before
     * writeUserSettingInfoToSharedPrefs. Snapshot reads turn a missing value into 0.0, never null.
     */
    private Double hoursActiveDaily;
    private int daysActiveWeekly;

    // settings
    private int defaultGoalID;
    /**
     * These settings are stored in prefs as decimal strings and parsed back with Integer.parseInt.
     * A non-numeric stored value therefore makes the prefs constructor throw
     * NumberFormatException.
     */
    private int defaultStatusID;
    private int defaultSchedule;
    private int defaultDuration;
    /**
     * Holds one of the interval constants below, whose values are 300, 60 and 1.
     */
    private int durationInterval;
    private int capitalization;
    /**
     * Pattern strings; the prefs constructor falls back to "M/d/yyyy" and "h:mm a" when none is
     * stored.
     */
    private String dateFormat;
    private String timeFormat;
    private int weeksStart;
    private int defaultView;
    private int defaultSection;
    private int celebrateDone;
    /**
     * Besides prefs, setUpNotifPrefs mirrors these four into the database under
     * "notification-prefs". The snapshot helpers never read them.
     */
    private int notifTaskType;
    private int notifDayReminder;
    private int notifWeekReminder;
    private int notifMonthReminder;

    // account status
    private String accountStatus;
    /**
     * Holds one of the *_PROVIDER constants and is stored under "PROVIDER". It has no getter, so
     * Firebase serialization of a User omits it.
     */
    private String accountProvider;
    /**
     * Strings produced by Schedule.createUTCTimestamp. isFirstWeek measures the trial window from
     * the stored timestampJoined.
     */
    private String timestampJoined;
    private String timestampLastUpdated;

    /**
     * isUserAnon compares the stored provider against these; an empty stored value is replaced
     * with ANON_PROVIDER or PASSWORD_PROVIDER.
     */
    public static final String ANON_PROVIDER = "anon";
    public static final String PASSWORD_PROVIDER = "password";
    public static final String GOOGLE_PROVIDER = "google";

    /**
     * Values for accountStatus; the new-account constructor starts every account at JUST_CREATED.
     */
    public static final String JUST_CREATED = "just_created";
    public static final String NEW = "new";
    public static final String ACTIVE = "active";
    public static final String PENDING = "pending";
    public static final String DELETED = "deleted";
    public static final String BETA = "beta";

    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";

    /**
     * Choices for durationInterval; the defaults use FIVE_MINUTES, so the stored value is "300".
     */
    public static final int FIVE_MINUTES = 300;
    public static final int ONE_MINUTE = 60;
    public static final int ONE_SECOND = 1;

    // default constructor for Firebase
    public User() {
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
    }

    /**
     * Fills only the account fields and touches neither prefs nor the database. Every setting
     * stays at 0 or null, and userKey stays null.
     */
    public User(String userID, String name, String email, Boolean isProMultiDevice, String accountStatus,
                String accountProvider, String timestampJoined, String timestampLastUpdated) {
        // for first new user object
        this.userID = userID;
        this.name = name;
        this.email = email;
        this.isProMultiDevice = isProMultiDevice;

        this.accountStatus = accountStatus;
        this.accountProvider = accountProvider;

        this.timestampJoined = timestampJoined;
        this.timestampLastUpdated = timestampLastUpdated;
    }

    /**
     * Sets every field from its arguments with no prefs or database access. accountProvider and
     * theme are not parameters, so they stay null and 0. resetUserSettings builds its default-only
     * user through this constructor.
     */
    public User(String userID, String userKey, String name, String email, Boolean isPro, Boolean isProMultiDevice,
                Double hoursActiveDaily, int daysActiveWeekly, int defaultGoalID, int defaultStatusID, int defaultSchedule,
                int defaultDuration, int durationInterval, int capitalization, String dateFormat, String timeFormat,
                int weeksStart, int defaultView, int defaultSection, int celebrateDone, String accountStatus,
                String timestampJoined, String timestampLastUpdated, int notifTaskType, int notifDayReminder,
                int notifWeekReminder, int notifMonthReminder) {
        this.userID = userID;
        this.userKey = userKey;
        this.name = name;
        this.email = email;
        this.isPro = isPro;
        this.isProMultiDevice = isProMultiDevice;
        this.hoursActiveDaily = hoursActiveDaily;
        this.daysActiveWeekly = daysActiveWeekly;
        this.defaultGoalID = defaultGoalID;
        this.defaultStatusID = defaultStatusID;
        this.defaultSchedule = defaultSchedule;
        this.defaultDuration = defaultDuration;
        this.durationInterval = durationInterval;
        this.capitalization = capitalization;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.weeksStart = weeksStart;
        this.defaultView = defaultView;
        this.defaultSection = defaultSection;
        this.celebrateDone = celebrateDone;

        this.accountStatus = accountStatus;
        this.timestampJoined = timestampJoined;
        this.timestampLastUpdated = timestampLastUpdated;
        this.notifTaskType = notifTaskType;
        this.notifDayReminder = notifDayReminder;
        this.notifWeekReminder = notifWeekReminder;
        this.notifMonthReminder = notifMonthReminder;
    }

    /**
     * Constructor for new user setting up their account.
     */
    public User(String userID, String name, String email, String accountProvider, Context context) {
        // A new account's database key is its own UID.
        this.userID = userID;
        this.userKey = userID;
        this.name = name;
        this.email = email;
        this.isProMultiDevice = false;

        accountStatus = JUST_CREATED;
        this.accountProvider = accountProvider;

        // reuse timestamp in Prefs if it was already set
        String timestampJoined = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("timestampJoined", null);
        // isFirstWeek reads timestampJoined from prefs, so reusing a stored value keeps the 8-day
        // window from restarting when this constructor runs again on the same device.
        if (timestampJoined == null) {
            this.timestampJoined = Schedule.createUTCTimestamp();
        } else {
            this.timestampJoined = timestampJoined;
        }

        // Always stamped with the current time, unlike timestampJoined.
        this.timestampLastUpdated = Schedule.createUTCTimestamp();

        // put all default values into this user
        Log.i(TAG, "Creating user with all default values.");
        // These defaults match resetUserSettings and addNotifPrefs. They differ from the prefs
        // constructor's fallbacks, which are 6.0 hours and 5 days, so where a user came from
        // decides which defaults it carries.
        hoursActiveDaily = 24.0;
        daysActiveWeekly = 7;
        defaultGoalID = 0;
        defaultStatusID = 2;
        defaultSchedule = 2;
        defaultDuration = 20;
        capitalization = 1;
        durationInterval = User.FIVE_MINUTES;
        dateFormat = context.getString(R.string.pref_default_dateformat);
        timeFormat = context.getString(R.string.pref_default_timeformat);
        // The weekstart resource must hold a decimal integer, or parseInt throws here.
        weeksStart = Integer.parseInt(context.getString(R.string.pref_default_weekstart));
        defaultView = 2;
        defaultSection = 2;
        celebrateDone = 1;
        notifTaskType = 2;
        notifDayReminder = 2;
        notifWeekReminder = 3;
        notifMonthReminder = 3;

        // Must run after userKey is assigned, since it builds the database path from userKey.
        // Prefs are written last, so they hold the complete set of defaults.
        setUpNotifPrefs();
        writeUserToSharedPrefs(context);
    }

    /**
     * Constructor for anyone accessing presently logged in user.
     *
     * @param userKey (aka db path)
     */
    public User(Context context, String userID, String name, String email, String userKey) {
        // capture the existing prefs
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // constructor params
        this.userKey = userKey;
        // The constructor parameters come first. Every other field is read from default prefs,
        // falling back to a literal default when the key is missing.
        this.userID = userID;
        this.name = name;
        this.email = email;

        // Reads the same "ISPRO_MULTIDEVICE" flag that isUserPaidPremium and
        // updateUserPremiumStatus use.
        this.isProMultiDevice = sp.getBoolean("ISPRO_MULTIDEVICE", false);
        this.accountStatus = sp.getString("accountStatus", null);

        // A missing timestamp defaults to the current time. Because the constructor ends by
        // writing back, the first read fixes that time as the join date from then on.
        this.timestampJoined = sp.getString("timestampJoined", Schedule.createUTCTimestamp());
        this.timestampLastUpdated = sp.getString("timestampLastUpdated", Schedule.createUTCTimestamp());

        // Numbers are stored as strings. For example, a stored "6.0" parses to 6.0, and a missing
        // key parses the fallback "6.0" to the same value.
        hoursActiveDaily = Double.parseDouble(sp.getString("hoursActiveDaily", "6.0"));
        daysActiveWeekly = Integer.parseInt(sp.getString("daysActiveWeekly", "5"));
        defaultGoalID = Integer.parseInt(sp.getString("defaultGoalID", "0"));
        defaultStatusID = Integer.parseInt(sp.getString("defaultStatusID", "2"));
        defaultSchedule = Integer.parseInt(sp.getString("defaultSchedule", "2"));
        defaultDuration = Integer.parseInt(sp.getString("defaultDuration", "20"));
        durationInterval = Integer.parseInt(sp.getString("durationInterval", Integer.toString(User.FIVE_MINUTES)));
        capitalization = Integer.parseInt(sp.getString("capitalization", "1"));
        dateFormat = sp.getString("dateFormat", "M/d/yyyy");
        timeFormat = sp.getString("timeFormat", "h:mm a");
        weeksStart = Integer.parseInt(sp.getString("weeksStart", "1"));
        defaultView = Integer.parseInt(sp.getString("defaultView", "2"));
        defaultSection = Integer.parseInt(sp.getString("defaultSection", "2"));
        celebrateDone = Integer.parseInt(sp.getString("celebrateDone", "1"));
        // The only constructor that reads theme from prefs.
        theme = Integer.parseInt(sp.getString("theme", "0"));
        notifTaskType = Integer.parseInt(sp.getString("notifTaskType", "2"));
        notifDayReminder = Integer.parseInt(sp.getString("notifDayReminder", "2"));
        notifWeekReminder = Integer.parseInt(sp.getString("notifWeekReminder", "8"));
        notifMonthReminder = Integer.parseInt(sp.getString("notifMonthReminder", "4"));

        // Writes the values just read back to prefs, which saves any fallbacks that were used.
        writeUserToSharedPrefs(context);
    }

    /**
     * Constructor for anyone accessing presently logged in user.
     */
    public static User getCurrentUserFromSharedPrefs(Context context) {
        // Collects the ID, name, email and key through the static helpers before building.
        // getCurrentUserID may start navigation to login and return null, and getCurrentUserKey
        // may return null. Either value then passes straight into the constructor.
        return new User(context, User.getCurrentUserID(context), User.getCurrentUserName(context),
                User.getCurrentUserEmail(context), User.getCurrentUserKey(context));
    }

    /**
     * Writes account info and then settings. Each uses its own editor and apply, so the order only
     * decides which write is queued first. Both write timestampLastUpdated.
     */
    public void writeUserToSharedPrefs(Context c) {
        Log.i(TAG, "called writeUserToSharedPrefs");
        writeUserAccountInfoToSharedPrefs(c);
        writeUserSettingInfoToSharedPrefs(c);
    }

    public void writeUserAccountInfoToSharedPrefs(Context c) {
        Log.v(TAG, "called writeUserAccountInfoToSharedPrefs");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // apply updates the in-memory prefs at once and writes to disk in the background, so a
        // later read in the same process sees these values.
        SharedPreferences.Editor spe = sp.edit();

        spe.putString("USER_ID", userID);
        spe.putString("USER_NAME", name);
        spe.putString("EMAIL", email);
        // The encoded form is stored alongside the raw email so other code can read it from prefs
        // without re-encoding.
        spe.putString("ENCODED_EMAIL", UserBaseActivity.encodeEmail(email));
        spe.putString("accountStatus", accountStatus);
        spe.putString("PROVIDER", accountProvider);
        spe.putString("timestampJoined", timestampJoined);
        spe.putString("timestampLastUpdated", timestampLastUpdated);
        spe.putBoolean("ISPRO_MULTIDEVICE", isProMultiDevice);
        // Runs after all puts; none of these values is visible to readers until apply is called.
        spe.apply();
    }

    public void writeUserSettingInfoToSharedPrefs(Context c) {
        Log.v(TAG, "called writeUserSettingInfoToSharedPrefs");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor spe = sp.edit();

        // Every numeric setting is written as a string to match the getString and parse calls in
        // the prefs constructor. For example, daysActiveWeekly 7 is stored as "7".
        spe.putString("hoursActiveDaily", Double.toString(hoursActiveDaily));
        spe.putString("daysActiveWeekly", Integer.toString(daysActiveWeekly));
        spe.putString("defaultGoalID", Integer.toString(defaultGoalID));
        spe.putString("defaultStatusID", Integer.toString(defaultStatusID));
        spe.putString("defaultSchedule", Integer.toString(defaultSchedule));
        spe.putString("defaultDuration", Integer.toString(defaultDuration));
        spe.putString("durationInterval", Integer.toString(durationInterval));
        spe.putString("capitalization", Integer.toString(capitalization));
        spe.putString("dateFormat", dateFormat);
        spe.putString("timeFormat", timeFormat);
        spe.putString("weeksStart", Integer.toString(weeksStart));
        spe.putString("defaultView", Integer.toString(defaultView));
        spe.putString("defaultSection", Integer.toString(defaultSection));
        spe.putString("celebrateDone", Integer.toString(celebrateDone));
        // theme is stored only by this writer and read only by the prefs constructor.
        spe.putString("theme", Integer.toString(theme));
        spe.putString("notifTaskType", Integer.toString(notifTaskType));
        spe.putString("notifDayReminder", Integer.toString(notifDayReminder));
        spe.putString("notifWeekReminder", Integer.toString(notifWeekReminder));
        spe.putString("notifMonthReminder", Integer.toString(notifMonthReminder));
        // Also written by the account writer, so whichever apply runs last decides the stored
        // value.
        spe.putString("timestampLastUpdated", timestampLastUpdated);
        spe.apply();
    }

    /**
     * Resets user settings to their defaults.
     */
    public static void resetUserSettings(Context c) {
        // The timestamp argument sets timestampLastUpdated to the current time, and the settings
        // write stores it.
        Log.w(TAG, "Resetting user settings!");
        // Builds a throwaway user holding only default settings and writes just the settings half
        // back. Account info and the cloud notification prefs are left untouched.
        new User(null, null, null, null, null, null, 24.0, 7, 0, 2, 2, 20, User.FIVE_MINUTES, 1,
                c.getString(R.string.pref_default_dateformat), c.getString(R.string.pref_default_timeformat),
                Integer.parseInt(c.getString(R.string.pref_default_weekstart)), 2, 2, 1, null, null,
                Schedule.createUTCTimestamp(), 2, 2, 3, 3).writeUserSettingInfoToSharedPrefs(c);
    }

    /**
     * Writes the four notification values as separate children under the user's database node, one
     * setValue call each. userKey must already be set, because it chooses the node.
     */
    public void setUpNotifPrefs() {
        DatabaseReference notifRef = CloudSyncManager.getUserRef(userKey).child("notification-prefs");
        notifRef.child("notifTaskType").setValue(notifTaskType);
        notifRef.child("notifDayReminder").setValue(notifDayReminder);
        notifRef.child("notifWeekReminder").setValue(notifWeekReminder);
        notifRef.child("notifMonthReminder").setValue(notifMonthReminder);
    }

    /**
     * Checks for premium and first week status in one call.
     */
    public static Boolean isUserPremium(Context c) {
        // The || operator skips isFirstWeek when the paid flag is already true, so the trial check
        // runs only for unpaid users.
        return isUserPaidPremium(c) || isFirstWeek(c);
    }

    /**
     * Checks for paid premium status only.
     */
    public static Boolean isUserPaidPremium(Context c) {
        // Reads the prefs flag that updateUserPremiumStatus writes. It is false when nothing has
        // been stored.
        Boolean paidPremium = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("ISPRO_MULTIDEVICE", false);
        Log.i(TAG, "called isUserPremium, got: " + paidPremium.toString());
        return paidPremium;
    }

    /**
     * Checks if user is in 8-day free trial.
     */
    public static Boolean isFirstWeek(Context c) {
        // Example: joined 3 days ago gives diffMillis = 259,200,000, which is below eightDays =
        // 691,200,000, so the result is true. A missing timestamp returns false. A join time in
        // the future gives a negative difference, which also counts as inside the window.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String joinedDate = sp.getString("timestampJoined", null);
        if (joinedDate != null) {
            GregorianCalendar joinedGC = Schedule.convertFromDbDatetime(joinedDate);
            Calendar todayCal = Calendar.getInstance();

            long diffMillis = todayCal.getTimeInMillis() - joinedGC.getTimeInMillis();

            // 8 days converts to 8 × 86,400,000 = 691,200,000 milliseconds.
            long eightDays = TimeUnit.MILLISECONDS.convert(8, TimeUnit.DAYS);
            if (diffMillis < eightDays) {
                // did not exceed 8 days
                Log.i(TAG, "called isUserPremium, user in 8-day free trial");
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if user is an anonymous account.
     */
    public static Boolean isUserAnon(Context c) {
        // An empty provider means none was ever stored. The method then infers one from whether an
        // email is stored and saves it, so later calls take the plain comparison branch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String accountProvider = sp.getString("PROVIDER", "");
        Log.d(TAG, "isUserAnon provider:" + accountProvider);

        if (accountProvider.equals("")) {
            Log.d(TAG, "isUserAnon no provider");
            String overwriteProvider;
            Boolean anon;
            // An email stored as "" counts the same as no email, so that account is treated as
            // anonymous.
            if (isEmailNull(c)) {
                Log.d(TAG, "isUserAnon email is null");
                overwriteProvider = ANON_PROVIDER;
                anon = true;
            } else {
                Log.d(TAG, "isUserAnon email is not null");
                overwriteProvider = PASSWORD_PROVIDER;
                anon = false;
            }

            Log.i(TAG, "isUserAnon Overwriting Provider as " + overwriteProvider);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("PROVIDER", overwriteProvider);
            spe.apply();
            return anon;
        } else {
            // Any stored provider other than ANON_PROVIDER, including GOOGLE_PROVIDER, counts as
            // not anonymous.
            return accountProvider.equals(ANON_PROVIDER);
        }
    }

    /**
     * Returns true both when EMAIL is missing and when it is stored as "".
     */
    public static Boolean isEmailNull(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String email = sp.getString("EMAIL", "");
        return email.equals("");
    }

    /**
     * Returns "" when nothing is stored and, unlike isUserAnon, never infers or saves a provider.
     */
    public static String getAccountProvider(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getString("PROVIDER", "");
    }

    /**
     * Checks for in-app purchase status.
     */
    public static void isUserPremiumPurchaseCheck(GoalsAndTasksApp app) {
        // Connects to Play billing before asking for purchases. Nothing is returned here; any
        // outcome is handled inside BillingManager.
        BillingManager.connectToPlay(app);
        BillingManager.getPurchasesFromPlay(app);
    }

    /**
     * Updates the premium status in prefs and in the cloud.
     */
    public static void updateUserPremiumStatus(Boolean proMultiDevice, Context c) {
        // Updates the local flag first, so the premium checks reflect it immediately, then sends
        // it to the cloud. The key lookup is tagged with this method's name, so a failed lookup is
        // recorded against this caller.
        Log.i(TAG, "called updateUserPremiumStatus with: " + proMultiDevice.toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("ISPRO_MULTIDEVICE", proMultiDevice);
        spe.apply();
        CloudSyncManager.updateUserProfileMultiDevice(proMultiDevice, User.getCurrentUserKey(c, "updateUserPremiumStatus"));
    }

    public static Boolean isUserBeta(Context c) {
        return false;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Firebase maps this getter pair to a property named "pro".
     */
    public Boolean getPro() {
        return isPro;
    }

    public void setPro(Boolean pro) {
        isPro = pro;
    }

    /**
     * Firebase maps this getter pair to "proMultiDevice", which is the same child key the snapshot
     * helpers read.
     */
    public Boolean getProMultiDevice() {
        return isProMultiDevice;
    }

    public void setProMultiDevice(Boolean proMultiDevice) {
        isProMultiDevice = proMultiDevice;
    }

    public Double getHoursActiveDaily() {
        return hoursActiveDaily;
    }

    public void setHoursActiveDaily(Double hoursActiveDaily) {
        this.hoursActiveDaily = hoursActiveDaily;
    }

    public int getDaysActiveWeekly() {
        return daysActiveWeekly;
    }

    public void setDaysActiveWeekly(int daysActiveWeekly) {
        this.daysActiveWeekly = daysActiveWeekly;
    }

    public int getDefaultGoalID() {
        return defaultGoalID;
    }

    public void setDefaultGoalID(int defaultGoalID) {
        this.defaultGoalID = defaultGoalID;
    }

    public int getDefaultStatusID() {
        return defaultStatusID;
    }

    public void setDefaultStatusID(int defaultStatusID) {
        this.defaultStatusID = defaultStatusID;
    }

    public int getDefaultSchedule() {
        return defaultSchedule;
    }

    public void setDefaultSchedule(int defaultSchedule) {
        this.defaultSchedule = defaultSchedule;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public int getDurationInterval() {
        return durationInterval;
    }

    public void setDurationInterval(int durationInterval) {
        this.durationInterval = durationInterval;
    }

    public int getCapitalization() {
        return capitalization;
    }

    public void setCapitalization(int capitalization) {
        this.capitalization = capitalization;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public int getWeeksStart() {
        return weeksStart;
    }

    public void setWeeksStart(int weeksStart) {
        this.weeksStart = weeksStart;
    }

    public int getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(int defaultView) {
        this.defaultView = defaultView;
    }

    public int getDefaultSection() {
        return defaultSection;
    }

    public void setDefaultSection(int defaultSection) {
        this.defaultSection = defaultSection;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCelebrateDone() {
        return celebrateDone;
    }

    public void setCelebrateDone(int celebrateDone) {
        this.celebrateDone = celebrateDone;
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public int getNotifTaskType() {
        return notifTaskType;
    }

    public void setNotifTaskType(int notifTaskType) {
        this.notifTaskType = notifTaskType;
    }

    public int getNotifDayReminder() {
        return notifDayReminder;
    }

    public void setNotifDayReminder(int notifDayReminder) {
        this.notifDayReminder = notifDayReminder;
    }

    public int getNotifWeekReminder() {
        return notifWeekReminder;
    }

    public void setNotifWeekReminder(int notifWeekReminder) {
        this.notifWeekReminder = notifWeekReminder;
    }

    public int getNotifMonthReminder() {
        return notifMonthReminder;
    }

    public void setNotifMonthReminder(int notifMonthReminder) {
        this.notifMonthReminder = notifMonthReminder;
    }

    public void setTimestampJoined(String tsJoined) {
        this.timestampJoined = tsJoined;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getTimestampJoined() {
        return timestampJoined;
    }

    public String getTimestampLastUpdated() {
        return timestampLastUpdated;
    }

    public void setTimestampLastUpdated(String timestampLastUpdated) {
        this.timestampLastUpdated = timestampLastUpdated;
    }

    @Override
    public String toString() {
        // Builds a one-line description for logging. String.valueOf prints "null" for unset boxed
        // fields. durationInterval, capitalization, isProMultiDevice and the notification fields
        // are not included.
        return ("uid: " + this.userID
                + " key: " + this.userKey
                + " name: " + this.name
                + " email: " + this.email
                + " isPro: " + String.valueOf(this.isPro)
                + " hoursActiveDaily: " + String.valueOf(this.hoursActiveDaily)
                + " daysActiveWeekly: " + Integer.toString(this.daysActiveWeekly)

                + " defaultGoalID: " + Integer.toString(this.defaultGoalID)
                + " defaultStatusID: " + Integer.toString(this.defaultStatusID)
                + " defaultSchedule: " + Integer.toString(this.defaultSchedule)
                + " defaultDuration: " + Integer.toString(this.defaultDuration)
                + " dateFormat: " + this.dateFormat
                + " timeFormat: " + this.timeFormat
                + " weeksStart: " + Integer.toString(this.weeksStart)
                + " defaultView: " + Integer.toString(this.defaultView)
                + " defaultSection: " + Integer.toString(this.defaultSection)
                + " celebrateDone: " + Integer.toString(this.celebrateDone)
                + " theme: " + Integer.toString(this.theme)

                + " accountStatus: " + this.accountStatus
                + " accountProvider: " + this.accountProvider
                + " timestampJoined: " + this.timestampJoined
                + " timestampLastUpdated: " + this.timestampLastUpdated);
    }

    /**
     * The snapshot is expected to be a user's profile node. Normally its children map straight
     * onto fields. When it lacks a root "capitalization" but has a nested "profile" child, the two
     * levels are merged and the database node is rewritten to the merged form.
     */
    public static User dataSnapshotToUser(DataSnapshot dataSnapshot) {
        Log.d(TAG, "called dataSnapshotToUser");
        User u = new User();

        // detect double profile
        if (!dataSnapshot.child("capitalization").exists() && dataSnapshot.child("profile").exists()) {
            // try merging
            Log.w(TAG, "Double profile bug detected - merging nested and root data");
            // Fills every field from the nested node first, then overlays the non-null root
            // values, so root data wins wherever both levels hold a value.
            DataSnapshot profileDS = dataSnapshot.child("profile");
            u = dataSnapshotToUserHelper(profileDS, u);
            u = dataSnapshotToUserHelperMerge(dataSnapshot, u);
            // The helper set userKey to the outer snapshot's own key, because the nested node's
            // parent is the outer node. This line replaces it with the key of the outer node's
            // parent.
            u.userKey = dataSnapshot.getRef().getParent().getKey();

            // try cleanup
            String userKey = u.getUserKey();
            // The key comes from the parent of the outer profile node. Without a key there is no path to
            // rewrite, so cleanup is skipped and only the merged user is returned.
            if (userKey != null) {
                Log.i(TAG, "Cleaning up double profile bug for user: " + userKey);
                // Rewrites the node through CloudSyncManager.getUsersProfileRef(userKey). The
                // nested "profile" child is then cleared explicitly, so later reads take the
                // normal branch.
                DatabaseReference userProfileRef = CloudSyncManager.getUsersProfileRef(userKey);
                // setValue replaces the whole node with the User as Firebase serializes it through
                // its public getters, so fields without a getter, such as accountProvider, are not
                // written.
                userProfileRef.setValue(u);
                userProfileRef.child("profile").setValue(null);
            }
            return u;

        } else {
            // just turn dataSnapshot into user
            return dataSnapshotToUserHelper(dataSnapshot, u);
        }
    }

    /**
     * Overwrites every listed field of u, setting missing values to null, 0 or false. The
     * notification fields are never read here.
     */
    public static User dataSnapshotToUserHelper(DataSnapshot dataSnapshot, User u) {
        // Works for both the plain snapshot and the nested node in the merge path. Missing ints
        // become 0 through stringToInt, and missing strings stay null.
        Log.d(TAG, "called dataSnapshotToUserHelper");
        DatabaseReference parentRef = dataSnapshot.getRef().getParent();
        // For example, a snapshot whose parent node has the key "abc" yields userKey "abc".
        u.userKey = parentRef.getKey();
        // The string casts throw ClassCastException if the stored value is not a String. A missing
        // child gives null, which casts without error.
        u.userID = (String) dataSnapshot.child("userID").getValue();
        u.name = (String) dataSnapshot.child("name").getValue();
        u.email = (String) dataSnapshot.child("email").getValue();
        // Missing boolean values become false, and missing doubles become 0.0.
        u.isProMultiDevice = stringToBoolean(dataSnapshot.child("proMultiDevice").getValue());
        u.hoursActiveDaily = stringToDouble(dataSnapshot.child("hoursActiveDaily").getValue());
        u.daysActiveWeekly = stringToInt(dataSnapshot.child("daysActiveWeekly").getValue());
        u.defaultGoalID = stringToInt(dataSnapshot.child("defaultGoalID").getValue());
        u.defaultStatusID = stringToInt(dataSnapshot.child("defaultStatusID").getValue());
        u.defaultSchedule = stringToInt(dataSnapshot.child("defaultSchedule").getValue());
        u.defaultDuration = stringToInt(dataSnapshot.child("defaultDuration").getValue());
        u.durationInterval = stringToInt(dataSnapshot.child("durationInterval").getValue());
        u.capitalization = stringToInt(dataSnapshot.child("capitalization").getValue());
        u.dateFormat = (String) dataSnapshot.child("dateFormat").getValue();
        u.timeFormat = (String) dataSnapshot.child("timeFormat").getValue();
        u.weeksStart = stringToInt(dataSnapshot.child("weeksStart").getValue());
        u.defaultView = stringToInt(dataSnapshot.child("defaultView").getValue());
        u.defaultSection = stringToInt(dataSnapshot.child("defaultSection").getValue());
        u.celebrateDone = stringToInt(dataSnapshot.child("celebrateDone").getValue());
        u.theme = stringToInt(dataSnapshot.child("theme").getValue());
        u.accountStatus = (String) dataSnapshot.child("accountStatus").getValue();
        u.timestampJoined = (String) dataSnapshot.child("timestampJoined").getValue();
        u.timestampLastUpdated = (String) dataSnapshot.child("timestampLastUpdated").getValue();
        return u;
    }

    /**
     * Overwrites a field only when the child exists and is non-null, so earlier values survive
     * gaps. celebrateDone, theme, the notification fields and userKey are never touched here.
     */
    public static User dataSnapshotToUserHelperMerge(DataSnapshot dataSnapshot, User u) {
        Log.d(TAG, "called dataSnapshotToUserHelperMerge");
        if (dataSnapshot.child("userID").exists() && dataSnapshot.child("userID").getValue() != null) {
            u.userID = (String) dataSnapshot.child("userID").getValue();
        }
        if (dataSnapshot.child("name").exists() && dataSnapshot.child("name").getValue() != null) {
            u.name = (String) dataSnapshot.child("name").getValue();
        }
        if (dataSnapshot.child("email").exists() && dataSnapshot.child("email").getValue() != null) {
            u.email = (String) dataSnapshot.child("email").getValue();
        }
        if (dataSnapshot.child("proMultiDevice").exists() && dataSnapshot.child("proMultiDevice").getValue() != null) {
            u.isProMultiDevice = stringToBoolean(dataSnapshot.child("proMultiDevice").getValue());
        }
        if (dataSnapshot.child("hoursActiveDaily").exists() && dataSnapshot.child("hoursActiveDaily").getValue() != null) {
            u.hoursActiveDaily = stringToDouble(dataSnapshot.child("hoursActiveDaily").getValue());
        }
        if (dataSnapshot.child("daysActiveWeekly").exists() && dataSnapshot.child("daysActiveWeekly").getValue() != null) {
            u.daysActiveWeekly = stringToInt(dataSnapshot.child("daysActiveWeekly").getValue());
        }
        if (dataSnapshot.child("defaultGoalID").exists() && dataSnapshot.child("defaultGoalID").getValue() != null) {
            u.defaultGoalID = stringToInt(dataSnapshot.child("defaultGoalID").getValue());
        }
        if (dataSnapshot.child("defaultStatusID").exists() && dataSnapshot.child("defaultStatusID").getValue() != null) {
            u.defaultStatusID = stringToInt(dataSnapshot.child("defaultStatusID").getValue());
        }
        if (dataSnapshot.child("defaultSchedule").exists() && dataSnapshot.child("defaultSchedule").getValue() != null) {
            u.defaultSchedule = stringToInt(dataSnapshot.child("defaultSchedule").getValue());
        }
        if (dataSnapshot.child("defaultDuration").exists() && dataSnapshot.child("defaultDuration").getValue() != null) {
            u.defaultDuration = stringToInt(dataSnapshot.child("defaultDuration").getValue());
        }
        if (dataSnapshot.child("durationInterval").exists() && dataSnapshot.child("durationInterval").getValue() != null) {
            u.durationInterval = stringToInt(dataSnapshot.child("durationInterval").getValue());
        }
        if (dataSnapshot.child("capitalization").exists() && dataSnapshot.child("capitalization").getValue() != null) {
            u.capitalization = stringToInt(dataSnapshot.child("capitalization").getValue());
        }
        if (dataSnapshot.child("dateFormat").exists() && dataSnapshot.child("dateFormat").getValue() != null) {
            u.dateFormat = (String) dataSnapshot.child("dateFormat").getValue();
        }
        if (dataSnapshot.child("timeFormat").exists() && dataSnapshot.child("timeFormat").getValue() != null) {
            u.timeFormat = (String) dataSnapshot.child("timeFormat").getValue();
        }
        if (dataSnapshot.child("weeksStart").exists() && dataSnapshot.child("weeksStart").getValue() != null) {
            u.weeksStart = stringToInt(dataSnapshot.child("weeksStart").getValue());
        }
        if (dataSnapshot.child("defaultView").exists() && dataSnapshot.child("defaultView").getValue() != null) {
            u.defaultView = stringToInt(dataSnapshot.child("defaultView").getValue());
        }
        if (dataSnapshot.child("defaultSection").exists() && dataSnapshot.child("defaultSection").getValue() != null) {
            u.defaultSection = stringToInt(dataSnapshot.child("defaultSection").getValue());
        }
        if (dataSnapshot.child("accountStatus").exists() && dataSnapshot.child("accountStatus").getValue() != null) {
            u.accountStatus = (String) dataSnapshot.child("accountStatus").getValue();
        }
        if (dataSnapshot.child("timestampJoined").exists() && dataSnapshot.child("timestampJoined").getValue() != null) {
            u.timestampJoined = (String) dataSnapshot.child("timestampJoined").getValue();
        }
        if (dataSnapshot.child("timestampLastUpdated").exists() && dataSnapshot.child("timestampLastUpdated").getValue() != null) {
            u.timestampLastUpdated = (String) dataSnapshot.child("timestampLastUpdated").getValue();
        }
        return u;
    }

    /**
     * Firebase returns whole numbers as Long, and some values arrive as String. For example, "20"
     * parses to 20 and 20L casts to 20. A null value returns 0. Any other type, such as Double,
     * throws ClassCastException. A long outside the int range keeps only its low 32 bits.
     */
    public static int stringToInt(Object dsnValue) {
        if (dsnValue == null) {
            Log.e(TAG, "stringToInt called on null");
            return 0;
        }
        Boolean isStringV = String.class.equals(dsnValue.getClass());
        isStringV.getClass();
        if (isStringV) {
            String dsnValueString = (String) dsnValue;
            return Integer.parseInt(dsnValueString);
        } else {
            return (int) (long) dsnValue;
        }
    }

    /**
     * A String gives true only for "true", ignoring case; any other text gives false. Non-String
     * values are cast to Boolean, and any other type throws ClassCastException.
     */
    private static Boolean stringToBoolean(Object dsnValue) {
        if (dsnValue == null) {
            Log.e(TAG, "stringToBoolean called on null");
            return false;
        }
        Boolean isStringV = String.class.equals(dsnValue.getClass());
        isStringV.getClass();
        if (isStringV) {
            String dsnValueString = (String) dsnValue;
            return Boolean.parseBoolean(dsnValueString);
        } else {
            return (Boolean) dsnValue;
        }
    }

    /**
     * Accepts String, Double and Long. Firebase returns a whole number such as 6 as Long 6, which
     * becomes 6.0. Any other type logs an error and returns 0.0 instead of throwing.
     */
    private static Double stringToDouble(Object dsnValue) {
        if (dsnValue == null) {
            Log.e(TAG, "stringToDouble called on null");
            return 0.0;
        }
        Boolean isStringV = String.class.equals(dsnValue.getClass());
        isStringV.getClass();
        if (isStringV) {
            String dsnValueString = (String) dsnValue;
            return Double.parseDouble(dsnValueString);
        } else if (dsnValue.getClass().equals(Double.class)) {
            return (Double) dsnValue;
        } else if (dsnValue.getClass().equals(Long.class)) {
            return (Double) ((Long) dsnValue).doubleValue();
        } else {
            Log.e(TAG, "Trouble with Date Type returned from Firebase. Received a " + dsnValue.getClass().getSimpleName());
            return 0.0;
        }
    }

    /**
     * A User built by dataSnapshotToUser carries 0 in these fields, because its helpers never read
     * them. This method maps that 0 to the defaults. Nonzero values, including negative ones, are
     * kept as given. Returns this so the call can be chained.
     */
    public User addNotifPrefs(int notifTaskType, int notifDayReminder, int notifWeekReminder, int notifMonthReminder) {
        // Each value falls back to its own default when zero: task type 2, day reminder 2, week
        // reminder 3 and month reminder 3.
        this.notifTaskType = notifTaskType == 0 ? 2 : notifTaskType;

        this.notifDayReminder = notifDayReminder == 0 ? 2 : notifDayReminder;
        this.notifWeekReminder = notifWeekReminder == 0 ? 3 : notifWeekReminder;
        this.notifMonthReminder = notifMonthReminder == 0 ? 3 : notifMonthReminder;
        return this;
    }

    public static String getCurrentUserEmail(Context c) {
        // Returns "" when no email is stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("EMAIL", "");
    }

    public static String getCurrentUserName(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // An empty or missing name falls back to Utils.getFirstPartOfEmail applied to the stored
        // email, which may itself be "".
        String userName = sp.getString("USER_NAME", "");
        if (userName == null || userName.isEmpty()) {
            userName = Utils.getFirstPartOfEmail(getCurrentUserEmail(c));
        }
        return userName;
    }

    ////// methods for working with accessing current user and keys

    public static String getCurrentUserKey(Context c) {
        // Uses "Unknown" as the caller tag for logs and the Crashlytics key.
        return getCurrentUserKey(c, "Unknown");
    }

    /**
     * Gets the user key from shared prefs.
     * Caller passed in is used to send additional error info if the call to Shared Prefs fails
     * to find a user key in multiple places.
     */
    public static String getCurrentUserKey(Context c, String caller) {
        // Looks in three places in order: "USER_KEY" in default prefs, then "USER_KEY" in the
        // "prefs" file, then the user ID. An empty key in default prefs counts as missing.
        Log.d(TAG, "getCurrentUserKey - called by: " + caller);
        String result = null;
        // The application context is used so that every caller reaches the same default prefs.
        Context appContext = c.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        result = sp.getString("USER_KEY", null);

        if (result != null && !result.equals("")) {
            // key found in the default prefs
        } else {
            // try to get the key from the old way
            SharedPreferences oldSP = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // This lookup reads the "prefs" file through the passed context rather than the
            // application context.
            result = oldSP.getString("USER_KEY", null);

            if (result != null) {
                Log.i(TAG, "getCurrentUserKey - found in old prefs ");
                // Copies the key found in the "prefs" file into default prefs, so the next call
                // succeeds at the first step. An empty string found in that file is still returned
                // and copied.
                setCurrentUserKey(result);
            } else {
                // last resort - use the userID
                result = User.getCurrentUserID(c);
                if (result == null || result.equals("")) {
                    // Records which caller failed, so the Crashlytics data shows where the key was
                    // missing.
                    FirebaseCrashlytics.getInstance().setCustomKey("getCurrentUserKey_noKey", caller);
                    Log.w(TAG, caller + " FAILED TO GET USER KEY !!! Now looking up from Firebase Lookup");

                    // Starts a lookup by email. The method still returns the null or empty result
                    // it already has, because it neither waits for nor uses the lookup's outcome.
                    CloudSyncManager.findUserKeyFromLookup(User.getCurrentUserEmail(c));
                }
            }
        }
        return result;
    }

    /**
     * Gets the current user key from prefs, or null if there is none.
     */
    public static String getCurrentUserKeyIfExists(Context c) {
        // Checks default prefs only, with no fallbacks and no side effects besides the log, so it
        // can return null.
        Context appContext = c.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        String result = sp.getString("USER_KEY", null);
        Log.i(TAG, "getCurrentUserKeyIfExists returned: " + result);
        return result;
    }

    public static void setCurrentUserKey(String key) {
        // always use the global app context to access SharedPrefs
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());
        SharedPreferences.Editor spe = sp.edit();

        // The "after" log reads the in-memory prefs, which apply has already updated, so it shows
        // the new key.
        Log.d(TAG, "setCurrentUserKey UserKey before: " + sp.getString("USER_KEY", null));
        spe.putString("USER_KEY", key);
        spe.apply();
        Log.d(TAG, "setCurrentUserKey UserKey after: " + sp.getString("USER_KEY", null));
    }

    /**
     * Tries "USER_ID" in default prefs, then the signed-in Firebase Auth user, saving any UID
     * found there to prefs. With neither, it asks the app to go to login and returns null or "".
     */
    public static String getCurrentUserID(Context c) {
        Log.i(TAG, "USER Called getCurrentUserID");
        String userID;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        userID = pref.getString("USER_ID", null);
        if (userID == null || userID.equals("")) {
            // SharedPrefs didn't work, so try the other way
            Log.i(TAG, "USER getCurrentUserID didn't find in shared prefs");
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                Log.i(TAG, "USER getCurrentUserID got from Auth");
                userID = currentUser.getUid();
                SharedPreferences.Editor spe = pref.edit();
                spe.putString("USER_ID", userID);
                spe.apply();
            } else {
                Log.e(TAG, "USER Could not get UID from Auth, it's null. Navigate to Login");
                // The cast requires the application context to be a GoalsAndTasksApp, or it throws
                // ClassCastException.
                GoalsAndTasksApp app = (GoalsAndTasksApp) c.getApplicationContext();
                app.takeUserToLoginScreenIfSafe();
            }
        }
        return userID;
    }

    // has null checks
    public static String getCurrentUserIDIfExists(Context c) {
        // Reads only Firebase Auth, never prefs, and returns "" rather than null when no user is
        // signed in.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            return currentUser.getUid();
        } else {
            return "";
        }
    }
}
