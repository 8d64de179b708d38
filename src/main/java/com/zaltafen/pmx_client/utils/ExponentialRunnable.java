package com.zaltafen.pmx_client.utils;

/**
 * ExponentialRunnable is a modification for the usual {@link com.zaltafen.pmx_client.utils.RecursiveRunnable} class.
 * The only difference is that here the delay increases exponentially.
 */
public class ExponentialRunnable extends RecursiveRunnable {

    /**
     * Index of the exponential, should start with 0 and will increase with every call to
     * {@link #runDelayed(int)}, the result will be used like this:
     * the next delay will be: delayInMilliseconds * 2 ^ mExponent (after the increment)
     */
    private int mExponent;

    /**
     * The exponent starts at 0, so the first delayed run already waits twice the base delay.
     */
    public ExponentialRunnable(Runnable runnable, int delayInMillis) {
        super(runnable, delayInMillis);
    }

    @Override
    protected void runDelayed(int delayInMillis) {
        mExponent++;
        // Each call doubles the delay: with 500 ms, the runs wait 1000, 2000, 4000 ms. The int
        // product overflows once the exponent passes about 31 minus the bits used by the base.
        int nextDelayInMilliseconds = delayInMillis * (int) Math.pow(2, mExponent);
        super.runDelayed(nextDelayInMilliseconds);
    }
}
