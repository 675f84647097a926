package zennoren.fr.synopsis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Draws a window of BUCKET_IN_VIEWPORT consecutive buckets starting at firstIndex, wrapping past
 * the last bucket back to bucket 0. Data arrives through dataChanged from another thread while
 * drawing runs on the UI thread, so data, scaledData and onY2 are read and written under
 * lock_data.
 */
public class FillingPatternView extends View implements FillingPatternListener {
    /*
        Data section
     */
    /**
     * Number of buckets for the RF generator.
     */
    public static final int BUCKETS_NBR = 992;
    /**
     * Number of buckets displayed in a single view.
     */
    public static final int BUCKET_IN_VIEWPORT = 80;

    /**
     * Bucket values scaled to the height of the data area, one per bucket.
     */
    private final float[] scaledData;

    /**
     * Received data: [0-992[ represents bucket current values
     * [992] is total beam current
     */
    private final float[] data;

    /**
     * Indicator about what axis a bucket have to be displayed for [0-992[
     * Some bucket have a very low current values, to be displayed they need a y2 axis
     */
    private final boolean[] onY2;

    /**
     * The view is drawn in UI thread and data arrive from another thread, so access to the
     * shared arrays must be synchronized.
     */
    private final Object lock_data = new Object();


    /*
      Graphics section
    */
    /**
     * Variables because phone/tablets comes in a variety of size
     */
    private int _width;
    private int _height;

    private float columnWidthPixels; // width of bunch line on screen
    private float widthFactor; // Map pixels to buckets
    private float bunchNumberLabelHeight;

    /**
     * Labels size at the bottom of display
     */
    private final float bunchNumberLabelSize = 0.03f;

    /**
     * Geometry of screen, in pixels
     */
    private float dataAreaWidth = 0;
    private float dataAreaHeight = 0;
    private float bunchNumberLabelWidth;
    private float bunchNumberLabelBottom;
    private float bunchNumberLabelTop;
    private float dataAreaBottom = 0;
    private float dataAreaTop = 0;
    private float dataAreaLeft = 0;
    private float dataAreaRight = 0;

    public static final float DATA_AREA_TOP_PERCENT = 0.95f;
    public static final float DATA_AREA_WIDTH_PERCENT = 0.8f;

    private Paint viewBackground;
    private Paint dataAreaBackground;
    private Paint dataPaint;
    private Paint selectedBunchPaint;
    private Paint bunchNumberAreaBackground;
    private Paint graduationPaint;
    private float graduationLabelHeight;

    private int firstIndex;

    /**
     * Info strings (SR, SB, SD) received with the data
     */
    private String iSR;
    private String iSB;
    private String iSD;

    /**
     * TextViews where info strings are set to.
     */
    private TextView srView;
    private TextView sbView;
    private TextView sdView;

    /**
     * Tool tip geometry
     */
    private float toolTipWidth;
    private float toolTipHeight;
    private float textLabelHeight;


    /** UI related values: watch for user input**/
    private float touchX;
    private int selectedBunch;
    // Used for drawing the tooltip at a correct place to which we add a X and Y offset
    private float xToolTipOffset;
    private float yToolTipOffset;

    /*
    Misc for UI dev
    */
    private Paint toolTipBackGround;
    private Paint toolTipForeGround;
    private Paint y1Axis;
    private Paint fakeBorder;
    private Paint y2Axis;
    private Paint grid;
    private Paint emptyMachineForeGround;

    /**
     * UI: when total beam current is negative, displays a "machine is empty" message.
     */
    private void drawMachineEmpty(Canvas canvas) {
        float textWidth;
        textWidth = emptyMachineForeGround.measureText("Machine is empty.");

        // The box is 22 label heights wide and 4 high, centred on the view. Example: with
        // textLabelHeight 20 on a 1000 px wide view, the box spans x 280 to 720.
        float topLeftX = (_width - 22 * textLabelHeight) / 2;
        float topLeftY = (this._height - 4 * textLabelHeight) / 2;

        RectF r = new RectF(topLeftX, topLeftY, topLeftX + 22 * textLabelHeight, topLeftY + 4 * textLabelHeight);
        canvas.drawRect(r, toolTipBackGround);
        canvas.drawText("Machine is empty.", (_width - textWidth) / 2, topLeftY + 2.5f * textLabelHeight, emptyMachineForeGround);

    }

