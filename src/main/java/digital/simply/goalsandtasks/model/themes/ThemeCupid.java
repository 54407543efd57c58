/*
 * Defines the theme with id 7, named Cupid. The main and low-res backgrounds load the bg_cupid
 * image through the two inherited bitmap helpers. The secondary background is a single opaque
 * color with no image behind it.
 */
package digital.simply.goalsandtasks.model.themes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class ThemeCupid extends Theme {
    static String TAG = ThemeCupid.class.getSimpleName();

    public ThemeCupid(){
        this.id = 7;
        this.name = "Cupid";
        this.accentColor = Color.parseColor("#FF28003c");
        this.bodyScreenColor = Color.parseColor("#00000000");
        // Alpha 99 is 153 of 255, so the menu overlay is about 60% opaque.
        this.menuScreenColor = Color.parseColor("#99d42c5b");

    }

    @Override
    public Drawable initializeBackground() {
        return makeBitmapDeviceSizeDrawable(R.drawable.bg_cupid);
    }

    @Override
    public Drawable initializeBackgroundLowRes() {
        return makeBitmapLowResDrawable(R.drawable.bg_cupid);
    }

    @Override
    public Drawable initializeSecondaryBackground() {
        Drawable secondaryBackground = new ColorDrawable(0xffd42c5b);
        return secondaryBackground;
    }
}
