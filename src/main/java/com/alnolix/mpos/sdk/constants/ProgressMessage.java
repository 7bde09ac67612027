/*
 * Defines the integer progress codes of the SDK; the callback interfaces hand such codes to
 * onProgress and updateProgress as an Integer progressCode together with a free-text message. The
 * class holds only static final int compile-time constants, so Java copies each value into any
 * code that uses it, and changing a number here takes effect only once that code is recompiled.
 * Codes are grouped into blocks by hundreds within the thousands: 1000 for chip and PIN steps,
 * 1100 for swipes, 1200 for taps, 1300 for device state, 1400 for host stages and card waits, and
 * 1500 for firmware and setup. Each value is distinct, so a received code maps back to a single
 * name, though unboxing a null Integer for comparison would throw.
 */
package com.alnolix.mpos.sdk.constants;

/**
 * ProgressMessage - progress codes reported by the SDK.
 *
 */
public final class ProgressMessage {
    /**
     * The leading zeros make this an octal literal; its value is still 0, but the same style with
     * a digit 8 or 9 would not compile, so keep the other codes in plain decimal.
     */
    public static final int Unknown                                        = 0000;

    /**
     * The 1000 block covers chip insertion, EMV application selection, PIN entry and card removal
     * prompts; its values are taken without gaps from 1000 through 1036.
     */
    public static final int PleaseInsertCard                               = 1000;
    public static final int CardInserted                                   = 1001;
    public static final int ICCErrorSwipeCard                              = 1002;

    public static final int ApplicationSelectionStarted                    = 1003;
    public static final int ApplicationSelectionCompleted                  = 1004;
    public static final int FirstPinEntryPrompt                            = 1005;
    public static final int LastPinEntryPrompt                             = 1006;
    public static final int PinEntryFailed                                 = 1007;
    public static final int PinEntryInProgress                             = 1008;
    public static final int PinEntrySuccessful                             = 1009;
    public static final int RetryPinEntryPrompt                            = 1010;
    public static final int PleaseRemoveCard                               = 1011;
    public static final int PresentCardAgain                               = 1012;
    public static final int CardRemoved                                    = 1013;

    public static final int ReinsertCard                                   = 1014;
    public static final int RestartingTransactionDueToIncorrectPin         = 1015;

    public static final int ChipCardSwipeFailed                            = 1016;
    public static final int ContactlessInterfaceFailedTryContact           = 1017;
    public static final int CardWasBlocked                                 = 1018;
    public static final int NotAuthorized                                  = 1019;

    public static final int TransactionCompleteRemoveCard                  = 1020;

    public static final int RemoveCard                                     = 1021;
    public static final int InsertOrSwipeCard                              = 1022;
    public static final int TransactionVoid                                = 1023;

    public static final int CardReadOkRemoveCard                           = 1024;
    public static final int ProcessingTransaction                          = 1025;
    public static final int CardHolderBypassedPIN                          = 1026;
    public static final int NotAccepted                                    = 1027;
    public static final int ProcessingDoNotRemoveCard                      = 1028;
    /**
     * This entry is out of numeric order: 1036 comes after TransactionVoidRemoveCard at 1035,
     * while 1029 and 1030 follow on the next lines, so the next free code in this block is 1037.
     */
    public static final int UnknownAID                                     = 1036;
    public static final int Authorizing                                    = 1029;
    public static final int NotAcceptedRemoveCard                          = 1030;

    public static final int CardError                                      = 1031;
    public static final int CardErrorRemoveCard                            = 1032;
    public static final int Cancelled                                      = 1033;
    public static final int CancelledRemoveCard                            = 1034;
    public static final int TransactionVoidRemoveCard                      = 1035;

    /**
     * Each block restarts at its own hundred, which leaves ranges such as 1037 to 1099 and 1103 to
     * 1199 unused; new swipe codes belong from 1103 upward.
     */
    public static final int WaitingforCardSwipe                            = 1100;
    public static final int SwipeDetected                                  = 1101;
    public static final int SwipeErrorReswipeMagStripe                     = 1102;

    /**
     * Contactless codes; several of these steer the cardholder from a tap to the contact interface
     * or to another device.
     */
    public static final int TapDetected                                    = 1200;
    public static final int UseContactInterfaceInsteadOfContactless        = 1201;
    public static final int ErrorReadingContactlessCard                    = 1202;
    public static final int RestartingContactlessInterface                 = 1203;
    public static final int TryContactInterface                            = 1204;
    public static final int PleaseSeePhone                                 = 1205;
    public static final int MultipleContactlessCardsDetected               = 1206;

    /**
     * Device-level conditions, including the cardholder pressing cancel on the reader, as opposed
     * to the Cancelled codes in the 1000 block.
     */
    public static final int DeviceBusy                                     = 1300;
    public static final int CardHolderPressedCancelKey                     = 1301;

    /**
     * The 1400 block mixes host-side stages such as recording, online authorization and reversal
     * with content loading and log retrieval.
     */
    public static final int RecordingTransaction                           = 1400;
    public static final int UpdatingTransaction                            = 1401;
    public static final int GettingOnlineAuthorization                     = 1402;

    public static final int SendingReversal                                = 1403;
    public static final int GettingCardVerification                        = 1404;
    public static final int FetchingSecureCardEntryContent                 = 1405;
    public static final int LoadingSecureCardEntryContent                  = 1406;
    public static final int RetrievingDeviceLog                            = 1407;
    /**
     * The waits from 1408 to 1416 each name the entry methods accepted at that moment, for example
     * 1414 for chip, swipe and tap together, plus two fallback waits.
     */
    public static final int WaitingforChipCard                             = 1408;
    public static final int WaitingforSwipeCard                            = 1409;
    public static final int WaitingforChipAndSwipe                         = 1410;
    public static final int WaitingforTapCard                              = 1411;
    public static final int WaitingforChipAndTap                           = 1412;
    public static final int WaitingforSwipeAndTap                          = 1413;
    public static final int WaitingforChipSwipeTap                         = 1414;
    public static final int WaitingforFallbackSwipe                        = 1415;
    public static final int WaitingforFallbackChip                         = 1416;
    
    
    /**
     * Stages of firmware update and device setup, the two operations whose continuation the device
     * status handler is asked to confirm.
     */
    public static final int UpdatingFirmware                               = 1500;
    public static final int SettingUpDevice                                = 1501;
    public static final int DownloadingFirmware                            = 1502;
    public static final int CheckingFirmwareUpdate                         = 1503;
    public static final int CheckingDeviceSetup                            = 1504;
}
