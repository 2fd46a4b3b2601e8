/*
 * A ToggleButton that can draw a red dot in its top-right corner on top of its normal look;
 * showRed and hideRed switch the dot on or off and redraw the view.
 */
package com.bg.sdk.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class BGRedToggleButton extends ToggleButton {

    private boolean isRed = false;

    private Paint paint;

    public BGRedToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isRed) {
            paint.setColor(Color.RED);
            // E.g. a width of 100 px gives radius 15 and a circle centred at (85, 15), touching
            // the top and right edges.
            int radius = (int) (getWidth() * 0.15);
            paint.setAntiAlias(true);
            canvas.drawCircle(getWidth() - radius, radius, radius, paint);
        }
    }

    public void showRed() {
        isRed = true;
        invalidate();
    }

    public void hideRed() {
        isRed = false;
        invalidate();
    }
}
