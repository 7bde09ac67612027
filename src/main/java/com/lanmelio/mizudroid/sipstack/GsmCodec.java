/*
 * Converts between 16-bit PCM and GSM frames for an engine. The tritonus encoder and decoder are
 * created lazily and reused on later calls. gsmToPcm splits its input into 33- or 32-byte frames
 * and yields 320 PCM bytes per frame. pcmToGsm reads 320-byte chunks as 160 samples and yields one
 * 33-byte frame per chunk. Both methods log bad lengths through the engine and return the number
 * of bytes written, or 0 for rejected input.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.jvoip.Log;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

public final class GsmCodec {
    public final SipEngine client;
    public Encoder encoder = null;
    public GSMDecoder decoder = null;
    public short[] pcmSamples = null;
    public byte[] gsmFrame = null;

    public GsmCodec(SipEngine client) {
        this.client = client;
    }

    /**
     * out must hold 320 bytes per frame; if the decoder throws, the count decoded so far is
     * returned after logging.
     */
    public final int gsmToPcm(byte in[], int nBytes, byte out[]) {
        int framelen = 33;
        int packlen = 0;
        int gprspoffs = 0;
        // recordingstage, gprspoffs and framelen only feed the error message built in the catch.
        int recordingstage = 1;
        try{
            // A 33-byte split is tried first: 66 gives 33-byte frames, 64 gives 32-byte frames,
            // and 100 gives 0, which is handled below.
            if ((nBytes % 33) == 0)
                framelen = 33;
            else if ((nBytes % 32) == 0)
                framelen = 32;
            else
                framelen = 0;

            if(nBytes<32) {
                if(client.logLevel >= 5) client.log(5,"ERROR,invalid gsm to pcm packet length " + Integer.toString(nBytes));
                return 0; //csak 32*33 byteosok jöhetnek
            }

            // When neither size divides, 33-byte frames are assumed and the tail is dropped: 100
            // becomes 99 bytes, which is 3 frames and 960 PCM bytes.
            if(framelen<32) {
                if(client.logLevel >= 5) client.log(5,"EVENT, (warn) invalid gsm to pcm packet length " + Integer.toString(nBytes));
                framelen = 33;
                nBytes = (nBytes / 33) * 33;
            }

            if(decoder==null) {
                recordingstage = 2;
                decoder = new GSMDecoder();
            }

            for (int i = 0; i < nBytes; i += framelen) {
                recordingstage = 4;
                gprspoffs = i;
                // Each frame adds 320 output bytes at packlen, while the input advances by
                // framelen.
                decoder.decode(in, i, out, packlen, false);
                packlen += 320;
            }
            return packlen;
        } catch (Throwable e) {Log.error(packlen, LogUtil2.appendNumber(gprspoffs, LogUtil2.appendNumber(recordingstage, LogUtil2.appendNumber(framelen, LogUtil2.appendNumber(nBytes, new StringBuilder("gsmdecode "), " "), " "), " "), " "), client, 3, e);}
        return packlen;
    }

    public final int pcmToGsm(byte packet[], int nBytes, byte out[]) {
        try{
            if(nBytes<320) {
                if(client.logLevel >= 3) client.logMessage(3,"ERROR,invalid pcm to gsm packet length " + Integer.toString(nBytes), false);
                return 0; //csak 320*n byteos packeteket fogadunk
            }
            // A partial trailing chunk is dropped: 700 becomes 640 bytes, which is 2 frames and 66
            // output bytes.
            if( (nBytes % 320) != 0) {
                if(client.logLevel >= 3) client.logMessage(3,"WARNING,invalid pcm to gsm packet length " + Integer.toString(nBytes), false);
                nBytes = (nBytes / 320) * 320;
            }

            // The encoder and both scratch buffers are created together, so later calls reuse all
            // three.
            if(encoder==null) {
                encoder = new Encoder();
                pcmSamples = new short[160];
                gsmFrame = new byte[33];
            }

            int packlen = 0;
            int i = 0;
            while(i < nBytes) {
                for(int j=0; j<160; j++)
                    pcmSamples[j] = PcmUtil.readSample(i+j*2,packet);

                i += 320;
                encoder.encode(pcmSamples, gsmFrame);
                // out must hold 33 bytes for every 320 input bytes.
                System.arraycopy(gsmFrame, 0, out, packlen, 33);
                packlen += 33;
            }

            return packlen;
        }catch (Throwable e) {client.logException(3,"gsmencode",e);}
        return 0;
    }
}
