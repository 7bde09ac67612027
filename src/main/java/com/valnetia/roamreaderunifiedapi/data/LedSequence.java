/*
 * Turns a reader's LED status response into a frame-by-frame list of on/off states for four
 * coloured LEDs. getLedSequences first maps each state byte to a colour and a state, and switches
 * every LED on when none is lit or blinking. It then reads a blink duration from bytes 6 and 7 and
 * emits two frames per duration unit, with blinking LEDs lit only on even frames. Each frame is a
 * LedSequence whose final fields are set once in the constructor.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LedSequence {

    private final static String logTag = "LedSequence";
    private final Boolean blueOn, yellowOn, orangeOn, redOn;
    public static LedSequence ALL_ON = new LedSequence(true, true, true, true);
    public final static LedSequence ALL_OFF = new LedSequence(false, false, false, false);

    /**
     * Arguments come in red, yellow, orange, blue order, which differs from the field order, so
     * callers such as getLedSequences must pass them in exactly this order.
     */
    public LedSequence(Boolean redColorOn, Boolean yellowColorOn,
                       Boolean orangeColorOn, Boolean blueColorOn) {
        this.blueOn = blueColorOn;
        this.yellowOn = yellowColorOn;
        this.orangeOn = orangeColorOn;
        this.redOn = redColorOn;
    }

    public enum LedColor {
        Blue, Orange, Yellow, Red, Unknown;

        public static LedColor fromIndex(int index) {
            if (index == 0) {
                return LedColor.Blue;
            } else if (index == 1) {
                return LedColor.Orange;
            } else if (index == 2) {
                return LedColor.Yellow;
            } else if (index == 3) {
                return LedColor.Red;
            } else {
                return LedColor.Unknown;
            }
        }
    }

    public enum LedState {
        AlwaysOn, AlwaysOff, Blink, Unknown;

        public static LedState fromIndex(int index) {
            if (index == 0) {
                return LedState.AlwaysOn;
            } else if (index == 1) {
                return LedState.AlwaysOff;
            } else if (index == 2) {
                return LedState.Blink;
            } else {
                return LedState.Unknown;
            }
        }
    }

    public static ArrayList<LedSequence> getLedSequences(final byte[] rspData) {

        //first parse the map for current led states
        final Map<LedColor, LedState> ledMap = new HashMap<>();
        final ArrayList<LedSequence> ledSequences = new ArrayList<>();
        Log.d(logTag, "Bytes returned + " + ByteUtils.byteArray2HexString(rspData));
        // Bytes from index 2 up to length minus 3 are states, and the n-th one belongs to colour
        // index n; a fifth or later byte maps to Unknown and overwrites that single entry. A byte
        // of 5 at index 2 gives 5 % 3 = 2, so Blue blinks, while a negative byte gives a negative
        // remainder and so Unknown.
        for (int i = 2; i < rspData.length - 2; i++) {
            LedState ledState = LedState.fromIndex(rspData[i] % 3);
            LedColor ledColor = LedColor.fromIndex(i - 2);
            ledMap.put(ledColor, ledState);
        }

        //if no led color is on or blinking then we set them all on
        if (!ledMap.values().contains(LedState.AlwaysOn) && !ledMap.values().contains(LedState.Blink)) {
            Log.d(logTag, "All LEDs are off, setting to on");
            for (Map.Entry<LedColor, LedState> ledState : ledMap.entrySet()) {
                ledMap.put(ledState.getKey(), LedState.AlwaysOn);
            }
        }

        Log.d(logTag, "Led state map \n" + ledMap.toString());

        byte[] blinkDurationByte = new byte[2];
        // Needs at least 8 bytes in the response; a shorter array makes arraycopy throw.
        System.arraycopy(rspData, 6, blinkDurationByte, 0, 2);
        int duration = HexUtils.byteArrayToInt(blinkDurationByte);

        Log.d(logTag, "Led sequence duration::" + duration);

        // With a duration of 3 the loop builds 6 frames, and a blinking LED is lit in frames 0, 2
        // and 4. A colour absent from the map gives null from get, so it stays off in every frame;
        // a duration of zero or less yields an empty list.
        for (int i = 0; i < (duration * 2); i++) {
            final boolean blueOn = (ledMap.get(LedColor.Blue) == LedState.AlwaysOn) ||
                    (ledMap.get(LedColor.Blue) == LedState.Blink && (i % 2) == 0);
            final boolean orangeOn = (ledMap.get(LedColor.Orange) == LedState.AlwaysOn) ||
                    (ledMap.get(LedColor.Orange) == LedState.Blink && (i % 2) == 0);
            final boolean yellowOn = (ledMap.get(LedColor.Yellow) == LedState.AlwaysOn) ||
                    (ledMap.get(LedColor.Yellow) == LedState.Blink && (i % 2) == 0);
            final boolean redOn = (ledMap.get(LedColor.Red) == LedState.AlwaysOn) ||
                    (ledMap.get(LedColor.Red) == LedState.Blink && (i % 2) == 0);
            final LedSequence ledSequence = new LedSequence(redOn, yellowOn, orangeOn, blueOn);
            ledSequences.add(ledSequence);
            Log.d(logTag, ledSequence.toString());
        }
        return ledSequences;
    }

    public Boolean isBlueOn() {
        return blueOn;
    }

    public Boolean isOrangeOn() {
        return orangeOn;
    }

    public Boolean isRedOn() {
        return redOn;
    }

    public Boolean isYellowOn() {
        return yellowOn;
    }

    @Override
    public String toString() {
        return "{" +
                " blueOn=" + blueOn +
                ", yellowOn=" + yellowOn +
                ", orangeOn=" + orangeOn +
                ", redOn=" + redOn +
                "}";
    }
}