    public FillingPatternView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        iSR = "NaN";
        iSB = "NaN";
        iSD = "NaN";
        firstIndex = 0;
        // -1 means no bunch is selected; onDraw and onTouchEvent test for it.
        selectedBunch = -1;

        touchX = -1.0f;

        //UI: text views are set in attachViews
        sbView = null;
        srView = null;
        sdView = null;

        textLabelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        xToolTipOffset = 1.00f*textLabelHeight;
        yToolTipOffset = 1.00f*textLabelHeight;
        toolTipWidth = 10*textLabelHeight;
        toolTipHeight = 3*textLabelHeight;

        scaledData = new float[BUCKETS_NBR]; //[0 .. 991]
        // One extra slot: data[BUCKETS_NBR] holds the total beam current, which has no bar.
        data = new float[BUCKETS_NBR + 1]; //[0 ... 992]
        onY2 = new boolean[BUCKETS_NBR]; //[0 ... 991]

        viewBackground = new Paint();
        viewBackground.setStyle(Paint.Style.FILL);
        viewBackground.setARGB(255, 80, 80, 80);

        dataAreaBackground = new Paint();
        dataAreaBackground.setStyle(Paint.Style.FILL);
        dataAreaBackground.setARGB(255, 128, 128, 128);

        dataPaint = new Paint();
        dataPaint.setStyle(Paint.Style.FILL);
        dataPaint.setARGB(255, 255, 255, 128);

        selectedBunchPaint = new Paint();
        selectedBunchPaint.setStyle(Paint.Style.FILL);
        selectedBunchPaint.setARGB(255, 0, 160, 0);

        graduationPaint = new Paint();
        graduationLabelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        graduationPaint.setTextSize(graduationLabelHeight);
        graduationPaint.setARGB(255, 255, 255, 128);

        bunchNumberAreaBackground = new Paint();
        bunchNumberAreaBackground.setStyle(Paint.Style.FILL);
        bunchNumberAreaBackground.setARGB(255, 80, 80, 80);

