/*
 * Sets the owner view's image to its package-visible bitmap field each time it runs.
 */
package com.bg.sdk.floatwin;

//在主线程更新icon
class TurntableIconRedraw implements Runnable {
    BGMiniGameTurntableFloatView owner;

    TurntableIconRedraw(BGMiniGameTurntableFloatView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.setImageBitmap(owner.bitmap);
    }
}
