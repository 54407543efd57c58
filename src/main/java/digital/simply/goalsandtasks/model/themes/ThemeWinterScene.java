/*
 * Defines the theme with id 9, named Winter Scene, which is built on the bg_winter_scene image
 * resource. The main and low-res backgrounds come from the two inherited bitmap helpers. The
 * secondary background places a half-transparent white layer over another copy of the image, and
 * the drawer menu gets a diagonal gradient that ends in white. Every initialize call constructs a
 * new drawable.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemeWinterScene extends Theme {
    static String TAG = ThemeWinterScene.class.getSimpleName();

    public ThemeWinterScene(){
        this.id = 9;
        this.name = "Winter Scene";
        this.accentColor = Color.parseColor("#FF133a44");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#BB5d8f9a");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_winter_scene);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_winter_scene);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable bgImage = makeBitmapDeviceSizeDrawable(R.drawable.bg_winter_scene);

        // Alpha 80 is 128 of 255, so the white layer is about half opaque and the scene stays
        // plainly visible.
        ColorDrawable cd = new ColorDrawable(0x80ffffff);

        // LayerDrawable paints in array order, so the image must come first to stay beneath the
        // white layer.
        Drawable[] layers = { bgImage, cd };
        LayerDrawable drawLayerCake = new LayerDrawable(layers);

        return drawLayerCake;
    }

    @Override
    public Drawable initializeDrawerMenuBackground() {
        int[] colors2 = {0xffe8f4f8, 0xffffffff};
        GradientDrawable drawerMenuBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors2);
        drawerMenuBackground.setCornerRadius(0f);
        return drawerMenuBackground;
    }
}
