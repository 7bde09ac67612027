package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Follows one command sent to a reader: sent, progress, then one of success, error, timeout or
 * suspension.
 */
public interface CommandCallback {
    void onCommandSent(Command command, String hexCommand);

    void onSuccess(Command command, byte[] resultBytes);

    void onError(Command command, ErrorCode error, String message, byte[] data);

    void onCommandTimeout(Command command, String timeoutInformation);

    void onSuspended(Command command);

    void onProgress(Command command, ProgressMessage message, String description);
}
