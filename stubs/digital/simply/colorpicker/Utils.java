// Replacement for the maker's colorpicker library in this project: the colour palette helper.
package digital.simply.colorpicker;

import android.content.Context;
import android.graphics.Color;

import digital.simply.goalsandtasks.R;

public class Utils {

    public static class ColorUtils {

        /** The palette of the app's string-array default_color_choice_values ("#RRGGBB" entries). */
        public static int[] colorChoice(Context context) {
            String[] values = context.getResources().getStringArray(R.array.default_color_choice_values);
            int[] colors = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                colors[i] = Color.parseColor(values[i]);
            }
            return colors;
        }
    }
}
