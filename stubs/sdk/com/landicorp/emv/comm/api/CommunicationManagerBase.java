/*
 * STAND-IN for the Landi reader SDK's communication manager (the SDK drives a device and can't be
 * had): one manager a channel, all of them over one simulated reader that answers as a connected
 * reader would. Commands are FF, instruction, P1, P2, Le; each answer starts with its response
 * code (9000 success): FF80 reads the 1064-byte version block, FF87 gives an LED pairing pattern
 * (four LED states, 0 on, 1 off, 2 blinking, and a two-byte duration), FF8E enters firmware update
 * mode, anything else is 6D00 (not supported). A firmware download needs an open reader (else -6),
 * a readable file (-4) and update mode (-3, the handshake fails); it goes in 1 KB blocks, and the
 * file's name without its extension becomes the reader's firmware version. A cancelled exchange
 * ends with link error 11.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CommunicationManagerBase {
    public enum DeviceCommunicationChannel { AUDIOJACK, BLUETOOTH, USB_TLV, USB_HID }

    public enum CommunicationMode { MODE_DUPLEX }

    /** The simulated reader's state, shared by its channels. */
    static volatile boolean firmwareMode;
    public static volatile String firmwareVersion = "1.0.0", injectedKey;

    private static final Map<DeviceCommunicationChannel, CommunicationManagerBase> managers = new EnumMap<>(DeviceCommunicationChannel.class);
    private static final Random random = new Random();
    private static final byte[] OK = {(byte) 0x90, 0};

    private final DeviceCommunicationChannel channel;
    private volatile boolean connected, downloadCancelled;
    private volatile CommunicationCallBack exchange;

    CommunicationManagerBase(DeviceCommunicationChannel channel) {
        this.channel = channel;
    }

    public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        return managers.computeIfAbsent(channel, c -> c == DeviceCommunicationChannel.BLUETOOTH ? new BluetoothManager()
                : c == DeviceCommunicationChannel.AUDIOJACK ? new AudioJackManager() : new CommunicationManagerBase(c));
    }

    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return channel;
    }

    /** 0 once open; -1 over Bluetooth without the reader's address. */
    public int openDevice(String deviceId, CommunicationCallBack callback, CommunicationMode mode) {
        if (channel == DeviceCommunicationChannel.BLUETOOTH && deviceId == null)
            return -1;
        connected = true;
        return 0;
    }

    public int openDevice(String deviceId, CommParameter parameter, CommunicationCallBack callback, CommunicationMode mode) {
        return parameter == null ? -1 : openDevice(deviceId, callback, mode);
    }

    /** The stand-in opens at once: there is no open under way to break off. */
    public void breakOpenProcess() {
    }

    public void closeDevice() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** 0 when the command went out, -2 with no open reader, -1 while another exchange runs. */
    public int exchangeData(List<Byte> data, int timeout, CommunicationCallBack callback) {
        if (!connected)
            return -2;
        synchronized (this) {
            if (exchange != null)
                return -1;
            exchange = callback;
        }
        byte[] command = new byte[data.size()];
        for (int i = 0; i < command.length; i++)
            command[i] = data.get(i);
        new Thread(() -> {
            callback.onSendOK();
            byte[] answer = answer(command);
            synchronized (this) {
                if (exchange != callback)
                    return;
                exchange = null;
            }
            callback.onReceive(answer);
        }, "Landi-exchange").start();
        return 0;
    }

    public void cancelExchange() {
        CommunicationCallBack cancelled;
        synchronized (this) {
            cancelled = exchange;
            exchange = null;
        }
        if (cancelled != null)
            cancelled.onError(11, "exchange cancelled");
    }

    private static byte[] answer(byte[] command) {
        int instruction = command.length > 1 && (command[0] & 0xFF) == 0xFF ? command[1] & 0xFF : -1;
        switch (instruction) {
            case 0x80:
                return join(OK, versionBlock());
            case 0x87:
                byte[] pattern = {0, 1, 1, 1, 0, 3};
                for (int led = 0; led < 4; led++)
                    pattern[led] = (byte) random.nextInt(3);
                return join(OK, pattern);
            case 0x8E:
                firmwareMode = true;
                return OK;
            default:
                return new byte[]{0x6D, 0};
        }
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /** Names and versions in fixed-width fields: 2x64, 64+10 three times, 15x(32+10), 10, 64, 10. */
    private static byte[] versionBlock() {
        StringBuilder block = new StringBuilder();
        field(block, "EMV CONTACT", 64);
        field(block, "EMV CONTACTLESS", 64);
        field(block, "MOBY3000", 64);
        field(block, "B", 10);
        field(block, "L1 FIRMWARE", 64);
        field(block, firmwareVersion, 10);
        field(block, "L2 EMV", 64);
        field(block, "4.3i", 10);
        String[] kernels = {"EMV CONTACT", "MASTERCARD", "VISA", "AMEX"};
        for (int k = 0; k < 15; k++) {
            field(block, k < kernels.length ? kernels[k] : "", 32);
            field(block, k < kernels.length ? "1.0" : "", 10);
        }
        field(block, "PED 2.1", 10);
        field(block, "MOBY3000 BT/USB", 64);
        field(block, "MOBY3000", 10);
        return block.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The text padded, or cut, to the field's width. */
    private static void field(StringBuilder block, String text, int width) {
        block.append(String.format("%-" + width + "." + width + "s", text));
    }

    public void downLoad(String filePath, DownloadCallback callback) {
        downloadCancelled = false;
        new Thread(() -> {
            File file = new File(filePath);
            if (!connected) {
                callback.onDownloadError(-6);
                return;
            }
            if (!file.isFile()) {
                callback.onDownloadError(-4);
                return;
            }
            if (!firmwareMode) {
                callback.onDownloadError(-3);
                return;
            }
            byte[] image;
            try {
                image = Files.readAllBytes(file.toPath());
            } catch (Exception e) {
                callback.onDownloadError(-5);
                return;
            }
            for (int sent = 0; sent < image.length; ) {
                if (downloadCancelled) {
                    callback.onDownloadError(-14);
                    return;
                }
                sent = Math.min(sent + 1024, image.length);
                callback.onDownloadProgress(sent, image.length);
            }
            firmwareMode = false;
            firmwareVersion = file.getName().replaceFirst("\\.[^.]*$", "");
            callback.onDownloadComplete();
        }, "Landi-download").start();
    }

    public void cancelDownload() {
        downloadCancelled = true;
    }

    /** Only the audio jack calibrates. */
    public void calibrateCommParameter(String parameter, CalibrateParamCallback callback) {
        callback.onComplete(-1, null);
    }

    public void stopCalibrate() {
    }
}
