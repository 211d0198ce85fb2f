/*
 * Plain View with only the inflation constructor, so a layout can declare it by class name; it
 * adds no drawing of its own.
 */
package net.belmetro.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The signal strength slot of a history row. Nothing sets a strength on it yet, so it only holds
 * its place in the row.
 */
public class SignalStrengthBar extends View {

    public SignalStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
