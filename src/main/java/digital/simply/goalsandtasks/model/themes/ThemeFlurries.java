/*
 * Defines the theme with id 6, named Flurries. The constructor sets its id, name and three colors.
 * The main and low-res backgrounds load the bg_flurries image through the inherited bitmap
 * helpers, and the secondary background is a two-color diagonal gradient that ends in white at the
 * bottom-right corner.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemeFlurries extends Theme {
    static String TAG = ThemeFlurries.class.getSimpleName();

    public ThemeFlurries(){
        this.id = 6;
        this.name = "Flurries";
        this.accentColor = Color.parseColor("#FF070f4b");
        this.bodyScreenColor = Color.parseColor("#00000000");
        // Alpha 99 makes the menu overlay 153 of 255, about 60% opaque.
        this.menuScreenColor = Color.parseColor("#994bbca8");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_flurries);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_flurries);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        int[] colors2 = {0xff8cdae5, 0xffffffff};
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors2);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }

}
