package com.lanmelio.mizudroid.sipstack;

import java.util.Locale;

/** The two tones of a DTMF key (inband DTMF), sample by sample. */
public class DtmfTone
{
    private static final int[] LOW = {697, 770, 852, 941}, HIGH = {1209, 1336, 1477, 1633};
    private static final String KEYS = "123A456B789C*0#D";
    public final int low, high;
    private long sample;

    public DtmfTone(SipEngine engine, String key)
    {
        int at = Math.max(KEYS.indexOf(key.toUpperCase(Locale.US)), 0);
        low = LOW[at / 4];
        high = HIGH[at % 4];
    }

    /** The next sample at rate, each tone at a quarter of full scale. */
    public int nextSample(float rate)
    {
        double t = sample++ / rate;
        return (int) (8000 * (Math.sin(2 * Math.PI * low * t) + Math.sin(2 * Math.PI * high * t)));
    }
}
