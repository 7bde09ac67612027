/*
 * Tests the card-reader library through its public calls and checks the exact event lines that a
 * non-printing Recorder builds from the callbacks. JUnit creates a new instance for each test, so
 * each test gets its own recorder and Landi adapter. The open helper must run before any command
 * that needs a connection. The covered cases are reading the version, firmware update with and
 * without retries, key injection, calibration, BBPOS swipes, the LED view and its frames, parsing
 * the version block, EMV parameter checks, mapping of reader and link errors, and estate-manager
 * calls. Because next passes over and discards non-matching events, the order of the asserts
 * follows the order of the callbacks.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import com.valnetia.roamreaderunifiedapi.data.KernelVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.firmwaremanager.TemCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.magstripereaders.BbposCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.utils.ValidParameters;
import com.valnetia.roamreaderunifiedapi.view.PairingLedView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * Quiet recorder: its lines are only queued for next, not printed.
     */
    private final Recorder events = new Recorder(false);
    private final LandiCommunicationAdapter landi = new LandiCommunicationAdapter();

    /**
     * Sets the context, opens the Landi adapter with the given link type and waits until it
     * reports open. It returns the connection info so that later calls can pass the same
     * connection.
     */
    private DeviceConnectionInfo open(CommunicationType type) throws Exception {
        landi.setContext(RuntimeEnvironment.getApplication());
        DeviceConnectionInfo info = new DeviceConnectionInfo(type, new Device("00:1D:A5:00:30:00"), null, 10);
        landi.open(info, events);
        events.next("open");
        return info;
    }

    /**
     * A firmware image of 2500 zero bytes; this size is the total in the progress line, as in
     * "1024/2500".
     */
    private static File firmware(String name) throws Exception {
        File file = new File(Files.createTempDirectory("fw").toFile(), name);
        Files.write(file.toPath(), new byte[2500]);
        return file;
    }

    @Test
    public void aLandiReaderOpensOverBluetoothAndAnswersItsCommands() throws Exception {
        // Without an open connection the command fails at once. Its message is empty, which is why
        // the expected line ends with a space.
        landi.execute(Command.ReadVersion, "FF80000000", 5000, events);
        assertEquals("error ReadVersion CardReaderNotConnected ", events.next("error"));
        open(CommunicationType.Bluetooth);
        assertEquals(CommunicationType.Bluetooth, landi.getActiveCommunicationType());
        landi.execute(Command.ReadVersion, "FF 80 00 00 00", 5000, events);
        events.next("success");
        assertEquals("MOBY3000", ReaderVersionInfoExt.newInstance(events.data).getDeviceType());
        landi.execute(Command.ReadVersion, "FF99000000", 5000, events);
        // Any reader reply other than success becomes ReaderGeneralError, with the reader's status
        // placed in the message.
        assertEquals("error ReadVersion ReaderGeneralError Error Message: 6D00", events.next("error"));
        landi.execute(Command.ReadVersion, "F", 5000, events);
        // A one-character hex command is rejected as InvalidParameters before anything is sent.
        assertEquals("error ReadVersion InvalidParameters ", events.next("error"));
        landi.close("bye", events);
        // The text passed to close comes back in the onClose line.
        assertEquals("closed bye", events.next("closed"));
    }

    @Test
    public void firmwareUpdateOverUsbRetriesAfterEnablingUpdateModeAndWithoutRetriesFails() throws Exception {
        DeviceConnectionInfo usb = open(CommunicationType.Usb);
        landi.setRetryCount(2);
        landi.updateFirmware(firmware("3.1.0.bin").getPath(), usb, events, events);
        // With two retries allowed, the first attempt fails and is reported as retry 1 of 2; the
        // second attempt then proceeds with progress counts in bytes.
        assertEquals("progress UpdateFirmware UpdatingFirmware Failed, retry attempt: 1 / 2", events.next("progress"));
        assertEquals("progress UpdateFirmware UpdatingFirmware 1024/2500", events.next("progress"));
        events.next("success UpdateFirmware");
        // A successful update over Usb leaves the adapter on UsbHid.
        assertEquals(CommunicationType.UsbHid, landi.getActiveCommunicationType());

        landi.setRetryCount(0);
        // With no retries allowed, the same failed first attempt ends the update with a handshake
        // error whose message is null.
        landi.updateFirmware(firmware("3.2.0.bin").getPath(), usb, events, events);
        assertEquals("error UpdateFirmware DOWNLOAD_ERROR_HANDSHAKE_FAILED null", events.next("error"));
    }

    @Test
    public void keysAreInjectedIntoAnOpenReaderOnly() throws Exception {
        DeviceConnectionInfo bluetooth = new DeviceConnectionInfo(CommunicationType.Bluetooth, new Device("00:1D:A5:00:30:00"), null, 10);
        // Key injection before open fails with ReaderNotInitialized and a null message.
        landi.triggerRki("KEY-SET-07", bluetooth, events);
        assertEquals("error TriggerRki ReaderNotInitialized null", events.next("error"));
        open(CommunicationType.Bluetooth);
        // An empty key-set name is sent and refused by the reader with TriggerRkiFailed.
        landi.triggerRki("", bluetooth, events);
        assertEquals("error TriggerRki TriggerRkiFailed 0x01 ", events.next("error"));
        landi.triggerRki("KEY-SET-07", bluetooth, events);
        events.next("success TriggerRki");
    }

    @Test
    public void calibrationSucceedsOrIsInterrupted() throws Exception {
        landi.setContext(RuntimeEnvironment.getApplication());
        // Calibration needs only a context. The prefixes "calibration Su" and "calibration I" pick
        // out the result line and pass over progress and information lines.
        landi.startCalibration(events);
        assertEquals("calibration Succeeded", events.next("calibration Su"));
        landi.startCalibration(events);
        // Waiting for the first progress line makes sure calibration is running before it is
        // stopped, so the result is Interrupted rather than Succeeded.
        events.next("calibration progress");
        landi.stopCalibration();
        assertEquals("calibration Interrupted", events.next("calibration I"));
    }

    @Test
    public void aBbposSwipeIsDecodedToItsTracksAndABadOneFails() throws Exception {
        BbposCommunicationAdapter bbpos = new BbposCommunicationAdapter();
        bbpos.setContext(RuntimeEnvironment.getApplication());
        bbpos.open(null, events);
        events.next("open");
        bbpos.execute(Command.WaitForMagneticCardSwipe, null, 30, events);
        events.next("progress WaitForMagneticCardSwipe WaitingforCardSwipe");
        // Only track 2 is given. The masked PAN keeps the first six digits and the last four, so
        // 4761739001010010 becomes 476173******0010.
        SwiperController.getInstance().swipeCard(null, ";4761739001010010=2512101?");
        String swiped = events.next("swiped");
        // The decoded map is printed in key order, and the assertion message is the whole swiped
        // line, so a failure shows what was actually decoded.
        assertTrue(swiped, swiped.contains("maskedPAN=476173******0010") && swiped.contains("packedEncryptedTrack=38|3B34"));

        // after a bad swipe, the caller waits again from the error callback and that wait is answered
        Recorder retrying = new Recorder(false) {
            @Override
            public void onError(Command command, ErrorCode error, String message, byte[] data) {
                super.onError(command, error, message, data);
                // Starts a new wait from inside the error callback, which checks that the adapter
                // accepts a new command while it is still reporting the failed one.
                bbpos.execute(Command.WaitForMagneticCardSwipe, null, 30, this);
            }
        };
        bbpos.execute(Command.WaitForMagneticCardSwipe, null, 30, retrying);
        retrying.next("progress WaitForMagneticCardSwipe WaitingforCardSwipe");
        // A track too short to decode fails with G4X_DECODE_SWIPE_FAIL; the second wait, started
        // from onError, then reports progress and accepts a good swipe.
        SwiperController.getInstance().swipeCard(null, ";47617390=?");
        assertEquals("error WaitForMagneticCardSwipe G4X_DECODE_SWIPE_FAIL Swipe fail", retrying.next("error"));
        retrying.next("progress WaitForMagneticCardSwipe WaitingforCardSwipe");
        SwiperController.getInstance().swipeCard(null, ";4761739001010010=2512101?");
        retrying.next("swiped");

        // a wait that the caller stops ends as interrupted
        bbpos.execute(Command.WaitForMagneticCardSwipe, null, 30, events);
        events.next("progress WaitForMagneticCardSwipe WaitingforCardSwipe");
        // The stop command reports no result of its own here: the pending wait ends as
        // ReaderInterrupted, reported under WaitForMagneticCardSwipe.
        bbpos.execute(Command.StopWaitingForMagneticCardSwipe, null, 30, events);
        assertEquals("error WaitForMagneticCardSwipe ReaderInterrupted null", events.next("error"));
        bbpos.close(null, null);
    }

    /**
     * One character for each LED in the order red, orange, yellow, blue: '1' where the fill is not
     * opaque black. For example, "1000" means only red is lit.
     */
    private static String lit(PairingLedView leds) {
        StringBuilder on = new StringBuilder();
        for (int id : new int[]{R.id.redLed, R.id.orangeLed, R.id.yellowLed, R.id.blueLed})
            on.append(((GradientDrawable) leds.findViewById(id).getBackground()).getColor().getDefaultColor() != 0xff000000 ? '1' : '0');
        return on.toString();
    }

    @Test
    public void theLedViewShowsAReadersPairingSequence() throws Exception {
        open(CommunicationType.Bluetooth);
        landi.execute(Command.InternalUseOnly_StartLedSequence, "FF87000000", 5000, events);
        events.next("success");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PairingLedView leds = new PairingLedView(screen);
        leds.onFinishInflate();
        screen.setContentView(leds);
        leds.show(List.of(new LedSequence(true, false, false, false)));
        boolean redAlone = false;
        // Polls for up to five seconds and stops as soon as red is lit alone. The view first shows
        // its own all-on and all-off frames, so an early check would fail.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !redAlone; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            redAlone = lit(leds).equals("1000");
        }
        assertTrue(redAlone);
    }

    @Test
    public void ledFramesFollowTheStatesAndDuration() {
        // blue on, orange blinking, yellow and red off; a duration of 2 gives four frames
        List<LedSequence> frames = LedSequence.getLedSequences(new byte[]{(byte) 0x90, 0, 0, 2, 1, 1, 0, 2});
        assertEquals(4, frames.size());
        assertEquals("{ blueOn=true, yellowOn=false, orangeOn=true, redOn=false}", frames.get(0).toString());
        // The blinking orange LED alternates between frames, on in frame 0 and off in frame 1,
        // while blue stays on.
        assertEquals("{ blueOn=true, yellowOn=false, orangeOn=false, redOn=false}", frames.get(1).toString());
        // none on or blinking: all on
        assertEquals("{ blueOn=true, yellowOn=true, orangeOn=true, redOn=true}",
                LedSequence.getLedSequences(new byte[]{(byte) 0x90, 0, 1, 1, 1, 1, 0, 1}).get(0).toString());
    }

    @Test
    public void aVersionBlockParsesByItsFixedLayoutAndAShortOneNot() {
        byte[] block = new byte[1064];
        // Every byte that is not set below is a space, so the other text fields parse as blanks.
        Arrays.fill(block, (byte) ' ');
        System.arraycopy("2.5.0".getBytes(StandardCharsets.US_ASCII), 0, block, 266, 5);
        // Text written at offset 350 + 42 is read back as the kernel entry at index 1, with number
        // 2, name VISA and an empty third field.
        System.arraycopy("VISA".getBytes(StandardCharsets.US_ASCII), 0, block, 350 + 42, 4);
        block[980] = 'P';
        // The byte 0xE9 between 'P' and '7' does not appear in the result, so the PED version
        // reads "P7".
        block[981] = (byte) 0xE9;
        block[982] = '7';
        ReaderVersionInfoExt version = ReaderVersionInfoExt.newInstance(block);
        assertEquals("2.5.0", version.getSoftwareVersionL1());
        assertEquals(KernelVersionInfo.newInstance(2, "VISA", ""), version.getKernelInfo().get(1));
        assertEquals("P7", version.getPedVersion());
        // One byte shorter than the 1064-byte block: the PED version is null, the kernel list is
        // empty, and two such results compare equal.
        ReaderVersionInfoExt shortOne = ReaderVersionInfoExt.newInstance(new byte[1063]);
        assertNull(shortOne.getPedVersion());
        assertEquals(ReaderVersionInfoExt.newInstance(new byte[1063]), shortOne);
        assertTrue(shortOne.toString(), shortOne.toString().contains("\"kernel_info\":[]"));
    }

    @Test
    public void emvParametersNeedTheirMandatoryOnes() {
        Map<Parameter, Object> parameters = new EnumMap<>(Parameter.class);
        // With an empty map, the missing command is reported first.
        assertEquals(Parameter.Command, ValidParameters.check(parameters));
        parameters.put(Parameter.Command, Command.EMVCompleteTransaction);
        // EMVCompleteTransaction needs ResultofOnlineProcess; with it present, check reports
        // nothing missing.
        assertEquals(Parameter.ResultofOnlineProcess, ValidParameters.check(parameters));
        parameters.put(Parameter.ResultofOnlineProcess, "01");
        assertNull(ValidParameters.check(parameters));
        parameters.put(Parameter.Command, Command.ReadVersion);
        // ReadVersion has no mandatory parameters besides the command itself.
        assertNull(ValidParameters.check(Map.of(Parameter.Command, Command.ReadVersion)));
    }

    @Test
    public void readerAndLinkErrorsMapToTheLibrarysErrors() throws Exception {
        // Builds the adapter's inner callback directly, so reader and link results can be fed to
        // it without a connection.
        LandiCommunicationAdapter.LandiCommandCallback callback = landi.new LandiCommandCallback(Command.ReadVersion, "FF80000000", events);
        callback.onError(20, "link lost");
        assertEquals("error ReadVersion CardReaderNotConnected link lost", events.next("error"));
        // The code -10 with this message maps to CardReaderNotConnected; the same code with "crc"
        // below maps to an exchange error instead.
        callback.onError(-10, "usb device unpluged");
        assertEquals("error ReadVersion CardReaderNotConnected usb device unpluged", events.next("error"));
        callback.onError(11, "exchange cancelled");
        callback.onError(-10, "crc");
        // The next error line is the crc one, so the code-11 call before it adds no error line.
        assertEquals("error ReadVersion DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE crc", events.next("error"));
        callback.onReceive(new byte[]{0x6F, 0x01, 0x42});
        // The reply 6F 01 42 succeeds with only its last byte as data.
        assertEquals("success ReadVersion 42", events.next("success"));
        callback.onReceive(new byte[]{(byte) 0x91, 0});
        // A reply starting 0x91 is reported as suspended rather than success or error.
        events.next("suspended ReadVersion");
        callback.onReceive(new byte[0]);
        assertEquals("error ReadVersion InvalidCommandResponse received empty response", events.next("error"));
    }

    @Test
    public void estateManagerCommandsRunThroughTheCallersAdapter() throws Exception {
        // Holds each command the adapter ran, in a thread-safe list for the case where the manager
        // calls the adapter from another thread.
        List<Command> ran = new java.util.concurrent.CopyOnWriteArrayList<>();
        TemCommunicationManager tem = TemCommunicationManager.getInstance(new com.valnetia.roamreaderunifiedapi.firmwaremanager.TemAdapterInterface() {
            @Override
            public Map<Parameter, Object> initialize() {
                return Map.of(Parameter.ResponseCode, ResponseCode.Success);
            }

            @Override
            public Map<Parameter, Object> execute(Command command) {
                ran.add(command);
                return Map.of(Parameter.Command, command);
            }
        });
        tem.initialize(events);
        // The initialize response is the adapter's own map, passed through unchanged.
        assertEquals("response {ResponseCode=Success}", events.next("response"));
        tem.updateFirmware(events);
        assertEquals("response {Command=EstateManagerUpdateFirmware}", events.next("response"));
        // Only the firmware update reached execute, so initialize went through the adapter's
        // initialize alone.
        assertEquals(List.of(Command.EstateManagerUpdateFirmware), ran);
    }
}
