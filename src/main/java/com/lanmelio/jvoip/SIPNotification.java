package com.lanmelio.jvoip;

/**
 * One event of the SIP stack as a comma-separated line: "STATUS,line,state[,detail]" (states
 * Registered, Ringing, CallConnect, CallDisconnect and the registration failures) or
 * "ERROR,text".
 */
public class SIPNotification
{
    private final String line;

    public SIPNotification(String line)
    {
        this.line = line;
    }

    @Override
    public String toString()
    {
        return line;
    }
}
