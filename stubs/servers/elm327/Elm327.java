/*
 * STAND-IN for an ELM327 OBD-II Bluetooth adapter, a device that can't be had. As a Robolectric
 * shadow of BluetoothDevice it serves every RFCOMM socket the app opens, over the streams of
 * Robolectric's BluetoothSocket shadow: it answers the AT set-up commands, 0100, 0120 ... (the
 * supported PIDs, from those it serves), 010D (speed, from the replies given to it in turn, the
 * last one repeated; a number is km/h, any other text such as "NO DATA" is sent as it is) and
 * 01A6 (odometer, in tenths of a km).
 * Use: @Config(shadows = Elm327.class), then set Elm327.replies and Elm327.odometerTenthsKm.
 */
package elm327;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class Elm327 extends ShadowBluetoothDevice
{
    public static volatile List<String> replies = List.of("0");
    public static volatile long odometerTenthsKm = 1234560;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException
    {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket pipe = Shadow.extract(socket);
        Thread adapter = new Thread(() -> serve(pipe.getOutputStreamSink(), pipe.getInputStreamFeeder()), "ELM327");
        adapter.setDaemon(true);
        adapter.start();
        return socket;
    }

    /** The PIDs this adapter answers: speed and odometer. */
    private static final int[] SERVED = {0x0D, 0xA6};

    /**
     * The answer to 01xx (xx a multiple of 0x20): a bit for each served PID from xx+1 to xx+0x20,
     * the last of them set when a served PID lies beyond.
     */
    static String supported(int base)
    {
        long bits = 0;
        for (int pid : SERVED) {
            if (pid > base && pid <= base + 0x20)
                bits |= 1L << (base + 0x20 - pid);
            else if (pid > base + 0x20)
                bits |= 1;
        }
        return String.format(Locale.US, "41 %02X %02X %02X %02X %02X", base, bits >> 24, bits >> 16 & 0xFF, bits >> 8 & 0xFF, bits & 0xFF);
    }

    private static void serve(InputStream commands, OutputStream answers)
    {
        boolean echo = true;
        int speedQueries = 0;
        StringBuilder command = new StringBuilder();
        try {
            for (int c; (c = commands.read()) != -1; ) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String cmd = command.toString().replace(" ", "").toUpperCase(Locale.US);
                command.setLength(0);
                String answer;
                if (cmd.equals("ATZ") || cmd.equals("ATD")) {
                    echo = true;
                    answer = cmd.equals("ATZ") ? "ELM327 v1.5" : "OK";
                } else if (cmd.startsWith("AT")) {
                    echo &= !cmd.equals("ATE0");
                    answer = "OK";
                } else if (cmd.matches("01[02468ACE]0")) {
                    answer = supported(Integer.parseInt(cmd.substring(2), 16));
                } else if (cmd.equals("010D")) {
                    List<String> given = replies;
                    String reply = given.get(Math.min(speedQueries++, given.size() - 1));
                    answer = reply.matches("\\d+") ? String.format(Locale.US, "41 0D %02X", Integer.parseInt(reply)) : reply;
                } else if (cmd.equals("01A6")) {
                    long o = odometerTenthsKm;
                    answer = String.format(Locale.US, "41 A6 %02X %02X %02X %02X", o >> 24 & 0xFF, o >> 16 & 0xFF, o >> 8 & 0xFF, o & 0xFF);
                } else {
                    answer = "?";
                }
                answers.write(((echo ? cmd + "\r" : "") + answer + "\r\r>").getBytes());
                answers.flush();
            }
        } catch (Exception closed) {
            // the app closed the socket
        }
    }
}
