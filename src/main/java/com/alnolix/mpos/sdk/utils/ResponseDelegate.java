/*
 * Delivers SDK results to client callbacks on the Android main thread. Most post methods wrap one
 * callback invocation in a Runnable and pass it to runOnMainThread, which queues it on the main
 * looper. Each Runnable tests its callback for null only when it runs, so a null callback drops
 * the result after the post. Arguments reach the callback unchanged, though several methods
 * reorder them to fit the callback's signature. postTransactionTypeSelectionResponse builds its
 * own main-looper Handler, and the firmware and device-log update-progress methods invoke their
 * callback at once on the calling thread.
 */
package com.alnolix.mpos.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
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
import com.alnolix.mpos.sdk.callbacks.TransactionTypeSelectionResponseCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateWorkingKeysCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.CardDetails;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.FirmwareInfo;
import com.alnolix.mpos.sdk.data.FirmwarePackageInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.PendingTransaction;
import com.alnolix.mpos.sdk.data.ProcessorInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionsSummary;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.GetSecureCardEntryPageCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Stateless: there are no fields, and every method is static. Because every post goes to the one
 * main Looper, Runnables posted from a single thread run in the order they were posted, whichever
 * method posted them.
 */
public class ResponseDelegate {

	/**
	 * Parameters are final so the anonymous Runnable can capture them. The boxed result reaches
	 * done as it is, including null.
	 */
	public static void postAcceptTermsAndConditionsResponse(final AcceptTermsAndConditionsCallback responseCallback, final Integer result) {
		// Even when called from the main thread, done does not run inside this call. It runs
		// later, after the current main-thread message finishes.
		runOnMainThread(new Runnable() {
			public void run() {
				// A null callback still costs one posted message; the Runnable simply does nothing
				// when it runs.
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Hands the candidate application list and applicationSelectionCallback to the listener as
	 * they are. This method never invokes applicationSelectionCallback itself.
	 */
	public static void postApplicationSelectionResponse(final TransactionCallback responseCallback, final
														List<ApplicationIdentifier> applicationIdentifiers, final ApplicationSelectionCallback applicationSelectionCallback) {
		runOnMainThread(new Runnable() {
			public void run() {
				// When responseCallback is null, applicationSelectionCallback is not passed
				// anywhere, so nothing here acts on it.
				if (responseCallback != null)
					responseCallback.applicationSelection(applicationIdentifiers, applicationSelectionCallback);
			}
		});
	}

	/**
	 * result goes first and battery second, the same order as the parameters. Either may be null
	 * because both are boxed.
	 */
	public static void postBatteryLevelResponse(final GetBatteryLevelCallback responseCallback, final Integer result, final Integer battery) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, battery);
			}
		});
	}

	/**
	 * isCharging is a boxed Boolean, so null can reach the listener alongside result and battery.
	 */
	public static void postBatteryLevelWithChargingStatusResponse(final GetBatteryLevelWithChargingStatusCallback responseCallback, final Integer result, final Boolean isCharging, final Integer battery) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, isCharging, battery);
			}
		});
	}

	/**
	 * Only the result code is delivered. No other state about the password change passes through
	 * here.
	 */
	public static void postChangePasswordResponse(final ChangePasswordCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * The parameters arrive as (checkDeviceSetup, result), but done is called as done(result,
	 * checkDeviceSetup). Since one is a Boolean and the other an Integer, the compiler rejects a
	 * caller that swaps them.
	 */
	public static void postCheckDeviceUpdateResponse(final CheckDeviceSetupCallback responseCallback, final Boolean checkDeviceSetup, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, checkDeviceSetup);
			}
		});
	}

	/**
	 * The parameter order (action, firmwareInfo, result) is rotated, so done receives result
	 * first, then action, then firmwareInfo.
	 */
	public static void postCheckFirmwareUpdateResponse(final CheckFirmwareUpdateCallback responseCallback, final FirmwareUpdateAction action,
			final FirmwareInfo firmwareInfo, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, action, firmwareInfo);
			}
		});
	}

	/**
	 * Queued like the other single-result posts; the listener sees only the Integer result.
	 */
	public static void postConfigureApplicationSelectionCallbackResponse(final ConfigureApplicationSelectionCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the beep configuration result code on the main thread.
	 */
	public static void postConfigureBeepResponse(final ConfigureBeepCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the idle shutdown timeout result code on the main thread.
	 */
	public static void postConfigureIdleShutdownTimeoutResponse(final ConfigureIdleShutdownTimeoutCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Only the result code is delivered. The identity of the deleted transaction is not passed
	 * back here.
	 */
	public static void postDeleteStoredTransactionResponse(final DeleteStoredTransactionCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Progress goes through the same main-looper queue as other posts. Several progress updates
	 * posted from one thread therefore reach setupProgress in posting order, with code and
	 * progress in parameter order.
	 */
	public static void postDeviceSetupProgressResponse(final DeviceSetupWithProgressCallback responseCallback, final Integer code, final Integer progress) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.setupProgress(code, progress);
			}
		});
	}

	/**
	 * This is the final result for device setup. It is posted to a DeviceSetupCallback, which is a
	 * different type from the progress listener above.
	 */
	public static void postDeviceSetupResponse(final DeviceSetupCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the display text result code on the main thread.
	 */
	public static void postDisplayTextCallbackResponse(final DisplayTextCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * bytesDownloaded and totalBytes are boxed Longs and reach the listener as they are, with no
	 * ratio computed. For example, 512 of 2048 bytes reaches the listener as the pair (512, 2048),
	 * not as 25.
	 */
	public static void postDoFirmwareUpdateDownloadProgressResponse(final UpdateFirmwareCallback responseCallback, final Long bytesDownloaded, final Long totalBytes) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null) {
					responseCallback.downloadProgress(bytesDownloaded, totalBytes);
				}
			}
		});
	}

	/**
	 * This is the final result for the same UpdateFirmwareCallback that receives download and
	 * update progress. It is queued, unlike updateProgress.
	 */
	public static void postDoFirmwareUpdateResponse(final UpdateFirmwareCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null) {
					responseCallback.done(result);
				}
			}
		});
	}

	// Called directly on the caller's thread, not posted to the main thread
	public static void postDoFirmwareUpdateUpdateProgressResponse(final UpdateFirmwareCallback responseCallback, final Integer result, final Integer progress) {
		// Because this runs at once, updateProgress can reach the listener before an
		// earlier-posted downloadProgress or done has run. The listener also runs on whatever
		// thread calls this, which may not be the main thread.
		if (responseCallback != null) {
			responseCallback.updateProgress(result, progress);
		}
	}

	/**
	 * Delivers the email receipt result code on the main thread.
	 */
	public static void postEmailReceiptResponse(final EmailReceiptCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the device logging result code on the main thread.
	 */
	public static void postEnableDeviceLoggingResponse(final EnableDeviceLoggingCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the forgot-password result code on the main thread.
	 */
	public static void postForgotPasswordResponse(final ForgotPasswordCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * result and cardDetails reach done in parameter order. cardDetails is passed whatever result
	 * is, and no test is made on either.
	 */
	public static void postGetCardDetailsCallbackResponse(final GetCardDetailsCallback responseCallback, final Integer result, final CardDetails cardDetails) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, cardDetails);
			}
		});
	}

	/**
	 * The receipt info object is delivered with the result code and is not checked here.
	 */
	public static void postGetEmailReceiptInfoResponse(final GetEmailReceiptInfoCallback responseCallback, final Integer result, final EmailReceiptInfo emailReceiptInfo) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, emailReceiptInfo);
			}
		});
	}

	/**
	 * The package info reaches done in parameter order, after result.
	 */
	public static void postGetFirmwarePackageInfoCallbackResponse(final GetFirmwarePackageInfoCallback responseCallback, final Integer result, final FirmwarePackageInfo firmwarePackageInfo) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, firmwarePackageInfo);
			}
		});
	}

	/**
	 * The arguments are reordered: done receives the pending transaction list first and result
	 * second.
	 */
	public static void postGetPendingTransactionsResponse(final GetPendingTransactionsCallback responseCallback, final Integer result, final List<PendingTransaction> pendingTransactions) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(pendingTransactions, result);
			}
		});
	}

	/**
	 * The processor info is delivered with the result code and is not checked here.
	 */
	public static void postGetProcessorInfoResponse(final GetProcessorInfoCallback responseCallback, final Integer result, final ProcessorInfo processorInfo) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, processorInfo);
			}
		});
	}

	/**
	 * The list of security questions is handed to done with result, in parameter order.
	 */
	public static void postGetSecurityQuestionsResponse(final GetSecurityQuestionsCallback responseCallback, final Integer result, final List<SecurityQuestion> securityQuestions) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, securityQuestions);
			}
		});
	}

	/**
	 * The single stored transaction summary is delivered in parameter order, after result.
	 */
	public static void postGetStoredTransactionResponse(final GetStoredTransactionCallback responseCallback, final Integer result, final StoredTransactionSummary storedTransaction) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, storedTransaction);
			}
		});
	}

	/**
	 * total and the list are passed separately, and nothing here ties total to the list's size.
	 * The list object itself reaches the callback after the post, so changes the caller makes to
	 * it before then are visible.
	 */
	public static void postGetStoredTransactionsResponse(final GetStoredTransactionsCallback responseCallback, final Integer result, final Integer total, final List<StoredTransactionSummary> storedTransactions) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, total, storedTransactions);
			}
		});
	}

	/**
	 * The transaction detail is delivered after result, in parameter order.
	 */
	public static void postGetTransactionDetailsResponse(final GetTransactionDetailsCallback responseCallback, final Integer result, final TransactionHistoryDetail transactionHistoryDetail) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, transactionHistoryDetail);
			}
		});
	}

	/**
	 * The transactions summary is delivered after result, in parameter order.
	 */
	public static void postGetTransactionsSummaryResponse(final GetTransactionsSummaryCallback responseCallback, final Integer result, final TransactionsSummary transactionSummary) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, transactionSummary);
			}
		});
	}

	/**
	 * Same shape as the stored-transactions post: result, then total, then the invoice list, which
	 * is the same object the caller passed.
	 */
	public static void postInvoicesResponse(final GetInvoiceHistoryCallback responseCallback, final Integer result, final Integer total, final List<InvoiceHistorySummary> invoiceHistory) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, total, invoiceHistory);
			}
		});
	}

	/**
	 * Only a result code is delivered for offline login. No profile is passed, unlike
	 * postLoginResponse.
	 */
	public static void postLoginOfflineResponse(final LoginOfflineCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * userProfile is passed with result whatever result's value, and this method tests neither.
	 */
	public static void postLoginResponse(final LoginCallback responseCallback, final Integer result, final UserProfile userProfile) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, userProfile);
			}
		});
	}

	/**
	 * Delivers the logoff result code on the main thread.
	 */
	public static void postLogoffResponse(final LogoffCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the ping result code on the main thread.
	 */
	public static void postPingResponse(final PingCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Transaction progress is queued on the same main looper as postTransactionResponse. Progress
	 * posted from one thread before the final result is therefore delivered first.
	 */
	public static void postProgress(final TransactionCallback responseCallback, final Integer progress, final String message) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.updateProgress(progress, message);
			}
		});
	}

	/**
	 * The card data string reaches done unchanged, after result.
	 */
	public static void postReadMagneticCardDataResponse(final ReadMagneticCardDataCallback responseCallback, final Integer result, final String cardData) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, cardData);
			}
		});
	}

	/**
	 * Same argument order as postLoginResponse: result, then the refreshed userProfile.
	 */
	public static void postRefreshUserSessionResponse(final RefreshUserSessionCallback responseCallback, final Integer result, final UserProfile userProfile) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, userProfile);
			}
		});
	}

	/**
	 * Takes no result and signals completion only, by calling done on the main thread.
	 */
	public static void postReleaseHandlerResponse(final ReleaseHandler releaseHandler) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (releaseHandler != null)
					releaseHandler.done();
			}
		});
	}

	/**
	 * Delivers the device reset result code on the main thread.
	 */
	public static void postResetDeviceCallbackResponse(final ResetDeviceCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * The device log string is delivered once, through done, after the progress calls made by the
	 * next method.
	 */
	public static void postRetrieveDeviceLogResponse(final RetrieveDeviceLogCallback responseCallback, final Integer result, final String deviceLog) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, deviceLog);
			}
		});
	}

	// Called directly on the caller's thread, not posted to the main thread
	public static void postRetrieveDeviceLogUpdateProgressResponse(final RetrieveDeviceLogCallback responseCallback, final Integer result, final String progress) {
		// Runs at once on the calling thread. Progress text can therefore reach the listener off
		// the main thread, and ahead of messages posted earlier that have not yet run.
		if (responseCallback != null) {
			responseCallback.updateProgress(result, progress);
		}
	}

	/**
	 * tipAmount is a boxed Integer passed after result. It may be null, and nothing here checks
	 * it.
	 */
	public static void postRetrieveTipAmountCallbackResponse(final RetrieveTipAmountCallback responseCallback, final Integer result, final Integer tipAmount) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, tipAmount);
			}
		});
	}

	/**
	 * Delivers the reversal result code on the main thread.
	 */
	public static void postReversePendingTransactionResponse(final ReversePendingTransactionCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * done receives cardEntry first and result second, the reverse of this method's parameter
	 * order.
	 */
	public static void postSecureCardEntryPageResponse(final GetSecureCardEntryPageCallback responseCallback, final Integer result, final String cardEntry) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(cardEntry, result);
			}
		});
	}

	/**
	 * Delivers the key selection result code on the main thread.
	 */
	public static void postSelectE2EKeyCallbackResponse(final SelectE2EKeyCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * The serial number string is delivered after result, unchanged.
	 */
	public static void postSerialNumberResponse(final GetSerialNumberCallback responseCallback, final Integer result, final String serialNumber) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, serialNumber);
			}
		});
	}

	/**
	 * Delivers the brightness result code on the main thread.
	 */
	public static void postSetBrightnessLevelResponse(final SetBrightnessLevelCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the result code for saving the email receipt info on the main thread.
	 */
	public static void postSetEmailReceiptInfoResponse(final SetEmailReceiptInfoCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the result code for saving security questions on the main thread.
	 */
	public static void postSetSecurityQuestionsResponse(final SetSecurityQuestionsCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the result code for setting the user email on the main thread.
	 */
	public static void postSetUserEmailResponse(final SetUserEmailCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the merchant setting result code on the main thread.
	 */
	public static void postSetVasMerchantCallbackResponse(final SetVasMerchantCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the home screen result code on the main thread.
	 */
	public static void postShowHomeScreenCallbackResponse(final ShowHomeScreenCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * replyOption is passed after result. It is a boxed Integer, so null reaches the listener
	 * unchanged.
	 */
	public static void postShowMenuOptionsCallbackResponse(final ShowMenuOptionsCallback responseCallback, final Integer result, final Integer replyOption) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, replyOption);
			}
		});
	}

	/**
	 * Delivers the receipt storage result code on the main thread.
	 */
	public static void postStoreReceiptForStoredTransactionResponse(final StoreReceiptForStoredTransactionCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * This is the final transaction outcome. It shares the main-looper queue with postProgress, so
	 * progress posted earlier from the same thread is delivered before it.
	 */
	public static void postTransactionResponse(final TransactionCallback responseCallback, final Integer result, final TransactionResponse transactionResponse) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, transactionResponse);
			}
		});
	}

	/**
	 * Creates its own main-looper Handler instead of calling runOnMainThread, with the same
	 * effect: transactionTypeSelection runs later on the main thread.
	 */
	public static void postTransactionTypeSelectionResponse(final TransactionTypeSelectionCallback responseCallback, final TransactionTypeSelectionResponseCallback transactionTypeSelectionCallback) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// The response callback is handed over as it is; this class never invokes it
				// itself.
				responseCallback.transactionTypeSelection(transactionTypeSelectionCallback);
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * The arguments arrive at done in parameter order: result, total, then the transaction
	 * summaries.
	 */
	public static void postTransactionsResponse(final GetTransactionHistoryCallback responseCallback, final Integer result, final Integer total, final List<TransactionHistorySummary> transactions) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result, total, transactions);
			}
		});
	}

	/**
	 * Delivers the transaction update result code on the main thread.
	 */
	public static void postUpdateTransactionResponse(final UpdateTransactionCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the working-key update result code on the main thread.
	 */
	public static void postUpdateWorkingKeysCallbackResponse(final UpdateWorkingKeysCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the signature upload result code on the main thread.
	 */
	public static void postUploadSignatureResponse(final UploadSignatureCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	/**
	 * Delivers the card removal result code on the main thread.
	 */
	public static void postWaitForCardRemovalResponse(final WaitForCardRemovalCallback responseCallback, final Integer result) {
		runOnMainThread(new Runnable() {
			public void run() {
				if (responseCallback != null)
					responseCallback.done(result);
			}
		});
	}

	// Posts the runnable to the main looper
	public static void runOnMainThread(Runnable runnable) {
		// A new Handler is created for each call, but every one is bound to the single main
		// Looper, so ordering is per posting thread. Looper.getMainLooper works from any thread,
		// so callers need no Looper of their own, and post returns before the Runnable runs.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

}
