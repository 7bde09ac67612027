package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import java.util.List;

/**
 * Per-stream RTP sending thread. It builds headers and RFC 2833 DTMF packets, corrects sequence
 * and timestamp skew against wall time, and closes recording on terminate.
 */
public final class MediaSession2 extends Thread
{
   public final int channelCount;
   public boolean active2 = false;
   public MediaStream endpoint = null;
   public List endpoints = null;
   public volatile boolean stopRequested = false;
   public OpusCodec encoderBuffer = null;
   public OpusCodec decoderBuffer = null;
   public GsmCodec audioCodec = null;
   public int payloadType = 0;
   public int sampleCount = 0;
   public String dtmfDigits = "";
   public long dtmfDeadline = 0;
   public SipEngine engine = null;
   public int errorCode = -101;
   public int frameMultiplier = 1;
   public int epExtraCount = 80;
   public int bitrateBits = 240;
   public boolean muted = false;
   public int frameMs = 20;
   public AudioQueue eventListener,recQueue,queueC;
   public int bufferPos = 0;
   public byte[] buffer2 = null;
   public long lastKeepAliveTime = 0;
   public long lastCheckTime = 0;
   public boolean draining = false;
   public boolean active = true;  // for dtmf rfc2833
   public boolean echoCancel = false;
   public long deadline = 0;
   public int retryCount = 0;
   public int generation = 0;
   public int debugStep = 0;
   public int errorStep; // first word of the RTP header being built
   public int hasExtraHeader;
   public final byte[] headerA;
   public final byte[] headerB;
   public final byte[] headerC;
   public byte[] packetBuffer = null;
   public int codecIndex = 0;

   public long startTime = 0;
   public long bucketCount = 0;
   public long lastCheck = 0;
   public int retries = 0;
   public int gapCount = 0;
   public int errorCount = 0;


   private static final int TERMINATE_DELAY_MS = 60000;

   /**
    * Stops recording for endpoint w. deadline is set while this runs and reset to 0 at the end, so
    * it only blocks overlapping calls, or calls within 60 s of a run that did not finish.
    */
   public final void terminate(MediaStream w) {
       MediaSession2 audiosender = this;
       if (audiosender.deadline == 0 || SystemClock.elapsedRealtime()- audiosender.deadline >= TERMINATE_DELAY_MS || SystemClock.elapsedRealtime()- audiosender.deadline < 0) {
           audiosender.deadline = SystemClock.elapsedRealtime();

           // Each queue is shut down with errors ignored, then dropped so later calls skip it.
           if (eventListener != null) {
               try {
                   eventListener.shutdown();
               } catch (Throwable ex) {}
               eventListener = null;
           }

           if (recQueue != null) {
               try {
                   recQueue.shutdown();
               } catch (Throwable ex) {}
               recQueue = null;
           }

           if (queueC != null) {
               try {
                   queueC.shutdown();
               } catch (Throwable ex) {}
               queueC = null;
           }

           logReadIntervalStat();

           boolean quickclose = false;
           // With audioMode 3 or above, w is removed, and recording goes on if another endpoint
           // has callState 10..14. That check is skipped when any stop or exit flag is set.
           if (engine.audioMode==3 || engine.audioMode>3) {
               audiosender.removeEp(w);

               if (!(audiosender.draining || audiosender.echoCancel || stopRequested || engine.stopping || engine.exiting)) {
                   // keep recording if another endpoint is still in call
                   try {
                       for (Object objectEp : endpoints) {
                           MediaStream ep = (MediaStream) objectEp;
                           if (ep != null && ep.callState < 15 && ep.callState >= 10) {
                               if (ep != w) {
                                   quickclose = true;
                                   break;
                               }
                           }
                       }
                   } catch (Throwable ex) {
                       engine.log(3, "audiorecorder.HasBestEp ", ex);
                   }
               }
           }

           if (quickclose) {
               log(5, "EVENT,not closing audio rec on terminate b");
               audiosender.deadline = 0;
           }
           else {
               // Set before close(); it also makes sendRtpPacket return at once.
               audiosender.stopRequested = true;

               audiosender.close();
               stopRequested = true;
               audiosender.deadline = 0;
           }
       }
   }

