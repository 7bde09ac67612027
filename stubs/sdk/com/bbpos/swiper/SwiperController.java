/*
 * STAND-IN for the BBPOS swiper SDK's controller (the SDK drives an audio jack swipe reader and
 * can't be had): the members the card-reader library calls, over a simulated swiper that is
 * plugged in. Its card slot is swipeCard: a card swiped while it waits is decoded from its tracks
 * (track 1 "%B<PAN>^<NAME>^<YYMM>...?", track 2 ";<PAN>=<YYMM>...?"); a track it cannot read is
 * a swipe failure, and no swipe within the swipe timeout is a timeout. The stand-in does not
 * encrypt: encTrack is the tracks as hex. Listener events come on the swiper's own thread.
 */
package com.bbpos.swiper;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single controller exists at a time: createInstance throws until deleteSwiper clears it, and
 * deleteSwiper also shuts the event thread down. startSwiper must run from idle, and it throws
 * otherwise; it moves to waiting for a swipe and can schedule a timeout. A swipe then passes
 * through decoding back to idle before any result is reported, on the one swiper thread. Decoding
 * requires a matching track 2. It masks the number to its first six and last four digits, so a
 * 16-digit number keeps six stars. A cardholder name is added only when track 1 also matches.
 */
public class SwiperController {
    public enum SwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_WAITING_FOR_SWIPE, STATE_DECODING }

    public enum DecodeResult { DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED }

    public interface SwiperStateChangedListener {
        void onCardSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> decodedData);

        void onDecodeError(DecodeResult decodeResult);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(String message);

        void onGetKsnCompleted(String ksn);

        void onInterrupted();

        void onNoDeviceDetected();

        void onSwiperHere(boolean isSwiperInitialized);

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForDevice();
    }

    private static SwiperController instance;
    private static final String KSN = "FFFF9876543210E00001";
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})\\d*\\?");
    private static final Pattern TRACK1 = Pattern.compile("%B\\d{12,19}\\^([^^]*)\\^\\d{4}[^?]*\\?");

    private final SwiperStateChangedListener listener;
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Swiper");
        thread.setDaemon(true);
        return thread;
    });
    private volatile SwiperControllerState state = SwiperControllerState.STATE_IDLE;
    private double swipeTimeout = -1;
    private Future<?> timeout;

    private SwiperController(SwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static synchronized SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
        if (instance != null)
            throw new IllegalStateException("a swiper exists");
        return instance = new SwiperController(listener);
    }

    public static synchronized SwiperController getInstance() {
        return instance;
    }

    public void deleteSwiper() {
        synchronized (SwiperController.class) {
            instance = null;
        }
        events.shutdown();
    }

    public static String getSwiperAPIVersion() {
        return "stand-in 1.0";
    }

    public String getSwiperFirmwareVersion() {
        return "G4X 2.1";
    }

    public void setDetectDeviceChange(boolean detect) {
    }

    public void setFskRequired(boolean required) {
    }

    /** Seconds to wait for a swipe; negative waits without end. */
    public void setSwipeTimeout(double seconds) {
        swipeTimeout = seconds;
    }

    public void setChargeUpTime(double seconds) {
    }

    public void setKsnChargeUpTime(double seconds) {
    }

    public SwiperControllerState getSwiperControllerState() {
        return state;
    }

    public boolean isDevicePresent() {
        return true;
    }

    public void isSwiperHere() {
        events.execute(() -> listener.onSwiperHere(true));
    }

    public void getSwiperKsn() {
        events.execute(() -> listener.onGetKsnCompleted(KSN));
    }

    public void startSwiper() {
        if (state != SwiperControllerState.STATE_IDLE)
            throw new IllegalStateException("swiper busy");
        state = SwiperControllerState.STATE_WAITING_FOR_SWIPE;
        events.execute(listener::onWaitingForCardSwipe);
        if (swipeTimeout >= 0)
            timeout = events.schedule(() -> {
                if (state == SwiperControllerState.STATE_WAITING_FOR_SWIPE) {
                    state = SwiperControllerState.STATE_IDLE;
                    listener.onTimeout();
                }
            }, (long) (swipeTimeout * 1000), TimeUnit.MILLISECONDS);
    }

    public void stopSwiper() {
        if (state == SwiperControllerState.STATE_IDLE)
            return;
        state = SwiperControllerState.STATE_IDLE;
        events.execute(listener::onInterrupted);
    }

    /** The card slot: a card swiped with these tracks (either may be null). */
    public void swipeCard(String track1, String track2) {
        events.execute(() -> {
            if (state != SwiperControllerState.STATE_WAITING_FOR_SWIPE)
                return;
            if (timeout != null)
                timeout.cancel(false);
            state = SwiperControllerState.STATE_DECODING;
            listener.onCardSwipeDetected();
            Matcher pan = TRACK2.matcher(track2 == null ? "" : track2);
            state = SwiperControllerState.STATE_IDLE;
            if (!pan.matches()) {
                listener.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
                return;
            }
            HashMap<String, String> decoded = new HashMap<>();
            String number = pan.group(1);
            decoded.put("formatID", "38");
            decoded.put("ksn", KSN);
            decoded.put("maskedPAN", number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4));
            decoded.put("expiryDate", pan.group(2));
            Matcher name = TRACK1.matcher(track1 == null ? "" : track1);
            if (name.matches())
                decoded.put("cardholderName", name.group(1).trim());
            decoded.put("encTrack", hex((track1 == null ? "" : track1) + track2));
            decoded.put("partialTrack", ";" + decoded.get("maskedPAN") + "=" + pan.group(2) + "?");
            listener.onDecodeCompleted(decoded);
        });
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** The swipe's fields in one string: format, encrypted tracks, partial track, '|' between. */
    public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
        return (formatID == null ? "" : formatID) + "|" + (encTrack == null ? "" : encTrack) + "|" + (partialTrack == null ? "" : partialTrack);
    }
}
