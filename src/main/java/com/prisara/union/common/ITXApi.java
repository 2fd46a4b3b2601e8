/*
 * Supplies empty default implementations of every channel hook: lifecycle events, init, login,
 * pay, exit and the report methods. A concrete channel extends it and overrides only what it
 * needs. The single exception is the deprecated onWindowFocusChanged, which forwards to the active
 * channel through ITXChannelManager.
 */
package com.prisara.union.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bg.sdk.pay.BGOrderInfo;
import com.prisara.union.entity.ITXDataEntity;
import com.prisara.union.entity.ITXLoginEntity;
import com.prisara.union.entity.ITXOrderEntity;
import com.prisara.union.listener.ITXExitGameListener;
import com.prisara.union.listener.ITXInitListener;
import com.prisara.union.listener.ITXLoginListener;

/**
 * 渠道接口的默认空实现，供渠道按需覆盖
 */
public abstract class ITXApi
{
    /**
     * 渠道信息
     */
    public String channelInfo = "";

    /**
     * Deprecated and empty; calling it has no effect on any channel.
     */
    @Deprecated
    public void onRequestPermissionsResult(Activity mainActivity, int requestCode, String[] permissions, int[] grantResults)
    {

    }

    public void onStart()
    {

    }

    public void onRestart()
    {

    }

    public void onResume()
    {

    }

    public void onPause()
    {

    }

    public void onStop()
    {

    }

    @Deprecated
    public void onWindowFocusChanged(Activity mainActivity, boolean hasFocus)
    {
        // This deprecated form forwards to the active channel's overload without the Activity.
        ITXChannelManager.getInstance().Channel().onWindowFocusChanged(hasFocus);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {

    }

    public void onDestroy()
    {

    }

    public void onNewIntent(Intent intent)
    {

    }

    /**
     * Called with the Application before mainInit; a channel that reads configuration here makes
     * it available to later calls.
     */
    public void appInit(Application application)
    {

    }

    public void onCreate(Bundle savedInstanceState)
    {

    }

    public void onConfigurationChanged(Configuration newConfig)
    {

    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * The default never calls initListener, so a caller waiting on it gets no callback unless a
     * subclass overrides this.
     */
    public void mainInit(Activity mainActivity, int orientation, ITXInitListener initListener)
    {

    }

    /**
     * The default never notifies loginListener of success or failure.
     */
    public void login(ITXLoginListener loginListener)
    {

    }

    public void pay(ITXOrderEntity payParams)
    {

    }

    /**
     * The default never calls exitGameListener, so an exit flow relying on it stalls unless
     * overridden.
     */
    public void exit(ITXExitGameListener exitGameListener)
    {

    }

    public void chReportRoleCreate(ITXDataEntity dataEntity)
    {

    }

    public void chReportRoleLevelUp(ITXDataEntity dataEntity)
    {

    }

    public void chReportReg(ITXLoginEntity loginEntity)
    {

    }

    public void chReportActive()
    {

    }

    public void chReportPay(BGOrderInfo orderInfo)
    {

    }

    public void chReportLogin(ITXLoginEntity loginEntity)
    {

    }

    public void secondaryStay()
    {

    }

    public void sevenStay()
    {

    }

    public void loginOut()
    {

    }

    /**
     * Empty here; subclasses add their own role-data reporting.
     */
    public void reportData(ITXDataEntity data)
    {

    }

    public void extraEvent()
    {

    }

    public void quickDebug()
    {

    }
}
