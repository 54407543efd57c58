/*
 * Defines the theme with id 4, named Night. The constructor sets its colors. The main background
 * is a six-stop vertical gradient, and the secondary background is a two-color gradient that runs
 * in the opposite direction.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeNight extends Theme {
    static String TAG = ThemeNight.class.getSimpleName();

    public ThemeNight(){
        this.id = 4;
        this.name = "Night";
        this.accentColor = Color.parseColor("#ff010743");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#66010743");

    }

    @Override
    public Drawable initializeBackground() {
        // The six colors sit at steps of one fifth of the height, from 0 to 1, and each one blends
        // into the next.
        int[] colors = {0xff000215, 0xff00042a, 0xff010143, 0xff260066, 0xff101091, 0xff1657af};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        background.setCornerRadius(0f);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        int[] colors = {0xffc3ccfc, 0xff9bc4fc};
        // BOTTOM_TOP places the first color at the bottom edge and the second color at the top.
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }
}
