package ralleren.ncs.webhandler;

/**
 * Call events that PortSip hands to the screen that shows the call.
 */
public interface SipCallbacks
{
    void onInviteConnected(boolean success);
}
