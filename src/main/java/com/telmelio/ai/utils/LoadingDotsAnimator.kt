/*
 * Cycles a TextView's text through the base string plus one, two or three dots on the main thread.
 * startAnimation posts a runnable that reschedules itself, and stopAnimation cancels it and drops
 * the handler, runnable and view reference; startAnimation calls stopAnimation first.
 */
package com.telmelio.ai.utils

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.lang.ref.WeakReference

class LoadingDotsAnimator {

    private var animationHandler: Handler? = null
    private var animationRunnable: Runnable? = null
    private var textViewRef: WeakReference<TextView>? = null
    private var isAnimating = false
    private var baseText = "Working"
    private var currentDotCount = 0
    private val maxDots = 3
    private val animationInterval = 500L

    /**
     * 开始省略号动画
     * @param textView 要更新的TextView
     * @param text 基础文本
     */
    fun startAnimation(textView: TextView, text: String = "Working") {
        // Cancels any earlier runnable so that only one loop updates a view.
        stopAnimation() // 停止之前的动画

        baseText = text
        // The reference is weak so the animator does not keep the view alive; once the view is
        // collected, the next tick stops the animation.
        textViewRef = WeakReference(textView)
        isAnimating = true
        currentDotCount = 0

        animationHandler = Handler(Looper.getMainLooper())

        animationRunnable = object : Runnable {
            override fun run() {
                // A tick that was already dequeued when stopAnimation ran exits here without
                // drawing.
                if (!isAnimating) {
                    return
                }

                // TextView 已回收或 Handler 已释放时停止动画
                textViewRef?.get()?.let { textView ->
                    val dots = ".".repeat(currentDotCount + 1)
                    textView.text = baseText + dots

                    // Counts 0, 1 and 2 draw 1, 2 and 3 dots, and the count then wraps back to 0.
                    currentDotCount = (currentDotCount + 1) % maxDots

                    // If the handler is null, this safe call yields null, so the elvis branch also
                    // runs stopAnimation.
                    animationHandler?.postDelayed(this, animationInterval)
                } ?: stopAnimation()
            }
        }

        animationHandler?.post(animationRunnable!!)
    }

    /**
     * 停止动画
     */
    fun stopAnimation() {
        isAnimating = false
        animationRunnable?.let { runnable ->
            animationHandler?.removeCallbacks(runnable)
        }
        animationHandler = null
        animationRunnable = null
        textViewRef?.clear()
        textViewRef = null
    }

    /**
     * 设置动画速度（当前未生效）
     * @param intervalMs 动画间隔（毫秒）
     */
    fun setAnimationSpeed(intervalMs: Long) {
    }

    /**
     * 检查是否正在动画中
     */
    fun isRunning(): Boolean = isAnimating

    /**
     * 更新基础文本
     */
    fun updateBaseText(newText: String) {
        baseText = newText
    }
}
