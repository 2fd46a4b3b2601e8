/*
 * Routes ad requests to a channel class looked up by reflection at run time. Each static show
 * helper loads the listener interface by name, wraps the caller's BGSDKListener in a dynamic proxy
 * of it, and passes a method name to an instance show overload. That overload finds the method on
 * the channel class and invokes it on the object returned by ITXAdChannelManager. Events the
 * channel sends through the proxy are logged and forwarded as a map of type and msg. A failed
 * invoke is also reported to the listener as event 100004.
 */
package com.prisara.ad.channel.util;

import android.app.Activity;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.prisara.ad.common.ITXAdChannelManager;
import com.prisara.ad.listener.ITXAdListener;
import com.prisara.union.common.ITXLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class BGAdProxy {
    static BGAdProxy instance;
    /**
     * Stays null when the channel class cannot be loaded; both show overloads then return without
     * doing anything.
     */
    private Class<?> channelClass;

    public static BGAdProxy getInstance() {
        if (instance == null) {
            synchronized (BGAdProxy.class) {
                if (instance == null) {
                    instance = new BGAdProxy();
                }
                // A failed lookup is only printed and leaves channelClass null, which turns every
                // later show into a no-op.
                try {
                    instance.channelClass = Class.forName("com.prisara.ad.channel.ITXAd3rdChannel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return instance;
    }

    public static void showBanner() {
        showBanner(-1);
    }

    public static void showBanner(int gravity) {
        try {
            Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
            if (listenerClz == null) {
                return;
            }
            // Banners pass a null listener, so their events are only logged and never forwarded.
            Object adListener = BGAdProxy.getCommonListener(null);
            // -1 means no gravity and selects doChBanner; any other value, such as
            // RelativeLayout.ALIGN_PARENT_TOP, goes to doBanner as an extra int argument.
            if (gravity == -1) {
                BGAdProxy.getInstance().show("doChBanner", BGSession.getMainActivity(), listenerClz, adListener);
            } else {
                BGAdProxy.getInstance().show("doBanner", BGSession.getMainActivity(), gravity, listenerClz, adListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showInter(BGSDKListener bgsdkListener) {
        try {
            Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
            if (listenerClz == null) {
                return;
            }
            // The caller's listener receives each event the channel reports, always with a null
            // code.
            Object adListener = BGAdProxy.getCommonListener(bgsdkListener);
            BGAdProxy.getInstance().show("doChInterFull", BGSession.getMainActivity(), listenerClz, adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showReward(BGSDKListener bgsdkListener) {
        try {
            Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
            if (listenerClz == null) {
                return;
            }
            Object adListener = BGAdProxy.getCommonListener(bgsdkListener);
            BGAdProxy.getInstance().show("doChReward", BGSession.getMainActivity(), listenerClz, adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showTemplate(int type, BGSDKListener bgsdkListener) {
        try {
            Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
            if (listenerClz == null) {
                return;
            }
            Object adListener = BGAdProxy.getCommonListener(bgsdkListener);
            // type selects the template and travels as the int argument of doTemplate.
            BGAdProxy.getInstance().show("doTemplate", BGSession.getMainActivity(), type, listenerClz, adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showTemplateTop(int type, BGSDKListener bgsdkListener) {
        try {
            Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
            if (listenerClz == null) {
                return;
            }
            Object adListener = BGAdProxy.getCommonListener(bgsdkListener);
            BGAdProxy.getInstance().show("doTemplateTop", BGSession.getMainActivity(), type, listenerClz, adListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up method(Activity, listener interface), so the channel must declare a public method
     * with exactly that signature. The target is whatever ITXAdChannelManager currently holds as
     * its channel.
     */
    public void show(String method, Activity act, Class<?> listenerClz, Object listener) {
        if (channelClass == null) {
            return;
        }
        try {
            Method m = channelClass.getMethod(method, Activity.class, listenerClz);
            m.invoke(ITXAdChannelManager.getInstance().Channel(), act, listener);
        } catch (Exception e) {
            e.printStackTrace();
            ((ITXAdListener) listener).onAdEvent(100004, e.toString());
        }
    }

    /**
     * Each call on the proxy is handled alike: the first argument is read as the int event type
     * and the second as the message. For example, onAdEvent(100003, "x") logs the click label with
     * ", x" and calls listener.onFinish with {type=100003, msg="x"} and a null code.
     */
    private static Object getCommonListener(BGSDKListener listener) throws Exception {
        Class<?> listenerClz = Class.forName("com.prisara.ad.listener.ITXAdListener");
        return Proxy.newProxyInstance(
                listenerClz.getClassLoader(),
                new Class[]{listenerClz},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        int type = (int) args[0];
                        String msg = (String) args[1];

                        log(type, msg);

                        if (listener != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("type", type);
                            map.put("msg", msg);
                            listener.onFinish(map, null);
                        }
                        return null;
                    }
                });
    }

    /**
     * Same as the other overload, but looks up method(Activity, int, listener interface) and
     * passes location as the int; it carries either a banner gravity or a template type.
     */
    public void show(String method, Activity act, int location, Class<?> listenerClz, Object listener) {
        if (channelClass == null) {
            return;
        }
        try {
            Method m = channelClass.getMethod(method, Activity.class, int.class, listenerClz);
            m.invoke(ITXAdChannelManager.getInstance().Channel(), act, location, listener);
        } catch (Exception e) {
            e.printStackTrace();
            ((ITXAdListener) listener).onAdEvent(100004, e.toString());
        }
    }


    /**
     * Writes one labelled line through ITXLog.e. The labels are: 100001 shown, 100002 closed,
     * 100003 clicked, 100004 load failed, 100005 playback started, 100006 playback finished,
     * 100007 reward granted. Any other type gets no label, only the separator and message.
     */
    private static void log(int type, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("类型：");
        switch (type) {
            case 100003:
                sb.append("点击");
                break;
            case 100002:
                sb.append("关闭");
                break;
            case 100001:
                sb.append("展示");
                break;
            case 100004:
                sb.append("加载失败");
                break;
            case 100005:
                sb.append("开始播放");
                break;
            case 100006:
                sb.append("播放完毕");
                break;
            case 100007:
                sb.append("发放奖励");
                break;
            default:
                break;
        }
        sb.append(", ");
        sb.append(msg);
        ITXLog.e(sb.toString());
    }
}
