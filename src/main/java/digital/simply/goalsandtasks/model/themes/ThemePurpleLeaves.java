/*
 * Defines the theme with id 10, named Purple Leaves, which is built on the bg_purple_gold_leaves
 * image resource. The main and low-res backgrounds come from the inherited bitmap helpers. The
 * secondary background tints a separately built copy of that image with a translucent color layer,
 * and the drawer menu gets a diagonal gradient that ends in white. Each call constructs a new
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

public class ThemePurpleLeaves extends Theme {
    static String TAG = ThemePurpleLeaves.class.getSimpleName();

    public ThemePurpleLeaves(){
        this.id = 10;
        this.name = "Purple Leaves";
        this.accentColor = Color.parseColor("#FF5a2a6b");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#CC645a99");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_purple_gold_leaves);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_purple_gold_leaves);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable bgImage = makeBitmapDeviceSizeDrawable(R.drawable.bg_purple_gold_leaves);

        // Alpha cc is 204 of 255, so the tint is about 80% opaque and shows only a faint trace of
        // the image.
        ColorDrawable cd = new ColorDrawable(0xcce1d1e9);

        // Array order sets the z-order in a LayerDrawable, so the image comes first and sits below
        // the tint.
        Drawable[] layers = { bgImage, cd };
        LayerDrawable drawLayerCake = new LayerDrawable(layers);

        return drawLayerCake;
    }

    @Override
    public Drawable initializeDrawerMenuBackground() {
        int[] colors2 = {0xffe8d5f0, 0xffffffff};
        GradientDrawable drawerMenuBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors2);
        drawerMenuBackground.setCornerRadius(0f);
        return drawerMenuBackground;
    }
}
