/*
 * Works out one colour part of the way between two fixed RGB colours. Each channel is interpolated
 * on its own, for use as an animation's fraction changes.
 */
package com.fentedex.netmaster.utils;

import android.graphics.Color;

/**
 * Linear fade between two RGB colours.
 */
public class ColorFader {
    private int startRed, startGreen, startBlue;
    private int endRed, endGreen, endBlue;

    public ColorFader(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
        this.startRed = startRed;
        this.startGreen = startGreen;
        this.startBlue = startBlue;
        this.endRed = endRed;
        this.endGreen = endGreen;
        this.endBlue = endBlue;
    }

    /**
     * Fraction 0 gives the start colour and 1 the end colour; 0.5 gives the midpoint of each
     * channel.
     */
    public int getEvaluatorColor(float fraction) {
        // The cast truncates. Example: from 0 to 255 at 0.5 gives 127.5, stored as 127.
        int red = (int) (startRed + (endRed - startRed) * fraction);
        int green = (int) (startGreen + (endGreen - startGreen) * fraction);
        int blue = (int) (startBlue + (endBlue - startBlue) * fraction);
        // Alpha is always fully opaque.
        return Color.rgb(red, green, blue);
    }
}
