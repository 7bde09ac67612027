package com.valnetia.roamreaderunifiedapi.constants;

/**
 * What a reader reports while a command runs.
 */
public enum ProgressMessage {
    DeviceBusy, UpdatingFirmware, SwipeDetected, WaitingforCardSwipe, PleaseInsertCard, CardInserted, Unknown
}
