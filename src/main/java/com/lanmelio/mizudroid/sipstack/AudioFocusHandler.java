/*
 * Manages audio focus and stream solo for the engine's calls. enableSolo marks a stream solo and
 * requests transient exclusive focus for speech, and disableSolo undoes both. The focusHeld flag
 * pairs the two so that repeated calls do nothing. setAudioManager must run first, because both
 * methods use the stored manager and engine.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

final public class AudioFocusHandler extends AudioControl
{

	public AudioManager aman;
	/**
	 * True from the end of enableSolo until disableSolo; it gates both methods against repeated
	 * calls.
	 */
	public boolean focusHeld = false;
    public AudioFocusRequest focusRequest = null;

	public SipEngine l = null;

    /**
     * Remembered by enableSolo so that disableSolo clears solo on the same stream.
     */
    public int streamType=0;

	@Override
	public final void setAudioManager(SipEngine l, AudioManager audioManager)
	{
		this.l = l;
		aman = audioManager;
	}

	@Override
	public final void disableSolo()
	{
		if (this.focusHeld)
		{
			try
			{
				this.aman.setStreamSolo(this.streamType, false);
			}
			catch (Exception e)
			{
			}

			try
			{
				// focusRequest stays null if building the request threw in enableSolo.
				if (this.focusRequest!=null)
					this.aman.abandonAudioFocusRequest(this.focusRequest);
			}
			catch (Exception e)
			{
			}

			try
			{
				this.focusHeld = false;
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public final void enableSolo(int streamType)
	{
		if (this.focusHeld)
			return;

		try
		{
			l.log(5, "EVENT,set audio focus 26", false);
		}
		catch (Exception e)
		{
		}

		try
		{
			this.streamType = streamType;
		    this.aman.setStreamSolo(this.streamType, true);
		}
		catch (Exception e)
		{
		}

		try
		{
            // A negative shared usage value falls back to voice communication, and that default is
            // stored for later calls.
            if (SipEngine.audioUsage<0)
                SipEngine.audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;

            AudioAttributes aa=null;
            if (l.audioMode==2)
                aa = new AudioAttributes.Builder()
                    .setUsage(SipEngine.audioUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            else
                aa = new AudioAttributes.Builder()
                    .setUsage(SipEngine.audioUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(aa)
                    .build();
            this.aman.requestAudioFocus(this.focusRequest);
		}
		catch (Exception e)
		{
		}

		// Set even when any step above threw, so a later disableSolo still runs its cleanup.
		this.focusHeld = true;
	}


}
