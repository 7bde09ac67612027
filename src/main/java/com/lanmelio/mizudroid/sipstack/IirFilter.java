package com.lanmelio.mizudroid.sipstack;

/**
 * A first-order filter, out = gainIn * in + gainPrevIn * prevIn + gainPrevOut * prevOut: AEC's
 * Java canceller runs the far-end signal and its error through it to adapt on the voice band.
 * It is a high-pass at 100 Hz for the canceller's sample rate.
 */
public class IirFilter
{
    public double gainIn, gainPrevIn, gainPrevOut, prevIn, prevOut;

    public IirFilter(AEC aec)
    {
        double rc = 1 / (2 * Math.PI * 100), dt = 1 / aec.sampleRate;
        gainIn = rc / (rc + dt);
        gainPrevIn = -gainIn;
        gainPrevOut = gainIn;
    }
}
