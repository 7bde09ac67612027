/*
 * A Throwable for wave-file errors that logs its message when the engine's log level is at least
 * 3.
 */
package com.lanmelio.mizudroid.sipstack;

public final class WaveFileException extends Throwable
{
    public WaveFileException(SipEngine l,String detailmessage)
	{
		super(detailmessage);

        if (l!=null)
            if (l.logLevel >= 3)
                l.log(3, "WARNING, wave file X2: " + (detailmessage==null?"":detailmessage), false);
	}
}
