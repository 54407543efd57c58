/*
 * Base type and static helpers for the app's visual themes. Subclasses supply the name, id,
 * colours and two background drawables, while the statics resolve the selected theme and build its
 * drawables. The selected id is kept as a string under "theme" in the default shared preferences
 * and mirrored to the user's profile in the Firebase database. getFromID turns that id into a new
 * theme object on every call. The class also builds preview views for a theme picker, shows an
 * upgrade prompt to non-premium users who chose a non-default theme, and provides two bitmap
 * scalers for subclasses.
 */
package digital.simply.goalsandtasks.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.themes.ThemeBlackAndWhite;
import digital.simply.goalsandtasks.model.themes.ThemeBlueGrey;
import digital.simply.goalsandtasks.model.themes.ThemeBookcase;
import digital.simply.goalsandtasks.model.themes.ThemeCupid;
import digital.simply.goalsandtasks.model.themes.ThemeDark;
import digital.simply.goalsandtasks.model.themes.ThemeFallLeaves;
import digital.simply.goalsandtasks.model.themes.ThemeFlurries;
import digital.simply.goalsandtasks.model.themes.ThemeMorning;
import digital.simply.goalsandtasks.model.themes.ThemeNight;
import digital.simply.goalsandtasks.model.themes.ThemePineBranches;
import digital.simply.goalsandtasks.model.themes.ThemePurpleLeaves;
import digital.simply.goalsandtasks.model.themes.ThemeSimplyBrand;
import digital.simply.goalsandtasks.model.themes.ThemeWinterScene;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.PurchaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

/**
 * Base for all visual themes. Subclasses set name, id and the colours, and supply the two
 * background drawables.
 */
public abstract class Theme {
    static String TAG = "ThemeClass";

    /**
     * id is the value stored as the selected theme, so it has to match that subclass's case in
     * getFromID.
     */
    public String name;
    public int id;
    /**
     * Colour ints. accentColor tints the selection stroke and the upgrade footer, and the two
     * screen colours become flat ColorDrawables.
     */
    public int accentColor;
    public int menuScreenColor;
    public int bodyScreenColor;

    public Theme() {

    }

    /**
     * Builds a new drawable on each call; the static getters call it on a freshly created theme,
     * so nothing is cached.
     */
    abstract public Drawable initializeBackground();

    abstract public Drawable initializeSecondaryBackground();

    /**
     * The order here is the listing order and differs from the order of getFromID's cases; every
     * class that getFromID can return appears here once.
     */
    static public Theme [] getAllThemes() {
        return new Theme[] { new ThemePurpleLeaves(), new ThemeFallLeaves(), new ThemeWinterScene(),
                new ThemePineBranches(), new ThemeFlurries(), new ThemeBookcase(),
                new ThemeCupid(), new ThemeSimplyBrand(), new ThemeDark(), new ThemeBlueGrey(),
                new ThemeMorning(), new ThemeNight(), new ThemeBlackAndWhite()};
    }

    /**
     * Unknown ids, including negative ones, fall back to the brand theme, the same as id 0; for
     * example, a stored 99 shows the brand theme.
     */
    static public Theme getFromID(int id) {
        Theme ret = null;
        switch (id) {
            case 0: ret = new ThemeSimplyBrand(); break;
            case 1: ret = new ThemeDark(); break;
            case 2: ret = new ThemeBlueGrey(); break;
            case 3: ret = new ThemeMorning(); break;
            case 4: ret = new ThemeNight(); break;
            case 5: ret = new ThemeBlackAndWhite(); break;
            case 6: ret = new ThemeFlurries(); break;
            case 7: ret = new ThemeCupid(); break;
            case 8: ret = new ThemeFallLeaves(); break;
            case 9: ret = new ThemeWinterScene(); break;
            case 10: ret = new ThemePurpleLeaves(); break;
            case 11: ret = new ThemeBookcase(); break;
            case 12: ret = new ThemePineBranches(); break;
            default: ret = new ThemeSimplyBrand(); break;
        }
        return ret;
    }

