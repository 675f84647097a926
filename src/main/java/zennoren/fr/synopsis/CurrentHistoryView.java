package zennoren.fr.synopsis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays the evolution of the current using an area graph, with hour ticks
 * on the x-axis and a touch marker showing the value and time at a position.
 */

public class CurrentHistoryView extends View {

    /**
     * Margins and data-area geometry are set by onSizeChanged; everything stays 0 until the view
     * is first sized.
     */
    private float leftMargin = 0;
    private float bottomMargin = 0;
    private float topMargin = 0;
    private float rightMargin = 0;
    private float verticalScaleFactor = 1;
    private float markerX = -1;
    /**
     * Overwritten by resampleData with a rounded-up scale ceiling; this value only matters before
     * any data is set.
     */
    private float maxCurrent = 210;
    private float[] data = null;
    private long[] offsetData = null;
    private long spectrumDuration = -1;

    private float[] dataReSampled = null;
    private long[] hoursXIndexes = null; // one hour tik-marks, X-positions, limited to view-width, -1 means not defined
    private String[] hoursLabel = null; // corresponding labels

    private float viewerWidth = 0;
    private float viewerHeight = 0;
    private float dataAreaWidth = 0;
    private float dataAreaHeight = 0;
    private float dataAreaBottom = 0;
    private float dataAreaTop = 0;
    private float dataAreaLeft = 0;
    private float dataAreaRight = 0;
    private float dataAreaHorizontalCenter = 0;
    private float dataAreaVerticalCenter = 0;
    private float bottomLabeledLine = 0; // Y -position of bottom horizontal line and 0 label
    private float unlabelledLine1 = 0;
    private float centralLabeledLine = 0;
    private float unlabelledLine2 = 0;
    private float topLabeledLine = 0;
    private String centralLabel = "--";
    private String topLabel = "--";

    private Paint graduationPaint = null;
    private Paint markerPaint = null;
    private Paint currBackgroundPaint = null;
    private Paint gridPaint = null;
    private Paint borderPaint = null;
    private Paint labelBackGround = null;
    private Paint labelColor = null;
    private Paint commentPaint = null;
    final private int backGroundColor = 0xFF505050; // Gray, in int

    private SimpleDateFormat timeFormat = null;

    private float textLabelHeight;

    public CurrentHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Marker time format, e.g. "14h05".
        timeFormat = new SimpleDateFormat("HH'h'mm");

        // Nine tick slots; -1 marks an unused slot, and onDraw and completeAxis skip those.
        hoursXIndexes = new long[9];
        hoursLabel = new String[9];
        for (int i = 0; i < hoursXIndexes.length; i++) {
            hoursXIndexes[i] = -1;
        }

        graduationPaint = new Paint();
        graduationPaint.setStyle(Paint.Style.FILL);
        graduationPaint.setARGB(255, 0xFF, 0xFF, 0x63);
        textLabelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        graduationPaint.setTextSize(textLabelHeight);

        // Used to fill measurement space area
        currBackgroundPaint = new Paint();
        currBackgroundPaint.setStyle(Paint.Style.FILL);
        currBackgroundPaint.setARGB(0xFF, 0x90, 0x90, 0x90);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setARGB(255, 0x80, 0x80, 0x00);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setARGB(255, 0x40, 0x40, 0x40);

        labelBackGround = new Paint();
        labelBackGround.setStyle(Paint.Style.FILL);
        labelBackGround.setARGB(255, 0xFF, 0xFF, 0xFF);

        labelColor = new Paint();
        labelColor.setStyle(Paint.Style.FILL);
        labelColor.setARGB(255, 0x00, 0x00, 0x00);
        labelColor.setTextSize(textLabelHeight);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        markerPaint.setARGB(255, 0x80, 0x30, 0x30);
        markerPaint.setTextSize(textLabelHeight);

