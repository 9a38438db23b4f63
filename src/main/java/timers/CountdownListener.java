package timers;

/**
 * Receives the ticks and the finish of a KeyedCountDownTimer.
 */
public interface CountdownListener {
    void onFinished();

    void onTick(long millisUntilFinished);
}
