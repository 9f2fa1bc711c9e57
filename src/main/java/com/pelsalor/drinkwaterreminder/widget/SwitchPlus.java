package com.pelsalor.drinkwaterreminder.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.pelsalor.drinkwaterreminder.R;

public class SwitchPlus extends SwitchCompat {

    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Changes the color of the switch bar depending on it's status: on = green, off = grey
     *
     * @param isChecked Status of the Switch
     */
    private void changeColor(boolean isChecked) {
        // Below Jelly Bean the switch keeps its default colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int color = isChecked ? ContextCompat.getColor(getContext(), R.color.green)
                    : ContextCompat.getColor(getContext(), R.color.grey);
            try {
                // Multiplying by white leaves each thumb pixel as drawn; this only clears any
                // earlier tint.
                getThumbDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                // Multiplying tints the track while keeping its shading, so the result is never
                // lighter than the drawable's own pixels.
                getTrackDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                // Thumb or track drawable may not be set yet
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Runs on every call, even when the state is unchanged, so the tint always matches the
        // latest value.
        changeColor(checked);
    }
}
