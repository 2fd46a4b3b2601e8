/*
 * Plain flags, one for the float button and one per menu entry, each saying whether that spot
 * shows a red dot.
 */
package com.bg.sdk.floatwin;

/**
 * 红点状态：悬浮按钮及各菜单项是否显示红点
 */
public class BGRedPoint {
    public boolean floatWin;
    public boolean user;
    public boolean customer;
    public boolean game;
    public boolean find;
    public boolean gift_package;
    public boolean news;
    public boolean vip;
}
