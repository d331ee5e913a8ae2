package jp.ne.talsalin.phs.dialer.phone;

/**
 * The class to calculate elapsed time for various events
 * during a call.
 */
public class CallTimer {
    /**
     * The instance.
     */
    private static CallTimer instance = null;
    /**
     * The calculated elapsed time to talk.
     */
    private long talkElapsed = 0;
    /**
     * The start time to talk .
     */
    private long talkStart = 0;
    /**
     * The calculated elapsed time to hold.
     */
    private long holdElapsed = 0;
    /**
     * The start time to hold.
     */
    private long holdStart = 0;
    /**
     * The calculated elapsed time to memo.
     */
    private long memoElapsed = 0;
    /**
     * The start time to memo.
     */
    private long memoStart = 0;
    /**
     * The timestamp.
     */
    private long timestamp;

    /**
     * The private constructor.
     */
    private CallTimer() {
    }

    /**
     * Return the instance of this class.
     *
     * @return The instance.
     */
    public synchronized static CallTimer getInstance() {
        // Creation happens under the class lock, so concurrent first calls still get one instance.
        if (instance == null) {
            instance = new CallTimer();
        }
        return instance;
    }

    /**
     * Start the timer to talk.
     */
    public void startTalkTimer() {
        talkStart = System.currentTimeMillis();
    }

    /**
     * Stop the timer to talk.
     */
    public void stopTalkTimer() {
        // A start of 0 means the timer was never started or was reset. The earlier elapsed value
        // is then kept, which is 0 after resetTimers.
        if (talkStart != 0) {
            talkElapsed = System.currentTimeMillis() - talkStart;
        }
    }

    /**
     * Return how many seconds to talk.
     *
     * @return Elapsed seconds.
     */
    public int getTalkSeconds() {
        // Returns whole seconds, truncated, so 65,400 ms gives 65.
        return ((int) talkElapsed) / (1000);
    }

    /**
     * Start the timer when receiving telephone call.
     */
    public void startHoldTimer() {
        holdStart = System.currentTimeMillis();
    }

    /**
     * Stop the timer when receiving telephone call.
     */
    public void stopHoldTimer() {
        if (holdStart != 0) {
            holdElapsed = System.currentTimeMillis() - holdStart;
        }
    }

    /**
     * Return how many seconds the timer when receiving telephone call.
     *
     * @return Elapsed seconds.
     */
    public int getHoldSeconds() {
        return ((int) holdElapsed) / (1000);
    }

    /**
     * Start the timer to memo.
     */
    public void startMemoTimer() {
        memoStart = System.currentTimeMillis();
    }

    /**
     * Stop the timer to memo.
     */
    public void stopMemoTimer() {
        if (memoStart != 0) {
            memoElapsed = System.currentTimeMillis() - memoStart;
        }
    }

    /**
     * Return how many seconds to memo.
     *
     * @return Elapsed seconds.
     */
    public int getMemoSeconds() {
        return ((int) memoElapsed) / (1000);
    }

    /**
     * Reset the timers.
     */
    public void resetTimers() {
        // With the starts zeroed, a later stop leaves elapsed at 0 until that timer is started
        // again.
        talkElapsed = 0;
        talkStart = 0;
        holdElapsed = 0;
        holdStart = 0;
        memoElapsed = 0;
        memoStart = 0;
    }

    /**
     * Keep the timestamp of the current time.
     */
    public void setTimestamp() {
        // This is separate from the three timers, and resetTimers leaves it unchanged.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Return the timestamp of the current time.
     *
     * @return The milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
