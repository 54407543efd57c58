/*
 * Defines the theme with id 12, named Pine Branches, which is built on the bg_pine_branches image
 * resource. The main and low-res backgrounds come from the two inherited bitmap helpers. The
 * secondary background lays a translucent white wash over its own copy of the image, and the
 * drawer menu uses a diagonal gradient that ends in white. Each initialize call returns a new
 * drawable.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemePineBranches extends Theme {
    static String TAG = ThemePineBranches.class.getSimpleName();

    public ThemePineBranches(){
        this.id = 12;
        this.name = "Pine Branches";
        this.accentColor = Color.parseColor("#FF132C1A");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#CC2B6945");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_pine_branches);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_pine_branches);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable bgImage = makeBitmapDeviceSizeDrawable(R.drawable.bg_pine_branches);

        // Alpha aa is 170 of 255, so the white covers the image at about two thirds opacity.
        ColorDrawable cd = new ColorDrawable(0xaaffffff);

        // LayerDrawable draws in array order, so placing the image first keeps it underneath the
        // wash.
        Drawable[] layers = { bgImage, cd };
        LayerDrawable drawLayerCake = new LayerDrawable(layers);

        return drawLayerCake;
    }

    @Override
    public Drawable initializeDrawerMenuBackground() {
        int[] colors2 = {0xffd4e8dc, 0xffffffff};
        GradientDrawable drawerMenuBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors2);
        drawerMenuBackground.setCornerRadius(0f);
        return drawerMenuBackground;
    }
}
