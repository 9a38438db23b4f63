/*
 * Animates three dot views in a looping, staggered pulse: each dot grows to 1.6 times its size and
 * shrinks back. The second and third dots start 250 ms and 500 ms after the first. Each bind
 * builds a fresh AnimatorSet in pulseSet and starts it, and a listener restarts the set whenever
 * it ends unless it was cancelled. resetScale cancels the running set and returns every dot to
 * scale 1; it needs a prior bind because it uses pulseSet. The title text is set only when the
 * theme mode is 1.
 */
package chat.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.ColorUtils;

public class PulseViewHolder extends BaseMessageHolder {

    private View dot1;
    private View dot2;
    private View dot3;

    private AnimatorSet pulseSet;

    private TextView titleView;

    public PulseViewHolder(View rootView, ViewGroup parentLayout) {
        super(rootView);

        super.setMessageLayout(parentLayout);

        dot1 = rootView.findViewById(R.id.z8);
        dot2 = rootView.findViewById(R.id.A8);
        dot3 = rootView.findViewById(R.id.B8);

        // One drawable is shared by all three dots, so they all take the same tertiary text color.
        GradientDrawable backgroundDrawable = ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(dot1.getContext(), android.R.attr.textColorTertiary));
        dot1.setBackground(backgroundDrawable);
        dot2.setBackground(backgroundDrawable);
        dot3.setBackground(backgroundDrawable);

        if (ColorUtils.getThemeMode(dot1.getContext()) == 1) {
            titleView = rootView.findViewById(R.id.C8);
            String title = getContext().getResources().getString(R.string.v0);
            // Capitalizes only the first character, and the string must be non-empty for
            // substring(0, 1).
            titleView.setText(title.substring(0, 1).toUpperCase() + title.substring(1));
        }
    }

    public void resetScale() {
        // Cancel first, so the animator no longer writes scale values over the reset ones.
        pulseSet.cancel();
        dot1.setScaleX(1f);
        dot1.setScaleY(1f);
        dot2.setScaleX(1f);
        dot2.setScaleY(1f);
        dot3.setScaleX(1f);
        dot3.setScaleY(1f);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);

        // Cancelling the old set marks its listener as cancelled, so that set will not restart
        // once the new one replaces it.
        if (pulseSet != null && pulseSet.isRunning()) {
            resetScale();
        }

        // Each pulse ends at 1, so it leaves the dot at normal size.
        ObjectAnimator dot1ScaleX = ObjectAnimator.ofFloat(dot1, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator dot1ScaleY = ObjectAnimator.ofFloat(dot1, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet dot1Pulse = new AnimatorSet();
        dot1Pulse.playTogether(dot1ScaleX, dot1ScaleY);

        ObjectAnimator dot2ScaleX = ObjectAnimator.ofFloat(dot2, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator dot2ScaleY = ObjectAnimator.ofFloat(dot2, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet dot2Pulse = new AnimatorSet();
        dot2Pulse.playTogether(dot2ScaleX, dot2ScaleY);
        dot2Pulse.setStartDelay(250);

        ObjectAnimator dot3ScaleX = ObjectAnimator.ofFloat(dot3, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator dot3ScaleY = ObjectAnimator.ofFloat(dot3, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet dot3Pulse = new AnimatorSet();
        dot3Pulse.playTogether(dot3ScaleX, dot3ScaleY);
        dot3Pulse.setStartDelay(500);

        pulseSet = new AnimatorSet();
        pulseSet.playTogether(dot1Pulse, dot2Pulse, dot3Pulse);
        pulseSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The duration applies to every child animation, so each dot pulses for 500 ms. Dot1 runs
        // 0–500 ms, dot2 250–750 ms and dot3 500–1000 ms, so one cycle lasts 1000 ms.
        pulseSet.setDuration(500L);

        pulseSet.addListener(new Animator.AnimatorListener() {
            // This flag belongs to one listener, so each set built in bind tracks its own
            // cancellation.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restart so the pulse keeps looping; cancel() also ends the set, and a cancelled
                // pulse stays stopped.
                if (!cancelled) {
                    pulseSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Starts the first cycle; every later cycle is started from onAnimationEnd.
        pulseSet.start();
    }

}