   /**
    * Sends one RTP packet from packetLength bytes of packetData; a length below 1 is an empty
    * packet. Returns true on every path except when handleRunError returns false.
    */
   public final boolean sendRtpPacket(int packetLength, final byte[] packetData) {
       int errorPos = 1;
       try {
           // Quick exit check
           if (stopRequested || endpoint == null) {
               debugStep = 52;
               return true;
           }

           debugStep = 53;
           errorPos = 7256;
           errorStep = 0;

           errorPos = 6622;
           // Skew correction runs only for audio, only when fixRtpSkew is positive, muted is set
           // and canFixSkew allows it. It compares frames sent (bucketCount * frameMs) against
           // time since startTime.
           if (dtmfDigits.length() <= 0) {
               // Complex logic for packet skew and timing adjustment
               if (engine.fixRtpSkew > 0 && muted && engine.canFixSkew(endpoint)) {
                   bucketCount++;
                   // If frameMs changed since the last packet, timing restarts below instead of
                   // comparing against a different interval.
                   if (startTime != 0 && lastCheck == frameMs) {
                       //calculate frame alignment based on time and frames
                       final long currentTime = SipEngine.now();
                       final long elapsedTime = currentTime - startTime;
                       final long frameSendTime = bucketCount * (long)frameMs;
                       // Positive means more audio was sent than time passed (ahead), negative
                       // means behind. Example: 100 frames of 20 ms make 2000 ms; against 1950 ms
                       // elapsed that gives +50.
                       final long timeDifference = frameSendTime - elapsedTime;

                       // Detect and handle significant time discrepancies
                       if (timeDifference < -1600 || timeDifference > 1600) {
                           if (engine.logLevel >= 5) {
                               log(5, "EVENT, rtp skrew - reset on too high diff. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpsrew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq));
                           }

                           //resync
                           startTime=SipEngine.now();
                           bucketCount=1;

                           retries=0;
                           gapCount=0;
                       }
                       else {
                           // Tolerance band of fixRtpSkew frames. Example: frameMs 20 and
                           // fixRtpSkew 2 give ±40 ms.
                           final long zFrameMs = frameMs * engine.fixRtpSkew;
                           final long minZFrameMs = -frameMs * engine.fixRtpSkew;

                           // Ahead means beyond the band, or, right after a skip, beyond one frame
                           // and beyond a third of the band. The first fixRtpSkew*40 packets are
                           // exempt while both counters are zero.
                           if (!(timeDifference <= zFrameMs && (gapCount <= 0 || timeDifference <= frameMs || 3L*timeDifference <= zFrameMs)
                                   || bucketCount <= engine.fixRtpSkew * 40 && retries <= 0 && gapCount <= 0)) {// ahead
                               // retries is a signed streak, positive while ahead and negative
                               // while behind. A streak in the other direction is halved first.
                               if (retries < 0) {
                                   retries /= 2;
                               }
                               retries++;

                               // After more than fixRtpSkew*20 ahead packets in a row, this packet
                               // is dropped. The sequence number still advances so the receiver
                               // sees the loss, and bucketCount is rolled back because nothing
                               // went out. gapCount 1 marks the skip.
                               if (retries > engine.fixRtpSkew * 20) {
                                   // Detailed logging and packet correction
                                   if (engine.logLevel >= 5) {
                                       log(5, "EVENT, rtp skrew - skip one packet - because audio recv is too fast and we are ahead. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq));
                                   }

                                   gapCount = 1;
                                   // Advance RTP sequence number
                                   bucketCount--;
                                   // Sequence numbers are 16-bit and wrap from 65535 to 0.
                                   if (++endpoint.rtpSeq > 65535) {
                                       endpoint.rtpSeq = 0;
                                   }
                                   return true;
                               }

                               // Leaving the skip state clears it, and clears a positive streak
                               // with it.
                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0) {
                                       retries = 0;
                                   }
                                   gapCount = 0;
                               }
                           }
                           else if (timeDifference < minZFrameMs) {// behind
                               if (retries > 0) {
                                   retries /= 2;
                               }

                               // Acts only once the behind streak falls below fixRtpSkew*-10, for
                               // example -20 with fixRtpSkew 2.
                               if (--retries < engine.fixRtpSkew * -10) {
                                   final long roundTo = frameMultiplier * engine.getFrameTime(errorCode);
                                   // Whole frames missing. Example: 100 ms behind with roundTo 20
                                   // gives 5.
                                   final long packets = -timeDifference / roundTo;
                                   if (packets > 0) {
                                       int resendLimit = engine.skewResendLimit;
                                       // skewResendLimit 0 never resends. A positive value is the
                                       // most missing packets that may be resent; a negative one
                                       // allows up to 2.
                                       if (resendLimit != 0 && (resendLimit > 0 && packets <= resendLimit || resendLimit < 0 && packets <= 2)) {
                                           if (engine.logLevel >= 5) {
                                               log(5, "EVENT, rtp skrew - send twice - because audio recv is too slow and we are behind. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq) + ", roundto: " + SipEngine.formatLong(roundTo) + ", packets: " + SipEngine.formatLong(packets));
                                           }

                                           retries /= 2;

                                           byte[] copy= new byte[packetLength+64];
                                           System.arraycopy(packetData,0,copy,0,packetLength);
                                           // The recursive call sends a copy through this same
                                           // accounting. This call then sends the packet again
                                           // below, so it goes out twice.
                                           sendRtpPacket(packetLength,copy);
                                       }
                                       else {
                                           //skip packetnum & increase timestamp
                                           bucketCount += packets;
                                           // The gap is covered by jumping the timestamp 8 ticks
                                           // per unit of roundTo per packet. Example: 5 packets of
                                           // 20 give 800.
                                           final long incTime = roundTo * packets * 8L;
                                           endpoint.rtpTimestamp += incTime;

                                           if (engine.logLevel >= 5) {
                                               log(5, "EVENT, rtp skrew - increase timestamp - because audio recv is too slow and we are behind. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq) + ", roundto: " + SipEngine.formatLong(roundTo) + ", packets: " + SipEngine.formatLong(packets) + ", inctime: " + SipEngine.formatLong(incTime));
                                           }

                                           retries=0;
                                       }
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else if (3L*timeDifference > minZFrameMs && 3L*timeDifference < zFrameMs) {
                               if (retries != 0) {
                                   if (retries != 0)
                                       retries /= 2;
                                   if (engine.logLevel >= 5 && retries == 0 && gapCount != 0) {
                                       log(5, "EVENT, rtp skrew - normalized A. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq));
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else if (timeDifference > -frameMs && timeDifference < frameMs) {
                               if (retries != 0) {
                                   if (retries < 0 && timeDifference >= 0)
                                       retries++;
                                   if (timeDifference <= 0 && retries > 0)
                                       retries--;

                                   if (engine.logLevel >= 5 && retries == 0 && gapCount != 0) {
                                       log(5, "EVENT, rtp skrew - normalized B. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", elaspsedtime: " + SipEngine.formatLong(elapsedTime) + ", senttime: " + SipEngine.formatLong(frameSendTime) + ", difftime: " + SipEngine.formatLong(timeDifference) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq));
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else { //ok
                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                       }

                   } else { // Timer initialization for first packet
                       if (engine.logLevel >= 5 && (engine.logLevel >= 10 || retries != 0 && gapCount != 0)) {
                           log(5, "EVENT, rtp skrew - reset. rtpstream_sentpackets: " + SipEngine.formatLong(bucketCount) + ", realframetimeival: " + SipEngine.formatInt(frameMs) + ", rtpstream_skrew: " + SipEngine.formatInt(retries) + ", rtpstream_skrewing: " + SipEngine.formatInt(gapCount) + ", fixrtpskew: " + SipEngine.formatInt(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.formatInt(endpoint.rtpSeq));
                       }

                       // First packet, or frameMs changed: timing starts now with this packet
                       // counted.
                       startTime = SipEngine.now();
                       bucketCount = 1;

                       retries = 0;
                       gapCount = 0;
                   }
                   // Remembered so a change of frameMs restarts timing on the next packet.
                   lastCheck=frameMs;
               }
           }
           else {
               // dtmf: next sequence number and timestamp
               errorPos = 6623;
               if (++endpoint.rtpSeq > 65535) {
                   endpoint.rtpSeq = 0;
                   if (engine.rtpLogLevel >= 9) {
                       log(9, "EVENT, rtp sequence number wrap c");
                   }
               }
               // A new DTMF event (first packet, pause over) sets the marker and advances the
               // timestamp by bitrateBits. Its later packets keep the same timestamp. While a
               // pause runs, audio packets go out and each one advances it.
               if (sampleCount == 0 && (dtmfDeadline == 0 || SipEngine.now() > dtmfDeadline)) {
                   generation = 1;
                   endpoint.rtpTimestamp += (long) bitrateBits;
                   endpoint.rtpTimestampTime = SipEngine.now();
                   if (dtmfDeadline != 0) {
                       dtmfDeadline = 0;
                   }
               }
               else if (dtmfDeadline != 0 && SipEngine.now() <= dtmfDeadline) {
                   endpoint.rtpTimestamp += (long) bitrateBits;
                   endpoint.rtpTimestampTime = SipEngine.now();
               }
               // startTime 0 forces the skew timer to restart on the first audio packet after
               // DTMF.
               startTime = 0;
           }

           // RTP header: version, extension bit, marker bit, payload type and sequence number
           errorPos = 6624;
           // Builds the first 32-bit RTP word in errorStep, starting from 0. channelCount goes in
           // the top 2 version bits, then the X flag, the marker (generation), the 7-bit payload
           // type and the 16-bit sequence number.
           errorStep = (errorStep | channelCount) << 2;
           if (endpoint != null && endpoint.rtpExtraHeader != null && endpoint.rtpExtraHeader.length > 0) {
               // The X flag must match what the extension step below writes. That is the
               // endpoint's header when it is non-empty, else the global one, and only when it
               // holds at least 4 bytes.
               hasExtraHeader = endpoint.rtpExtraHeader.length >= 4 ? 1 : 0;
           }
           else {
               hasExtraHeader = engine.rtpExtraHeader != null && engine.rtpExtraHeader.length >= 4 ? 1 : 0;
           }
           errorStep = ((errorStep | hasExtraHeader) << 5) | generation;
           // The marker goes only on the packet that starts a DTMF event, so it is cleared right
           // after use.
           if (generation > 0) {
               generation = 0;
           }
           errorStep = errorStep << 7;
           if (dtmfDigits.length() > 0 && (dtmfDeadline == 0 || SipEngine.now() > dtmfDeadline)) {
               errorStep |= engine.dtmfPayloadType;
           }
           else if (engine.emptyPacketMode > 0 && packetLength < 1) {
               // Empty packets in emptyPacketMode use payload type 0x7b. Below they also get ssrc
               // + 1 and a zero timestamp.
               errorStep |= 0x7b;
           }
           else {
               errorStep |= payloadType;
           }
           // Checked again just before the header words are written.
           if (stopRequested) {
               return true;
           }
           if (endpoint == null) {
               return true;
           }
           // Example: channelCount 2, X 1, marker 1, payload type 0 and sequence 5 give
           // 0x90800005.
           errorStep = endpoint.rtpSeq | (errorStep << 16);
           SipEngine.writeInt(errorStep, headerA);
           if (engine.emptyPacketMode > 0 && packetLength < 1) {
               SipEngine.writeInt((int) (endpoint.ssrc + 1), headerC);
               SipEngine.writeInt(0, headerB);
           }
           else {
               SipEngine.writeInt((int) endpoint.ssrc, headerC);
               SipEngine.writeInt((int) endpoint.rtpTimestamp, headerB);
           }
           codecIndex = 0;
           System.arraycopy(headerA, 0, packetBuffer, 0, headerA.length);
           codecIndex += headerA.length;
           System.arraycopy(headerB, 0, packetBuffer, codecIndex, headerB.length);
           codecIndex += headerB.length;
           System.arraycopy(headerC, 0, packetBuffer, codecIndex, headerC.length);
           codecIndex += headerC.length;

           // RTP header extension: the endpoint's own, else the global one
           errorPos = 6625;
           if (endpoint != null && endpoint.rtpExtraHeader != null && endpoint.rtpExtraHeader.length > 0) {
               errorPos = 7101;
               // Per-packet countdown that stops at 0.
               if (endpoint.rtpExtraHeaderCount > 0) {
                   endpoint.rtpExtraHeaderCount--;
               }
               if (endpoint.rtpExtraHeader.length < 4) {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, not set rtp extra header ep " + SipEngine.intToStr(endpoint.rtpExtraHeader.length));
                   }
               }
               else {
                   errorPos = 7102;
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, set rtp extra header ep. count (in words. one word is 32-bit/4-bytes): " + SipEngine.intToStr(endpoint.rtpExtraHeader.length / 4) + ", length (bytes): " + SipEngine.intToStr(endpoint.rtpExtraHeader.length) + ", data: " + SipEngine.intToStr(endpoint.rtpExtraHeader[0]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[1]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[2]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[3]));
                   }
                   if (engine.emptyPacketMode > 0) {
                       if (engine.rtpExtraHeaderProfile == 103 || engine.rtpExtraHeaderProfile == 359) {
                           errorPos = 7103;
                           long interval = engine.rtpKeepAliveInterval;
                           // Keep-alive intervals outside 20..1000 fall back to a 300 activity
                           // window.
                           long limit = interval < 20 || interval > 1000 ? 300 : interval;
                           // flag recent activity in the extension
                           if (SipEngine.now() - endpoint.lastActivityTime <= limit) {
                               // Bit 0x80 of byte 3 is set when the endpoint had activity within
                               // the window and cleared otherwise. (x | 0x80) ^ 0x80 clears it.
                               endpoint.rtpExtraHeader[3] |= 0x80;
                           }
                           else {
                               endpoint.rtpExtraHeader[3] = (byte) ((endpoint.rtpExtraHeader[3] | 0x80) ^ 0x80);
                           }
                       }
                   }
                   errorPos = 7104;
                   byte[] extHeader = new byte[4];
                   // Extension header: a 16-bit profile, then the length in 32-bit words. Data is
                   // counted in whole words, so 8 bytes give 2.
                   SipEngine.writeBytes(engine.rtpExtraHeaderProfile, extHeader, 0, 2);
                   SipEngine.writeBytes(endpoint.rtpExtraHeader.length / 4, extHeader, 2, 4);
                   errorPos = 7105;
                   System.arraycopy(extHeader, 0, packetBuffer, codecIndex, 4);
                   codecIndex += 4;
                   System.arraycopy(endpoint.rtpExtraHeader, 0, packetBuffer, codecIndex, endpoint.rtpExtraHeader.length);
                   codecIndex += endpoint.rtpExtraHeader.length;
               }
           }
           else if (engine.rtpExtraHeader != null) {
               errorPos = 7110;
               if (engine.rtpExtraHeaderCount > 0) {
                   engine.rtpExtraHeaderCount--;
               }
               if (engine.rtpExtraHeader.length < 4) {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, not set rtp extra header global " + SipEngine.intToStr(engine.rtpExtraHeader.length));
                   }
               }
               else {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, set rtp extra header global. count (in words. one word is 32-bit/4-bytes): " + SipEngine.intToStr(engine.rtpExtraHeader.length / 4) + ", length (bytes): " + SipEngine.intToStr(engine.rtpExtraHeader.length) + ", data: " + SipEngine.intToStr(engine.rtpExtraHeader[0]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[1]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[2]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[3]));
                   }
                   if (engine.emptyPacketMode > 0) {
                       if (engine.rtpExtraHeaderProfile == 103 || engine.rtpExtraHeaderProfile == 359) {
                           errorPos = 7111;
                           long limit = engine.rtpKeepAliveInterval;
                           if (limit < 20 || limit > 1000) {
                               limit = 300;
                           }
                           errorPos = 7112;
                           // flag recent activity in the extension
                           if ((endpoint == null || SipEngine.now() - endpoint.lastActivityTime > limit)
                                   && (endpoint != null || SipEngine.now() - engine.lastActivityTime > limit)) {
                               errorPos = 7114;
                               engine.rtpExtraHeader[3] = (byte) ((engine.rtpExtraHeader[3] | 0x80) ^ 0x80);
                           }
                           else {
                               errorPos = 7113;
                               engine.rtpExtraHeader[3] |= 0x80;
                           }
                       }
                   }
                   errorPos = 7115;
                   byte[] extHeader = new byte[4];
                   SipEngine.writeBytes(engine.rtpExtraHeaderProfile, extHeader, 0, 2);
                   SipEngine.writeBytes(engine.rtpExtraHeader.length / 4, extHeader, 2, 4);
                   System.arraycopy(extHeader, 0, packetBuffer, codecIndex, 4);
                   codecIndex += 4;
                   System.arraycopy(engine.rtpExtraHeader, 0, packetBuffer, codecIndex, engine.rtpExtraHeader.length);
                   codecIndex += engine.rtpExtraHeader.length;
               }
           }

           errorPos = 7116;
           if (dtmfDigits.length() > 0 && (dtmfDeadline == 0 || SipEngine.now() > dtmfDeadline)) {
               debugStep = 54;
               errorPos = 7258;

               // Only the first digit is used. It is removed after its 8 packets.
               String ch = dtmfDigits.substring(0, 1).trim();

               // A blank, ',' or ';' is a pause. Nothing is sent, and DTMF waits dtmfPauseTime
               // before the next digit.
               if (ch.length() < 1 || ch.charAt(0) == ',' || ch.charAt(0) == ';') {
                   // pause in the dtmf string
                   dtmfDeadline = SipEngine.now() + engine.dtmfPauseTime;
                   sampleCount = 0;
                   if (dtmfDigits.length() > 1)
                   {
                       dtmfDigits = dtmfDigits.substring(1);
                       if (dtmfDigits.length() < 1) {
                           log(4, "EVENT,sending last rfc2833 dtmf packet delay (" + ch + ") " + dtmfDigits);
                       }
                   }
                   else
                       dtmfDigits = "";
                   return true;
               }

               dtmfDeadline = 0;

               //build dtmf rfc2833 packet
               packetBuffer[codecIndex] = SipEngine.dtmfEvent(ch);

               // Volume 7, with the end bit 0x80 from the 7th packet on.
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? 0x87 : 7);

               // Duration grows by bitrateBits per packet and stops at 5*bitrateBits. With 240 it
               // runs 0, 240 … 1200, then two end packets at 1200 (bytes 0x04, 0xB0).
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? bitrateBits * 5 >> 8 : bitrateBits * sampleCount >> 8);
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? bitrateBits * 5 & 0xff : bitrateBits * sampleCount & 0xff);

               ++codecIndex;
               ++sampleCount;

               // Each digit gets 8 packets. Resetting sampleCount makes the next digit a new event
               // with its own marker and timestamp step.
               if (sampleCount >= 8) {
                   sampleCount = 0;
                   if (dtmfDigits.length() > 1)
                   {
                       dtmfDigits = dtmfDigits.substring(1);
                       if (dtmfDigits.length() < 1) {
                           log(4, "EVENT,sending last rfc2833 dtmf packet (" + ch + ") " + dtmfDigits);
                       }
                   }
                   else
                       dtmfDigits = "";
               }
               errorPos = 8;

               // While active2 is false and retryCount is not positive, the packet is built but
               // not sent; the digit still advances.
               if (!active2 && retryCount <= 0) {
                   return true;
               }
               // Logs only the first DTMF packet of the session.
               if (active) {
                   active = false;
                   log(4, "EVENT,sending first rfc2833 dtmf packet (" + ch + ") " + dtmfDigits);
               }
               receiveRtp(packetBuffer, codecIndex, codecIndex, true);
               return true;
           }

           debugStep = 55;
           if (packetLength > 0) {
               errorPos = 7259;
               System.arraycopy(packetData, 0, packetBuffer, codecIndex, packetLength);
           }

           errorPos = 78;
           if (!active2 && retryCount <= 0) {
               return true;
           }

           errorPos = 7260;
           if (engine.isRecording(1, false)) {
               if (packetLength > 0 && (engine.recordMode==1 || engine.recordMode==4)) {
                   // Recording happens only when transport is null or in state 3. recordMode 1
                   // stores the whole packet, 4 only the payload. It runs before keep-alive
                   // zeroing, so it keeps the real audio.
                   if (endpoint.transport == null || endpoint.transport.state == 3) {
                       final int length = packetLength + codecIndex;
                       if (engine.recordMode==1)
                           engine.recordPacket(1, endpoint, false, packetBuffer, length, 9);
                       else
                           engine.recordPacket(1, endpoint, false, packetData, packetLength, 10);
                   }
               }
           }

           // Keep-alive is tested before canSend, so a stream that may not send still emits a
           // zeroed packet once per rtpKeepAliveInterval, unless the audio device is busy.
           if (endpoint != null && endpoint.mediaState >= 3 && !engine.alwaysSendRtp && engine.rtpKeepAliveInterval != 0
                   && SipEngine.now() - lastKeepAliveTime > engine.rtpKeepAliveInterval && !engine.audioDevice.isBusy()) {
               // keep-alive: the payload is sent zeroed
               if (engine.rtpKeepAliveInterval != 0) {
                   lastKeepAliveTime = SipEngine.now();
               }
               for (int i = codecIndex; i < codecIndex + packetLength; i++) {
                   packetBuffer[i] = 0;
               }
               errorPos = 7261;
               if (engine.rtpLogLevel >= 12) {
                   log(12, "EVENT,sending keep-alive rtp packet " + SipEngine.intToStr(codecIndex) + " " + SipEngine.intToStr(packetLength) + " " + SipEngine.intToStr(endpoint.mediaState) + " " + SipEngine.longToStr(SipEngine.now() - lastKeepAliveTime) + " " + SipEngine.longToStr(engine.rtpKeepAliveInterval));
               }
               receiveRtp(packetBuffer, packetLength + codecIndex, codecIndex, false);
           }
           else if (endpoint != null && endpoint.mediaState >= 3 && !engine.alwaysSendRtp && !engine.canSend(endpoint)) {
               // sending not allowed: the packet is dropped
               countFrame();
               if (engine.rtpLogLevel >= 12) {
                   log(12, "EVENT,packet dropped because muted and rtpkeepaliveival not reached yet " + SipEngine.intToStr(codecIndex) + " " + SipEngine.intToStr(packetLength) + " " + SipEngine.intToStr(endpoint.mediaState) + " " + SipEngine.longToStr(SipEngine.now() - lastKeepAliveTime) + " " + SipEngine.longToStr(engine.rtpKeepAliveInterval));
               }
           }
           else {
               errorPos = 7262;
               //send the packet
               if (engine.rtpKeepAliveInterval != 0) {
                   // Every packet sent resets the keep-alive clock, so keep-alives go out only
                   // after an interval with nothing sent.
                   lastKeepAliveTime = SipEngine.now();
               }
               receiveRtp(packetBuffer, packetLength + codecIndex, codecIndex, false);
           }

           errorPos = 79;
           // Each packet that reaches this point lowers errorCount by 2.
           if (errorCount > 0) {
               errorCount -= 2;
           }
           return true;
       } catch (Throwable ex) {
           // errorPos in the message tells which step failed.
           if (!handleRunError("ARecord_Send (" + SipEngine.intToStr(errorPos) + ")", ex)) return false;
       }
       return true;
   }
}
