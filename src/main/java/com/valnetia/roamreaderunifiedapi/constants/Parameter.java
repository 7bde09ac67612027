/*
 * Bare constants with no tag or value attached; a DeviceResponseHandler reads a command's result
 * from a Map keyed by these, and valueOf or name() match only the exact spellings below, uneven
 * capitalisation included.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The keys of a command's parameters and of its response map: the EMV data elements that
 * ValidParameters checks, and Command, ResponseCode and ErrorCode of a response.
 */
public enum Parameter {
    /**
     * The data element keys run in alphabetical order as written, and values() returns them in
     * this order.
     */
    AcquirerExclusionList, AcquirerIdentifier, AdditionalTerminalCapabilities,
    AlternateMessageForRemoveCardPrompt, AmountAuthorizedBinary, AmountAuthorizedNumeric,
    AmountOfLasttransactionWithSameCard, AmountOtherBinary, AmountOtherNumeric,
    AmountReferenceCurrency, AuthorizationCode, AuthorizationResponseCode,
    /**
     * Command here is a constant of this enum that shares its name with the Command enum type of
     * this package; writing Parameter.Command keeps the two apart.
     */
    AuthorizationResponseCodeList, CardIsInTheHotlist, Command, ContactlessSignatureCheckResult,
    DOLFormat, DefaultValueForDDOL, DefaultValueForTDOL, DisableDomesticPropertyFiltering,
    EnableContactlessPINBypass, EnablePinOnGlass, EnableUSDebitCreditMenu, EnableUSQuickChipMode,
    EncryptedTrack, ExtraProgressMessageFlag, ForceOnlinePIN, GenerateACControl,
    IssuerAuthenticationData, IssuerScript1, IssuerScript2, KSN, MagStripeFallbackRules,
    MasterSessionKeyLocator, Maximumtargetpercentage, MerchantCategoryCode, MerchantIdentifier,
    MinBatteryLevel, OnlinePINBlockFormat, OnlinePINBlockKeyLocator, OnlinePINKeyLocator,
    OverallContactlessTransactionLimit, OverrideTerminalDecisionScreen, P2Field,
    PINEntryDisplayPromptString, POSEntryMode, PinByPassCFG, ResultofOnlineProcess,
    RetryConfigurationFlag, TargetPercentage, TerminalActionCodeDefault, TerminalActionCodeDenial,
    TerminalActionCodeOnline, TerminalApplicationVersionNumber, TerminalCapabilities,
    TerminalConfiguration, TerminalCountryCode, TerminalFloorLimit, TerminalIdentification,
    TerminalRiskManagementData, TerminalType, ThresholdValue, TransactionCategoryCode,
    TransactionClass, TransactionCurrencyCode, TransactionCurrencyExponent, TransactionDate,
    TransactionForcedOnline, TransactionReferenceCurrency, TransactionReferenceCurrencyExponent,
    TransactionSequenceCounter, TransactionTime, TransactionType, TransactionTypeDescription,
    USDebitCreditMenuFilter, VasCancelMethod, VasSetMode, VasTransactionTimeout,
    /**
     * ResponseCode and ErrorCode come after the alphabetical run and, like Command, share their
     * names with enum types of this package.
     */
    VerificationonlyTransactionFlag, WrapperforIssuerScriptTagWithIncorrectLength, ResponseCode,
    ErrorCode
}
