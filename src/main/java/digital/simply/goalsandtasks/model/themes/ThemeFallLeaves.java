/*
 * Defines the theme with id 8, named Fall Leaves. The main and low-res backgrounds load the
 * bg_leaves image through the inherited bitmap helpers. The secondary background is a diagonal
 * four-color gradient that is built fresh on each call.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemeFallLeaves extends Theme {
    static String TAG = "ThemeLeaves";

    public ThemeFallLeaves(){
        this.id = 8;
        this.name = "Fall Leaves";
        this.accentColor = Color.parseColor("#FF94291d");
        this.bodyScreenColor = Color.parseColor("#00000000");
        this.menuScreenColor = Color.parseColor("#CC846a0d");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_leaves);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_leaves);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        // The stops fall at 0, 1/3, 2/3 and 1 along the top-left to bottom-right diagonal. Because
        // the second color is repeated, the middle third of the diagonal holds one steady shade.
        int[] colors = {0xffb5aa58, 0xffe3c487, 0xffe3c487, 0xffd6985a};
        GradientDrawable secondaryBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        secondaryBackground.setCornerRadius(0f);
        return secondaryBackground;
    }
}
