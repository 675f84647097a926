/*
 * Draws a thumbnail bitmap of the filling pattern values, stretched over the whole view, with a
 * translucent green viewport rectangle on top. Touching or dragging moves the viewport
 * horizontally and passes a matching origin to the FillingPatternView set by setView. dataChanged
 * rebuilds the thumbnail and swaps it under the lock that onDraw also holds while drawing it.
 * Sizes and the viewport geometry are only set in onSizeChanged, so touch and draw rely on a
 * layout having happened first.
 */
package zennoren.fr.synopsis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FillingPatternController extends View implements FillingPatternListener {

    private static final int THUMBNAIL_HEIGHT = 64;
    private int _height; // Full View Height
    private int _width; // Full View Width
    private float viewPortHeight;
    private float viewPortWidth;
    private float viewPortX;
    private float viewPortY;
    private Rect viewSurface;
    private Paint viewPortPaint;

    private FillingPatternView view = null;
    private Bitmap thumbnail = null;

    private final Object lock = new Object();

    public FillingPatternController(final Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPortPaint = new Paint();
        viewPortPaint.setStyle(Paint.Style.FILL);
        viewPortPaint.setARGB(128, 0, 128, 0);
        viewPortX = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        _width = w;
        _height = h;
        viewSurface = new Rect(0, 0, _width, _height);
        viewPortX = 0;
        viewPortY = 0;
        viewPortHeight = _height;
        // The viewport is a fixed fraction of the width, e.g. a 620 px wide view gives a 50 px
        // viewport, full height.
        viewPortWidth = _width / 12.4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (lock) {
            if (thumbnail != null) {
                canvas.drawBitmap(thumbnail, null, viewSurface, null);
            }
        }
        canvas.drawRect(viewPortX, viewPortY, viewPortX + viewPortWidth, viewPortY + viewPortHeight, viewPortPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                viewPortX = setViewPortPosition(event.getX());
                ret = true;
                if (view != null) {
                    // Maps the viewport's left edge from the range 0 to (_width - viewPortWidth)
                    // onto 0 to 912, e.g. width 620, viewport 50, left edge 285 gives 285 / 570 *
                    // 912 = 456.
                    int origin = (int) (viewPortX / (_width - viewPortWidth) * 912);
                    view.setOrigin(origin);
                }
                break;
            case MotionEvent.ACTION_UP:
                ret = true;
                break;
            default:
                ret = false;
        }
        invalidate();
        return ret;
    }

    private float setViewPortPosition(float x) {
        float l;
        // Centres the viewport on the touch, clamped so it stays inside the view: with width 620
        // and viewport 50, x = 10 gives 0, x = 610 gives 570, x = 300 gives 275.
        if (x < viewPortWidth / 2) {
            l = 0;
        } else if (x + viewPortWidth / 2 > _width) {
            l = _width - viewPortWidth;
        } else {
            l = x - viewPortWidth / 2;
        }
        return l;
    }

    public void setView(FillingPatternView view) {
        this.view = view;
    }

    private Bitmap generateThumbBitmap(float[] data) {
        // Pixels are row-major with one column per bucket; if data is null the array stays all
        // zero, giving a fully transparent bitmap.
        int[] colors = new int[THUMBNAIL_HEIGHT * FillingPatternView.BUCKETS_NBR];
        if (data != null) {
            float scale;
            float avg = 0;
            int n = FillingPatternView.BUCKETS_NBR;
            for (int k = 0; k < n; k++) {
                avg += data[k];
            }
            avg /= n;
            // Scales so that the average value fills half the 64-pixel height, e.g. a value twice
            // the average reaches the top.
            scale = THUMBNAIL_HEIGHT / (2 * avg);

            for (int col = 0; col < n; col++) {
                int bs = (int) (THUMBNAIL_HEIGHT - scale * data[col]);
                // bs is the first filled row; clamping it to 0..63 means every column gets at
                // least one filled bottom row, and bars above twice the average are cut at full
                // height.
                if (bs >= THUMBNAIL_HEIGHT) {
                    bs = THUMBNAIL_HEIGHT - 1;
                }
                if (bs < 0) {
                    bs = 0;
                }
                for (int line = 0; line < bs; line++) {
                    colors[line * FillingPatternView.BUCKETS_NBR + col] = 0xFF505050;
                }
                for (int line = bs; line < THUMBNAIL_HEIGHT; line++) {
                    colors[line * FillingPatternView.BUCKETS_NBR + col] = 0xFF909000;
                }
            }
        }

        return Bitmap.createBitmap(colors, FillingPatternView.BUCKETS_NBR, THUMBNAIL_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void dataChanged(float[] data, String[] info) {
        synchronized (lock) {
            // Replaced under the lock so onDraw never draws while the reference is being swapped.
            thumbnail = generateThumbBitmap(data);
        }
        invalidate();
    }
}
