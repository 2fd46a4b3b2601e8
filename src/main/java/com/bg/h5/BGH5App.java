/*
 * Initializes ITXUnionSDK with this Application when the app process is created.
 */
package com.bg.h5;

import android.app.Application;

import com.prisara.union.ITXUnionSDK;

public class BGH5App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ITXUnionSDK.appInit(this);
    }
}
