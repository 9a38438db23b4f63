package timers;

/**
 * Receives the remaining whole seconds and the finish of a SecondsCountDownTimer.
 */
public interface SecondsListener {
    void onFinished();

    void onTick(int secondsUntilFinished);
}
