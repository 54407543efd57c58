/*
 * Defines the theme with id 1, named Dark. The constructor sets its identity and colors, and the
 * two overrides return new vertical four-stop gradients for the main and secondary backgrounds.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeDark extends Theme {
    static String TAG = ThemeBlueGrey.class.getSimpleName();

    public ThemeDark(){
        this.id = 1;
        this.name = "Dark";
        this.accentColor = Color.parseColor("#FF8e1b1b");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#ff8e1b1b");

    }

    @Override
    public Drawable initializeBackground() {
        // The four colors sit evenly at 0, 1/3, 2/3 and the bottom edge. Repeating the inner color
        // in the middle pair blends edge to inner over the top third, holds flat through the
        // middle third, and blends back over the last third.
        int[] colors2 = {0xff2c2d2d, 0xff191919, 0xff191919, 0xff2c2d2d};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
        background.setCornerRadius(0f);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        int[] colors2 = {0xff828282, 0xffc7c7c7, 0xffc7c7c7, 0xff828282};
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }
}
