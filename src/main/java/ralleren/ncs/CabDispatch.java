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
    public SipCallbacks sipCallbacks;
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
