package com.alnolix.mpos.sdk.constants;

/**
 * ResponseCode - result codes reported by the SDK.
 * 
 */
public final class ResponseCode {
        
        /**
         * Operation occurred successfully.
         */
	public static final int Success                                         = 0x0000;
	
        /**
         * SystemError - ResponseCodes related to system errors.
         */
        
        /**
         * System Error.
         */
	public static final int SystemError                                     = 0x03E8;
	/**
         * Unknown System Error.
         */
	public static final int UnknownSystemError                              = 0x03E9;
	/**
         * A connection error has occurred.
         */
	public static final int ConnectionError                                 = 0x03EA;
	/**
         * A database error has occurred.
         */
	public static final int DatabaseError                                   = 0x03EB;

        /**
         * RequestFailure - request related error codes.
         */
        
        /**
         * The request has returned a failure.
         */
	public static final int RequestFailure                                  = 0x07D1;
	/**
         * The request had an unknown failure.
         */
	public static final int UnknownRequestError                             = 0x07D2;
	/**
         * The IP address is locked.
         */
	public static final int IPLocked                                        = 0x07D3;
	/**
         * Permission error.
         */
	public static final int PermissionError                                 = 0x07D4;
	/**
         * Request message format was invalid.
         */
	public static final int InvalidRequestFormat                            = 0x07D5;
	/**
         * Invalid API version.
	 */
	public static final int InvalidApiVersion                               = 0x07DA;
	/**
         * Invalid Application Token.
         */
	public static final int InvalidAppToken                                 = 0x07DB;
	/**
         * Invalid Session Token.
         */
	public static final int InvalidSessionToken                             = 0x07DC;
	/**
         * Invalid credentials.
         */
	public static final int InvalidCredentials                              = 0x07DD;

        /**
         * ValidationError - validation related error codes.
	 */
        
        /**
         * Validation of some request parameter failed.
	 */
	public static final int ValidationError                                 = 0x08FC;
	/**
         * A parameter has an invalid format.
         */
	public static final int ParameterFormatError                            = 0x0898;
	/**
         * Required data has not been given.
         */
	public static final int MissingParameter                                = 0x0834;
	/**
         * The new password is same as the old password.
         */
	public static final int NewPasswordSameAsOldPassword                    = 0x08FE;
	/**
         * The new password has invalid characters or length.
         */
	public static final int InvalidCharactersOrLengthForNewPassword         = 0x08FF;
	/**
         * The file size is invalid.
         */
	public static final int FileSizeValidationError                         = 0x0900;
	/**
         * The user name is invalid.
         */
	public static final int UserNameValidationError                         = 0x0901;

        /**
         * EntityError - All errors associated with various entities.
         */
        
        /**
         * The entity was not found.
         */
	public static final int EntityNotFound                                  = 0x0960;
	/**
         * An entity already exists with the same name/attributes.
         */
	public static final int EntityAlreadyExists                             = 0x09C4;
	
        /**
         * Account and entity status errors.
         */
        
        /**
         * The account has not been setup.
         */
	public static final int AccountNotSetup                                 = 0x0BEB;
	/**
         * Boarding error.
         */
	public static final int BoardingError                                   = 0x0BEA;
	/**
         * The entity associated with the current request has been marked as deactivated.
         */
	public static final int EntityDeactivated                               = 0x0BC2;
	/**
         * The entity associated with the current request has been marked as suspended. 
	 */
	public static final int EntitySuspended                                 = 0x0BCC;
	/**
         * The entity associated with the current request has been marked as terminated.
         */
	public static final int EntityTerminated                                = 0x0BD6;
	/**
         * The entity associated with the current request has been marked as locked.
	 */
	public static final int EntityLocked                                    = 0x0BE0;

        /**
         * FatalError.
         */
        
        /**
         * Internal administrative error.
	 */
	public static final int InternalAdministrativeError                     = 0x0BB8;

        /**
         * TransactionError - transaction related errors.
         */
        