    static public void setSelectedTheme(Context context, int themeId) {
        Log.i(TAG, "setSelectedTheme with " + Integer.toString(themeId));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a string because getSelectedThemeID reads it with getString and parses it; an
        // int under this key would make that getString call throw.
        editor.putString("theme", Integer.toString(themeId));
        editor.apply();

        // With no user key, only the local preference changes and the remote profile is left as
        // is.
        String userKey = User.getCurrentUserKey(context, "setSelectedTheme");
        if(userKey != null) {
            FirebaseDatabase.getInstance()
                    .getReferenceFromUrl("https://tasks-db.example//users")
                    .child(userKey)
                    .child("profile")
                    .child("theme")
                    .setValue(themeId);
        }

    }

    static public int getSelectedThemeID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sTheme = preferences.getString("theme", "0");
        // Defaults to "0", the brand theme, when nothing has been chosen yet.
        int theme = Integer.parseInt(sTheme);
        return theme;
    }

    /**
     * Creates a new theme object on each call, so each static getter below builds its own
     * instance.
     */
    static public Theme getSelectedTheme(Context context) {
        return getFromID(getSelectedThemeID(context));
    }

    static public Drawable getBackground(Context context) {
        return getSelectedTheme(context).initializeBackground();
    }

    /**
     * Ignores the user's choice and always builds the brand theme's drawable.
     */
    static public Drawable getBrandBackground() {
        ThemeSimplyBrand theme = new ThemeSimplyBrand();
        return theme.initializeBackground();
    }

    static public Drawable getBrandSecondaryBackground() {
        ThemeSimplyBrand theme = new ThemeSimplyBrand();
        return theme.initializeSecondaryBackground();
    }

    static public Drawable getBodyScreen(Context context) {
        return getSelectedTheme(context).initializeScreenBody();
    }

    static public Drawable getMenuScreen(Context context) {
        return getSelectedTheme(context).initializeScreenMenu();
    }
    static public int getAccentColor(Context context) {
        return getSelectedTheme(context).accentColor;
    }

    static public Drawable getSecondaryBackground(Context context) {
        return getSelectedTheme(context).initializeSecondaryBackground();
    }

    /**
     * Subclasses may override this to give the drawer its own background; by default it reuses the
     * secondary background.
     */
    public Drawable initializeDrawerMenuBackground() {
        return initializeSecondaryBackground();
    }

    /**
     * Expects a layout that contains the footer_item_upgrade TextView; the theme is resolved from
     * the layout's own context.
     */
    static public void styleDrawerMenu(ViewGroup menuFullBodyLayout) {
        menuFullBodyLayout.setBackground(getSelectedTheme(menuFullBodyLayout.getContext()).initializeDrawerMenuBackground());
        TextView footerUpgradeTV = (TextView)menuFullBodyLayout.findViewById(R.id.footer_item_upgrade);
        footerUpgradeTV.setTextColor(getAccentColor(menuFullBodyLayout.getContext()));
    }

    /**
     * Defaults to the full background; subclasses can override it with makeBitmapLowResDrawable so
     * previews use small bitmaps.
     */
    public Drawable initializeBackgroundLowRes() {
        return initializeBackground();
    }

    public Drawable initializeScreenBody() {
        return new ColorDrawable(bodyScreenColor);
    }

    public Drawable initializeScreenMenu() {
        return new ColorDrawable(menuScreenColor);
    }

    /**
     * The view's tag carries id so a click handler can tell which theme was picked. The stroke
     * is coloured only for the currently selected theme.
     */
    public View createPreviewView(Activity activity) {
        Log.i(TAG, "THEME Creating preview view for theme: " + name);
        // Inflated without a parent, so the caller has to add the view to a container.
        RelativeLayout previewContainer = (RelativeLayout)activity.getLayoutInflater().inflate(
                R.layout.view_theme_preview, null);
        TextView textView = (TextView) previewContainer.
                findViewById(R.id.theme_name);
        textView.setText(name);
        if (id == getSelectedThemeID(activity)) {
            previewContainer.findViewById(R.id.stroke).
                    setBackgroundColor(accentColor);
        }

        ImageView iv = (ImageView) previewContainer.
                findViewById(R.id.layout_bg);
        iv.setImageDrawable(initializeBackgroundLowRes());
        iv = (ImageView) previewContainer.
                findViewById(R.id.layout_second_bg);
        iv.setImageDrawable(initializeDrawerMenuBackground());
        // The drawer background is drawn at half opacity over the main background image.
        iv.setAlpha(.5f);

        previewContainer.setTag(id);
        return previewContainer;
    }

    /**
     * Returns true only when the user is not premium and the stored id is anything but 0. For
     * example, a free user with theme 6 gets true, while a premium user always gets false.
     */
    static public Boolean checkTheme(Context context) {
        Boolean needToUpgrade = false;
        if (!User.isUserPremium(context)) {
            int theme = Theme.getSelectedThemeID(context);
            if (theme != 0) {
                needToUpgrade = true;
            }
        }
        return needToUpgrade;
    }

    static public void promptToUpgrade(GoalsAndTasksApp context) {
        Log.i(TAG, "Called promptToUpgrade");
        // Nothing is logged or shown for premium users or for the default theme.
        if (checkTheme(context)) {
            Analytics.logEventThemesPromptedToUpgrade();
            openPromptDialog(context);
        }
    }

    static private void openPromptDialog(GoalsAndTasksApp context) {
        Log.i(TAG, "Called promptToUpgrade");
        // Without a current activity the prompt is skipped, since the dialog needs an activity to
        // attach to.
        final Activity activity = context.getCurrentActivity();
        if (activity != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setPositiveButton(R.string.theme_prompt_to_purchase_accept,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // When already on the purchase screen, no second copy is started; the
                            // event is logged either way.
                            if (!(activity instanceof PurchaseActivity)) {
                                Intent pIntent = new Intent(activity,
                                        PurchaseActivity.class);
                                pIntent.putExtra(PurchaseActivity.SOURCE_TAG,
                                        "ThemePrompt");
                                activity.startActivity(pIntent);
                            }
                            Analytics.logEventThemesPromptedToUpgradeAndSelected();
                        }
                    });
            adb.setNegativeButton(R.string.theme_prompt_to_purchase_decline,
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Revert to the default theme and restart the activity to apply it
                    setSelectedTheme(activity, 0);
                    // finish followed by startActivity with the same intent recreates the screen,
                    // so it reloads with the default theme; the purchase screen is not restarted.
                    if (!(activity instanceof PurchaseActivity)) {
                        activity.finish();
                        activity.startActivity(activity.getIntent());
                    }
                    Analytics.logEventThemesPromptedToUpgradeAndReverted();
                }
            });
            // Because the dialog is cancelable, dismissing it with back keeps the chosen theme and
            // logs no event.
            adb.setMessage(R.string.theme_prompt_to_purchase_message).
                    setTitle(R.string.theme_prompt_to_purchase_title).
                    setCancelable(true);

            AlertDialog dialog = adb.create();
            dialog.show();
        }
    }

    /**
     * Decodes the resource at full size and scales it to cover the whole screen, centred. For
     * example, a 1000x1000 image on a 1080x1920 screen gives ratios 1.08 and 1.92. The larger one,
     * 1.92, wins, so the image becomes 1920x1920, wider than the screen.
     */
    protected Drawable makeBitmapDeviceSizeDrawable(int resourceId) {
        Context context = GoalsAndTasksApp.getContext();
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        int deviceWidth = Utils.deviceWidth();
        int deviceHeight = Utils.deviceHeight();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scale so the bitmap covers the whole screen
        float scaleRatio = Math.max(((float)deviceWidth / (float)width), ((float)deviceHeight / (float)height));
        int targetWidth = Math.round(scaleRatio * width);
        int targetHeight = Math.round(scaleRatio * height);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // createScaledBitmap can return the same bitmap when no resize is needed; recycling it
        // then would free the image the drawable uses.
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, resizedBitmap);
        bitmapDrawable.setGravity(Gravity.CENTER);


        return bitmapDrawable;
    }

    /**
     * Makes a small thumbnail for previews. For example, a long side of 1920 gives a target of
     * 240, so a 1000x800 image gets scale 240/1000 = 0.24 and becomes 240x192, keeping its aspect
     * ratio.
     */
    protected Drawable makeBitmapLowResDrawable(int resourceId) {
        Context context = GoalsAndTasksApp.getContext();
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        int maxSize = Utils.longSide();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int targetSize = maxSize / 8;

        // Longest edge of the bitmap becomes an eighth of the screen's long side
        float scaleRatio = (float)targetSize / Math.max(width, height);

        int targetWidth = Math.round(scaleRatio * width);
        int targetHeight = Math.round(scaleRatio * height);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

        // Same check as in the device-size method: only the original is recycled, not the bitmap
        // handed to the drawable.
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, resizedBitmap);
        bitmapDrawable.setGravity(Gravity.CENTER);


        return bitmapDrawable;
    }

}
