/*
 * Defines the theme with id 5. Its constructor sets the id, name and three ARGB colors, and its
 * two overrides return new solid-color drawables: black for the main background and white for the
 * secondary one.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeBlackAndWhite extends Theme {
    static String TAG = ThemeDark.class.getSimpleName();

    public ThemeBlackAndWhite(){
        this.id = 5;
        this.name = "Black & White";
        this.accentColor = Color.parseColor("#FF8e1b1b");
        // The leading 00 alpha byte makes the body overlay fully transparent.
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#ff8e1b1b");

    }

    @Override
    public Drawable initializeBackground() {
        Drawable background = new ColorDrawable(Color.BLACK);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable secondaryBackground = new ColorDrawable(Color.WHITE);
        return secondaryBackground;
    }
}
