/*
 * Defines the theme with id 0, named Simply Brand, which uses no image. The main background is a
 * seven-stop diagonal gradient. The secondary background layers a white wash over a newly built
 * copy of that gradient. Here the body overlay color has a nonzero alpha, while the menu overlay
 * color has alpha 00.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import digital.simply.goalsandtasks.model.Theme;

public class ThemeSimplyBrand extends Theme {
    static String TAG = ThemeSimplyBrand.class.getSimpleName();

    public ThemeSimplyBrand(){
        this.id = 0;
        this.name = "Simply Brand";
        this.accentColor = Color.parseColor("#FF26998e");
        this.bodyScreenColor = Color.parseColor("#66000000");
        this.menuScreenColor = Color.parseColor("#00000000");

    }

    @Override
    public Drawable initializeBackground() {
        // The seven stops are spaced in sixths along the top-left to bottom-right diagonal.
        int[] colors = {0xff76a07e, 0xff78c6c1, 0xff70aec1, 0xff6b85bb, 0xff7f4fa3, 0xffa25d5d, 0xffc18d72};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setCornerRadius(0f);
        return background;
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        // Calling initializeBackground again produces a separate GradientDrawable, so this layer
        // stack shares no drawable state with the main background. A subclass that overrides
        // initializeBackground would change both backgrounds.
        Drawable bgImage = initializeBackground();

        // Alpha 99 is 153 of 255, so the white covers the gradient at about 60% opacity.
        ColorDrawable cd = new ColorDrawable(0x99ffffff);

        Drawable[] layers = { bgImage, cd };
        LayerDrawable drawLayerCake = new LayerDrawable(layers);

        return drawLayerCake;
    }

}
