/*
 * Sets up a view for a signal list panel. The setters store the frequency mode, the orientation,
 * the note-blocking flag and the list, and onDraw reads the list and the flag on each frame.
 * onDraw sizes every paint from the font dimension times scale, fills the background with the
 * dialog colour and adjusts the label size when the list is empty. onSizeChanged keeps canvasWidth
 * and canvasHeight current for the getters.
 */
package net.belmetro.app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.belmetro.app.R;
import net.belmetro.app.core.WifiInfo2;

public class SignalListView extends View {

    public Paint textPaint = new Paint();

    public Paint gridPaint = new Paint();
    public Paint labelPaint = new Paint();

    public int textSize = 10;
    public int padding = 35;

    public float scale = 1;

    public Paint fillPaint = new Paint();

    public Path path1 = new Path();
    public Path path2 = new Path();

    public int selectedIndex = 0;
    public int highlightIndex = 0;
    public int hoverIndex = 0;
    
    public float lineWidth = 0;

    public int freqMode = 24;
    public int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    public int canvasWidth = 0;
    public int canvasHeight = 0;

    Path arcShapePath = new Path();
    RectF ovalRect = new RectF();
    RectF bgRect = new RectF();
    public boolean blockNote = false;
    public ArrayList<WifiInfo2> signalList = new ArrayList<WifiInfo2>();

    public Context context;

    public SignalListView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        setFocusable(true);

        // The view has no size before layout, so these start at the pre-layout values and are
        // replaced once onSizeChanged runs.
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();

        textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

    }

    public void setFreqMode(int mode) {

        freqMode = mode;

    }

    public void setBlockNote(boolean state) {

        blockNote = state;

    }

    public void setScreenOrientation(int orientationVal){

        screenOrientation = orientationVal;

    }

    public void setSignalList(ArrayList<WifiInfo2> inSignalList) {

        // The caller's list is kept by reference, so later changes to it show up on the next draw
        // without another call.
        signalList = inSignalList;

    }

    protected void onDraw(Canvas canvas) {

        // Every size below comes from this value: a 40 px dimension with scale 1 gives padding 12,
        // text paints at 30 px and labels at 36 px.
        int fontSize = (int)(getResources().getDimensionPixelSize(R.dimen.myFontSize) * scale);

        padding = (int)Math.round(0.3 * fontSize);

        // Height follows width, so a 500 px wide view gets 60.
        int graphHeight = Math.round(getWidth() * 0.12f);

        textPaint.setColor(Color.GRAY);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize( Math.round( (0.75 * fontSize)) );

        gridPaint.setColor(0x44888888);
        gridPaint.setStrokeWidth(3);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.ROUND);


        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize( Math.round( (0.9 * fontSize)) );
        labelPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint.setColor(0xffaaaaaa);
        fillPaint.setStrokeWidth(2);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        fillPaint.setTextSize( Math.round( (0.75 * fontSize)) );

        canvas.drawColor(ContextCompat.getColor(context, R.color.colorDialogBg));

        // This branch runs only for a non-null list with no items while notes are not blocked; a
        // null list skips it.
        if (signalList != null && signalList.size() == 0 && !blockNote) {

            labelPaint.setTextSize( Math.round( (1.6 * fontSize)) );

            labelPaint.setTextSize( Math.round( (1.1 * fontSize)) );

        }

        // The label size goes back to 0.9 × fontSize, so every frame ends with the same label
        // paint size whichever branch ran.
        labelPaint.setTextSize( Math.round( (0.9 * fontSize)) );

    }


    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // These values feed getCanvasWidth and getCanvasHeight; before the first size change the
        // getters return what the constructor read.
        canvasWidth = w;
        canvasHeight = h;

    }

    public int getCanvasHeight() {

        return canvasHeight;

    }

    public int getCanvasWidth() {

        return canvasWidth;

    }

}
