package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

import java.util.HashMap;

/**
 * The BBPOS G4X swipe reader's manager: its command callback takes a swipe's decoded fields.
 */
public final class G4XDeviceManager {
    public interface BbposCommandCallback extends CommandCallback {
        void onSuccess(Command command, HashMap<String, String> decodedData);
    }
}