        /**
         * General Transaction Error.
	 */
	public static final int TransactionError                                = 0x0FA0;
	/**
         * General Risk Error.
         */
	public static final int RiskCheckError                                  = 0x1194;
	/**
         * The transaction has already been refunded.
         */
	public static final int TransactionAlreadyRefunded                      = 0x1195;
	/**
         * Refund is expired.
         */
	public static final int RefundExpired                                   = 0x1199;
	/**
         * The transaction type is invalid.
         */
	public static final int TransactionTypeInvalid                          = 0x1197;
	/**
         * The requested refund amount is larger than the refundable amount.
         */
	public static final int RequestedAmountLargerThanRefundableAmount       = 0x1196;
	/**
         * This transaction type is forbidden.
         */
	public static final int TransactionTypeForbidden                        = 0x1198;
	/**
         * Partial amount void error.
         */
	public static final int PartialAmountVoidError                          = 0x119A;

        /**
         * Payment device errors.
         */
	/**
         * Payment Device Not Available.
         */
	public static final int PaymentDeviceNotAvailable                       = 0x1771;
	/**
         * Payment Device Timed Out.
         */
	public static final int PaymentDeviceTimeout                            = 0x1772;
	/**
         * Not Supported By Payment Device.
         */
	public static final int NotSupportedByPaymentDevice                     = 0x1773;
	/**
         * Payment Device General Error.
         */
	public static final int PaymentDeviceError                              = 0x1774;
	/**
         * Account Locked.
         */
	public static final int AccountLocked                                   = 0x07D6;
	/**
         * Card Blocked.
         */
	public static final int CardBlocked                                     = 0x1775;
	/**
         * Card Reader General Error.
         */
	public static final int CardReaderGeneralError                          = 0x1776;
	/**
         * Bad Card Swipe.
         */
	public static final int BadCardSwipe                                    = 0x1777;
	/**
         * Application is blocked.
         */
	public static final int ApplicationBlocked                              = 0x1778;
	/**
	 * Card Interface General Error.
         */
	public static final int CardInterfaceGeneralError                       = 0x1779;
	/**
         * Battery Level too low.
         */
	public static final int BatteryTooLowError                              = 0x177A;
	/**
         * P2PE Encryption error.
         */
	public static final int P2PEEncryptError                                = 0x177B;
	/**
         * Application selection cancelled.
         */
	public static final int ApplicationSelectionCancelled                   = 0x177C;
	/**
         * Tip entry aborted.
         */
	public static final int TipEntryAborted                                 = 0x177E;
	/**
         * Card not present or not fully inserted.
         */
	public static final int CardNotPresentOrNotFullyInserted                = 0x177F;
	/**
         * Custom Menu selection aborted.
         */
	public static final int CustomMenuSelectionAborted                      = 0x1782;
	/**
         * Invalid parameters are used to make a payment device request.
         */
	public static final int InvalidParameters                               = 0x1781;
	/**
         * Transaction type selection cancelled.
         */
	public static final int TransactionTypeSelectionCancelled               = 0x1780;
	/**
         * E2E key not found.
         */
	public static final int E2EKeyNotFound                                 = 0x1785;

        /**
         * Store And Forward related errors.
         */
        
        /**
         * Store And Forward Card Expired.
         */
	public static final int StoreAndForwardCardExpired                              = 0x1784;
	/**
         * Store And Forward Chip Decline.
         */
	public static final int StoreAndForwardChipDecline                              = 0x1783;
	/**
         * Store And Forward Database Error.
         */
	public static final int StoreAndForwardDatabaseError                            = 0x132E;
	/**
         * Store And Forward is not allowed for the device.
         */
	public static final int StoreAndForwardNotAllowedForDevice                      = 0x1310;
	/**
         * Store And Forward total amount limit exceeded.
         */
	public static final int StoreAndForwardTotalAmountLimitExceeded                 = 0x130E;
	
        /**
         * Security related errors.
         */
        
