/*
 * Static helpers that start one-shot view effects: a shake loaded from an animation resource, a
 * short device vibration, moving the caret to the end of an EditText, and property animations for
 * rotation, alpha, scale and vertical translation. Each animation helper builds its animator,
 * starts it at once and returns it, so callers can add listeners or cancel it. Most helpers take
 * the view's present value through ViewHelper as the start point, so a second call continues from
 * wherever the last one left the view. The vibrator is looked up once from the application context
 * and kept in a static field.
 */
package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * 动画
 */
public class AnimUtils {

    /**
     * Vibration length in milliseconds passed to Vibrator.vibrate.
     */
    private static final int VIBRATOR_SHORT = 40;
    /**
     * Filled on the first shortVibrator call and reused by every later call.
     */
    private static Vibrator vibrator = null;

    /**
     * EditText抖动动画
     *
     * @param activity
     * @param editText
     */
    public static void sharkEditText(Activity activity, EditText editText) {
        // A null field or activity makes the call a silent no-op instead of a crash.
        if (null == editText)
            return;
        if (null == activity) {
            return;
        }
        // 加载动画资源文件
        Animation shake = AnimationUtils.loadAnimation(activity, R.anim.anim_edittext_shark);
        editText.startAnimation(shake); // 给组件播放动画效果

    }

    /**
     * 短震动一下
     */
    public static void shortVibrator() {
        // Lazy lookup through the application context, so the cached service does not depend on
        // any single screen.
        if (null == vibrator) {
            vibrator = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(VIBRATOR_SHORT);
    }

    /**
     * EditText 光标移到text末位
     *
     * @param mEditText
     */
    public static void focusToEnd(EditText mEditText) {
        if (null == mEditText) {
            return;
        }
        // Focus comes first so the selection lands in the field that will take typing.
        // setSelection at the text length puts the caret after the last character; for example,
        // length 5 gives index 5.
        mEditText.requestFocus();
        Editable ea = mEditText.getText();
        mEditText.setSelection(ea.length());
    }

    public static Animator startRotation(View targetView, float toRotation) {
        // Starts from the view's present rotation rather than 0, so rotating to 180 twice leaves
        // the view at 180 and the second run shows no motion. The library's default duration and
        // interpolator apply.
        Animator animator = ObjectAnimator.ofFloat(targetView, "rotation", ViewHelper.getRotation(targetView),
                toRotation);
        animator.start();
        return animator;
    }


    public static Animator startRotation(View targetView, float toRotation, long duration, long delay) {
        Animator animator = ObjectAnimator.ofFloat(targetView, "rotation", ViewHelper.getRotation(targetView),
                toRotation).setDuration(duration);
        // Delay in milliseconds before the animation begins. During the delay the view keeps its
        // old rotation.
        animator.setStartDelay(delay);
        animator.start();
        return animator;
    }

    public static Animator startRotation(View targetView, float toRotation, long duration, long delay, int repeatCount) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "rotation", ViewHelper.getRotation(targetView),
                toRotation).setDuration(duration);



