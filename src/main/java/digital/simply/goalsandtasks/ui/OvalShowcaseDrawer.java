package digital.simply.goalsandtasks.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Showcases an oval instead of the library's circle: the oval is centred on the target and is the
 * given width and height plus the padding on each side.
 */
public class OvalShowcaseDrawer implements ShowcaseDrawer {

    private final float width;
    private final float height;
    private final Paint eraserPaint;
    private final Paint basicPaint;
    private final RectF oval = new RectF();
    private int backgroundColour;

    public OvalShowcaseDrawer(float width, float height, float paddingPx) {
        // Padding is added on both sides: a 100 x 40 target with 8 px padding gives a 116 x 56
        // oval.
        this.width = width + 2 * paddingPx;
        this.height = height + 2 * paddingPx;
        // Clears what it draws, leaving a see-through hole in the dimmed background.
        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        basicPaint = new Paint();
    }

    @Override
    public void setShowcaseColour(int color) {
        // The oval is a hole in the background, so it has no colour of its own.
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        // The bounding box is centred on (x, y), and its size does not depend on scaleMultiplier.
        oval.set(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
        bufferCanvas.drawOval(oval, eraserPaint);
    }

    @Override
    public int getShowcaseWidth() {
        // Truncated toward zero: a width of 116.6 reports 116.
        return (int) width;
    }

    @Override
    public int getShowcaseHeight() {
        return (int) height;
    }

    @Override
    public float getBlockedRadius() {
        // Half the larger side, so the blocked circle covers the whole oval: 116 x 56 gives 58.
        return Math.max(width, height) / 2f;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        this.backgroundColour = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        // Fills the buffer with the background colour. drawShowcase then clears the oval out of
        // it.
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
