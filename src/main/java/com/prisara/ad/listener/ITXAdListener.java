package com.prisara.ad.listener;

/**
 * Ad events: 100001 show, 100002 close, 100003 click, 100004 load or render fail (msg), 100005 play start,
 * 100006 video complete, 100007 reward.
 */
public interface ITXAdListener {
    /**
     * type is one of the codes listed above; msg carries the reason for 100004.
     */
    void onAdEvent(int type, String msg);
}