        animator.setStartDelay(delay);
        // repeatCount is the number of extra runs after the first, and ObjectAnimator.INFINITE
        // keeps it spinning until cancelled. Each repeat restarts from the rotation captured
        // above, not from toRotation.
        animator.setRepeatCount(repeatCount);
        // Linear timing keeps the speed even across repeats, so a continuous spin shows no easing
        // pause at each cycle boundary.
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        return animator;
    }


    /**
     * 淡入动画
     *
     * @param target    view必须已经被layout过
     * @param fromAlpha view初始透明度
     * @param duration  时长
     * @param delay     延迟
     * @return Animator
     */
    public static Animator startShow(View target, float fromAlpha, long duration, long delay) {
        // Alpha is set before the view is made visible, so the view does not show at full opacity
        // for a frame.
        ViewHelper.setAlpha(target, fromAlpha);
        target.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", fromAlpha, 1f).setDuration(duration);
        animator.setStartDelay(delay);
        animator.start();
        return animator;
    }

    /**
     * 淡出动画
     *
     * @param target   view必须已经被layout过
     * @param duration 时长
     * @param delay    延迟
     * @return Animator
     */
    public static Animator startHide(View target, long duration, long delay) {
        // Forces visibility so that a hidden view can still fade. Nothing resets the visibility
        // afterwards, so the view ends VISIBLE at alpha 0.
        target.setVisibility(View.VISIBLE);
        // Fades from whatever alpha the view has now. For example, a view already at 0.5 goes from
        // 0.5 to 0 over the full duration.
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", ViewHelper.getAlpha(target), 0f).setDuration(
                duration);
        animator.setStartDelay(delay);
        animator.start();
        return animator;
    }

    /**
     * 淡入动画
     *
     * @param target    view必须已经被layout过
     * @param fromAlpha view初始透明度
     * @return Animator
     */
    public static Animator startShow(View target, float fromAlpha) {
        ViewHelper.setAlpha(target, fromAlpha);
        target.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", fromAlpha, 1f);
        animator.start();
        return animator;
    }

    /**
     * 淡出动画
     *
     * @param target view必须已经被layout过
     * @return Animator
     */
    public static Animator startHide(View target) {
        target.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(target, "alpha", ViewHelper.getAlpha(target), 0f);
        animator.start();
        return animator;
    }

    /**
     * 由当前缩放值缩放到scaleValue
     *
     * @param target view必须已经被layout过
     * @return Animator
     */
    public static Animator startScale(View target, float scaleValue) {
        // AnimatorSet runs the X and Y scale together, so the returned set can be cancelled or
        // listened to as a single animation.
        AnimatorSet animatorSet = new AnimatorSet();
        Animator aX = ObjectAnimator.ofFloat(target, "scaleX", ViewHelper.getScaleX(target), scaleValue);
        Animator aY = ObjectAnimator.ofFloat(target, "scaleY", ViewHelper.getScaleY(target), scaleValue);
        animatorSet.playTogether(aX, aY);
        animatorSet.start();
        return animatorSet;
    }

    /**
     * 由当前缩放值缩放到scaleValue
     *
     * @param target view必须已经被layout过
     * @return Animator
     */
    public static Animator startScale(View target, float scaleValue, long duration, long delay,
                                      Interpolator interpolator) {
        // Unlike the overload without timing, the two axes are started as separate animators. Only
        // the Y animator is returned, so a listener or cancel on the result affects the Y scale
        // alone.
        ObjectAnimator aX = ObjectAnimator.ofFloat(target, "scaleX", ViewHelper.getScaleX(target), scaleValue)
                .setDuration(duration);
        aX.setStartDelay(delay);
        aX.setInterpolator(interpolator);
        aX.start();
        ObjectAnimator aY = ObjectAnimator.ofFloat(target, "scaleY", ViewHelper.getScaleY(target), scaleValue)
                .setDuration(duration);
        aY.setStartDelay(delay);
        aY.setInterpolator(interpolator);
        aY.start();
        return aY;
    }

    /**
     * 由fromValue变成toValue
     *
     * @param target    view必须已经layout过
     * @param fromValue 初始scale值
     * @param toValue   终止scale值
     * @return Animator
     */
    public static Animator startScale(View target, float fromValue, float toValue) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both axes start at fromValue whatever the view's present scale is, so the view jumps to
        // fromValue on the first frame.
        Animator aX = ObjectAnimator.ofFloat(target, "scaleX", fromValue, toValue);
        Animator aY = ObjectAnimator.ofFloat(target, "scaleY", fromValue, toValue);
        animatorSet.playTogether(aX, aY);
        animatorSet.start();
        return animatorSet;
    }

    /**
     * 由fromValue变成toValue
     *
     * @param target    view必须已经layout过
     * @param fromValue 初始scale值
     * @param toValue   终止scale值
     * @return Animator
     */
    public static Animator startScale(View target, float fromValue, float toValue, long duration, long delay,
                                      Interpolator interpolator) {
        // The axes are split the same way as in the present-value overload: X and Y share
        // duration, delay and interpolator, but only aY is returned.
        ObjectAnimator aX = ObjectAnimator.ofFloat(target, "scaleX", fromValue, toValue).setDuration(duration);
        aX.setStartDelay(delay);
        aX.setInterpolator(interpolator);
        aX.start();
        ObjectAnimator aY = ObjectAnimator.ofFloat(target, "scaleY", fromValue, toValue).setDuration(duration);
        aY.setStartDelay(delay);
        aY.setInterpolator(interpolator);
        aY.start();
        return aY;
    }

    /**
     * 从fromValueY位移到0
     *
     * @param target     view
     * @param fromValueY 初始移动的偏移量
     * @return Animator
     */
    public static Animator startFromY(View target, float fromValueY) {
        // Slides the view from an offset back to its laid-out position. Positive values start it
        // below that position.
        Animator animator = ObjectAnimator.ofFloat(target, "translationY", fromValueY, 0);
        animator.start();
        return animator;
    }

    /**
     * 从0位移到toValueY
     *
     * @param target   view
     * @param toValueY 终止偏移量
     * @return Animator
     */
    public static Animator startToY(View target, float toValueY) {
        // Always starts at translation 0, so a view that is already offset jumps back before it
        // moves to toValueY.
        Animator animator = ObjectAnimator.ofFloat(target, "translationY", 0, toValueY);
        animator.start();
        return animator;
    }
}