        /**
         * Store And Forward public key is invalid.
         */
	public static final int StoreAndForwardInvalidPublicKey     = 0x1318;
	/**
         * Key location index is invalid.
         */
	public static final int InvalidKeyLocationIndex             = 0x1319;
	/**
         * Order number is invalid.
         */
	public static final int InvalidOrderNumber                  = 0x131A;
	/**
         * Firmware update is not allowed.
         */
	public static final int FirmwareUpdateNotAllowed            = 0x1335;
	/**
         * Firmware download failed.
         */
	public static final int FirmwareDownloadFailed              = 0x1336;
	
        /**
         * ReaderErrors.
         */
        
        /**
         * Invalid reader model.
         */
	public static final int InvalidReaderModel                  = 0x1315;
	/**
         * Invalid reader firmware.
         */
	public static final int InvalidReaderFirmware               = 0x1314;
	/**
         * Invalid Serial Number. 
         */
	public static final int InvalidSerialNumber                 = 0x1316;
	/**
         * Session is Invalid.
         */
	public static final int InvalidSession                 = 0x1383;

        /**
         * Transaction stored on the device is already completed.
         */
	public static final int StoredTransactionAlreadyCompleted   = 0x132C;
	/**
         * Transaction GroupID is invalid.
         */
	public static final int InvalidTransactionGroupID           = 0x132B;
	/**
         * Invalid Token Identifier passed.
         */
	public static final int InvalidTokenIdentifier              = 0x1328;
	/**
         * Store And Forward is not enabled.
         */
	public static final int StoreAndForwardNotEnabled           = 0x132A;
	
        /**
         * Reading magnetic card data failed.
         */
	public static final int ReadMagneticCardDataFailed      = 0x1327;
	/**
         * Base URL is invalid.
         */
	public static final int InvalidBaseURL                  = 0x131B;
	/**
         * Stored client transaction ID is invalid.
         */
	public static final int InvalidStoredClientTransactionID    = 0x132D;
	/**
         * Cancelling the transaction failed.
         */
	public static final int TransactionCancelFailed         = 0x1339;
	
        /**
         * Token reference number is invalid.
         */
	public static final int InvalidTokenReferenceNumber     = 0x1331;
	/**
         * Token fee is invalid.
         */
	public static final int InvalidTokenFee                 = 0x1332;
	/**
         * Merchant ID is invalid.
         */
	public static final int InvalidMerchantId               = 0x1334;
	
        /**
         * Custom reference is invalid.
         */
	public static final int InvalidCustomReference      = 0x1333;
	/**
         * Firmware update was interrupted.
         */
	public static final int FirmwareUpdateInterrupted   = 0x1330;
	/**
         * A connection error occurred during the firmware update.
         */
	public static final int FirmwareUpdateConnectionError       = 0x132F;
	
        /**
         * Authorization code is invalid.
         */
	public static final int InvalidAuthorizationCode            = 0x133C;
	/**
         * System trace audit number is invalid.
         */
	public static final int InvalidSystemTraceAuditNumber       = 0x133B;
	/**
         * Refreshing the user session failed.
         */
	public static final int RefreshUserSessionFailed            = 0x133D;
	/**
         * Transaction cancelled.
         */
	public static final int TransactionCancelled                = 0x1351;
	/**
         * Clerk ID is invalid.
         */
	public static final int InvalidClerkID                      = 0x133F;
	
        /**
         * Checking for a firmware update failed.
         */
	public static final int CheckForFirmwareUpdateFailed        = 0x133A;
	/**
         * Checking for device setup failed.
         */
	public static final int CheckForDeviceSetupFailed           = 0x1338;
	
        /**
         * Device setup error.
         */
	public static final int DeviceSetupError                    = 0x134B;
	/**
         * Transaction database error.
         */
	public static final int TransactionDatabaseError            = 0x134E;
	/**
         * Device setup is required.
         */
	public static final int DeviceSetupRequired                 = 0x1356;
	
        /**
         * Reversal errors.
         */
        
