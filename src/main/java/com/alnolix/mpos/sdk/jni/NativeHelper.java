/*
 * Declares the SDK's reader, session, configuration, history and payment operations as static
 * methods whose bodies are native and bound through JNI. The class has no fields and no Java
 * logic, so each call hands its arguments straight across the native boundary. The class checks
 * nothing itself and enforces no call order. Most methods return void and take a callback
 * interface as their last parameter, so any outcome reaches the caller through that object. A
 * small set instead returns a value directly: the reader type, the communication type, the
 * version, capabilities, store-and-forward flags and the allowed entry modes.
 */
package com.alnolix.mpos.sdk.jni;

import android.content.Context;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.DisplayTextCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.EnableDeviceLoggingCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelWithChargingStatusCallback;
import com.alnolix.mpos.sdk.callbacks.GetCardDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetFirmwarePackageInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.PingCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.ResetDeviceCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveDeviceLogCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveTipAmountCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.SelectE2EKeyCallback;
import com.alnolix.mpos.sdk.callbacks.SetBrightnessLevelCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.SetVasMerchantCallback;
import com.alnolix.mpos.sdk.callbacks.ShowHomeScreenCallback;
import com.alnolix.mpos.sdk.callbacks.ShowMenuOptionsCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionTypeSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateWorkingKeysCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.ApplicationSelectionOption;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.request.AVSOnlyTransactionRequest;
import com.alnolix.mpos.sdk.request.BalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditReauthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditResaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditRefundTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentWithCardReaderTransactionRequest;
import com.alnolix.mpos.sdk.request.PartialVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.RefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.utils.MCMRequestDelegate;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.valnetia.roamreaderunifiedapi.LoggerInterface;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;

/**
 * The JVM links each native method to a symbol derived from the package, class and method name
 * unless the native side registers it explicitly with RegisterNatives. Renaming a method, moving
 * this class to another package or changing a parameter type therefore breaks linkage, and the
 * call throws UnsatisfiedLinkError. Renaming a parameter is harmless, because parameter names are
 * not part of the signature. The same error is thrown when a method is called before a library
 * that provides it has been loaded into the process.
 */
public class NativeHelper {

    /**
     * The credentials arrive as three separate Strings and the settings as a Preference object
     * passed by reference. Their upper-case parameter names play no part in linkage. Java performs
     * no null or empty check here.
     */
    static public native void initializeRoam(String API_KEY, String API_SECRET, String APP_ID, Preference preference);
    /**
     * Under JNI the native side gets only local references to the Context and handler, which
     * expire when the call returns. Any handler kept for later status events must therefore be
     * promoted to a global reference. The same rule holds for every callback and listener
     * parameter in this class.
     */
    static public native void initializeDeviceManager(Context applicationContext, DeviceStatusHandler deviceStatusHandler);
    /**
     * Identical to the plain device-manager initializer except for the extra LedPairingCallback,
     * so the caller picks the variant by which callbacks it wants to supply.
     */
    static public native void initializeDeviceManagerWithLedPairing(Context applicationContext, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback);
    /**
     * This variant takes a CommunicationAdapterInterface instead of a pairing callback, which lets
     * the caller supply its own transport object.
     */
    static public native void initializeDeviceManagerWithCommunicationAdapter(Context applicationContext, DeviceStatusHandler deviceStatusHandler, CommunicationAdapterInterface adapterInterface);
    /**
     * Takes a primitive boolean, so the flag can never be null and unboxing can never fail here.
     */
    static public native void sendDiagnostics(boolean enable);
    /**
     * Accepts a new Preference after initialization and has no return value or callback, so Java
     * gets no confirmation that the update took effect.
     */
    static public native void updatePreference(Preference preference);

