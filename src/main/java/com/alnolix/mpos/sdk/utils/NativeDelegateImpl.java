package com.alnolix.mpos.sdk.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Paths are rooted at the app's private files directory, which is resolved once when the object is
 * built.
 */
public class NativeDelegateImpl extends NativeDelegate
{
    /**
     * The path is captured in the constructor, so the Context must be usable at construction time.
     */
    public final String filesDirPath;
    public Context context;

    public NativeDelegateImpl(Context context) {
        this.context = context;
        this.filesDirPath = context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getDatabasePath() {
        return filesDirPath;
    }

    @Override
    public String getFirmwaresPath() {
        // The firmware path is only built as a string here; this method does not create the
        // directory.
        return filesDirPath + "/firmwares";
    }

    /**
     * The identifier is the first line of the private file "installationID"; if the file is
     * missing, unreadable or empty, a new one is written and read back.
     */
    @Override
    public String getInstallationIdentifier() {
        String installationIdentifier = readInstallationIdentifier();

        // If no identifier could be read, generate a new installation identifier
        if (installationIdentifier == null || installationIdentifier.isEmpty()) {
            setInstallationIdentifier();
            // The new identifier is read back once; if the write failed, the result stays empty.
            installationIdentifier = readInstallationIdentifier();
            return installationIdentifier == null ? "" : installationIdentifier;
        }

        return installationIdentifier;
    }

    /** The first line of "installationID", or "" when it cannot be read. */
    private String readInstallationIdentifier() {
        String installationIdentifier = "";

        try {
            FileInputStream fis = context.openFileInput("installationID");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            installationIdentifier = br.readLine();
            br.close();
            fis.close();
        } catch (Exception exception) {
            // Read failures are logged and treated as no identifier, which leads to regeneration
            // in getInstallationIdentifier.
            exception.printStackTrace();
        }
        return installationIdentifier;
    }

    /**
     * This overwrites any existing identifier with a new getUUID value, written without a trailing
     * newline; write errors are only logged.
     */
    public void setInstallationIdentifier() {
        String newInstallationIdentifier = getUUID();

        try {
            // MODE_PRIVATE replaces the file contents and keeps the file readable only by this
            // app.
            FileOutputStream fos = context.openFileOutput("installationID", Context.MODE_PRIVATE);
            fos.write(newInstallationIdentifier.getBytes());
            fos.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
