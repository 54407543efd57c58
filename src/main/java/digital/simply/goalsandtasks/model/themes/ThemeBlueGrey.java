/*
 * Defines the theme with id 2 and display name Stormy. The constructor fills the inherited id,
 * name and color fields. Each of the two overrides builds a new vertical two-color gradient on
 * every call: a darker pair for the main background and a lighter pair for the secondary.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeBlueGrey extends Theme {
    static String TAG = ThemeBlueGrey.class.getSimpleName();

    public ThemeBlueGrey(){
        this.id = 2;
        this.name = "Stormy";
        this.accentColor = Color.parseColor("#FF01417c");
        this.bodyScreenColor = Color.parseColor("#00000000");
        // The 66 alpha byte is 102 of 255, so the menu overlay is about 40% opaque and lets the
        // background show through.
        this.menuScreenColor = Color.parseColor("#663e5a93");

    }

    @Override
    public Drawable initializeBackground() {
        int[] colors2 = {0xff4e628b, 0xff494d56};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
        background.setCornerRadius(0f);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        int[] colors2 = {0xffc3d8f1, 0xffc3c6ce};
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }
}
