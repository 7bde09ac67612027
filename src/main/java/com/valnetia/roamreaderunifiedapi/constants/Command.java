/*
 * Plain constants with no codes or fields; CommunicationAdapterInterface.execute and each
 * CommandCallback method take one to tell which command a call or event is about.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The reader commands the adapters and managers name.
 */
public enum Command {
    ReadVersion, RetrieveKSN, WaitForMagneticCardSwipe, StopWaitingForMagneticCardSwipe,
    EnableFirmwareUpdateMode, UpdateFirmware, TriggerRki,
    InternalUseOnly_StartLedSequence, InternalUseOnly_RestartLedSequence, InternalUseOnly_CancelLedSequence,
    InternalUseOnly_ConfirmLedSequence,
    EMVStartTransaction, EMVTransactionData, EMVCompleteTransaction, EMVTransactionStop,
    EstateManagerPollForUpdate, EstateManagerReportFirmwareStatus, EstateManagerUpdateFirmware
}
