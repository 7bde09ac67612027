/*
 * STAND-IN for the Landi reader SDK's firmware downloader for USB HID (the SDK can't be had): it
 * sends the file through the manager it is given, as CommunicationManagerBase.downLoad does.
 */
package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;

public class download {
    private CommunicationManagerBase manager;

    public void downLoad(CommunicationManagerBase manager, String filePath, DownloadCallback callback, boolean verify) {
        this.manager = manager;
        manager.downLoad(filePath, callback);
    }

    public void cancelDownload() {
        if (manager != null)
            manager.cancelDownload();
    }
}
