package com.lanmelio.mizudroid.sipstack;

/**
 * The 18-tap filter AEC's Java canceller runs the microphone signal through, newest sample first.
 * Its taps pass the signal as it is: the one at index 0 is 1.
 */
public class FirFilter
{
    public final double[] history = new double[18];
    public final double[] coefficients = new double[18];

    public FirFilter()
    {
        coefficients[0] = 1;
    }
}
