package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

/** The rules the stack's media path rests on. */
@RunWith(RobolectricTestRunner.class)
public class MediaPathTest
{
    @Test
    public void aecJavaPathCancelsAKnownEcho()
    {
        MediaStream call = new MediaStream();
        call.owner = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });
        AEC aec = new AEC(call, "rec");
        aec.configure(1, 0, 0, 1, 0, 1f, 8000, 160);
        // speex_jni is not here: the Java canceller takes over
        aec.init();
        assertTrue(aec.initialised && aec.useJavaAec);

        // six seconds of far-end noise, heard back by the microphone 5 ms later at half its level
        Random random = new Random(7);
        short[] far = new short[8000 * 6];
        for (int i = 0; i < far.length; i++)
            far[i] = (short) Math.max(-32767, Math.min(32767, random.nextGaussian() * 3000));
        byte[] played = new byte[320], recorded = new byte[320];
        AudioOutput speaker = new AudioOutput(call.owner, call);
        double echoEnergy = 0, leftEnergy = 0;
        for (int frame = 0; frame < far.length / 160; frame++) {
            for (int i = 0; i < 160; i++) {
                int sample = frame * 160 + i;
                PcmUtil.writeSample(far[sample], played, 2 * i);
                PcmUtil.writeSample(sample >= 40 ? far[sample - 40] / 2 : 0, recorded, 2 * i);
            }
            aec.storeReceivedAudio(played, 320, speaker);
            byte[] heard = recorded.clone();
            int sent = aec.processRecordedLocal(320, recorded);
            // the last two seconds, once the filter has learned the echo: 20 dB of it is gone
            if (frame >= 200 && sent == 320)
                for (int i = 0; i < 320; i += 2) {
                    echoEnergy += Math.pow(PcmUtil.readSample(i, heard), 2);
                    leftEnergy += Math.pow(PcmUtil.readSample(i, recorded), 2);
                }
        }
        assertTrue("echo left: " + leftEnergy / echoEnergy, echoEnergy > 0 && leftEnergy < echoEnergy / 100);
    }

    @Test
    public void gsmCodesEach160SamplesAsOne33ByteFrame()
    {
        GsmCodec gsm = new GsmCodec(new SipEngine(RuntimeEnvironment.getApplication(), notification -> { }));
        byte[] pcm = tone(700), frames = new byte[70], decoded = new byte[700];
        // what is left past whole 320-byte frames is dropped; less than one frame codes nothing
        assertEquals(66, gsm.pcmToGsm(pcm, 700, frames));
        assertEquals(0, gsm.pcmToGsm(pcm, 319, frames));
        assertEquals(640, gsm.gsmToPcm(frames, 66, decoded));
        // a length that is no multiple of 32 or 33 is cut to whole 33-byte frames
        assertEquals(640, gsm.gsmToPcm(frames, 70, decoded));
        assertTrue(rms(decoded, 320, 640) > 2000);
    }

    @Test
    public void g729CodesEach80SamplesAsOne10ByteFrame()
    {
        SipEngine engine = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });
        g9main encoder = new g9main(engine), decoder = new g9main(engine);
        // g9_jni is not here: both take the Java engine
        assertTrue(encoder.init(true) && decoder.init(false));
        assertEquals(0, SipEngine.g729Type);
        byte[] pcm = tone(720), frames = new byte[50], decoded = new byte[720];
        // what is left past whole 160-byte frames is dropped; under 160 bytes codes nothing
        assertEquals(40, encoder.encode(pcm, 720, frames));
        assertEquals(0, encoder.encode(pcm, 100, frames));
        assertEquals(0, decoder.encode(pcm, 720, frames));
        assertEquals(640, decoder.decode(frames, 40, decoded));
        assertTrue(rms(decoded, 480, 640) > 1000);
    }

    @Test
    public void rtpHeadersAndDtmfEventPackets() throws Exception
    {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AudioRecorderThread recorder = connectedCall(peer);
            MediaStream call = recorder.endpoint;
            byte[] frame = new byte[160];
            // audio: version 2, no marker, the negotiated payload; the sequence wraps and the timestamp steps a frame
            recorder.sendRtpPacket(160, frame);
            recorder.sendRtpPacket(160, frame);
            byte[] first = receive(peer), second = receive(peer);
            assertEquals(172, first.length);
            assertEquals(0x80, first[0] & 0xFF);
            assertEquals(8, first[1]);
            assertEquals(65535, word(first, 2, 2));
            assertEquals(0, word(second, 2, 2));
            assertEquals(1000, word(first, 4, 4));
            assertEquals(1160, word(second, 4, 4));
            assertEquals(0x12345678, word(first, 8, 4));
            // a DTMF key: eight event packets of payload type 101, the marker on the first, the end bit on the last three
            assertTrue(recorder.appendEpText(call, "#"));
            byte[][] events = new byte[8][];
            for (int n = 0; n < 8; n++) {
                recorder.sendRtpPacket(160, frame);
                events[n] = receive(peer);
            }
            assertEquals(0x80 | 101, events[0][1] & 0xFF);
            assertEquals(101, events[1][1]);
            assertEquals(16, events[0].length);
            assertEquals(11, events[0][12]);
            assertEquals(1480, word(events[0], 4, 4));
            assertEquals(1480, word(events[7], 4, 4));
            assertEquals(0x07, events[5][13] & 0xFF);
            assertEquals(0x87, events[6][13] & 0xFF);
            assertEquals(800, word(events[7], 14, 2));
            // after the key, audio again
            recorder.sendRtpPacket(160, frame);
            assertEquals(8, receive(peer)[1]);
        }
    }

    @Test
    public void theRecorderCodesEachNegotiatedPayload() throws Exception
    {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AudioRecorderThread recorder = connectedCall(peer);
            // 20 ms at 8 kHz: G.711 a byte a sample, GSM 33 bytes, G.729 two 10-byte frames, Speex NB 20 bytes at quality 3
            int[][] sizes = {{0, 160}, {8, 160}, {3, 33}, {18, 20}, {104, 20}};
            for (int[] size : sizes) {
                recorder.payloadType = size[0];
                recorder.encodeFrame(320, tone(320));
                byte[] packet = receive(peer);
                assertEquals("payload " + size[0], size[0], packet[1]);
                assertEquals("payload " + size[0], 12 + size[1], packet.length);
            }
        }
    }

    @Test
    public void g711CodesAByteASampleBothWays()
    {
        byte[] pcm = tone(320), coded = new byte[160], decoded = new byte[320];
        PcmUtil.encodeAlaw(pcm, 160, coded);
        PcmUtil.decodeAlaw(coded, 0, 160, decoded);
        for (int i = 0; i < 320; i += 2)
            assertEquals(PcmUtil.readSample(i, pcm), PcmUtil.readSample(i, decoded), 260);
        PcmUtil.encodeUlaw(pcm, 160, coded);
        PcmUtil.decodeUlaw(coded, 0, 160, decoded);
        for (int i = 0; i < 320; i += 2)
            assertEquals(PcmUtil.readSample(i, pcm), PcmUtil.readSample(i, decoded), 260);
    }

    /** A connected call to peer, its recorder set to send without a microphone. */
    private static AudioRecorderThread connectedCall(DatagramSocket peer) throws Exception
    {
        MediaStream call = new MediaStream();
        call.owner = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });
        call.state = 13;
        call.payloadType = 8;
        call.rtpSeq = 65535;
        call.rtpTimestamp = 1000;
        call.ssrc = 0x12345678L;
        peer.setSoTimeout(2000);
        call.rtp = new DatagramSocket();
        call.remoteRtp = new InetSocketAddress(peer.getLocalAddress(), peer.getLocalPort());
        AudioRecorderThread recorder = new AudioRecorderThread(call);
        recorder.active2 = true;
        recorder.changePayload(8, 1, true);
        recorder.initBuffers();
        return recorder;
    }

    /** A 440 Hz tone in 16-bit PCM at 8 kHz. */
    private static byte[] tone(int bytes)
    {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++)
            PcmUtil.writeSample((int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)), pcm, 2 * i);
        return pcm;
    }

    private static byte[] receive(DatagramSocket socket) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** A big-endian number of count bytes at offset. */
    private static long word(byte[] data, int offset, int count)
    {
        long value = 0;
        for (int i = 0; i < count; i++)
            value = value << 8 | data[offset + i] & 0xFF;
        return value;
    }

    private static double rms(byte[] pcm, int from, int to)
    {
        double energy = 0;
        for (int i = from; i < to; i += 2)
            energy += Math.pow(PcmUtil.readSample(i, pcm), 2);
        return Math.sqrt(energy / ((to - from) / 2));
    }
}
