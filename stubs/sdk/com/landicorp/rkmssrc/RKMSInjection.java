/*
 * STAND-IN for the Landi SDK's remote key injection (the SDK can't be had): the key the job
 * carries goes to the connected stand-in reader. 0 is success, 1 an empty job, 2 no open reader.
 */
package com.landicorp.rkmssrc;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

public class RKMSInjection {
    public byte InjectionJob(CommunicationManagerBase manager, String job, CommunicationCallBack progress) {
        if (manager == null || !manager.isConnected())
            return 2;
        if (job == null || job.isEmpty())
            return 1;
        CommunicationManagerBase.injectedKey = job;
        return 0;
    }
}
