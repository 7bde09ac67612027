package ralleren.ncs;

import android.app.Application;
import android.content.Context;

import ralleren.ncs.webhandler.SipCallbacks;

/**
 * The application: loads the settings before any screen or service starts.
 */
public class CabDispatch extends Application
{
    private static CabDispatch instance;
    /** Takes call events while no call screen is open: they only reach the log. */
    public static final SipCallbacks NO_CALL_SCREEN = success -> TaxiPlexer.WriteinLogFile("CabDispatch", "\n" + AVL_Service.get_HHMMSSsss() + " - call event with no call screen: " + success);
    /** The call screen while one is open. */
    public SipCallbacks sipCallbacks = NO_CALL_SCREEN;
    public boolean autoAnswer;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        autoAnswer = Boolean.parseBoolean(AVL_Service.loadSettings(this).getProperty("autoAnswer"));
    }

    public static Context getContext()
    {
        return instance;
    }
}