        /**
         * Transaction reversal was successful.
         */
	public static final int TransactionReversalSuccess          = 0x1363;
	/**
         * Transaction reversal failed.
         */
	public static final int TransactionReversalFailed           = 0x1362;
	/**
         * Reversal after update failure failed.
         */
	public static final int TransactionReversalUpdateFailureFailed      = 0x1340;
	/**
         * Reversal after update failure was successful.
         */
	public static final int TransactionReversalUpdateFailureSuccess     = 0x1341;
	/**
         * Reversal after PIN pad error failed.
         */
	public static final int TransactionReversalPinPadErrorFailed        = 0x1342;
	/**
         * Reversal after PIN pad error was successful.
         */
	public static final int TransactionReversalPinPadErrorSuccess       = 0x1343;
	/**
         * Reversal after card removal failed.
         */
	public static final int TransactionReversalCardRemovedFailed        = 0x1344;
	/**
         * Reversal after card removal was successful.
         */
	public static final int TransactionReversalCardRemovedSuccess       = 0x1345;
	/**
         * Reversal after network timeout failed.
         */
	public static final int TransactionReversalNetworkTimeoutFailed     = 0x1346;
	/**
         * Reversal after network timeout was successful.
         */
	public static final int TransactionReversalNetworkTimeoutSuccess    = 0x1347;
	/**
         * Reversal after chip decline failed.
         */
	public static final int TransactionReversalChipDeclineFailed        = 0x1348;
	/**
         * Reversal after chip decline was successful.
         */
	public static final int TransactionReversalChipDeclineSuccess       = 0x1349;
	/**
         * Reversing pending transactions failed.
         */
	public static final int ReversePendingTransactionFailed     = 0x135F;
	
        /**
         * Decryption errors.
         */
        
        /**
         * Decryption Error.
         */
	public static final int DecryptionError                     = 0x13EC;
	/**
         * Email Error.
         */
	public static final int EmailError                          = 0x1450;
	
        /**
         * SDK related errors.
         */
        
        /**
         * General SDK Error.
         */
	public static final int UnknownError                            = 0x1387;
	/**
         * The API key is missing.
         */
	public static final int MissingAPIKey                           = 0x1386;
	/**
         * The API key is invalid.
         */
	public static final int InvalidAPIKey                           = 0x131F;
	/**
         * Missing Username.
         */
	public static final int MissingUserName                         = 0x1385;
	/**
         * Missing Password.
         */
	public static final int MissingPassword                         = 0x1384;
	/**
         * Invalid transaction request.
         */
	public static final int InvalidTransactionRequest               = 0x1381;
	/**
         * Invalid signature.
         */
	public static final int InvalidSignature                        = 0x1382;
	/**
         * Invalid card.
         */
	public static final int InvalidCard                             = 0x137F;
	/**
         * Invalid amount associated with the transaction.
         */
	public static final int InvalidAmount                           = 0x137E;
	/**
         * Initialization is required.
         */
	public static final int InitializationRequired                  = 0x1375;
	/**
         * Invalid application.
         */
	public static final int InvalidApplication                      = 0x1377;
	/**
         * EMV is not supported.
         */
	public static final int EMVNotSupported                         = 0x1317;
	/**
         * Client version is missing.
         */
	public static final int MissingClientVersion                    = 0x1378;
	/**
         * Original transaction is invalid.
         */
	public static final int InvalidOriginalTransaction              = 0x137B;
	/**
         * Input validation errors.
         */
        
