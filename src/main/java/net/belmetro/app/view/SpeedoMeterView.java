/*
 * Draws a needle over a dial image for an "up" or "down" reading. setType picks the dial drawable
 * and the needle colour, setValue stores the reading, and requestRedraw invalidates no more often
 * than about every 25 ms. onDraw maps value / 8 through angleForValue onto a piecewise scale of
 * eight thresholds, erases the dial beyond the needle and paints a four-point needle. Width,
 * height and minSide are refreshed by onSizeChanged.
 */
package net.belmetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.belmetro.app.R;

public class SpeedoMeterView extends AppCompatImageView {

    private long lastDrawTime = 0;
    private long currentTime = 0;
    
    private int width = 0;
    private int height = 0;
    private int minSide = 0;

    private Paint clearPaint = new Paint();

    float angle = 0;
    float sweep = 215;
    float startAngle = 162.5f;

    RectF needleRect = new RectF();
    Path needlePath = new Path();

    /**
     * The seven bands between the eight thresholds share the 215° sweep, about 30.71° each.
     */
    float step = sweep / 7;
    final float[] thresholds = {0, 2000, 5000, 10000, 25000, 50000, 100000, 300000};

    public Paint needlePaint = new Paint();

    int value = -1;
    String type = "";

    /**
     * Adds a full step for each threshold the value exceeds, then a linear fraction of a step
     * inside the band where it first stops exceeding one. It then removes the step earned by
     * passing threshold 0, clamps to 0..sweep and offsets by startAngle. Example: 3500 passes 0
     * and 2000, then adds (3500−2000)/3000 = 0.5 step at 5000; 2.5 − 1 = 1.5 steps ≈ 46.07°,
     * returned as about 208.57°.
     */
    public float angleForValue(int testValue) {

        float aStep = 0;
        boolean higherThanCurrent = false;

        for (int i=0;i<thresholds.length;i++) {

            if (testValue > thresholds[i]) {
                aStep += step;
            } else if (i > 0 && !higherThanCurrent) {
                // Equal neighbouring thresholds would divide by zero, so the fraction is skipped
                // for them.
                if (thresholds[i] > thresholds[i-1]) {
                    aStep += (testValue - thresholds[i-1]) / (thresholds[i] - thresholds[i-1]) * step;
                }
                higherThanCurrent = true;
            }
        }

        aStep -= step;

        // A value of 0 or less ends at or below −step and clamps to startAngle; anything above
        // 300000 passes all eight thresholds, giving seven steps, exactly the sweep.
        if (aStep < 0) {
            aStep = 0;
        } else if (aStep > sweep) {
            aStep = sweep;
        }

        aStep = aStep + startAngle;

        return aStep;
    }

    public void requestRedraw() {
        currentTime = System.currentTimeMillis();
        // Calls 25 ms or less after the last accepted one do not invalidate, so a newly set value
        // may appear only on a later call.
        if (currentTime - lastDrawTime > 25) {
            lastDrawTime = currentTime;
            invalidate();
        }
    }

    public void drawNeedle(Canvas canvas, int centerX, int centerY, int needleRadius) {

        int x[] = new int[10];
        int y[] = new int[10];

        needlePath.reset();

        float dx2 = needleRadius * 0.12f;
        float dy2 = needleRadius * 0.12f;

        // Base points sit 5% of the radius from the centre at angle+230° and angle−230° (the same
        // as angle+130°), that is 50° either side of the direction opposite the tip.
        x[0] = (int)Math.round((centerX + Math.cos( Math.toRadians(angle + 230) ) * needleRadius * 0.05f));
        y[0] = (int)Math.round((centerY + Math.sin( Math.toRadians(angle + 230) ) * needleRadius * 0.05f));
        x[1] = (int)Math.round((centerX + Math.cos( Math.toRadians(angle - 230) ) * needleRadius * 0.05f));
        y[1] = (int)Math.round((centerY + Math.sin( Math.toRadians(angle - 230) ) * needleRadius * 0.05f));

        // Tip points lie at 95% of the radius, 0.3° either side of the needle angle, giving a
        // narrow point; the fill style closes the open path when drawn.
        x[2] = (int)Math.round((centerX + Math.cos( Math.toRadians(angle + 0.3f) ) * needleRadius * 0.95) );
        y[2] = (int)Math.round((centerY + Math.sin( Math.toRadians(angle + 0.3f) ) * needleRadius * 0.95) );
        x[3] = (int)Math.round((centerX + Math.cos( Math.toRadians(angle - 0.3f) ) * needleRadius * 0.95) );
        y[3] = (int)Math.round((centerY + Math.sin( Math.toRadians(angle - 0.3f) ) * needleRadius * 0.95) );

        needlePath.moveTo(x[0], y[0]);
        needlePath.lineTo(x[1], y[1]);
        needlePath.lineTo(x[2], y[2]);
        needlePath.lineTo(x[3], y[3]);

        needleRect = new RectF(centerX - dx2, centerY - dy2, centerX + dx2, centerY + dy2);

        canvas.drawPath(needlePath, needlePaint);
    }
    
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (value >= 0) {
            // The reading is divided by 8 with integer division first, so the thresholds apply to
            // value / 8.
            angle = angleForValue(value / 8);

            if (type.equals("down") || type.equals("up")) {

                // The CLEAR paint erases a wedge of the dial from just past the needle to 10°
                // beyond the sweep end, inside a width×width square; with the needle at 208.57°
                // the wedge spans about 178.93°.
                canvas.drawArc(0, 0, width, width, angle + 1.4f, sweep - (angle - startAngle) + 10, true, clearPaint);

                // The needle pivots at 68% of the height, with a radius of 53% of the shorter
                // side.
                drawNeedle(canvas, width / 2, (int)(0.68f * height), (int)(0.53f * minSide));

            } else {

                canvas.drawRect(0,0, width, height, clearPaint);

            }

        } else {

            // A negative value, including the initial −1, clears the whole view.
            canvas.drawRect(0,0, width, height, clearPaint);

        }

    }

    public SpeedoMeterView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initPaints();

    }

    private void initPaints() {


        width = this.getWidth();

        height = this.getHeight();

        // minSide is the shorter side; at construction both sizes are the pre-layout values until
        // onSizeChanged replaces them.
        minSide = width;

        if (minSide > height) minSide = height;


        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorDown));

        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setDither(false);
        needlePaint.setStrokeWidth(1);
        needlePaint.setAntiAlias(true);


    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        minSide = width;

        if (minSide > height) minSide = height;


    }

    public void setType(String strType) {
        // The drawable is reloaded only when the type changes, while the needle colour is set on
        // every call. strType must not be null; any other string keeps the old image and colour
        // but makes onDraw clear the view.
        if (!type.equals(strType)) {
            if (strType.equals("down")) {
                setImageResource(R.drawable.ic_cifernik_down);
            }
            if (strType.equals("up")) {
                setImageResource(R.drawable.ic_cifernik_up);
            }

        }


        if (strType.equals("down")) {

            needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorDown));

        } else if (strType.equals("up")) {

            needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorUp));
        }

        type = strType;
    }

    public void setValue(int speedoMeterInt) {

        // Nothing is redrawn here; requestRedraw or invalidate must follow for the value to show.
        value = speedoMeterInt;

    }

}
