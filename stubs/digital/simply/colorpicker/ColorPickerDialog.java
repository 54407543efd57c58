// Replacement for the maker's colorpicker library in this project: a dialog showing the given colours as swatches in
// the given number of columns, the selected one marked; a tap tells the listener and dismisses the dialog.
package digital.simply.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    /** Swatch size: 1 large, any other value small. */
    private static final int SIZE_LARGE = 1;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        float density = getResources().getDisplayMetrics().density;
        int swatchSize = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 8 : 4) * density);

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, args.getInt(KEY_COLUMNS)));
        for (int color : args.getIntArray(KEY_COLORS)) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color,
                    color == args.getInt(KEY_SELECTED_COLOR), this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        FrameLayout frame = new FrameLayout(getActivity());
        int padding = (int) (16 * density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(frame)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) listener.onColorSelected(color);
        dismiss();
    }
}