        /**
         * Invalid Row Number.
         */
	public static final int InvalidRowNumber                        = 0x1322;
	/**
         * Invalid column number.
         */
	public static final int InvalidColumnNumber                     = 0x1321;
	/**
         * Invalid display text.
         */
	public static final int InvalidDisplayText                      = 0x1320;
	/**
         * Invalid brightness level.
         */
	public static final int InvalidBrightnessLevel                  = 0x130F;
	/**
         * Invalid card holder last name.
         */
	public static final int InvalidCardHolderLastName               = 0x1311;
	/**
         * Invalid card holder first name.
         */
	public static final int InvalidCardHolderFirstName              = 0x1312;
	/**
         * Invalid AVS zip.
         */
	public static final int InvalidAvsZip                           = 0x1313;
	/**
         * Invalid original transaction type.
         */
	public static final int InvalidOriginalTransactionType          = 0x1324;
	/**
         * Invalid EMV parameter configuration.
         */
	public static final int InvalidEMVParameterConfiguration        = 0x1323;
	/**
         * Invalid idle shutdown timeout.
         */
	public static final int InvalidIdleShutdownTimeout              = 0x1326;
	/**
         * Invalid date.
         */
	public static final int InvalidDate                             = 0x1359;
	/**
         * Invalid past days.
         */
	public static final int InvalidPastDays                         = 0x135A;
	/**
         * Invalid end date.
         */
	public static final int InvalidEndDate                          = 0x135B;
	/**
         * Invalid start date.
         */
	public static final int InvalidStartDate                        = 0x135C;
	/**
         * Invalid Page Number.
         */
	public static final int InvalidPageNumber                       = 0x135D;
	/**
         * Invalid Page Size.
         */
	public static final int InvalidPageSize                         = 0x135E;
	/**
         * Invalid merchant receipt info.
         */
	public static final int InvalidMerchantReceiptInfo              = 0x136B;
	/**
         * There are no pending transactions.
         */
	public static final int NoPendingTransactions                   = 0x1361;
	/**
         * Reversing pending transactions was only partially done.
         */
	public static final int ReversePendingTransactionPartiallyDone  = 0x1360;
	/**
         * Firmware Update Statuses.
         */
        
        /**
         * Firmware Update Cancelled.
         */
	public static final int FirmwareUpdateCancelled                 = 0x131C;
	/**
         * Firmware Update Error.
         */
	public static final int FirmwareUpdateError                     = 0x1337;
	
        /**
         * Version related.
         */
        
        /**
         * Unsupported firmware version.
         */
	public static final int UnsupportedFirmwareVersion              = 0x0FD3;
	/**
         * Unsupported SDK Version.
         */
	public static final int UnsupportedSDKVersion                   = 0x0FD2;
	/**
         * Login failed.
         */
	public static final int LoginFailed                             = 0x1350;
	
        /**
         * Answer to the security question is invalid.
         */
	public static final int InvalidAnswer                           = 0x1354;
	/**
         * Invalid SSL certificate.
         */
	public static final int NetworkInvalidSSLCertificate            = 0x1353;
	/**
         * Malformed URL.
         */
	public static final int NetworkMalformedURL                     = 0x1352;
	/**
         * Network error.
         */
	public static final int NetworkError                            = 0x1325;
	/**
         * Invalid email supplied.
         */
	public static final int InvalidEmailAddress                     = 0x1355;
	/**
         * Missing signature.
         */
	public static final int MissingSignature                        = 0x134A;
	/**
         * Transaction Declined.
         */
	public static final int TransactionDeclined                     = 0x134C;
	/**
         *Get EMV Parameters failed.
         */
	public static final int GetEMVParameterFailed                   = 0x1357;
	/**
         * Transaction ID is missing.
         */
	public static final int MissingTransactionID                    = 0x1367;
	/**
         * Getting the transaction history failed.
         */
	public static final int GetTransactionHistoryFailed             = 0x1358;
	/**
         * Getting the processor info failed.
         */
	public static final int GetProcessorInfoFailed                  = 0x131D;
	/**
         * Getting the secure card entry page failed.
         */
	public static final int GetSecureCardEntryPageFailed            = 0x1329;
	/**
         * Getting the transactions summary failed.
         */
	public static final int GetTransactionsSummaryFailed            = 0x131E;
	/**
         * Answers to the security questions are missing.
         */
	public static final int MissingAnswersToSecurityQuestions       = 0x136C;
	/**
         * New password is missing.
         */
	public static final int MissingNewPassword                      = 0x136F;
	/**
         * Old password is missing.
         */
	public static final int MissingOldPassword                      = 0x1370;
	/**
         * Email address is missing.
         */
	public static final int MissingEmailAddress                     = 0x1372;
	
	// Host response codes
	