    /**
     * Pairing progress is reported only through the listener object, because the method returns
     * nothing.
     */
    static public native void requestPairingWithDevice(AudioJackPairingListenerWithDevice audioJackPairingListener);
    /**
     * Takes the caller's yes/no answer as a primitive boolean and returns nothing. Any effect it
     * has is visible only through earlier-registered listeners or later calls.
     */
    static public native void confirmPairing(boolean pairingConfirmationResponse);
    /**
     * The release calls come in pairs with and without a ReleaseHandler. Only the handler variants
     * give the caller an object through which completion can be signalled, since all four return
     * void.
     */
    static public native void releaseDeviceWithHandler(ReleaseHandler releaseHandler);
    static public native void release();
    static public native void releaseWithHandler(ReleaseHandler releaseHandler);
    static public native void releaseDevice();
    /**
     * Takes no arguments and returns nothing, so Java cannot tell from the call whether a search
     * was running.
     */
    static public native void stopSearch();

    /**
     * Paired with getType below; the setter takes and the getter returns the same DeviceType enum.
     */
    static public native void setDeviceType(DeviceType type);
    /**
     * Returns a value synchronously, unlike the callback-based methods, so a caller on the main
     * thread blocks for as long as the native call takes.
     */
    static public native DeviceType getType();
    /**
     * The primitive boolean cannot be null. Compare setCustomLogger, which takes a LoggerInterface
     * object instead of a flag.
     */
    static public native void setLogging(boolean lOn);
    /**
     * The questions go across as a java.util.List of SecurityQuestion objects; Java does not copy
     * the list or check it for null or emptiness.
     */
    static public native void setSecurityQuestions(List<SecurityQuestion> securityQuestions, SetSecurityQuestionsCallback setSecurityQuestionsCallback);
    /**
     * The USB and audio-jack type lists share the same List<DeviceType> shape but are set through
     * separate entry points.
     */
    static public native void setUSBDeviceTypes(List<DeviceType> deviceTypes);
    static public native void setAJDeviceTypes(List<DeviceType> deviceTypes);
    /**
     * The three search methods add parameters step by step: the base form takes none of them, the
     * second adds a duration as a primitive long, and the third also adds a list of allowed
     * communication types. Results arrive only through the SearchListener.
     */
    static public native void searchDevices(Context context, boolean includeReaderType, SearchListener deviceRefreshListener);
    static public native void searchDevicesWithDuration(Context context, boolean includeReaderType, long searchDuration, SearchListener deviceRefreshListener);
    static public native void searchDevicesFilteredByCommunicationType(Context context, boolean includeReaderType, long searchDuration, List<CommunicationType> allowedCommunicationTypes, SearchListener deviceRefreshListener);
    /**
     * Connect and disconnect both take a Device object, typically one previously reported to a
     * SearchListener, and return nothing. The outcome is visible only through the
     * DeviceStatusHandler given at initialization or through later calls.
     */
    static public native void connectDevice(Device device);
    static public native void disconnectDevice(Device device);
    /**
     * Returns the CommunicationType enum directly; being an object, the result may be null and
     * should be checked before a switch on it, which would otherwise throw NullPointerException.
     */
    static public native CommunicationType getActiveCommunicationType();
    /**
     * Takes no arguments and returns nothing, so it acts purely on state held outside this class.
     */
    static public native void ignorePendingReversalsBeforeNextTransaction();
    /**
     * The version comes back as a String returned directly rather than through a callback.
     */
    static public native String getVersion();
    /**
     * The final modifiers on these parameters are not part of the method signature, so they
     * neither restrict callers nor affect linkage.
     */
    static public native void turnOnDeviceViaAudioJack(final Context context, final TurnOnDeviceCallback turnOnSinglePeripheralCallback);
    /**
     * Supplies a LoggerInterface object; see the linkage note on the initializer about keeping
     * references past the call.
     */
    static public native void setCustomLogger(LoggerInterface loggerInterface);
    /**
     * The full void and the partial void take different request types but report through the same
     * TransactionCallback type. processVoidTransactionWithCardReader further down reuses
     * VoidTransactionRequest, so the method chosen, not the request type, decides which void path
     * runs.
     */
    static public native void processVoidTransaction(VoidTransactionRequest transactionRequest, TransactionCallback callback);
    static public native void processPartialVoidTransaction(PartialVoidTransactionRequest transactionRequest, TransactionCallback callback);
    /**
     * Transaction history and invoice history take the same TransactionQuery type but report
     * through different callback types.
     */
    static public native void getTransactions(TransactionQuery transactionQuery, GetTransactionHistoryCallback callback);
    static public native void getInvoiceHistory(TransactionQuery transactionQuery, GetInvoiceHistoryCallback callback);
    static public native void getProcessorInfo(GetProcessorInfoCallback getProcessorInfoCallback);
    /**
     * Fetching and reversing pending transactions share the ReversePendingTransactionCallback type
     * across two reverse methods. One names a single transaction by session token; the other takes
     * a count as a primitive int.
     */
    static public native void getPendingTransactions(GetPendingTransactionsCallback getPendingTransactionsCallback);
    static public native void reversePendingTransaction(String sessionToken, ReversePendingTransactionCallback reversePendingTransactionsCallback);
    static public native void reverseAllPendingTransactions(int numberOfPendingTxnsToReverse, ReversePendingTransactionCallback reverseAllPendingTxnsCallback);
    static public native void getCardDetails(GetCardDetailsCallback getCardDetailsCallback);
    /**
     * Unlike most queries here, this one takes a device id and a token explicitly instead of
     * relying only on session state.
     */
    static public native void getTransactionsSummary(String deviceId, String token, GetTransactionsSummaryCallback getTransactionsSummaryCallback);
    static public native void getSerialNumber(GetSerialNumberCallback getSerialNumberCallback);
    static public native void logOff(LogoffCallback logoffCallback);
    static public native void getSecurityQuestions(GetSecurityQuestionsCallback getSecurityQuestionsCallback);
    /**
     * The offline login takes a username and a master password; the online forms below take
     * different credentials but share LoginCallback.
     */
    static public native void loginOffline(String username, String masterPassword, LoginOfflineCallback loginOfflineCallback);
    static public native void ping(PingCallback pingCallback);
    /**
     * The four online login forms differ only in which credentials they take: a security token
     * plus username, the same with a targeted username, a session token alone, or a username and
     * password. All of them report through the same LoginCallback type.
     */
    static public native void loginWithSecurityToken(String sessionToken, String username, LoginCallback loginCallback);
    static public native void loginWithSecurityTokenTargetedUsername(String sessionToken, String username, String targetedUsername, LoginCallback loginCallback);
    static public native void loginWithSessionToken(String sessionToken, LoginCallback loginCallback);
    static public native void loginWithUserCredentials(String username, String password, LoginCallback loginCallback);
    static public native void refreshUserSession(RefreshUserSessionCallback refreshUserSessionCallback);
    static public native void getFirmwarePackageInfo(GetFirmwarePackageInfoCallback getFirmwarePackageInfoCallback);
    static public native void getTransactionDetails(String deviceId, GetTransactionDetailsCallback callback);
    static public native void changePassword(String password, String masterPassword, ChangePasswordCallback changePasswordCallback);
    static public native void forgotPassword(String username, ForgotPasswordCallback forgotPasswordCallback);
    static public native void checkDeviceSetup(CheckDeviceSetupCallback checkDeviceSetupCallback);
    /**
     * The plain and progress-reporting setup methods differ only in the callback type, so progress
     * reporting is chosen by which callback the caller passes.
     */
    static public native void setupDevice(DeviceSetupCallback deviceSetupCallback);
    static public native void setupDeviceWithProgress(DeviceSetupWithProgressCallback deviceSetupWithProgressCallback);
    static public native void checkFirmwareUpdate(CheckFirmwareUpdateCallback checkFirmwareUpdateCallback);
    /**
     * Starting the update reports through UpdateFirmwareCallback, while cancelFirmwareUpdate takes
     * no callback and returns nothing, so cancellation is confirmed, if at all, through that
     * earlier callback.
     */
    static public native void doFirmwareUpdate(UpdateFirmwareCallback updateFirmwareCallback);
    static public native void cancelFirmwareUpdate();
    /**
     * The two primitive booleans widen the result to include transactions already forwarded and
     * those that failed to forward.
     */
    static public native void getStoredTransactions(boolean bIncludeForwarded, boolean bIncludeFailedToForward, GetStoredTransactionsCallback getStoredTransactionsCallback);
    /**
     * Stored transactions are addressed by a client transaction ID string; the same key is used by
     * get, delete, upload, storeReceiptForStoredTransaction and updateStoredTransaction below.
     */
    static public native void getStoredTransactionWithClientTransactionID(String cTxnId, GetStoredTransactionCallback getStoredTransactionCallback);
    static public native void deleteStoredTransactionWithClientTransactionID(String cTxnId, DeleteStoredTransactionCallback deleteStoredTransactionCallback);
    static public native void uploadStoredTransaction(String clientTransactionID, TransactionCallback callback);
    static public native void getEmailReceiptInfo(GetEmailReceiptInfoCallback getEmailReceiptInfoCallback);
    static public native void setEmailReceiptInfo(EmailReceiptInfo emailInfoReceiptInfo, SetEmailReceiptInfoCallback setEmailReceiptInfoCallback);
    /**
     * The transaction id and email address are plain Strings, with no Java-side format check.
     */
    static public native void sendEmailReceipt(String txnId, String email, EmailReceiptCallback emailReceiptCallback);
    /**
     * Takes a session token and a provider id as Strings, with the outcome delivered through
     * SetVasMerchantCallback.
     */
    public static native void setVasMerchant(String sessionToken, String vasProviderId, SetVasMerchantCallback setVasMerchantCallback);
    /**
     * The amount is passed as a String, and the timeout as a boxed Integer that may be null; the
     * native side must handle a null Integer without unboxing it.
     */
    public static native void getSecureCardEntryPage(String requestId, TransactionType transactionType, String transactionAmount, Integer timeout, String customMessage, String signatureType, GetSecureCardEntryPageCallback getSecureCardEntryPageCallback);
    static public native void uploadSignature(String imageType, String signatureData, UploadSignatureCallback uploadSignatureCallback);
    /**
     * The receipt content is passed as a String keyed by the client transaction ID used by the
     * other stored-transaction methods.
     */
    public static native void storeReceiptForStoredTransaction(String cTxnId, String receiptData, StoreReceiptForStoredTransactionCallback storeReceiptForStoredTransactionCallback);
    public static native void updateWorkingKeys(UpdateWorkingKeysCallback updateWorkingKeysCallback);
    public static native void getBatteryLevel(GetBatteryLevelCallback getBatteryLevelCallback);
    public static native void getBatteryLevelWithChargingStatus(GetBatteryLevelWithChargingStatusCallback getBatteryLevelWithChargingStatusCallback);
    /**
     * The key selector is a boxed Integer, so null is a possible argument that a primitive int
     * would not allow.
     */
    public static native void selectE2EKey(Integer e2eKey, SelectE2EKeyCallback selectE2EKeyCallback);
    /**
     * The two update methods both take the client transaction ID, CardholderInfo and a KSN String,
     * and report through the same UpdateTransactionCallback type. The live form adds a card-reader
     * flag; the stored form adds an MPI flag and a gateway String.
     */
    public static native void updateTransaction(String clientTransactionID, CardholderInfo cardholderInfo, String ksn, boolean bEmvCardReader, boolean eServicesIdRequired, UpdateTransactionCallback updateTransactionCallback);
    public static native void updateStoredTransaction(String clientTransactionID, CardholderInfo cardholderInfo, String ksn, boolean eServicesIdRequired, boolean includeMPIData, String mpiGateway, UpdateTransactionCallback updateStoredTransactionCallback);
    /**
     * textId and duration are boxed Integers and may be null, unlike primitive parameters
     * elsewhere in this class.
     */
    public static native void displayText(Integer textId, Integer duration, String text, DisplayTextCallback displayTextCallback);
    /**
     * Unlike reversePendingTransaction, this takes the session token without a callback and
     * returns nothing.
     */
    public static native void ignorePendingTransaction(String sessionToken);