        toolTipBackGround = new Paint();
        toolTipBackGround.setStyle(Paint.Style.FILL);
        toolTipBackGround.setARGB(255, 255, 255, 255);
        toolTipBackGround.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics()));

        toolTipForeGround = new Paint();
        toolTipForeGround.setStyle(Paint.Style.FILL);
        toolTipForeGround.setARGB(255, 0, 0, 0);
        toolTipForeGround.setTextSize(graduationLabelHeight);

        y1Axis = new Paint();
        y1Axis.setStyle(Paint.Style.FILL);
        y1Axis.setTextSize(graduationLabelHeight);
        y1Axis.setARGB(255, 255, 255, 0);

        fakeBorder = new Paint();
        fakeBorder.setStyle(Paint.Style.FILL);
        fakeBorder.setARGB(255, 255, 255, 255);
        fakeBorder.setStrokeWidth(2);

        y2Axis = new Paint();
        y2Axis.setTextSize(graduationLabelHeight);
        y2Axis.setStyle(Paint.Style.FILL);
        y2Axis.setARGB(255, 255, 128, 0);

        grid = new Paint();
        grid.setStyle(Paint.Style.STROKE);
        grid.setARGB(255, 96, 48, 0);

        emptyMachineForeGround = new Paint();
        emptyMachineForeGround.setStyle(Paint.Style.FILL);
        emptyMachineForeGround.setARGB(255, 192, 192, 0);
        emptyMachineForeGround.setTextSize(2* graduationLabelHeight);

    }


    /**
     * Here is the deal: data is as follow
     * [0-991] buckets reading
     * [992] total beam current
     * we should update to the received value.
     **/
    private void setData(float[] newData, String[] info) {
        String tmpSR = null;

        String tmpSB = null;
        String tmpSD= null;
        // newData must hold at least BUCKETS_NBR + 1 values and info at least three strings;
        // otherwise the copy throws and leaves data partly overwritten.
        synchronized (lock_data) {
            for (int i = 0; i < BUCKETS_NBR + 1; i++) {
                data[i] = newData[i];
            }

            tmpSR = iSR = info[0];
            tmpSB = iSB = info[1];
            tmpSD = iSD = info[2];

        }
        //UI: we apply data (string by string to each elements)
        if (srView != null) {
            srView.setText(tmpSR);
        }
        if (sbView != null) {
            sbView.setText(tmpSB);
        }
        if (sdView != null) {
            sdView.setText(tmpSD);
        }

        // Rescale the new data to the current data area height
        this.scaleData(dataAreaHeight);

    }

    public void attachViews(TextView sr, TextView sb, TextView sd) {
        srView = sr;
        sbView = sb;
        sdView = sd;

    }

    /**
     * We need to rescale data every time the view size changes. The vertical size of data
     * area can be reused to scale our values
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this._width = width;
        this._height = height;

        // Computes view metrics
        this.bunchNumberLabelHeight = bunchNumberLabelSize * height; // bottom 3% display.
        this.bunchNumberLabelTop = height - bunchNumberLabelHeight;
        this.bunchNumberLabelBottom = height;
        this.bunchNumberLabelWidth = width;

        this.dataAreaWidth = DATA_AREA_WIDTH_PERCENT * width;
        this.dataAreaLeft = (width - dataAreaWidth) / 2;
        this.dataAreaRight = this.dataAreaLeft + this.dataAreaWidth;

        this.dataAreaBottom = height - this.bunchNumberLabelHeight - 2;
        this.dataAreaTop = height - (height * DATA_AREA_TOP_PERCENT);
        this.dataAreaHeight = height - (this.bunchNumberLabelHeight + this.dataAreaTop);

        this.columnWidthPixels = this.dataAreaWidth / BUCKET_IN_VIEWPORT;
        this.widthFactor = BUCKETS_NBR / dataAreaWidth;

        // Bar heights depend on dataAreaHeight, so existing data must be rescaled before the next
        // draw.
        scaleData(this.dataAreaHeight); // refresh value to scaledData
    }

    /*
        Scales every bucket value to the data area height, on Y1 or Y2 axis
     */
    private void scaleData(float dataAreaHeight) {
        synchronized (lock_data) {

            float factor_y1 = dataAreaHeight / 0.5f; // 0..0.5 mA
            float factor_y2 = dataAreaHeight / 10f; // 0..10 mA

            for (int i = 0; i < BUCKETS_NBR; i++) {

                float tmp = data[i];

                // Exactly 0.5 mA goes on Y2, giving 46 px for a 920 px area rather than full
                // height.
                if (tmp >= 0.5) {
                    scaledData[i] = tmp * factor_y2; // Y2 axis
                    onY2[i] = true;
                } else {
                    scaledData[i] = tmp * factor_y1; // Y1 axis
                    onY2[i] = false;
                }
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i;

        // Draws background
        canvas.drawRect(0, 0, this._width, this._height, viewBackground);

        // Data area and bunch number area
        canvas.drawRect(dataAreaLeft, this.dataAreaTop, this.dataAreaLeft + this.dataAreaWidth, this.dataAreaBottom, dataAreaBackground);
        canvas.drawRect(0, bunchNumberLabelTop, bunchNumberLabelWidth, bunchNumberLabelBottom, bunchNumberAreaBackground);

        Paint color;
        synchronized (lock_data) {
            /*
                Here is the superloop drawing each data point
             */
            for (i = 0; i < BUCKET_IN_VIEWPORT; i++) {
                // The modulo wraps the window: with firstIndex 950, the columns show buckets 950
                // to 991, then 0 to 37.
                color = onY2[(firstIndex + i) % BUCKETS_NBR] ? y2Axis : dataPaint;
                // Compares the wrapped index, the same form onTouchEvent stores in selectedBunch.
                if((firstIndex + i) % BUCKETS_NBR == selectedBunch) {
                    color = selectedBunchPaint;
                }

                // Bars grow upward from dataAreaBottom and are columnWidthPixels - 2 wide, leaving
                // a 2 px gap between neighbours.
                canvas.drawRect(
                        dataAreaLeft + i * columnWidthPixels,
                        dataAreaBottom - scaledData[(firstIndex + i) % BUCKETS_NBR],
                        dataAreaLeft + i * columnWidthPixels + (columnWidthPixels - 2),
                        this.dataAreaBottom,
                        color);

            }

        }
        drawBucketNbr(canvas);
        drawAxis(canvas);
        if (selectedBunch != -1) {
            // The tooltip reads data and scaledData, so it takes the lock again.
            synchronized (lock_data) {
                drawToolTip(canvas);
            }
        }
        // Machine empty: total beam current <0 -> machine is empty
        if(data[BUCKETS_NBR] < 0) {
            drawMachineEmpty(canvas);
        }
    }

    /**
     * Draws the bunch number and current in a box above the selected bar, beside the finger, with
     * a line from the box edge nearest the finger to the bar top. The caller must hold lock_data
     * and have selectedBunch != -1.
     */
    private void drawToolTip(Canvas canvas) {

        int onRightSide = 0;

        // Text per line
        String msg1;
        String msg2;

        // Tip is displayed above the selected bar
        float topLeftY = ((dataAreaBottom - scaledData[selectedBunch]) - (yToolTipOffset + toolTipHeight)) ;
        float topLeftX ;

        float bottomRightX;
        float bottomRightY = topLeftY + toolTipHeight;

        // touch on the left half of the view: tool tip at the right of the finger
        if (touchX < _width/2) {
            topLeftX = touchX + xToolTipOffset;
            bottomRightX = touchX + xToolTipOffset + toolTipWidth;
        }
        else {
            // touch on the right half of the view: tool tip at the left of the finger
            onRightSide = 1;
            topLeftX = touchX - xToolTipOffset - toolTipWidth;
            bottomRightX = touchX - xToolTipOffset ;
        }
        // The box extends one label height above topLeftY so the first text baseline, at topLeftY
        // + textLabelHeight, sits inside it.
        RectF r = new RectF(topLeftX, topLeftY-textLabelHeight*1, bottomRightX, bottomRightY);
        canvas.drawRect(r, toolTipBackGround);

        msg1 = String.format("Bunch %d", selectedBunch);
        canvas.drawText(msg1, topLeftX+textLabelHeight, topLeftY+1*textLabelHeight, toolTipForeGround);
        msg2 = String.format("Current: %5.3f mA",data[selectedBunch]);
        canvas.drawText(msg2, topLeftX+textLabelHeight, topLeftY+2*textLabelHeight, toolTipForeGround);

        // Line from the tool tip to the top of the selected bar
        if(onRightSide == 1) {
        canvas.drawLine(topLeftX+toolTipWidth,bottomRightY,touchX, dataAreaBottom - scaledData[selectedBunch],toolTipBackGround);
        } else {
            canvas.drawLine(topLeftX,bottomRightY,touchX, dataAreaBottom - scaledData[selectedBunch],toolTipBackGround);
        }

    }

    private void drawBucketNbr(Canvas canvas) {

        canvas.drawLine(0, dataAreaBottom, _width, dataAreaBottom, fakeBorder);

        int bunchNumber;
        float xIndex;
        // jumper shifts labels onto multiples of 10 instead of the first column. Example:
        // firstIndex 23 gives jumper 3 and bunchNumber 2; "20" is drawn 3 columns left of
        // dataAreaLeft and "30" 7 columns in. Nine labels 10 columns apart cover the 80-column
        // window for any jumper from 0 to 9.
        int jumper = firstIndex % 10;
        bunchNumber = firstIndex / 10; //write from left bottom every 10 bunch number

        for (int i = 0; i < 9; i++) {
            xIndex = ((float) i * 10 - jumper) * columnWidthPixels + dataAreaLeft;

            String s = "" + (bunchNumber + i) * 10 % BUCKETS_NBR;
            canvas.drawText(s, xIndex, bunchNumberLabelBottom - (bunchNumberLabelHeight / 4), graduationPaint);
            canvas.drawLine(xIndex, bunchNumberLabelTop, xIndex, bunchNumberLabelBottom, graduationPaint);
        }

    }

    /**
     * Both scales use the same 0.2 fractions of dataAreaHeight. Each grid line therefore marks 0.1
     * mA on the Y1 labels at the right and 2 mA on the Y2 labels at the left. y2Axis is also the
     * paint for bars on Y2.
     */
    private void drawAxis(Canvas canvas) {
        // Y1 Window
        canvas.drawText("0.0mA", dataAreaRight, this.dataAreaBottom-2, y1Axis);
        canvas.drawText("0.1mA", dataAreaRight, this.dataAreaBottom-0.2f*this.dataAreaHeight, y1Axis);
        canvas.drawText("0.2mA", dataAreaRight, this.dataAreaBottom-0.4f*this.dataAreaHeight, y1Axis);
        canvas.drawText("0.3mA", dataAreaRight, this.dataAreaBottom-0.6f*this.dataAreaHeight, y1Axis);
        canvas.drawText("0.4mA", dataAreaRight, this.dataAreaBottom-0.8f*this.dataAreaHeight, y1Axis);

        canvas.drawText("0.5mA", dataAreaRight, this.dataAreaBottom-1.0f*this.dataAreaHeight, y1Axis);
        // Y2 Window
        canvas.drawText("0.0mA", 0, this.dataAreaBottom-2, y2Axis);
        canvas.drawText("2mA", 0, this.dataAreaBottom-0.2f*this.dataAreaHeight, y2Axis);
        canvas.drawLine(this.dataAreaLeft, this.dataAreaBottom-0.2f*this.dataAreaHeight, this.dataAreaRight, this.dataAreaBottom-0.2f*this.dataAreaHeight, grid);
        canvas.drawText("4mA", 0, this.dataAreaBottom-0.4f*this.dataAreaHeight, y2Axis);
        canvas.drawLine(this.dataAreaLeft, this.dataAreaBottom-0.4f*this.dataAreaHeight, this.dataAreaRight, this.dataAreaBottom-0.4f*this.dataAreaHeight, grid);
        canvas.drawText("6mA", 0, this.dataAreaBottom-0.6f*this.dataAreaHeight, y2Axis);
        canvas.drawLine(this.dataAreaLeft, this.dataAreaBottom-0.6f*this.dataAreaHeight, this.dataAreaRight, this.dataAreaBottom-0.6f*this.dataAreaHeight, grid);
        canvas.drawText("8mA", 0, this.dataAreaBottom-0.8f*this.dataAreaHeight, y2Axis);
        canvas.drawLine(this.dataAreaLeft, this.dataAreaBottom-0.8f*this.dataAreaHeight, this.dataAreaRight, this.dataAreaBottom-0.8f*this.dataAreaHeight, grid);
        canvas.drawText("10mA", 0, this.dataAreaBottom-1.0f*this.dataAreaHeight, y2Axis);

    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Reset on every event, so any action other than DOWN or MOVE leaves touchX at -1. The
        // range check below then clears the selection.
        touchX = -1.0f;

        switch (touchevent.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                // User is dancing on the touch screen
                    touchX = touchevent.getX();
                    // Example: with dataAreaLeft 80, columnWidthPixels 8 and firstIndex 100, a
                    // touch at x 125 gives 100 + 5.625, truncated to bunch 105. Past the last
                    // bucket it wraps to bucket 0, as the window does.
                    selectedBunch = (int)(firstIndex + ((touchX - dataAreaLeft) / columnWidthPixels)) % BUCKETS_NBR;
                break;
            case MotionEvent.ACTION_DOWN:
                touchX = touchevent.getX();
                selectedBunch = (int)(firstIndex + ((touchX - dataAreaLeft) / columnWidthPixels)) % BUCKETS_NBR;

                break;
            case MotionEvent.ACTION_UP:
                // finger leaves the screen
                selectedBunch = -1;
                break;
        }
        // if user finger is out of the data area, no bunch is selected
        if(touchX < dataAreaLeft || touchX > dataAreaRight) {
            selectedBunch = -1;
        }

        // Redraws so the highlight and tooltip follow the finger. Returning true consumes the
        // event, so the view keeps receiving the MOVE and UP events of the gesture.
        invalidate();

        //processed
        return true;
    }

    public void setOrigin(int origin) {
        // Origins outside 0 to BUCKETS_NBR - 1 are ignored and the view is left unchanged.
        if ((origin >= 0) && (origin < BUCKETS_NBR)) {
            firstIndex = origin;
            invalidate();
        }
    }

    /**
     * New data (SR, SB, SD) has arrived, update all we need to display.
     * We trigger an invalidate to post (synchronous execution, but no mix off
     * data) a redraw to UI thread
     */
    @Override
    public void dataChanged(float[] data, String[] info) {
        // setData copies and rescales the values; invalidate then requests a redraw.
        setData(data,info);
        invalidate();
    }
}
