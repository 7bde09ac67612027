/*
 * Checks that buildMessage writes a pipe, the message-type character, each tag as
 * <NAME>value</NAME>, then a carriage return.
 */
package ralleren.ncs.verifone;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class VerifoneMessageTest
{
    @Test
    public void framesTaggedFieldsBetweenTheStartAndEndMarkers()
    {
        HashMap<String, String> tags = new HashMap<>();
        tags.put("AMT", "12.50");
        assertEquals("|P<AMT>12.50</AMT>\r", VerifoneMessage.buildMessage(tags, (char) VerifoneMessage.VERIFONE_Payment));
        // An empty map still gives the frame with no body.
        assertEquals("|S\r", VerifoneMessage.buildMessage(new HashMap<>(), (char) VerifoneMessage.VERIFONE_Status));
    }
}
