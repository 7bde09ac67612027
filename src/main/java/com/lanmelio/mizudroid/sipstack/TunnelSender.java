/*
 * Runs a background sender thread that takes packets queued by other threads, groups them into
 * batches, and sends them through the call session. Consecutive packets with the same tunnel and
 * type are merged into one buffer with a two-byte separator between them. Producers call enqueue,
 * which appends to inQueue and wakes the thread. run moves everything from inQueue into cacheQueue
 * while holding the inQueue lock, then merges and sends cacheQueue without the lock, timing every
 * send. Slow steps set a skip flag that drops packets of types 5 and 6 for the rest of the batch,
 * and update host.lastDelayWarning, which gates resends and filler packets for the next 60
 * seconds.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TunnelSender extends Thread {
   public final int frameLimit;
   public final int padding;
   /**
    * Shared merge buffer for run: each batch overwrites it from index 0, and sendFill tracks how
    * much of it is valid.
    */
   public final byte[] sendBuffer;
   public final SipEngine host;
   /**
    * Synchronized list that producers fill through enqueue; its monitor is also used for
    * wait/notify, so compound steps (add plus notify, copy plus clear) hold synchronized(inQueue).
    */
   public List inQueue;
   /**
    * Batch taken from inQueue on each pass; emptied at the end of the pass, except when a caching
    * pass keeps it so that later packets are appended after it.
    */
   public List cacheQueue;
   /**
    * stopRequested asks run to flush and exit; finished ends the loop outright and also suppresses
    * the wake-up in requestStop.
    */
   public volatile boolean stopRequested;
   public volatile boolean finished;
   /**
    * Taken from host.callSession once in the constructor; every prepare, send and readiness check
    * goes to this object.
    */
   public CallSession packetSender;
   /**
    * Set at both the start and the end of sendPacket; run's caching check uses it to tell whether
    * the last send ended less than 10 ms ago, with 0 meaning no send has happened yet.
    */
   public long lastSendTime;
   /**
    * Raised by each pass of run that waits for send readiness and halved by each pass that does
    * not; run stops waiting at 50, and waitForSend uses it to scale its wait.
    */
   public int waitCount;
   /**
    * Raised on every waitForSend call and only raised here, so later calls get fewer 10 ms
    * iterations.
    */
   public int retryCount;

   public TunnelSender(SipEngine e) {
      inQueue = null;
      cacheQueue = null;
      stopRequested = false;
      finished = false;
      // frameLimit caps a merged buffer once the session's sendState is 2 or above. sendBuffer gets
      // padding and 2048 extra bytes beyond it, so a merge that passes the size checks still fits.
      // For example, 2176 + 1024 + 2048 = 5248 bytes.
      frameLimit = 2176;
      padding = 1024;
      sendBuffer = new byte[frameLimit + padding + 2048];
      packetSender = null;
      lastSendTime = 0;
      waitCount = 0;
      retryCount = 0;

      host = e;
      PacketListener q = host.packetListener;
      packetSender = host.callSession;
      inQueue = Collections.synchronizedList(new LinkedList());
      cacheQueue = Collections.synchronizedList(new LinkedList());
   }

   /**
    * Sends one buffer and reports failures through host instead of throwing. dscp is passed
    * straight to send; run passes the packet type or 15. delayReported is cleared before prepare
    * so the delay warnings here fire only when the session did not flag the delay itself.
    */
   public final void sendPacket(int dscp, int sndbufLen, HttpTunnelThread ht, byte[] sndbuf) {
      boolean flag = SipEngine.controlFlag;
      lastSendTime = SystemClock.elapsedRealtime();
      if (sndbuf != null) {
         try {
            long time1 = SystemClock.elapsedRealtime();
            packetSender.delayReported = false;

            // prepare gets the valid length and returns the byte count handed to send; a result
            // below 1 means nothing is sent.
            int result = packetSender.prepare(sndbufLen, sndbuf, 0);
            if (result >= 1) {
               packetSender.send(dscp, result, ht, sndbuf);
               // For example, prepare plus send taking 450 ms logs one warning with that duration.
               if (SystemClock.elapsedRealtime() - time1 > 400L) {
                  if (!packetSender.delayReported) {
                     host.lastDelayWarning = SystemClock.elapsedRealtime();
                     host.log(5, "WARNING,delayed oop SendEx " + Long.toString(SystemClock.elapsedRealtime() - time1), false);
                  }
               }
            }
         } catch (Throwable e) {
            host.reportException(2, "tsenderSend", e);
         }
      }

      // Measures the whole call from the lastSendTime set on entry and reports whole seconds, so
      // 1900 ms prints as 1. The byte count shown is the array length (5248 for sendBuffer), not
      // sndbufLen.
      if (host.debugLevel > 3) {
         if (SystemClock.elapsedRealtime() - lastSendTime > 900L) {
            if (!packetSender.delayReported) {
               if (!host.sendWarningsMuted) {
                  host.lastDelayWarning = SystemClock.elapsedRealtime();
                  host.log(4, "WARNING, tunnel sender send took " + Long.toString((SystemClock.elapsedRealtime() - lastSendTime) / 1000L) + " sec for " + sndbuf.length + " bytes", false);
               }
            }
         }
      }

      // Restamped on exit, so run's 10 ms caching window counts from the end of the last send, not
      // from its start.
      lastSendTime = SystemClock.elapsedRealtime();
   }

   /**
    * Drops every queued packet in both queues; run calls this after an exception, so packets in
    * flight at that moment are lost.
    */
   public final void reset() {
      try {
         if (!inQueue.isEmpty()) {
            host.trace(5, "EVENT, tunnelsender reset a");
            synchronized(inQueue) {
               inQueue.clear();
            }
         }

         if (!cacheQueue.isEmpty()) {
            host.trace(5, "EVENT, tunnelsender reset b");
            cacheQueue.clear();
         }
      } catch (Throwable e) {
         host.logException(3, "SenderReset", e);
      }

   }

   /**
    * Notifying under the lock means a run blocked in inQueue.wait returns at once instead of after
    * up to 2000 ms.
    */
   public final void requestStop() {
      try {
         stopRequested = true;
         if (inQueue != null && !finished) {
            synchronized(inQueue) {
               inQueue.notifyAll();
            }
         }
      } catch (Throwable e) {
      }

   }

   /**
    * The 9000 cap never applies, since waitForSend computes at most 90 iterations (about 900 ms).
    */
   public final void pause() {
      waitForSend(9000);
   }

   @Override
   public final void run() {
      int lockCount;
      int maxSplitSize;
      byte[] sndbuf;
      HttpTunnelThread ht;
      int loopCount;
      int state;
      boolean clearCache;
      int divider;
      int counter;
      int seq;
      try {
         host.registerThread("tunnelsender");
         // lockCount is the byte limit below which run may keep caching rtp, chosen per thread in
         // 800–1300; maxSplitSize is the number of qualifying sends before the first filler
         // packet, 1–300.
         lockCount = host.randomRange(800, 1300);
         maxSplitSize = host.randomRange(1, 300);
         // Filler buffer of 3200 bytes; only the first 1500 are randomized, which covers the
         // largest filler length of 1450 + 5 = 1455.
         sndbuf = new byte[frameLimit + padding];

         for(int i = 0; i < 1500; ++i) {
            sndbuf[i] = (byte)host.random.nextInt();
         }

         // The fixed leading bytes are written after the random fill so they survive it; the
         // per-filler rewrite starts at index 6 or later and never touches them.
         sndbuf[0] = 2;
         sndbuf[1] = 31;
         sndbuf[2] = 67;
         sndbuf[3] = 81;
         sndbuf[4] = 70;
         ht = null;
         loopCount = 0;
         state = 0;
         // clearCache true means the next drain empties cacheQueue first; false means a caching
         // pass kept the batch so new packets follow it. divider holds the type of the packets in
         // sendBuffer and seq records progress for the exception log.
         clearCache = true;
         divider = 15;
         counter = 0;
         seq = 1;
      } catch (Throwable e) {
         SipEngine.logFatal("FATALCATCH: jhfsd56gf");
         return;
      }

      try {
         senderLoop:
         while(!finished) {
            try {
               // After a stop request the loop keeps passing to flush queued packets, but gives up
               // after 1000 passes; the cache counts as pending only when a caching pass kept it.
               if (stopRequested) {
                  if (++loopCount > 1000) {
                     finished = true;
                     break senderLoop;
                  }

                  if (inQueue.isEmpty() && (clearCache || cacheQueue.isEmpty())) {
                     break senderLoop;
                  }
               }

               // switch the thread mode to follow the engine state
               seq = 2;
               // state remembers the last mode entered, so each enter call runs once per change;
               // secondary mode wins whenever it is set, whatever primary reports.
               if (state != 1 && host.isPrimaryMode() && !host.isSecondaryMode()) {
                  state = 1;
                  host.enterPrimaryMode("ts1");
               } else if (state != 3 && host.isSecondaryMode()) {
                  state = 3;
                  host.enterSecondaryMode("ts2");
               } else if (state != 2 && !host.isPrimaryMode() && !host.isSecondaryMode()) {
                  state = 2;
                  host.enterDefaultMode("ts3");
               }

               // Rechecked after the mode switch so a stop with nothing left to send exits before
               // taking the lock.
               if (stopRequested && inQueue.isEmpty() && (clearCache || cacheQueue.isEmpty())) {
                  break senderLoop;
               }

               // Time from here to inside the synchronized block is how long a producer held the
               // lock; more than 400 ms is traced.
               long timestamp = SipEngine.elapsedMillis();
               long timestamp2;
               int packetMix;
               synchronized(inQueue) {
                  if (SipEngine.elapsedMillis() - timestamp > 400L) {
                     if (!packetSender.delayReported) {
                        if (host.traceLevel >= 5) {
                           host.trace(5, "WARNING,delayed oop synchronized list get1 " + SipEngine.longToString(SipEngine.elapsedMillis() - timestamp));
                        }
                     }
                  }

                  // Waits 60 ms per round under fastPolling, otherwise 2000 ms; enqueue and
                  // requestStop both notify, so a new packet or a stop wakes the thread early.
                  while(true) {
                     seq = 6;
                     if (!inQueue.isEmpty()) {
                        break;
                     }

                     if (stopRequested || host == null) {
                        break;
                     }

                     if (host.fastPolling) {
                        inQueue.wait(60L);
                     } else {
                        inQueue.wait(2000L);
                     }
                  }

                  // A wake-up with nothing new returns to the loop top so mode changes are still
                  // followed; with a kept cache it falls through and sends the cached packets.
                  if (inQueue.isEmpty() && (clearCache || cacheQueue.isEmpty())) {
                     if (!stopRequested && host != null) {
                        seq = 6;
                        continue senderLoop;
                     }

                     break senderLoop;
                  }

                  timestamp2 = SipEngine.elapsedMillis();
                  seq = 2501;
                  // The list is cleared only if the last pass did not cache; otherwise new packets
                  // are appended after the kept ones and their order is preserved.
                  if (clearCache) {
                     cacheQueue.clear();
                  }

                  // -1: nothing yet, 0: only non-rtp, 2: only rtp, 1: mixed
                  packetMix = -1;
                  // For example, types 5, 5, 3 go -1 to 2, stay at 2, then reach 1. Only the
                  // packets taken now are classified, not ones kept from a caching pass.
                  for(int i = 0; i < inQueue.size(); ++i) {
                     QueuedPacket package1 = (QueuedPacket)inQueue.get(i);
                     if (package1.type == 5) {
                        if (packetMix == -1) {
                           packetMix = 2;
                        } else if (packetMix == 0) {
                           packetMix = 1;
                        }
                     } else if (packetMix == -1) {
                        packetMix = 0;
                     } else if (packetMix == 2) {
                        packetMix = 1;
                     }

                     cacheQueue.add(package1);
                  }

                  seq = 2502;
                  // Clearing inside the same lock as the copy means a packet enqueued meanwhile
                  // cannot be cleared without being copied.
                  inQueue.clear();
               }

               boolean skip = false;
               // timestamp2 is taken after the wait, so this measures the copy itself; over 800
               // ms, packets of types 5 and 6 in this batch are dropped.
               if (SipEngine.elapsedMillis() - timestamp2 > 400L) {
                  if (!packetSender.delayReported) {
                     skip = SipEngine.elapsedMillis() - timestamp2 > 800L;
                     host.lastDelayWarning = SipEngine.elapsedMillis();
                     if (host.traceLevel >= 5) {
                        host.trace(5, "WARNING,delayed oop synchronized list get2 " + SipEngine.longToString(SipEngine.elapsedMillis() - timestamp2));
                     }
                  }
               }

               // Batch size snapshot used by the merge loop and the caching check; with an empty
               // batch packetMix is forced to 0.
               int aqi = cacheQueue.size();
               if (aqi < 1) {
                  packetMix = 0;
               }

               seq = 2503;
               // Waits for the session only while fewer than 50 passes in a row have waited and
               // the batch is under 30 packets, so a long stall or a growing batch ends up sending
               // anyway. The wait length depends on the mix: 200 for rtp only, 400 for mixed,
               // pause otherwise.
               if (waitCount < 50 && !packetSender.isReadyToSend() && cacheQueue.size() < 30) {
                  seq = 2504;
                  if (host.traceLevel >= 5) {
                     host.trace(5, "WARNING, waiting for tunnel send state");
                  }

                  ++waitCount;
                  if (packetMix == 2) {
                     waitForSend(200);
                  } else if (packetMix == 1) {
                     waitForSend(400);
                  } else {
                     pause();
                  }
               } else if (waitCount > 0) {
                  // Halving lets readiness waits return gradually, for example 7, 3, 1, 0 over
                  // four passes without a wait.
                  waitCount /= 2;
               }

               // keep collecting small rtp bursts instead of sending them right away
               seq = 2505;
               // Caching requires: pending count at threshold, a batch that is rtp only (packetMix
               // 2), at most 20 packets, a last send that ended 0–9 ms ago, fewer than lockCount
               // bytes queued, and no delay warning in the last 60 s (a negative difference also
               // counts as expired).
               if (host.getPendingCount() >= host.pendingThreshold && packetMix >= 2 && aqi <= 20 && lastSendTime != 0L
                     && SipEngine.elapsedMillis() - lastSendTime < 10L && SipEngine.elapsedMillis() - lastSendTime >= 0L && getCacheSize() < lockCount
                     && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning >= 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)) {
                  seq = 2506;
                  clearCache = false;
                  if (host.traceLevel >= 9) {
                     host.trace(9, "EVENT, kkkkkk caching on send " + SipEngine.intToString(getCacheSize()));
                  }

                  // The batch is kept by setting clearCache false and skipping the clear at the
                  // end of the pass, and the short sleep lets more packets arrive before the next
                  // drain.
                  host.waitMillis(3L);
                  clearCache = false;
                  continue;
               }

               // onoff becomes true once any buffer is flushed mid-batch; it blocks the
               // end-of-batch resend so a batch resends at most from one place. sendFill is the
               // valid length of sendBuffer.
               boolean onoff = false;
               int sendFill = 0;

               // merge consecutive packets of the same tunnel and type into one send
               for(int i = 0; i < aqi; ++i) {
                  clearCache = true;
                  seq = 8;
                  QueuedPacket package1 = (QueuedPacket)cacheQueue.get(i);
                  // Null entries are traced and skipped; they neither flush nor change the current
                  // tunnel and type.
                  if (package1 == null) {
                     seq = 9;
                     if (host.traceLevel >= 4 && !stopRequested) {
                        host.trace(4, "WARNING, tunnel sender buff null");
                     }
                  } else if (skip && (package1.type == 5 || package1.type == 6)) {
                     seq = 8002;
                     if (host.traceLevel >= 9) {
                        host.trace(9, "WARNING, skip rtp on bigdelay");
                     }
                  } else {
                     if (sendFill > 0) {
                        seq = 8003;
                        boolean canAppend = false;
                        // A packet can be appended only if it has the same tunnel and type as the
                        // current buffer. rtp is never merged while doubleSendMode is on. The size
                        // check uses maxPacketSize below sendState 2 and frameLimit at or above
                        // sendState 2, plus room for the separator.
                        if (ht == package1.tunnel && divider == package1.type) {
                           // Example at sendState 2: sendFill 2000 plus a 200-byte packet plus 12
                           // is 2212, over 2176, so the buffer is flushed and the packet starts a
                           // new one.
                           if (host.doubleSendMode <= 0 || divider != 5) {
                              int sendState = packetSender.sendState;
                              if (sendState >= 2 || package1.length + sendFill + 8 <= host.maxPacketSize) {
                                 if (sendState < 2 || package1.length + sendFill + 12 <= frameLimit) {
                                    canAppend = true;
                                 }
                              }
                           }
                        }

                        // A packet that cannot be appended first flushes the current buffer, then
                        // becomes the start of a fresh one below.
                        if (!canAppend) {
                           seq = 8004;
                           long sendStart = SipEngine.elapsedMillis();
                           sendPacket(divider, sendFill, ht, sendBuffer);
                           // A single send over 800 ms turns skip on, so the rest of this batch's
                           // type 5 and 6 packets are dropped.
                           if (SipEngine.elapsedMillis() - sendStart > 400L && !packetSender.delayReported) {
                              if (!skip && SipEngine.elapsedMillis() - sendStart > 800L) {
                                 skip = true;
                              }

                              host.lastDelayWarning = SipEngine.elapsedMillis();
                              if (host.traceLevel >= 5) {
                                 host.trace(5, "WARNING,delayed oop sender Send1 " + SipEngine.longToString(SipEngine.elapsedMillis() - sendStart));
                              }
                           }

                           // Each flushed buffer is counted once; the resends below do not add to
                           // bytesSent.
                           SipEngine.bytesSent += sendFill;
                           seq = 8005;
                           // In double-send mode, a type 5 buffer of 21–610 bytes is sent twice,
                           // unless a delay warning was raised in the last 60 s.
                           if (host.doubleSendMode > 0 && divider == 5 && sendFill > 20 && sendFill < 611
                                 && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning > 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)) {
                              seq = 8006;
                              long resendStart = SipEngine.elapsedMillis();
                              if (host.debugLevel >= 10) {
                                 host.trace(9, "EVENT,tttttuuuuu double send b");
                              }

                              sendPacket(divider, sendFill, ht, sendBuffer);
                              if (SipEngine.elapsedMillis() - resendStart > 400L && !packetSender.delayReported) {
                                 if (!skip && SipEngine.elapsedMillis() - resendStart > 800L) {
                                    skip = true;
                                 }

                                 host.lastDelayWarning = SipEngine.elapsedMillis();
                                 if (host.traceLevel >= 5) {
                                    host.trace(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.elapsedMillis() - resendStart));
                                 }
                              }
                           } else if (host.doubleSendMode < 1) {
                              // Without double-send mode, a resend happens only by chance: the
                              // session must score at least 100, be at sendState 5 or below, have
                              // streams and throughput over 1400, a random draw must exceed 93 (or
                              // 85 with two or more streams), and no new packets may be waiting.
                              if (packetSender.trafficScore >= 100 && divider == 5 && sendFill > 20 && sendFill < 611
                                    && packetSender.sendState <= 5 && packetSender.streamCount > 0 && packetSender.getThroughput() > 1400
                                    && (host.randomRange(0, 100) > 93 || (packetSender.streamCount > 1 && host.randomRange(0, 100) > 85))
                                    && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning > 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)
                                    && inQueue.isEmpty()) {
                                 seq = 8007;
                                 long resendStart = SipEngine.elapsedMillis();
                                 if (host.debugLevel >= 10) {
                                    host.trace(9, "EVENT,tttttuuuuu double send c");
                                 }

                                 sendPacket(divider, sendFill, ht, sendBuffer);
                                 if (SipEngine.elapsedMillis() - resendStart > 400L && !packetSender.delayReported) {
                                    if (!skip && SipEngine.elapsedMillis() - resendStart > 800L) {
                                       skip = true;
                                    }

                                    host.lastDelayWarning = SipEngine.elapsedMillis();
                                    if (host.traceLevel >= 5) {
                                       host.trace(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.elapsedMillis() - resendStart));
                                    }
                                 }
                              }
                           }

                           sendFill = 0;
                           onoff = true;
                        }
                     }

                     seq = 8008;
                     // The current tunnel and type always follow the packet just taken, whether it
                     // starts a new buffer or extends one.
                     ht = package1.tunnel;
                     divider = package1.type;
                     // For example, packets of 100 and 150 bytes merge into 100 + 2 + 150 = 252
                     // bytes; the +8 and +12 margins in the size check leave room for this
                     // separator.
                     if (sendFill > 0) {
                        seq = 8009;
                        sendBuffer[sendFill] = 2;
                        sendBuffer[sendFill + 1] = 30;
                        sendFill += 2;
                     }

                     seq = 8010;
                     System.arraycopy(package1.data, 0, sendBuffer, sendFill, package1.length);
                     sendFill += package1.length;
                     // Zeroing the length marks the packet as consumed, so getCacheSize counts it
                     // as 0 bytes from here on.
                     package1.length = 0;
                     // A packet queued more than 900 ms ago is still sent, but it turns skip on,
                     // so later type 5 and 6 packets in the batch are dropped.
                     if (!skip && SipEngine.elapsedMillis() - package1.queuedTime > 900L) {
                        seq = 8011;
                        host.lastDelayWarning = SipEngine.elapsedMillis();
                        if (host.traceLevel >= 5) {
                           host.trace(5, "WARNING,delayed oop for buff item a " + SipEngine.longToString(SipEngine.elapsedMillis() - package1.queuedTime) + " " + SipEngine.intToString(aqi));
                        }

                        skip = true;
                     }
                  }
               }

               // The last buffer is dropped under skip only when it holds type 5 or 6; other types
               // are always sent.
               if (sendFill > 0 && (!skip || divider != 5 && divider != 6)) {
                  seq = 8013;
                  clearCache = true;
                  long sendStart = SipEngine.elapsedMillis();
                  sendPacket(divider, sendFill, ht, sendBuffer);
                  if (SipEngine.elapsedMillis() - sendStart > 400L && !packetSender.delayReported) {
                     if (!skip && SipEngine.elapsedMillis() - sendStart > 800L) {
                        skip = true;
                     }

                     host.lastDelayWarning = SipEngine.elapsedMillis();
                     if (host.traceLevel >= 5) {
                        host.trace(5, "WARNING,delayed oop sender Send3 " + SipEngine.longToString(SipEngine.elapsedMillis() - sendStart));
                     }
                  }

                  SipEngine.bytesSent += sendFill;
                  // Same resend rules as for mid-batch flushes, but only when no flush happened
                  // earlier in this batch.
                  if (!onoff && host.doubleSendMode > 0 && divider == 5 && sendFill > 20 && sendFill < 611
                        && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning > 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)) {
                     seq = 8014;
                     long resendStart = SipEngine.elapsedMillis();
                     if (host.debugLevel >= 10) {
                        host.trace(9, "EVENT,tttttuuuuu double send e");
                     }

                     sendPacket(divider, sendFill, ht, sendBuffer);
                     if (SipEngine.elapsedMillis() - resendStart > 400L && !packetSender.delayReported) {
                        if (!skip) {
                           skip = SipEngine.elapsedMillis() - resendStart > 800L;
                        }

                        host.lastDelayWarning = SipEngine.elapsedMillis();
                        if (host.traceLevel >= 5) {
                           host.trace(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.elapsedMillis() - resendStart));
                        }
                     }

                     clearCache = true;
                  } else if (!onoff && host.doubleSendMode < 1 && packetSender.trafficScore >= 100 && divider == 5 && sendFill > 20 && sendFill < 611
                        && packetSender.sendState <= 5 && packetSender.streamCount > 0 && packetSender.getThroughput() > 1400
                        && (host.randomRange(0, 100) > 93 || (packetSender.streamCount > 1 && host.randomRange(0, 100) > 85))
                        && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning > 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)
                        && inQueue.isEmpty()) {
                     seq = 8015;
                     long resendStart = SipEngine.elapsedMillis();
                     if (host.debugLevel >= 10) {
                        host.trace(10, "EVENT,tttttuuuuu double send f");
                     }

                     sendPacket(divider, sendFill, ht, sendBuffer);
                     if (SipEngine.elapsedMillis() - resendStart > 400L && !packetSender.delayReported) {
                        if (!skip) {
                           skip = SipEngine.elapsedMillis() - resendStart > 800L;
                        }

                        host.lastDelayWarning = SipEngine.elapsedMillis();
                        if (host.traceLevel >= 5) {
                           host.trace(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.elapsedMillis() - resendStart));
                        }
                     }

                     clearCache = true;
                  } else if (divider == 5 && !skip && packetSender.trafficScore >= 70
                        && (host.lastDelayWarning == 0L || SipEngine.elapsedMillis() - host.lastDelayWarning > 60000L || SipEngine.elapsedMillis() - host.lastDelayWarning < 0L)
                        && inQueue.isEmpty()) {
                     // every few rtp sends also send a filler packet of random length
                     ++counter;
                     // counter counts the rtp sends that qualify; when it reaches maxSplitSize a
                     // filler packet goes out and a new interval is drawn.
                     if (counter == maxSplitSize) {
                        seq = 8400;
                        counter = 0;
                        // Higher scores give shorter intervals; for example score 90 with one
                        // stream draws 1–20, say 12, then triples it to 36.
                        int score = packetSender.trafficScore;
                        if (score >= 110) {
                           maxSplitSize = host.randomRange(1, 8);
                        } else if (score >= 100) {
                           maxSplitSize = host.randomRange(1, 14);
                        } else if (score >= 85) {
                           maxSplitSize = host.randomRange(1, 20);
                        } else {
                           maxSplitSize = host.randomRange(1, 30);
                        }

                        int s2 = packetSender.streamCount;
                        if (s2 < 1) {
                           maxSplitSize *= 6;
                        } else if (s2 < 2) {
                           maxSplitSize *= 3;
                        }

                        seq = 8401;
                        // Length draw by cnt: above 95 gives 1–1450, 79–95 gives 690–1450, below 4
                        // gives 1–100, and the rest get 1–14.
                        int cnt = host.randomRange(1, 100);
                        int fakeLength;
                        if (cnt > 95) {
                           fakeLength = host.randomRange(1, 1450);
                        } else if (cnt > 78) {
                           fakeLength = host.randomRange(690, 1450);
                        } else if (cnt < 4) {
                           fakeLength = host.randomRange(1, 100);
                        } else {
                           fakeLength = host.randomRange(1, 14);
                        }

                        seq = 8402;
                        // Any non-zero sendState overrides both draws, including the stream
                        // multiplier, with a short filler and an interval of 1–80.
                        if (packetSender.sendState != 0) {
                           fakeLength = host.randomRange(1, 14);
                           maxSplitSize = host.randomRange(1, 80);
                        }

                        // With more than one connection, a random draw adds a 1 ms or 0 ms sleep
                        // before the filler, unless newer packets are waiting or sendState is 2 or
                        // above.
                        if (packetSender.connectionCount > 1 && host.randomRange(0, 100) > 84 && packetSender.sendState < 2 && inQueue.isEmpty()) {
                           seq = 8403;
                           if (host.randomRange(0, 100) > 50) {
                              if (host.debugLevel >= 9) {
                                 host.trace(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + SipEngine.intToString(fakeLength));
                              }

                              Thread.sleep(1L);
                           } else {
                              if (host.debugLevel >= 9) {
                                 host.trace(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + SipEngine.intToString(fakeLength));
                              }

                              Thread.sleep(0L);
                           }
                        } else if (host.debugLevel >= 9) {
                           host.trace(10, "EVENT,tttttuuuuu send fk packet " + SipEngine.intToString(fakeLength));
                        }

                        seq = 807;
                        long sendStart2 = SipEngine.elapsedMillis();
                        // Rewrites scattered bytes from a random start of 6–10 with a random
                        // stride of 1–20, so consecutive fillers differ while the fixed leading
                        // bytes stay untouched.
                        int pos = host.randomRange(6, 10);
                        clearCache = true;
                        int step = host.randomRange(1, 20);

                        for(; pos < fakeLength; pos += step) {
                           sndbuf[pos] = (byte)host.random.nextInt();
                        }

                        // Adds 5 so the length covers the leading bytes; a draw of 10 sends 15
                        // bytes of sndbuf with type 15 on the last merged packet's tunnel.
                        fakeLength += 5;
                        sendPacket(15, fakeLength, ht, sndbuf);
                        seq = 8405;
                        if (SipEngine.elapsedMillis() - sendStart2 > 400L && !packetSender.delayReported) {
                           if (!skip) {
                              seq = 8407;
                              skip = SipEngine.elapsedMillis() - sendStart2 > 800L;
                           }

                           seq = 8407;
                           host.lastDelayWarning = SipEngine.elapsedMillis();
                           if (host.traceLevel >= 5) {
                              host.trace(5, "WARNING,delayed oop sender Send5 " + SipEngine.longToString(SipEngine.elapsedMillis() - sendStart2));
                           }
                        }

                        counter = 0;
                     } else {
                        clearCache = true;
                     }
                  } else {
                     clearCache = true;
                  }
               } else {
                  clearCache = true;
               }

               seq = 8018;
               // The processed batch is discarded here; a caching pass skips this line through its
               // continue.
               cacheQueue.clear();
               seq = 16;
            } catch (Throwable e) {
               // The exception is logged with the seq reached; the thread pauses briefly unless
               // stopping, then drops both queues and keeps looping.
               host.logException(3, "tsenderthread " + SipEngine.intToString(seq), e);
               if (!stopRequested) {
                  SipEngine.sleepMillis(20L);
               }

               reset();
               try {
                  cacheQueue.clear();
               } catch (Throwable e2) {
               }
            }
         }

         // Also wakes any other thread waiting on inQueue after a break exit, where finished may
         // still be false.
         requestStop();
      } catch (Throwable e) {
         SipEngine.logFatal("FATALCATCH: jhfsd56gf");
      }

   }

   /**
    * Returns false only when no queue exists. Adding under the lock keeps the packet out of the
    * window between run's copy and clear, and notifyAll ends run's timed wait at once.
    */
   public final boolean enqueue(QueuedPacket dispatchItem) {
      List queue = inQueue;
      if (queue == null) {
         return false;
      }

      synchronized(queue) {
         inQueue.add(dispatchItem);
         inQueue.notifyAll();
         return true;
      }
   }

   /**
    * Sums the byte lengths in both queues; consumed packets count as 0. For example, three queued
    * 160-byte packets give 480, which is below every lockCount (800–1300). An exception is logged
    * and the partial sum is returned.
    */
   public final int getCacheSize() {
      int nRet = 0;

      try {
         if (cacheQueue != null && !cacheQueue.isEmpty()) {
            int len = cacheQueue.size();

            for(int i = 0; i < len; ++i) {
               QueuedPacket item = (QueuedPacket)cacheQueue.get(i);
               nRet += item.length;
            }
         }

         if (inQueue != null && !inQueue.isEmpty()) {
            int len = inQueue.size();

            for(int i = 0; i < len; ++i) {
               QueuedPacket item = (QueuedPacket)inQueue.get(i);
               nRet += item.length;
            }
         }
      } catch (Throwable e) {
         host.logException(3, "Sender.GetCacheSize", e);
      }

      return nRet;
   }

   /**
    * Polls the session every 10 ms. The iteration count comes from retryCount (first call 30,
    * calls 2–3 give 10, 4–10 give 2, after that 1), is tripled (cap 100) when waitCount is under
    * 2, is halved when waitCount is over 10, is at least 1, and is capped by a positive waitTime.
    * For example, a first call with waitCount 0 allows 90 polls, about 900 ms.
    */
   public final boolean waitForSend(int waitTime) {
      try {
         ++retryCount;
         int countWait = 10;
         if (retryCount < 2) {
            countWait = 30;
         } else if (retryCount < 4) {
            countWait = 10;
         } else if (retryCount > 10) {
            countWait = 1;
         } else {
            countWait = 2;
         }

         if (waitCount < 2) {
            countWait *= 3;
            if (countWait > 100) {
               countWait = 100;
            }
         } else if (waitCount > 10) {
            countWait /= 2;
         }

         if (countWait < 1) {
            countWait = 1;
         }

         if (waitTime > 0 && countWait > waitTime) {
            countWait = waitTime;
         }

         int i;
         for(i = 0; i < countWait; ++i) {
            Thread.sleep(10L);
            // Returns true as soon as the session is ready; a wait of more than 60 polls (over 600
            // ms) is logged first.
            if (packetSender.isReadyToSend()) {
               if (i > 60) {
                  boolean flag = SipEngine.controlFlag;
                  host.log(5, "EVENT,wait for send a took more then 600 msec " + Integer.toString(i), false);
                  host.lastDelayWarning = SystemClock.elapsedRealtime();
               }

               return true;
            }

            // A backlog gives up early: with 5 cached and 56 newly queued packets, 56 > 55, so
            // this returns false and run can drain.
            if (inQueue.size() > cacheQueue.size() + 50) {
               if (i > 60) {
                  boolean flag = SipEngine.controlFlag;
                  host.log(5, "WARNING,wait for send b took more then 600 msec " + Integer.toString(i), false);
                  host.lastDelayWarning = SystemClock.elapsedRealtime();
               }

               return false;
            }
         }

         // Reached when the polls run out or an interrupted sleep ends the wait; both cases return
         // false.
         if (i > 60) {
            boolean flag = SipEngine.controlFlag;
            host.log(5, "WARNING,wait for send c took more then 600 msec " + Integer.toString(i), false);
            host.lastDelayWarning = SystemClock.elapsedRealtime();
         }
      } catch (Throwable e) {
      }

      return false;
   }
}
