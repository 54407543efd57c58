// Replacement for the maker's colorpicker library in this project: one round colour swatch of ColorPickerDialog,
// with a check mark when it is the selected colour; a tap hands its colour to the listener.
package digital.simply.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final boolean checked;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
        if (checked) {
            // A dark mark on light colours, a white one on dark colours.
            boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000;
            paint.setColor(light ? Color.BLACK : Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.min(w, h) / 10);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(w * 0.3f, h * 0.52f, w * 0.44f, h * 0.66f, paint);
            canvas.drawLine(w * 0.44f, h * 0.66f, w * 0.72f, h * 0.36f, paint);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onColorSelected(color);
    }
}
