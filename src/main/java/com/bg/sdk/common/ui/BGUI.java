/*
 * Base for login screens that build their view once, in the constructor, through createUI, and
 * then show or hide it with setVisible and setGone.
 */
package com.bg.sdk.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.bg.sdk.login.ui.BGLoginUIListener;

public abstract class BGUI {

    private View view;
    protected BGLoginUIListener uiListener;
    protected Context context;

    public BGUI(Context context, BGLoginUIListener uiListener) {
        this.uiListener = uiListener;
        this.context = context;
        // context and uiListener are assigned first so createUI can use them. Subclass fields are
        // not yet initialised when createUI runs.
        this.view = createUI();
    }

    public View getView() {
        return view;
    }

    protected abstract View createUI();

    protected void toast(String msg) {
        Toast.makeText(context, msg , Toast.LENGTH_LONG ).show();
    }

    public void setGone() {
        this.view.setVisibility(View.GONE);
    }

    public void setVisible() {
        this.view.setVisibility(View.VISIBLE);
    }

    public void onDestroy() {

    }
}
