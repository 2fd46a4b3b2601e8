/*
 * A TextView that always reports itself as focused, so focus-dependent behaviour such as marquee
 * scrolling runs without real focus.
 */
package com.bg.sdk.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BGTextView extends TextView {
    public BGTextView(Context context) {
        super(context);
    }

    public BGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BGTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
