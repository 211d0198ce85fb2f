/*
 * Plots a rolling history of speed samples as horizontal bars, newest at the top, with speed and
 * signal readouts in the centre. addSample appends each speed and signal level to parallel lists
 * capped at maxCount, recomputes the bar scale from the window maximum or a forced network
 * maximum, and invalidates. onDraw scales the bars against maxSpeed and labels the axes. When
 * samples exceed the forced maximum it draws a red marker where that maximum falls, and it shows
 * the centre text only while appRunning is set. rowHeight splits the height below topMargin into
 * maxCount rows.
 */
package net.belmetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import net.belmetro.app.R;

public class WifiSpeedTestView extends View {

    public Paint barPaint = new Paint();
    public Paint warnPaint = new Paint();
    public Paint axisPaint = new Paint();
    public Paint maxLinePaint = new Paint();
    public Paint centerPaint = new Paint();
    public Paint maxLabelPaint = new Paint();
    public Paint labelPaint = new Paint();
    public RectF testRect = new RectF();

    /**
     * Holds the latest signal level; the centre text shows 0 as N/A.
     */
    private int signalLevel;

    private long lastSpeed;

    public int padding = 0;
    public int topMargin = 75;

    public float density = 1;

    private String statusText = "";

    private ArrayList<Integer> signalLevels = new ArrayList<Integer>();
    private ArrayList<Long> speedSamples = new ArrayList<Long>();

    private int maxCount = 100;
    private long maxSpeed = 0;
    private long highestSpeed = 0;
    /**
     * Sets a scale floor through setSpeedMaxForced; 0 means no floor and shows as N/A.
     */
    private long forcedMaxSpeed = 0;

    public int viewWidth = 0;
    public int viewHeight = 0;
    public float rowHeight = 0;

    public boolean appRunning = false;

    /**
     * speed must not be null, because it is unboxed into lastSpeed.
     */
    public void addSample(Long speed, int strength) {

        // Only the newest sample feeds the centre speed and quality text; the lists hold the
        // history.
        lastSpeed = speed;

        this.signalLevel = strength;

        speedSamples.add(speed);
        signalLevels.add(strength);

        // Both lists drop their oldest entry together, so each speed stays aligned with its signal
        // level; only one item goes per call, so a smaller maxCount set later trims one sample per
        // call.
        if (speedSamples.size() > maxCount) {
            speedSamples.remove(0);
            signalLevels.remove(0);
        }

        // calc Max
        maxSpeed = Collections.max(speedSamples);

        // The list always holds the sample just added, so the max above never sees an empty list;
        // highestSpeed keeps this unforced peak because maxSpeed may be raised next.
        highestSpeed = maxSpeed;

        // With forcedMaxSpeed 5000 and a peak of 3000, bars are scaled to 5000 and the marker is
        // skipped; with a peak of 12500 they scale to 12500.
        if (maxSpeed < forcedMaxSpeed) {
            maxSpeed = forcedMaxSpeed; // override max speed
        }

        invalidate();

    }

    public WifiSpeedTestView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setFocusable(true);

        viewWidth = this.getWidth();
        viewHeight = this.getHeight();


