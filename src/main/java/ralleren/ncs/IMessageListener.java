package ralleren.ncs;

/**
 * Receives the error messages that the service's parts (the soft meter, the server link) report
 * through AVL_Service.msg_listeners.
 */
public interface IMessageListener
{
    void exception(String message);
}
