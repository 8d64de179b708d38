/*
 * Produces random strings of a fixed length from the 36 characters 0-9 and a-z, refilling one char
 * buffer held by each instance.
 */
package com.zaltafen.pmx_client.utils;

import java.util.Random;

/**
 * Simple class for random string generation
 */
public class RandomStringGenerator {
    private final Random mRandom = new Random();
    private static final char[] mSymbols;

    static {
        StringBuilder builder = new StringBuilder();
        for(char c = '0'; c <= '9'; ++c)
            builder.append(c);
        for(char c = 'a'; c <= 'z'; ++c)
            builder.append(c);
        mSymbols = builder.toString().toCharArray();
    }

    private final char[] mBuffer;

    /**
     * A length below 1 is rejected, so every string has at least one character.
     */
    public RandomStringGenerator(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        mBuffer = new char[length];
    }

    public String nextString() {
        for (int mIdx = 0; mIdx < mBuffer.length; ++mIdx)
            mBuffer[mIdx] = mSymbols[mRandom.nextInt(mSymbols.length)];
        // new String copies the buffer, so the next call overwriting it leaves earlier results
        // unchanged.
        return new String(mBuffer);
    }
}
