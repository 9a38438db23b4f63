package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

internal object AnimatorUtils {

    /**
     * One drag step to x, y. A step follows the finger at once, so update places the launcher
     * right away and there is nothing for the interpolator to ease.
     */
    fun updatePosition(x: Int, y: Int, interpolator: Interpolator, update: () -> Unit) {
        update()
    }

    /**
     * Slides the launcher window from initialX to targetX at height y in 200 ms; at the end update
     * places it exactly, then the listeners run.
     */
    fun updateFinalPosition(
        initialX: Int,
        params: WindowManager.LayoutParams,
        targetX: Int,
        y: Int,
        listeners: List<Animator.AnimatorListener>,
        update: () -> Unit
    ) {
        ValueAnimator.ofInt(initialX, targetX).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                params.x = it.animatedValue as Int
                params.y = y
                LauncherUtil.updateLauncherLayout(LauncherUtil.launcherState?.launcherLayout, params)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    update()
                }
            })
            listeners.forEach { addListener(it) }
            start()
        }
    }
}
