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
    /** The call screen, once one is shown; until then call events only reach the log. */
    public SipCallbacks sipCallbacks = success -> TaxiPlexer.WriteinLogFile("CabDispatch", "\n" + AVL_Service.get_HHMMSSsss() + " - call event with no call screen: " + success);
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
