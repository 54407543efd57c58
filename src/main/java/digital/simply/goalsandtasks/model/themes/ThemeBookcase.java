/*
 * Defines the theme with id 11, which is built around the bg_bookshelf image resource. The main
 * and low-res backgrounds come from the two inherited bitmap helpers. The secondary background
 * stacks a translucent white wash over a separately built copy of the image, and the drawer menu
 * gets a diagonal gradient that ends in white. Each initialize call builds a new drawable instead
 * of reusing one.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemeBookcase extends Theme {
    static String TAG = ThemeBookcase.class.getSimpleName();

    public ThemeBookcase(){
        this.id = 11;
        this.name = "Bookcase";
        this.accentColor = Color.parseColor("#FF4C6A5F");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#BB8b6f47");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_bookshelf);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_bookshelf);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable bgImage = makeBitmapDeviceSizeDrawable(R.drawable.bg_bookshelf);

        // Alpha aa is 170 of 255, about two thirds opaque, so the image stays faintly visible
        // under the white.
        ColorDrawable cd = new ColorDrawable(0xaaffffff);

        // LayerDrawable paints its layers in array order, so the image must come first to sit
        // beneath the wash.
        Drawable[] layers = { bgImage, cd };
        LayerDrawable drawLayerCake = new LayerDrawable(layers);

        return drawLayerCake;
    }

    @Override
    public Drawable initializeDrawerMenuBackground() {
        int[] colors2 = {0xfff5e6d3, 0xffffffff};
        GradientDrawable drawerMenuBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors2);
        drawerMenuBackground.setCornerRadius(0f);
        return drawerMenuBackground;
    }
}