        commentPaint = new Paint();
        commentPaint.setStyle(Paint.Style.FILL);
        commentPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        commentPaint.setARGB(255, 0xFF, 0x50, 0x00);
        commentPaint.setTextSize(textLabelHeight);
    }


    /**
     * Either argument null leaves the previous data in place. d[0] is the sample count n, d[1..n]
     * the values; offSets[0] is the start in epoch seconds and offSets[n] the total duration in
     * seconds.
     */
    public void setData(float[] d, long[] offSets) {
        if (d == null || offSets == null) {
            return;
        }
        data = d;
        offsetData = offSets;
        resampleData();
        invalidate();
    }

    private void resampleData() {
        // Reads d[1..n] and offSets[n], so both arrays need at least n + 1 entries.
        if (data != null && data.length > 0) {
            int nbData = (int) data[0];
            // data[0] holds the number of samples, followed by the sample values
            // search max value in given values
            float localMax = 0;
            // localMax starts at 0, so negative values never raise it and the scale never drops
            // below 2.
            for (int k = 1; k < nbData + 1; k++) {
                if (localMax < data[k]) {
                    localMax = data[k];
                }
            }
            maxCurrent = localMax;
            // build full size data : create an array of a size that is the duration in s of the measured interval
            spectrumDuration = offsetData[nbData];
            int dataSize = (int) spectrumDuration;
            float[] dataFullSpectrum = new float[dataSize];
            float previousValue = data[1];
            int timeOfLastSample = 0;
            // Linear interpolation between consecutive samples, up to the last one. E.g. 10 at t=0
            // and 20 at t=5 give slope 2 and cells 0..4 = 10, 12, 14, 16, 18. With equal timestamps
            // the slope divides by zero, but the inner loop is then empty, so no cell is written.
            for (int i = 2; i < nbData + 1; i++) {
                float currentValue = data[i];
                int currentTmStamp = (int) offsetData[i];
                float slope = (currentValue - previousValue) / (currentTmStamp - timeOfLastSample);
                for (int j = timeOfLastSample; j < currentTmStamp; j++) {
                    dataFullSpectrum[j] = previousValue + slope * (j - timeOfLastSample);
                }
                previousValue = currentValue;
                timeOfLastSample = currentTmStamp;
            }

            // build reSampled data, compute optimal vertical resolution
            if (localMax < 2) {
                maxCurrent = 2;
            } else if (localMax < 4) {
                maxCurrent = 4;
            } else if (localMax < 10) {
                maxCurrent = 10;
            } else if (localMax < 30) {
                maxCurrent = 30;
            } else if (localMax < 50) {
                maxCurrent = 50;
            } else if (localMax < 100) {
                maxCurrent = 100;
            } else if (localMax < 150) {
                maxCurrent = 150;
            } else {
                maxCurrent = 205;
            }
            // dataAreaHeight is 0 before the first onSizeChanged, so this factor is 0 until the
            // view is sized; onSizeChanged calls resampleData again.
            verticalScaleFactor = dataAreaHeight / maxCurrent;

            // create the resampled array and compute its values using x-axis max as it gives best graphic result
            // dataSize is the duration in s
            dataReSampled = new float[(1 + (int) dataAreaWidth)];
            // Seconds per pixel, e.g. 7200 s over 600 px gives 12, so column k reads second 12k.
            float horizontalScaleFactor = dataSize / dataAreaWidth;
            float position = 0;
            for (int k = 0; k < dataAreaWidth; k++) {
                dataReSampled[k] = dataFullSpectrum[((int) position)] * verticalScaleFactor;
                position += horizontalScaleFactor;
            }

            // Must run after verticalScaleFactor is set, because the line positions use it.
            setYAxisLineAndLabelsPositions(maxCurrent);
            computeHoursXIndexes();
        }
    }


    /**
     * Computes the x-positions and labels of the one-hour tick marks.
     */

    private void computeHoursXIndexes() {
        // reset
        for (int k = 0; k < hoursXIndexes.length; k++) {
            hoursXIndexes[k] = -1;
            hoursLabel[k] = "";
        }

        // Intervals shorter than an hour get no ticks.
        if (spectrumDuration < 3600) {
            return;
        }

        // compute scale in pixels/s
        float scale = dataAreaWidth / spectrumDuration;
        // Seconds from the start to the next full hour, e.g. a start at 10:20:00 gives 2400. A
        // start exactly on the hour gives 3600, so the tick goes at the following hour.
        int offSetToFirstHour = (int) (3600 - (offsetData[0] % 3600));
        int firstHourXPos = (int) (offSetToFirstHour * scale);  // position of the first full hour
        // Shows only the hour, with a literal ":00", in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:'00'");
        Date d = new Date((offsetData[0] + offSetToFirstHour) * 1000);
        hoursLabel[0] = sdf.format(d); // base hour
        hoursXIndexes[0] = firstHourXPos;
        // Ticks that fall past the data width or the nine slots keep -1 and no label.
        for (int k = 1; k < 1 + (int) (spectrumDuration / 3600) && k < hoursXIndexes.length; k++) { // starting with first hour past hourStart
            int xForK = (int) (firstHourXPos + k * 3600f * scale);
            if (xForK < dataAreaWidth) {
                hoursXIndexes[k] = xForK;
                Date d2 = new Date((offsetData[0] + offSetToFirstHour + k * 3600) * 1000);
                hoursLabel[k] = sdf.format(d2);
            }
        }

    }


    /**
     * Labeled lines are drawn at level = 0.0 , max/2 and max
     *
     * @param max max value in current slot
     */
    private void setYAxisLineAndLabelsPositions(float max) {
        bottomLabeledLine = dataAreaBottom;
        // Grid lines sit at 25, 50 and 75 % of the uncapped maximum. Only the top line and the
        // labels are capped at 200, so with the 205 scale the labels read 100 and 200 mA.
        unlabelledLine1 = dataAreaBottom - 0.25f * max * verticalScaleFactor;
        centralLabeledLine = dataAreaBottom - 0.5f * max * verticalScaleFactor;
        unlabelledLine2 = dataAreaBottom - 0.75f * max * verticalScaleFactor;
        max = max > 200 ? 200 : max;
        topLabeledLine = dataAreaBottom - max * verticalScaleFactor;
        centralLabel = String.format("%3.0f mA", max / 2);
        topLabel = String.format("%3.0f mA", max);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Do once and for all the calculations required to draw the diagram
        // These calculations are valid until the view is resized
        viewerWidth = w;
        viewerHeight = h;
        // The 11 % left margin leaves room for the y labels, which are drawn at x = 5.
        leftMargin = (float) Math.floor(viewerWidth * 0.11f);
        rightMargin = (float) Math.floor(viewerWidth * 0.03f);
        topMargin = (float) Math.floor(viewerHeight * 0.05f);
        bottomMargin = (float) Math.floor(viewerHeight * 0.05f);
        // The 2 px taken off leaves a 1 px border on each side. The result is clamped to 0 for
        // very small views.
        dataAreaWidth = viewerWidth - rightMargin - leftMargin - 2;
        dataAreaWidth = dataAreaWidth < 0 ? 0 : dataAreaWidth;
        dataAreaHeight = viewerHeight - topMargin - bottomMargin - 2;
        dataAreaHeight = dataAreaHeight < 0 ? 0 : dataAreaHeight;
        dataAreaBottom = topMargin + dataAreaHeight + 1;
        dataAreaTop = topMargin + 1;
        dataAreaLeft = leftMargin + 1;
        dataAreaRight = leftMargin + dataAreaWidth - 1;
        dataAreaHorizontalCenter = dataAreaLeft + (dataAreaRight - dataAreaLeft) / 2;
        dataAreaVerticalCenter = dataAreaTop + (dataAreaBottom - dataAreaTop) / 2;
        // The resampled values and tick positions depend on the size, so they are rebuilt here.
        resampleData();
    }


    /**
     * Draws the data area, the hour ticks, the axis and the touch marker.
     *
     * @param canvas on which to draw
     */
    @Override
    protected void onDraw(Canvas canvas) {
        setBackgroundColor(backGroundColor);
        // Only the background is drawn until setData has been called.
        if (data == null) return;

        float xPos = leftMargin;
        // backGround colors of measurement data area is grey, set up in constructor
        // draw datas area completely
        canvas.drawRect(leftMargin + 1, dataAreaTop + 1, dataAreaRight - 1, dataAreaBottom - 1, currBackgroundPaint);
        // Draw data lines
        if (dataReSampled != null) {
            // Column k is drawn at leftMargin + k; drawMarkerAndLabel relies on this mapping.
            for (int k = 0; k < dataAreaWidth; k++) {
                canvas.drawLine(xPos, dataAreaBottom, xPos, dataAreaBottom - dataReSampled[k], graduationPaint);
                xPos += 1;
            }
        }
        // draw hour ticks
        for (int i = 0; i < hoursXIndexes.length; i++) {
            long xPos2 = hoursXIndexes[i];
            if (xPos2 > -1) {
                // Tick positions are relative to the data area, hence the leftMargin offset.
                canvas.drawLine(leftMargin + xPos2, dataAreaBottom, leftMargin + xPos2, dataAreaTop, gridPaint);
            }
        }

        // draw area around data
        canvas.drawLine(leftMargin, dataAreaTop, dataAreaRight, dataAreaTop, borderPaint);
        canvas.drawLine(leftMargin, dataAreaBottom, dataAreaRight, dataAreaBottom, borderPaint);
        canvas.drawLine(leftMargin, dataAreaTop, leftMargin, dataAreaBottom, borderPaint);
        canvas.drawLine(dataAreaRight, dataAreaTop, dataAreaRight, dataAreaBottom, borderPaint);

        completeAxis(canvas);

        // show measurements when tactile option is used

        drawMarkerAndLabel(canvas);

    }


    /**
     * draw horizontal lines and labels
     * 0 is 0 ; two lines at intermediate positions are not labeled
     *
     * @param canvas the canvas to draw on
     */
    private void completeAxis(Canvas canvas) {
        // draw horizontal lines and labels
        canvas.drawLine(leftMargin, topLabeledLine, dataAreaRight, topLabeledLine, gridPaint);
        canvas.drawLine(leftMargin, unlabelledLine1, dataAreaRight, unlabelledLine1, gridPaint);
        canvas.drawLine(leftMargin, centralLabeledLine, dataAreaRight, centralLabeledLine, gridPaint);
        canvas.drawLine(leftMargin, unlabelledLine2, dataAreaRight, unlabelledLine2, gridPaint);
        // labels
        canvas.drawText("0 mA", 5f, bottomLabeledLine, graduationPaint);
        canvas.drawText(centralLabel, 5f, centralLabeledLine, graduationPaint);
        canvas.drawText(topLabel, 5f, topLabeledLine, graduationPaint);
        // write the time labels
        for (int i = 0; i < hoursXIndexes.length; i += 2) {
            long k = hoursXIndexes[i];
            if (k != -1) {
                String s = hoursLabel[i];
                canvas.drawText(s, leftMargin + k - textLabelHeight * 1 - 1, dataAreaBottom + textLabelHeight - 1, graduationPaint);
            }
        }
    }


    /**
     * Draws the marker lines and a label with the value and time at the marker position.
     *
     * @param canvas the canvas to draw on
     */
    private void drawMarkerAndLabel(Canvas canvas) {
        // -1 means no marker; onTouchEvent keeps markerX within [dataAreaLeft, dataAreaRight] or
        // sets it to -1.
        if (markerX > 0) {
            // dataAreaLeft - 1 equals leftMargin, so this is the pixel column index used in
            // onDraw.
            float labelXPos = markerX - (dataAreaLeft - 1);
            float labelYPos = dataAreaBottom - dataReSampled[(int) labelXPos];
            canvas.drawLine(markerX, dataAreaBottom, markerX, dataAreaTop, markerPaint);
            canvas.drawLine(dataAreaLeft, labelYPos, dataAreaRight, labelYPos, markerPaint);

            // Dividing by the scale turns pixels back into mA.
            String s1 = String.format("%5.2f mA", dataReSampled[(int) labelXPos] / verticalScaleFactor);
            // transform to real offset
            float offSetToStart = (labelXPos / dataAreaWidth) * spectrumDuration;
            Date d = new Date((offsetData[0] + (long) offSetToStart) * 1000);
            String s2 = timeFormat.format(d);
            float textXPos, textYPos;
            // position text so as to show the entire label
            if (labelYPos < dataAreaVerticalCenter) {
                textYPos = labelYPos + textLabelHeight * 2;
            } else {
                textYPos = labelYPos - textLabelHeight * 3;
            }
            if (markerX > dataAreaHorizontalCenter) {
                textXPos = markerX - textLabelHeight * 7;
            } else {
                textXPos = markerX + textLabelHeight * 2;
            }
            // The background box is 5 text heights wide and covers both text lines.
            RectF labelRect = new RectF(textXPos, textYPos - textLabelHeight * 1, textXPos + 5 * textLabelHeight, textYPos + textLabelHeight * 2);
            canvas.drawRoundRect(labelRect, 4, 4, labelBackGround);
            canvas.drawText(s1, textXPos, textYPos, labelColor);
            canvas.drawText(s2, textXPos, textYPos + textLabelHeight * 1, labelColor);
        }
    }


    /**
     * Reacts on the tactile input. Gets unique input event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE set the marker and UP clears it; other actions keep the last position
        // before the range check.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                markerX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                markerX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                markerX = -1;
        }
        if (markerX < dataAreaLeft || markerX > dataAreaRight) {
            markerX = -1;
        }
        invalidate();
        // Returning true keeps MOVE and UP events coming after DOWN.
        return true;
    }

}
