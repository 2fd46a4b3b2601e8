/*
 * Holds login-screen animation helpers: two view animations that run at once on a View, and two
 * lookups that pick an entry or exit Animation resource from the screen being shown and the one
 * shown before it. The type constants are the keys both lookups compare against. Resources are
 * resolved by name through BGUIHelper.animID and loaded with BGSession's application context, so
 * that context must be set before either lookup is called.
 */
package com.bg.sdk.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bg.sdk.common.helper.BGUIHelper;

/**
 * 动画效果
 */
public class BGAnimationUtils {

    /**
     * Left at the default 0, so a type of 0 selects the agreement branch in both lookups; these
     * constants are public and not final, so reassigning one changes which branch each lookup
     * takes.
     */
    public static int ANIMATION_LOGIN_AGREEMENT;
    public static int ANIMATION_LOGIN_FORGET_PASSWORD = 1;
    public static int ANIMATION_LOGIN_PHONE = 2;
    public static int ANIMATION_LOGIN_USER = 3;
    public static int ANIMATION_LOGIN_QUICK = 4;

    /**
     * 透明动画
     */
    public static void fadeOut(final View view, int time) {
        // Fades alpha to 0 over time milliseconds; the view is set to GONE only when the animation
        // ends, so it keeps its layout space during the fade.
        view.animate().alpha(0).setDuration(time).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 横向动画
     */
    public static void translation(final View view, int time) {

        // Slides the view from offset 0 to the offset that centres it in the root view, e.g. root
        // width 1080, view width 480 and x 100 give (1080-480)/2 - 100 = 200; the widths are 0
        // before layout, so this needs a laid-out view.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", 0,
                (view.getRootView().getWidth() - view.getWidth()) / 2 - view.getX()); // 屏幕中心位置 -
        // view距离最左侧距离

        anim.setDuration(time);
        anim.start();

    }


    /**
     * Picks the show animation for the screen type being entered; last_login_type only matters for
     * the quick and user types, and a quick type whose previous type is neither user nor phone, or
     * any unknown type, returns null, so callers must handle null.
     */
    public static Animation loadLoginEntryAnimation(int type, int last_login_type) {

        if (type == ANIMATION_LOGIN_AGREEMENT) {
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_right2left"));
        } else if (type == ANIMATION_LOGIN_FORGET_PASSWORD) {
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_right2left"));
        } else if (type == ANIMATION_LOGIN_PHONE) {
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_left2right"));
        } else if (type == ANIMATION_LOGIN_QUICK) {
            if (last_login_type == ANIMATION_LOGIN_USER) {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_left2right"));
            } else if (last_login_type == ANIMATION_LOGIN_PHONE) {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_top2bottom"));
            }
        }
        // A user type enters left-to-right only when coming back from forget-password, and
        // right-to-left from every other previous screen.
        if (type == ANIMATION_LOGIN_USER) {
            if (last_login_type == ANIMATION_LOGIN_FORGET_PASSWORD) {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_left2right"));
            } else {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_show_right2left"));
            }
        }
        return null;
    }

    /**
     * Picks the hide animation for the screen being left: phone uses the top-to-bottom resource
     * only when the previous type is quick, user uses right-to-left only after forget-password,
     * and any type outside the five constants yields null.
     */
    public static Animation loadLoginOutAnimation(int type, int last_login_type) {
        if (type == ANIMATION_LOGIN_AGREEMENT) {
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_left2right"));
        } else if (type == ANIMATION_LOGIN_FORGET_PASSWORD) {
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_left2right"));
        } else if (type == ANIMATION_LOGIN_PHONE) {
            if (last_login_type == ANIMATION_LOGIN_QUICK) {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_top2bottom"));
            }

            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_right2left"));
        } else if (type == ANIMATION_LOGIN_QUICK) {

            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_right2left"));

        } else if (type == ANIMATION_LOGIN_USER) {
            if (last_login_type == ANIMATION_LOGIN_FORGET_PASSWORD) {
                return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_right2left"));
            }
            return AnimationUtils.loadAnimation(BGSession.getApplicationContext(), BGUIHelper.animID("ibiguo_anim_login_hide_left2right"));
        }
        return null;

    }

}
