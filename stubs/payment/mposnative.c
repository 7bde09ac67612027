/*
 * STAND-IN for the payment SDK's native library (libmposnative.so), which can't be had: each
 * native method of com.alnolix.mpos.sdk.jni.NativeHelper that the SDK's Java side calls is handed,
 * by name and with its arguments boxed, to mposnative.Backend.dispatch, which does its work and
 * answers through ResponseDelegate. Built for this machine by stubs/payment/build.sh.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, const char *name, int count, ...)
{
    jclass backend = (*env)->FindClass(env, "mposnative/Backend");
    if (backend == NULL)
        return NULL;
    jobjectArray args = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list values;
    va_start(values, count);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, args, i, va_arg(values, jobject));
    va_end(values);
    jmethodID dispatch = (*env)->GetStaticMethodID(env, backend, "dispatch", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    return (*env)->CallStaticObjectMethod(env, backend, dispatch, (*env)->NewStringUTF(env, name), args);
}

static jobject flag(JNIEnv *env, jboolean value)
{
    jclass type = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, type, (*env)->GetStaticMethodID(env, type, "valueOf", "(Z)Ljava/lang/Boolean;"), value);
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_alnolix_mpos_sdk_jni_NativeHelper_##name
#define CALL1(name) NATIVE(name)(JNIEnv *e, jclass c, jobject a) { call(e, #name, 1, a); }
#define CALL2(name) NATIVE(name)(JNIEnv *e, jclass c, jobject a, jobject b) { call(e, #name, 2, a, b); }
#define CALL3(name) NATIVE(name)(JNIEnv *e, jclass c, jobject a, jobject b, jobject d) { call(e, #name, 3, a, b, d); }
#define CALL5(name) NATIVE(name)(JNIEnv *e, jclass c, jobject a, jobject b, jobject d, jobject f, jobject g) { call(e, #name, 5, a, b, d, f, g); }

/* Ingenico's initialisation */
CALL1(setNativeDelegate)
NATIVE(initializeRoam)(JNIEnv *e, jclass c, jobject key, jobject secret, jobject app, jobject preference) { call(e, "initializeRoam", 4, key, secret, app, preference); }

/* User */
CALL1(acceptTermsAndConditions)
CALL3(changePassword)
CALL2(forgotPassword)
CALL1(getEmailReceiptInfo)
CALL2(getInvoiceHistory)
CALL1(getProcessorInfo)
CALL1(getSecurityQuestions)
CALL2(getTransactionDetails)
CALL2(getTransactions)
CALL3(getTransactionsSummary)
CALL1(logOff)
CALL3(loginWithUserCredentials)
CALL1(refreshUserSession)
CALL3(sendEmailReceipt)
CALL2(setEmailReceiptInfo)
CALL2(setSecurityQuestions)
CALL2(setUserEmail)
CALL3(uploadSignature)
NATIVE(updateTransaction)(JNIEnv *e, jclass c, jobject id, jobject info, jobject ksn, jboolean reader, jboolean services, jobject cb)
{
    call(e, "updateTransaction", 6, id, info, ksn, flag(e, reader), flag(e, services), cb);
}

/* StoreAndForward */
CALL2(deleteStoredTransactionWithClientTransactionID)
CALL2(getStoredTransactionWithClientTransactionID)
NATIVE(getStoredTransactions)(JNIEnv *e, jclass c, jboolean forwarded, jboolean failed, jobject cb) { call(e, "getStoredTransactions", 3, flag(e, forwarded), flag(e, failed), cb); }
JNIEXPORT jobject JNICALL Java_com_alnolix_mpos_sdk_jni_NativeHelper_isStoreAndForwardEnabled(JNIEnv *e, jclass c) { return call(e, "isStoreAndForwardEnabled", 0); }
CALL3(loginOffline)
CALL2(processEmvStoreAndForwardCreditAuthTransactionWithCardReader)
CALL2(processEmvStoreAndForwardCreditSaleTransactionWithCardReader)
CALL2(processEmvStoreAndForwardTokenEnrollmentWithCardReader)
CALL2(processKeyedStoreAndForwardTransactionWithCardReader)
CALL2(processStoreAndForwardCashTransaction)
CALL2(processStoreAndForwardCreditAuthTransactionWithCardReader)
CALL2(processStoreAndForwardCreditSaleTransactionWithCardReader)
CALL2(processStoreAndForwardKeyedTokenEnrollmentWithCardReader)
CALL2(processStoreAndForwardTokenEnrollmentWithCardReader)
CALL2(processVoidStoredTransaction)
CALL3(storeReceiptForStoredTransaction)
CALL2(uploadStoredTransaction)
NATIVE(updateStoredTransaction)(JNIEnv *e, jclass c, jobject id, jobject info, jobject ksn, jboolean services, jboolean mpi, jobject gateway, jobject cb)
{
    call(e, "updateStoredTransaction", 7, id, info, ksn, flag(e, services), flag(e, mpi), gateway, cb);
}

/* the secure-card-entry tasks */
CALL5(processSecureCardEntryCreditSaleTransaction)
CALL5(processSecureCardEntryCreditAuthTransaction)
CALL5(processSecureCardEntryCreditRefundTransaction)

/* PaymentDevice's setup and firmware update */
CALL1(setupDevice)
CALL1(setupDeviceWithProgress)
CALL1(doFirmwareUpdate)