        updateRowHeight();

    }

    public int measureTextHeight(String text, Paint textPaint) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // Bounds are measured from the baseline, so this adds the descent below it to the full
        // glyph height.
        return rect.bottom + rect.height();
    }

    public void updateRowHeight() {
        // All operands are ints, so the division truncates before widening: height 1000, margin 75
        // and padding 0 give 925 / 100 = 9, not 9.25. maxCount must be non-zero, and the padding
        // used is whatever onDraw last set.
        rowHeight = (viewHeight - (padding + topMargin)) / maxCount;
    }

    public int getSpeedValuesMaxCount() {

        return maxCount;

    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        updateRowHeight();

    }

    protected void onDraw(Canvas canvas) {

        double fontSize = (int)(getResources().getDimensionPixelSize(R.dimen.myFontSize) * density);

        // A font size of 40 gives padding 4; very small fonts still get 1.
        padding = (int) Math.round(0.1 * fontSize);

        if (padding <= 0 ) {
            padding = 1;
        }

        barPaint.setColor(0xff42c862);
        barPaint.setStrokeWidth(1);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeCap(Paint.Cap.ROUND);

        warnPaint.setColor(0xFFD84800);
        warnPaint.setStrokeWidth(1);
        warnPaint.setAntiAlias(true);
        warnPaint.setStyle(Paint.Style.FILL);
        warnPaint.setStrokeCap(Paint.Cap.ROUND);


        maxLinePaint.setColor(0xFFEB0000);
        maxLinePaint.setStrokeWidth(2);
        maxLinePaint.setAntiAlias(true);
        maxLinePaint.setStyle(Paint.Style.FILL);
        maxLinePaint.setStrokeCap(Paint.Cap.ROUND);

        axisPaint.setColor(0xff00b052);
        axisPaint.setStrokeWidth(2);
        axisPaint.setAntiAlias(true);
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStrokeCap(Paint.Cap.ROUND);

        /** Middle of screen **/
        centerPaint.setColor(0xDDFFFFFF);
        centerPaint.setAntiAlias(true);
        centerPaint.setTextSize( Math.round( 1.5 * fontSize) );
        centerPaint.setTextAlign(Paint.Align.CENTER);


        maxLabelPaint.setColor(0xFFEB0000);
        maxLabelPaint.setAntiAlias(true);
        maxLabelPaint.setTextSize( Math.round(1 *  fontSize) );
        maxLabelPaint.setTextAlign(Paint.Align.LEFT);

        labelPaint.setColor(0xff00b052);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize( Math.round(1 *  fontSize) );
        // Set back to LEFT on each frame because the right axis label below switches this paint to
        // RIGHT.
        labelPaint.setTextAlign(Paint.Align.LEFT);

        canvas.drawRGB(0,0,0);

        int barWidth = 0;

        int benchWidth = viewWidth - padding*2;

        int sampleCount = 0;
        int scaleX = 0;
        int index = 0;

        // draw bars
        if (maxSpeed > 0) {
            // Bars are drawn only when maxSpeed is positive, which keeps the division below
            // defined.
            sampleCount = speedSamples.size();
            for (Long testSpeed : speedSamples) {

                // Negative samples draw nothing but still advance index, so later rows keep their
                // places.
                if (testSpeed >= 0) {

                    // Rows count up from the newest: with 3 samples the oldest gets row 3 and the
                    // newest row 1, so row 0 just under topMargin stays empty.
                    scaleX = (sampleCount - index);

                    // Width is proportional to maxSpeed, so a sample at half of it fills half of
                    // benchWidth; the bottom edge stops one pixel short to leave a gap between
                    // rows.
                    barWidth = (int) (benchWidth * ((float)testSpeed / (float)maxSpeed));

                    canvas.drawRect(
                            padding,
                            topMargin + (rowHeight * scaleX),
                            padding + barWidth,
                            topMargin + (rowHeight * (scaleX+1)) - 1,
                            barPaint);
                }

                index = index + 1;

            }
        }

        if (speedSamples.size() > 0) {

            int strokeHeight = measureTextHeight("1", labelPaint);
            int offsetSize = (int)(strokeHeight * 0.8f);

            /** Left: axis y **/
            canvas.drawLine(padding, padding, padding, viewHeight - padding, axisPaint);

            // The left axis label is always 0.0; speeds convert by /1000*8, so 12500 is shown as
            // 100.0 Mbps.
            this.statusText = (String.format(
                    "%.1f Mbps",
                    (float) 0 / 1000 * 8
            ));

            canvas.drawText(statusText, padding + offsetSize, padding + strokeHeight * 1.5f, labelPaint);

            /** Right: axis y **/
            canvas.drawLine(padding + benchWidth, padding, padding + benchWidth, viewHeight - padding, axisPaint);

            labelPaint.setTextAlign(Paint.Align.RIGHT);

            this.statusText = (String.format(
                    "%.1f Mbps",
                    (float) maxSpeed / 1000 * 8
            ));

            canvas.drawText(statusText, padding + benchWidth - offsetSize, padding + strokeHeight * 1.5f, labelPaint);

        }

        /**-  MAX SPEED RELATED **/

        if (highestSpeed > forcedMaxSpeed && speedSamples.size() > 0) {

            // The forced value falls inside the bars only when the peak beats it; the marker then
            // sits at benchWidth × forced / peak.
            int strokeHeight = measureTextHeight("1", maxLabelPaint);
            int offsetSize = 0;
            scaleX = (int)(benchWidth * ( (float)forcedMaxSpeed / (float)highestSpeed));

            // keep the label on the side with more room
            if ( ( (float)forcedMaxSpeed / (float)highestSpeed) > 0.5f) {
                // Example: forced 5000 and peak 12500 give a ratio of 0.4, so the label sits 1.3
                // text heights right of the line and is left-aligned; above 0.5 it moves to the
                // left and is right-aligned.
                offsetSize = (int)(-strokeHeight * 1.3f);
                maxLabelPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                offsetSize = (int)(strokeHeight * 1.3f);
                maxLabelPaint.setTextAlign(Paint.Align.LEFT);
            }

            canvas.drawLine(padding + scaleX, topMargin, padding + scaleX, viewHeight - padding, maxLinePaint);


            this.statusText = (String.format(
                    "Network max %.1f Mbps",
                    (float) forcedMaxSpeed / 1000 * 8
            ));

            canvas.drawText(statusText, (scaleX + offsetSize),  (viewHeight - padding - strokeHeight), maxLabelPaint);

        }

        /** Draw link speed and quality */


            int strokeHeight = measureTextHeight("1", centerPaint);

            // The centre readouts appear only while appRunning is set, as three lines two text
            // heights apart around the vertical middle.
            if (appRunning) {

                // A last speed of zero or less shows N/A instead of a number.
                if (lastSpeed > 0) {
                    this.statusText = (String.format(
                            getResources().getString(R.string.wifispeedtest_speed) + " %.1f Mbps",
                            (float) lastSpeed / 1000 * 8
                    ));
                } else {
                    this.statusText = (
                            getResources().getString(R.string.wifispeedtest_speed) +
                            " N/A Mbps"
                    );
                }
                canvas.drawText(statusText, (float)(viewWidth*0.5) ,  (float)(viewHeight*0.5 - (strokeHeight*2.0f)), centerPaint);

                if (forcedMaxSpeed > 0) {
                    this.statusText = (String.format(
                            "(max %.1f Mbps)",
                            (float) forcedMaxSpeed / 1000 * 8
                    ));
                } else {
                    this.statusText = "(max N/A Mbps)";
                }
                canvas.drawText(statusText, (float)(viewWidth*0.5) ,  (float)(viewHeight*0.5), centerPaint);

                if (signalLevel != 0) {
                    this.statusText = (String.format(
                            getResources().getString(R.string.wifispeedtest_quality) + ": %d dbm",
                            signalLevel
                    ));
                } else {
                    this.statusText = (
                            getResources().getString(R.string.wifispeedtest_quality) +
                                    ": N/A dbm"
                    );
                }
                canvas.drawText(statusText, (float)(viewWidth*0.5) ,  (float)(viewHeight*0.5 + (strokeHeight*2.0f)), centerPaint);
            }



    }

    public void setSpeedMaxForced(long speedVal) {

        forcedMaxSpeed = speedVal;

    }

    public void setAppRunning(boolean running) {
        appRunning = running;
    }

    public void setSpeedValuesMaxCount(int countVal) {

        // The new count takes effect on trimming at the next addSample, but rowHeight keeps the
        // old count until updateRowHeight or a size change.
        maxCount = countVal;

    }
}
