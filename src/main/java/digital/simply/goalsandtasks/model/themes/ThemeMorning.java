/*
 * Defines the theme with id 3, named Morning. The constructor sets its identity and colors, and
 * each of its two overrides returns a new top-to-bottom gradient, one for the main background and
 * one for the secondary background.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeMorning extends Theme {
    static String TAG = ThemeBlueGrey.class.getSimpleName();

    public ThemeMorning(){
        this.id = 3;
        this.name = "Morning";
        this.accentColor = Color.parseColor("#FFffd737");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#66ffdc37");

    }

    @Override
    public Drawable initializeBackground() {
        // With three evenly spaced stops at 0, 1/2 and 1, the repeated first color fills the top
        // half flat, and the blend to the last color happens only in the bottom half.
        int[] colors = {0xff94e3fe, 0xff94e3fe, 0xfff4fe81};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        background.setCornerRadius(0f);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        int[] colors = {0xffbbe4fe, 0xfff7fade};
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }
}