    /**
     * Reading with amount display adds an Amount to the plain read; both report through
     * ReadMagneticCardDataCallback. abortReadMagneticCardData and abortTransaction return nothing,
     * so an abort is visible only through the callback of the operation being aborted.
     */
    public static native void readMagneticCardDataWithAmountDisplay(Amount saleAmount, ReadMagneticCardDataCallback readMagneticCardDataCallback);
    public static native void abortReadMagneticCardData();
    public static native void abortTransaction();
    public static native void readMagneticCardData(ReadMagneticCardDataCallback readMagneticCardDataCallback);
    /**
     * Returns a Capabilities object directly; being a reference, it may be null.
     */
    public static native Capabilities getCurrentCapabilities();
    /**
     * The idle-timeout, brightness and card-removal timeout values are boxed Integers, so a null
     * argument reaches the native side rather than failing at the call.
     */
    public static native void configureIdleShutdownTimeout(Integer idleShutdownTimeout, ConfigureIdleShutdownTimeoutCallback configureIdleShutdownTimeoutCallback);
    public static native void setBrightnessLevel(Integer brightness, SetBrightnessLevelCallback setBrightnessLevelCallback);
    /**
     * The two beep settings are primitive booleans and always carry a value.
     */
    public static native void configureBeep(boolean transactionConfirmation, boolean errorBeep, ConfigureBeepCallback configureBeepCallback);
    public static native void waitForCardRemoval(Integer timeout, WaitForCardRemovalCallback waitForCardRemovalCallback);
    public static native void resetDevice(ResetDeviceCallback resetDeviceCallback);
    /**
     * The selection mode is passed as the ApplicationSelectionOption enum.
     */
    public static native void configureApplicationSelection(ApplicationSelectionOption applicationSelectionOption, ConfigureApplicationSelectionCallback configureApplicationSelectionCallback);
    /**
     * Both flags are returned as boxed Boolean, which may be null. Writing if
     * (isStoreAndForwardEnabled()) auto-unboxes and throws NullPointerException on a null result,
     * so callers should compare with Boolean.TRUE.
     */
    public static native Boolean isStoreAndForwardEnabled();
    public static native Boolean hasPendingTransactions();
    public static native void retrieveDeviceLog(RetrieveDeviceLogCallback deviceLogCallback);
    public static native void enableDeviceLogging(boolean enableLogging, EnableDeviceLoggingCallback enableDeviceLoggingCallback);
    public static native void setUserEmail(String email, SetUserEmailCallback setUserEmailCallback);
    public static native void acceptTermsAndConditions(AcceptTermsAndConditionsCallback acceptTermsAndConditionsCallback);
    public static native void retrieveTipAmount(RetrieveTipAmountCallback retrieveTipAmountCallback);
    public static native void showHomeScreen(ShowHomeScreenCallback showHomeScreenCallback);
    /**
     * The menu is a title plus a List<String> of options; the choice is delivered through
     * ShowMenuOptionsCallback.
     */
    public static native void showMenuOptions(String title, List<String> menuOptions, ShowMenuOptionsCallback showMenuOptionsCallback);
    /**
     * Installs delegate objects through which the native side can call back into Java outside any
     * single request; see the reference note on the device-manager initializer.
     */
    public static native void setNativeDelegate(NativeDelegate nativeDelegate);
    public static native void setMCMRequestDelegate(MCMRequestDelegate mcmRequestDelegate);
    /**
     * These three card-reader entry points alone take a second callback, a
     * TransactionTypeSelectionCallback, alongside the TransactionCallback. That gives the flow a
     * separate channel for choosing the transaction type during processing.
     */
    public static native void processSaleTransactionWithCardReader(SaleTransactionRequest transactionRequest, TransactionCallback transactionCallback, TransactionTypeSelectionCallback transactionTypeSelectionCallback);
    public static native void processRefundWithCardReader(RefundTransactionRequest transactionRequest, TransactionCallback transactionCallback, TransactionTypeSelectionCallback transactionTypeSelectionCallback);
    public static native void processBalanceInquiryWithCardReader(BalanceInquiryTransactionRequest transactionRequest, TransactionCallback transactionCallback, TransactionTypeSelectionCallback transactionTypeSelectionCallback);
    /**
     * The cash sale and cash refund take their own request types and only a TransactionCallback,
     * with no reader-related parameters.
     */
    public static native void processCashTransaction(CashSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCashRefundTransaction(CashRefundTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * From here each transaction method pairs one request type with a single TransactionCallback.
     * The method name encodes the card source (reader, keyed, or both) and the request class
     * carries the details, so adding a transaction type means a new native method, not a new flag.
     */
    public static native void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processDebitBalanceInquiryWithCardReader(DebitBalanceInquiryTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedTransaction(KeyedCardSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditRefundTransaction(CreditRefundTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditBalanceInquiryWithCardReader(CreditBalanceInquiryTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processAuthTransactionWithCardReader(CreditAuthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedCreditAuthTransactionWithCardReader(KeyedCreditAuthTransactionWithCardReaderRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedCreditRefundTransactionWithCardReader(KeyedCreditRefundTransactionWithCardReaderRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * Token sale and token auth take no card-reader parameter and report through the same
     * TransactionCallback type.
     */
    public static native void processTokenSaleTransaction(TokenSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processTokenAuthTransaction(TokenAuthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditForceTransactionWithCardReader(CreditForceSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedCreditForceTransaction(KeyedCreditForceSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * The card-reader token enrollment here and the store-and-forward enrollment methods below all
     * take TokenEnrollmentTransactionRequest; the path taken depends on which method is called.
     */
    public static native void processTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedTokenEnrollment(KeyedTokenEnrollmentTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedTokenEnrollmentTransactionWithCardReader(KeyedTokenEnrollmentWithCardReaderTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditAuthAdjustTransaction(CreditAuthAdjustTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditSaleAdjustTransaction(CreditSaleAdjustTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditResaleTransaction(CreditResaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditReauthTransaction(CreditReauthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processAVSOnlyTransactionWithCardReader(AVSOnlyTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * Shares VoidTransactionRequest with processVoidTransaction above; this is the card-reader
     * form of the same request type.
     */
    public static native void processVoidTransactionWithCardReader(VoidTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * The three secure-card-entry methods pass three Strings alongside the request rather than
     * inside it: a data file, a key serial number and an initialization vector. The request type
     * alone is therefore not enough to replay one of these calls.
     */
    public static native void processSecureCardEntryCreditRefundTransaction(SCECreditRefundTransactionRequest transactionRequest, String dataFile, String keySerialNumber, String initVector, TransactionCallback transactionCallback);
    public static native void processSecureCardEntryCreditSaleTransaction(SCECreditSaleTransactionRequest transactionRequest, String dataFile, String keySerialNumber, String initVector, TransactionCallback transactionCallback);
    public static native void processSecureCardEntryCreditAuthTransaction(SCECreditAuthTransactionRequest transactionRequest, String dataFile, String keySerialNumber, String initVector, TransactionCallback transactionCallback);
    /**
     * The store-and-forward methods reuse request types across variants. The EMV auth and EMV sale
     * forms share their request classes with the non-EMV forms above them, and the three token
     * enrollment forms share TokenEnrollmentTransactionRequest. Swapping one method for another
     * compiles without error and silently changes the processing path.
     */
    public static native void processStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processEmvStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processEmvStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processEmvStoreAndForwardTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processKeyedStoreAndForwardTransactionWithCardReader(StoreAndForwardKeyedCardSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processStoreAndForwardKeyedTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processStoreAndForwardTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    public static native void processStoreAndForwardCashTransaction(StoreAndForwardCashSaleTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * Voids a stored transaction through its own StoreAndForwardVoidTransactionRequest, distinct
     * from VoidTransactionRequest.
     */
    public static native void processVoidStoredTransaction(StoreAndForwardVoidTransactionRequest transactionRequest, TransactionCallback transactionCallback);
    /**
     * The only transaction method here that takes no request object, just the callback.
     */
    public static native void processVasOnlyTransactionWithCardReader(TransactionCallback transactionCallback);
    /**
     * Returns the list directly; being a reference, it may be null, and Java does not copy it.
     */
    public static native List<POSEntryMode> allowedPOSEntryModes();

}