	/**
         * Refer to the card issuer.
         */
	public static final int HostRefer                               = 7001;
	/**
         * Refer to the card issuer, special condition.
         */
	public static final int HostReferralSpecial                     = 7002;
	/**
         * Invalid merchant.
         */
	public static final int HostInvalidMerchant                     = 7003;
	/**
         * Pick up card.
         */
	public static final int HostPickupCard                          = 7004;
	public static final int HostDoNotHonor                          = 7005;
	public static final int HostError                               = 7006;
	/**
         * Pick up card, special condition.
         */
	public static final int HostPickupCardSpecial                   = 7007;
	public static final int HostInvalidTransaction                  = 7012;
	public static final int HostInvalidAmount                       = 7013;
	public static final int HostInvalidAccount                      = 7014;
	public static final int HostNoIssuer                            = 7015;
	public static final int HostReenter                             = 7019;
	public static final int HostNoActionTaken                       = 7021;
	public static final int HostNoRecord                            = 7025;
	public static final int HostFileUnavailable                     = 7028;
	/**
         * The card has been blocked.
         */
	public static final int HostCardBlocked                         = 7078;
	/**
         * The card has been reported lost.
         */
	public static final int HostLostCard                            = 7041;
	/**
         * The card has been reported stolen.
         */
	public static final int HostStolenCard                          = 7043;
	/**
         * Insufficient funds.
         */
	public static final int HostNSF                                 = 7051;
	public static final int HostNoCheckingAccount                   = 7052;
	public static final int HostNoSavingsAccount                    = 7053;
	public static final int HostExpiredCard                         = 7054;
	public static final int HostIncorrectPIN                        = 7055;
	public static final int HostNotPermitted                        = 7057;
	public static final int HostNotAllowed                          = 7058;
	public static final int HostSuspectedFraud                      = 7059;
	public static final int HostAmountLimitExceeded                 = 7061;
	public static final int HostRestrictedCard                      = 7062;
	public static final int HostSecurityViolation                   = 7063;
	public static final int HostCountLimitExceeded                  = 7065;
	public static final int HostPINRetryExceeded                    = 7075;
	public static final int HostUnableToLocate                      = 7076;
	public static final int HostInconsistentData                    = 7077;
	public static final int HostIssuerUnavailable                   = 7080;
	public static final int HostVICError                            = 7081;
	public static final int HostCVCError                            = 7082;
	public static final int HostPINVerificationError                = 7083;
	public static final int HostSTIPError                           = 7091;
	public static final int HostNoRoute                             = 7092;
	public static final int HostUnlawfullTransaction                = 7093;
	public static final int HostSystemMalfunction                   = 7096;
	public static final int HostSurchargeNotPermitted               = 7101;
	public static final int HostForceSTIP                           = 7102;
	public static final int HostCashNotAvailable                    = 7103;
	public static final int HostCashbackOverLimit                   = 7104;
	public static final int HostCVVFail                             = 7105;
	public static final int HostInvalidBiller                       = 7106;
	public static final int HostPINChangeDeclined                   = 7107;
	public static final int HostUnsafePIN                           = 7108;
	public static final int HostCardAuthenticationFail              = 7109;
	public static final int HostStopPaymentOrder                    = 7110;
	public static final int HostAuthRevoked                         = 7111;
	public static final int HostAllAuthRevoked                      = 7112;
	public static final int HostForwardToIssuer                     = 7113;
	public static final int HostOffline                             = 7115;
	/**
         * This is an unsupported card.
         */
	public static final int UnsupportedCard                         = 6013;
	
	// MobyTap Secure Channel Exceptions
	/**
         * MobyTapSecureChannelConnectionError.
         */
	public static final int MobyTapSecureChannelConnectionError    = 0x1787;
	/**
         * MobyTapSecureChannelConnectionTimeout.
         */
	public static final int MobyTapSecureChannelConnectionTimeout  = 0x1788;
	/**
         * VAS error.
         */
	public static final int VasError                               = 0x1786;
	/**
         * Contactless application error.
         */
	public static final int ContactlessApplicationError            = 0x1789;
}
