/*
 * Holds the type codes and framing bytes of a line-based message protocol and builds outgoing text
 * frames from tag/value pairs; a frame starts with '|' (124), then one type character, then the
 * body, and ends with a carriage return (13).
 */
package ralleren.ncs.verifone;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VerifoneMessage
{
    public static final byte        VERIFONE_Payment                = 0x50;
    public static final byte        VERIFONE_Status                 = 0x53;
    public static final byte        VERIFONE_Heartbeat              = 0x48;
    public static final byte        VERIFONE_Ack                    = 0x4f;
    public static final int         START_OF_VERIFONE_MSG           = 124;
    public static final int         END_OF_VERIFONE_MSG             = 13;
    /**
     * The acknowledgement is a complete frame with no tags: start marker, ack type code, end
     * marker, the same shape buildMessage gives for an empty map.
     */
    public static final byte[]      VERIFONE_ACKNOWLEDGEMENT        = {START_OF_VERIFONE_MSG, VERIFONE_Ack, END_OF_VERIFONE_MSG};
    public static final SimpleDateFormat Verifone_DateFormat               = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Builds the frame by appending each map entry as an element with matching open and close
     * tags; for example type 'X' with {amt=5} gives "|X<amt>5</amt>" followed by '\r'. An empty
     * map gives just "|X\r". Element order follows HashMap iteration, not insertion order.
     */
    public static String buildMessage(HashMap<String, String> msgTags, char verifoneTrxMsg)
    {
        StringBuilder dataPayload = new StringBuilder();
        dataPayload.append('|');
        dataPayload.append(verifoneTrxMsg);

        for (Map.Entry<String, String> entry : msgTags.entrySet())
        {
            dataPayload.append('<');
            dataPayload.append(entry.getKey());
            dataPayload.append('>');
            dataPayload.append(entry.getValue());
            dataPayload.append('<');
            dataPayload.append('/');
            dataPayload.append(entry.getKey());
            dataPayload.append('>');
        }
        dataPayload.append('\r');

        return dataPayload.toString();
    }
}
