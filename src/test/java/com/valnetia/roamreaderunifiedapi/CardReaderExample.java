/*
 * Drives the card-reader library end to end as a calling app would and prints each step together
 * with every callback it produces. One printing Recorder serves as the connection, command,
 * calibration and estate-manager handler. Each call is followed by events.next, which blocks until
 * the matching callback arrives, so the steps run in a strict order. The Landi reader is opened
 * before it is given commands, and it is closed before audio calibration. The BBPOS adapter is
 * opened before it waits for a swipe. The view, EMV parameter and estate-manager sections run
 * after these and do not use the Landi connection.
 */
package com.valnetia.roamreaderunifiedapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.bbpos.swiper.SwiperController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.firmwaremanager.TemAdapterInterface;
import com.valnetia.roamreaderunifiedapi.firmwaremanager.TemCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.magstripereaders.BbposCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.utils.ValidParameters;
import com.valnetia.roamreaderunifiedapi.view.PairingLedView;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The card-reader library's example (README): drives it as its caller would, against the
 * stand-in reader SDKs. mvn -q test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {
    /**
     * Reports the LED as lit, with its name and a leading space, when its background fill is any
     * colour other than opaque black; the results for all four LEDs are concatenated, so with only
     * red lit the result is " red".
     */
    private static String lit(PairingLedView leds, int id, String name) {
        return ((GradientDrawable) leds.findViewById(id).getBackground()).getColor().getDefaultColor() != 0xff000000 ? " " + name : "";
    }

    @Test
    public void example() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A printing recorder, so every callback line appears in the example's output as well as
        // in the queue that next waits on.
        Recorder events = new Recorder(true);

        System.out.println("Landi reader over Bluetooth: open, read the version");
        LandiCommunicationAdapter landi = new LandiCommunicationAdapter();
        landi.setContext(context);
        DeviceConnectionInfo bluetooth = new DeviceConnectionInfo(CommunicationType.Bluetooth, new Device("00:1D:A5:00:30:00"), null, 10);
        // The open result arrives through onOpenSuccess on the recorder, so the example waits for
        // "open" before sending commands.
        landi.open(bluetooth, events);
        events.next("open");
        // Spaces in the hex command are accepted; the same command without them is sent after the
        // firmware update.
        landi.execute(Command.ReadVersion, "FF 80 00 00 00", 5000, events);
        events.next("success");
        // The recorder keeps the bytes of the last onSuccess, so this parses the version response
        // that has just arrived.
        ReaderVersionInfoExt version = ReaderVersionInfoExt.newInstance(events.data);
        System.out.println("version: " + version);

        System.out.println("firmware update, one retry allowed");
        // A firmware image of 3000 zero bytes in a fresh temporary directory; the file name is all
        // that distinguishes it.
        File firmware = new File(Files.createTempDirectory("fw").toFile(), "2.0.1.bin");
        Files.write(firmware.toPath(), new byte[3000]);
        // Allows one further attempt if the first firmware attempt fails; with zero retries a
        // failed handshake ends the update with an error.
        landi.setRetryCount(1);
        // The recorder is passed twice, as both the handlers the update takes, so its progress and
        // its result land in the same queue.
        landi.updateFirmware(firmware.getPath(), bluetooth, events, events);
        events.next("success");
        landi.execute(Command.ReadVersion, "FF80000000", 5000, events);
        events.next("success");
        System.out.println("L1 software version now " + ReaderVersionInfoExt.newInstance(events.data).getSoftwareVersionL1());

        System.out.println("key injection");
        landi.triggerRki("KEY-SET-07", bluetooth, events);
        events.next("success");

        System.out.println("LED pairing sequence");
        landi.execute(Command.InternalUseOnly_StartLedSequence, "FF87000000", 5000, events);
        events.next("success");
        // Turns the LED sequence response into the frames that the view plays.
        List<LedSequence> frames = LedSequence.getLedSequences(events.data);
        System.out.println("frames: " + frames);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PairingLedView leds = new PairingLedView(screen);
        // The view is built in code rather than inflated, so onFinishInflate is called here before
        // show; lit finds the LED children by id.
        leds.onFinishInflate();
        screen.setContentView(leds);
        leds.show(frames);
        // the view as it shows: all on, all off, then each frame for half a second
        String shown = "";
        // Runs for six seconds, idling the main looper every 20 ms so that the view's posted frame
        // changes take effect. A line is printed only when the set of lit LEDs differs from the
        // previous one, so each frame prints once.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            String now = lit(leds, R.id.redLed, "red") + lit(leds, R.id.orangeLed, "orange") + lit(leds, R.id.yellowLed, "yellow") + lit(leds, R.id.blueLed, "blue");
            if (!now.equals(shown))
                System.out.println("  LEDs lit:" + (shown = now));
        }
        landi.close("done", events);
        events.next("closed");

        System.out.println("audio jack calibration");
        // Calibration is started after close, which shows it needs no open reader connection.
        landi.startCalibration(events);
        events.next("calibration Succeeded");

        System.out.println("BBPOS swipe reader: open, swipe a card");
        BbposCommunicationAdapter bbpos = new BbposCommunicationAdapter();
        bbpos.setContext(context);
        // Opening the BBPOS adapter takes no connection info.
        bbpos.open(null, events);
        events.next("open");
        // The wait reports progress straight away and returns the decoded tracks later, through
        // the recorder's map-based onSuccess.
        bbpos.execute(Command.WaitForMagneticCardSwipe, null, 30, events);
        events.next("progress");
        // The swipe is fed through the SDK's shared controller; the wait started above answers it
        // with a "swiped" event.
        SwiperController.getInstance().swipeCard("%B4761739001010010^DOE/JANE^2512101?", ";4761739001010010=2512101?");
        events.next("swiped");
        bbpos.close(null, null);

        System.out.println("EMV parameters of EMVStartTransaction");
        Map<Parameter, Object> parameters = new EnumMap<>(Parameter.class);
        parameters.put(Parameter.Command, Command.EMVStartTransaction);
        parameters.put(Parameter.TransactionCurrencyCode, "0840");
        parameters.put(Parameter.TransactionType, "00");
        // check returns the first mandatory parameter still missing for the command in the map, or
        // null once none is missing.
        System.out.println("  first missing: " + ValidParameters.check(parameters));
        parameters.put(Parameter.TransactionDate, "261218");
        System.out.println("  first missing: " + ValidParameters.check(parameters));

        System.out.println("estate manager, through the caller's adapter");
        // The manager runs each command through the adapter given here. This adapter answers
        // Success for every command except EstateManagerUpdateFirmware, which gets Error with
        // ReaderNotInitialized.
        TemCommunicationManager tem = TemCommunicationManager.getInstance(new TemAdapterInterface() {
            @Override
            public Map<Parameter, Object> initialize() {
                // Delegates with a null command, so the initialize response carries a response
                // code but no Command entry.
                return execute(null);
            }

            @Override
            public Map<Parameter, Object> execute(Command command) {
                Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
                if (command != null)
                    response.put(Parameter.Command, command);
                response.put(Parameter.ResponseCode, command == Command.EstateManagerUpdateFirmware ? ResponseCode.Error : ResponseCode.Success);
                if (command == Command.EstateManagerUpdateFirmware)
                    response.put(Parameter.ErrorCode, ErrorCode.ReaderNotInitialized);
                return response;
            }
        });
        // Each manager call answers through the recorder's onResponse, so every call waits for its
        // own "response" line before the next call starts.
        tem.initialize(events);
        events.next("response");
        tem.pollForUpdates(events);
        events.next("response");
        tem.reportFirmwareStatus(events);
        events.next("response");
        tem.updateFirmware(events);
        events.next("response");
    }
}
