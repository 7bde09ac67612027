/*
 * Holds one snapshot of settings in thirty-seven final fields, each set once by the single
 * constructor and read back through a getter or an "is" accessor. The boolean accessors unbox
 * their Boolean field, so calling one whose field is null throws NullPointerException. The three
 * int accessors over Integer fields fall back to fixed defaults instead. Nested settings arrive as
 * whole Currency, DeeplinkConfiguration and QuickflowConfiguration objects, and tenderTypes keeps
 * the caller's list reference, so final fixes only the references and not the contents they point
 * to.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.ConfigOptions;
import com.alnolix.mpos.sdk.constants.TenderType;

import java.util.List;

/**
 * No setters exist; changing any setting means building a new instance through the constructor.
 */
public class Configuration
{
    public final Boolean avsVerificationEnabled;
    public final Boolean collectGeoLocationEnabled;
    public final Boolean collectOptionalInformationEnabled;
    /**
     * Currency has public setters, so edits made through this shared object after construction are
     * visible here even though the reference is final.
     */
    public final Currency currency;
    public final Boolean cvvVerificationEnabled;
    /**
     * Kept as text and never parsed here; getDefaultTax does not read it.
     */
    public final String defaultTaxRate;
    public final Boolean discountEnabled;
    public final Boolean editEmailReceiptEnabled;
    public final Boolean inventoryManagementEnabled;
    public final Boolean manualEntryEnabled;
    public final Boolean refundEnabled;
    /**
     * Null is allowed here; getSessionTimeoutInMins then reports 15.
     */
    public final Integer sessionTimeoutInMins;
    public final ConfigOptions signatureCaptureConfig;
    public final Boolean signatureCaptureVisible;
    /**
     * Read through getSmallTicketConfig with no default; its numeric threshold is held separately
     * in smallTicketThreshold.
     */
    public final ConfigOptions smallTicketConfig;
    public final ConfigOptions smallTicketContactlessConfig;
    /**
     * Null makes getSmallTicketContactlessThreshold report 2500, independently of
     * smallTicketThreshold.
     */
    public final Integer smallTicketContactlessThreshold;
    /**
     * Null makes getSmallTicketThreshold report 2500.
     */
    public final Integer smallTicketThreshold;
    public final Boolean smallTicketVisibility;
    public final Boolean smallTicketContactlessVisibility;
    public final ConfigOptions taxConfig;
    public final Boolean taxVisible;
    /**
     * The constructor stores the caller's list itself, not a copy, so entries the caller later
     * adds or removes also appear here.
     */
    public final List<TenderType> tenderTypes;
    public final Boolean tipEnabled;
    public final String latestAppVersion;
    public final Boolean voidEnabled;
    public final Boolean smartRefundEnabled;
    public final Boolean mobileRefundEnabled;
    public final Boolean pinpadManualEntryEnabled;
    public final ConfigOptions captureInvoiceNumberConfig;
    public final ConfigOptions capturePurchaseNotesConfig;
    public final String paymentServiceGroupId;
    public final Boolean debitSupported;
    public final ConfigOptions captureCustomReference;
    public final DeeplinkConfiguration deeplinkConfiguration;
    public final QuickflowConfiguration quickflowConfiguration;
    /**
     * Held as a String, unlike the Integer thresholds above; nothing here converts it or gives it
     * a default.
     */
    public final String storeAndForwardDollarLimit;

    /**
     * Arguments are positional and many share a type, so swapping two adjacent Boolean or
     * ConfigOptions arguments at a call site still compiles and puts values in the wrong fields.
     * No argument is checked, copied or defaulted, and null is accepted for every one.
     */
    public Configuration(Boolean avsVerificationEnabled, Boolean collectGeoLocationEnabled, Boolean collectOptionalInformationEnabled, Currency currency, Boolean cvvVerificationEnabled, String defaultTaxRate, Boolean discountEnabled, Boolean editEmailReceiptEnabled, Boolean inventoryManagementEnabled, Boolean manualEntryEnabled, Boolean refundEnabled, Integer sessionTimeoutInMins, ConfigOptions signatureCaptureConfig, Boolean signatureCaptureVisible, ConfigOptions smallTicketConfig, ConfigOptions smallTicketContactlessConfig, Integer smallTicketContactlessThreshold, Integer smallTicketThreshold, Boolean smallTicketVisibility, Boolean smallTicketContactlessVisibility, ConfigOptions taxConfig, Boolean taxVisible, List<TenderType> tenderTypes, Boolean tipEnabled, String latestAppVersion, Boolean voidEnabled, Boolean smartRefundEnabled, Boolean mobileRefundEnabled, Boolean pinpadManualEntryEnabled, ConfigOptions captureInvoiceNumberConfig, ConfigOptions capturePurchaseNotesConfig, String paymentServiceGroupId, Boolean debitSupported, ConfigOptions captureCustomReference, DeeplinkConfiguration deeplinkConfiguration, QuickflowConfiguration quickflowConfiguration, String storeAndForwardDollarLimit)
    {
        // Each assignment stores only the reference or boxed value it receives; none of them
        // validates or trims.
        this.avsVerificationEnabled = avsVerificationEnabled;
        this.collectGeoLocationEnabled = collectGeoLocationEnabled;
        this.collectOptionalInformationEnabled = collectOptionalInformationEnabled;
        this.currency = currency;
        this.cvvVerificationEnabled = cvvVerificationEnabled;
        this.defaultTaxRate = defaultTaxRate;
        this.discountEnabled = discountEnabled;
        this.editEmailReceiptEnabled = editEmailReceiptEnabled;
        this.inventoryManagementEnabled = inventoryManagementEnabled;
        this.manualEntryEnabled = manualEntryEnabled;
        this.refundEnabled = refundEnabled;

        this.sessionTimeoutInMins = sessionTimeoutInMins;
        this.signatureCaptureConfig = signatureCaptureConfig;
        this.signatureCaptureVisible = signatureCaptureVisible;
        this.smallTicketConfig = smallTicketConfig;
        this.smallTicketContactlessConfig = smallTicketContactlessConfig;
        this.smallTicketContactlessThreshold = smallTicketContactlessThreshold;
        this.smallTicketThreshold = smallTicketThreshold;
        this.smallTicketVisibility = smallTicketVisibility;
        this.smallTicketContactlessVisibility = smallTicketContactlessVisibility;

        this.taxConfig = taxConfig;
        this.taxVisible = taxVisible;
        this.tenderTypes = tenderTypes;
        this.tipEnabled = tipEnabled;
        this.latestAppVersion = latestAppVersion;
        this.voidEnabled = voidEnabled;
        this.smartRefundEnabled = smartRefundEnabled;
        this.mobileRefundEnabled = mobileRefundEnabled;
        this.pinpadManualEntryEnabled = pinpadManualEntryEnabled;
        this.captureInvoiceNumberConfig = captureInvoiceNumberConfig;
        this.capturePurchaseNotesConfig = capturePurchaseNotesConfig;
        this.paymentServiceGroupId = paymentServiceGroupId;
        this.debitSupported = debitSupported;
        this.captureCustomReference = captureCustomReference;
        this.deeplinkConfiguration = deeplinkConfiguration;
        this.quickflowConfiguration = quickflowConfiguration;
        this.storeAndForwardDollarLimit = storeAndForwardDollarLimit;
    }

    /* Getters */

    public ConfigOptions getCaptureCustomReference()
    {
        // Returns the stored ConfigOptions unchanged, possibly null; the ConfigOptions getters
        // here apply no defaults, unlike the Integer getters.
        return this.captureCustomReference;
    }

    public ConfigOptions getCaptureInvoiceNumberConfig()
    {
        return this.captureInvoiceNumberConfig;
    }

    public ConfigOptions getCapturePurchaseNotesConfig()
    {
        return this.capturePurchaseNotesConfig;
    }

    /**
     * Returns the shared Currency itself, so setters called on the result also change this
     * configuration's currency.
     */
    public Currency getCurrency()
    {
        return this.currency;
    }

    /**
     * Returns whatever the constructor got, including null; no default DeeplinkConfiguration is
     * built.
     */
    public DeeplinkConfiguration getDeeplinkConfiguration() {
        return this.deeplinkConfiguration;
    }

    /**
     * Returns the constant 0 whatever the fields hold; the configured rate is reachable only as
     * text through getDefaultTaxRate.
     */
    public int getDefaultTax()
    {
        return 0;
    }

    public String getDefaultTaxRate()
    {
        return this.defaultTaxRate;
    }

    public String getLatestAppVersion()
    {
        return this.latestAppVersion;
    }

    public String getPaymentServiceGroupId()
    {
        return this.paymentServiceGroupId;
    }

    /**
     * Like getDeeplinkConfiguration, returns the stored object or null, with no default.
     */
    public QuickflowConfiguration getQuickflowConfiguration() {
        return this.quickflowConfiguration;
    }

    public int getSessionTimeoutInMins()
    {
        // Example: a null field yields 15, while a stored 30 is unboxed and returned as 30. Null
        // has to be replaced here because unboxing it into the int return type would throw.
        return this.sessionTimeoutInMins == null ? 15 : this.sessionTimeoutInMins;
    }

    public ConfigOptions getSignatureCaptureConfig()
    {
        return this.signatureCaptureConfig;
    }

    public ConfigOptions getSmallTicketConfig()
    {
        return this.smallTicketConfig;
    }

    public ConfigOptions getSmallTicketContactlessConfig()
    {
        return this.smallTicketContactlessConfig;
    }

    public int getSmallTicketContactlessThreshold()
    {
        // Example: null yields 2500 and a stored 1000 yields 1000; this default applies even when
        // smallTicketThreshold holds a different value.
        return this.smallTicketContactlessThreshold == null ? 2500 : this.smallTicketContactlessThreshold;
    }

    public int getSmallTicketThreshold()
    {
        // Same rule as the contactless threshold: null gives 2500, and anything else is returned
        // as stored.
        return this.smallTicketThreshold == null ? 2500 : this.smallTicketThreshold;
    }

    /**
     * Returns the stored text, possibly null; any numeric use needs parsing by the caller.
     */
    public String getStoreAndForwardDollarLimit()
    {
        return this.storeAndForwardDollarLimit;
    }

    public ConfigOptions getTaxConfig()
    {
        return taxConfig;
    }

    public List<TenderType> getTenderTypes()
    {
        // Returns the same list the constructor received, so changes made through the result alter
        // what every holder of this object sees.
        return this.tenderTypes;
    }

    /**
     * Unboxes avsVerificationEnabled, so a null field throws NullPointerException rather than
     * reading as false; every boolean accessor from here down behaves the same way.
     */
    public boolean isAvsVerificationEnabled()
    {
        return this.avsVerificationEnabled;
    }

    public boolean isCollectGeoLocationEnabled()
    {
        return this.collectGeoLocationEnabled;
    }

    public boolean isCollectOptionalInformationEnabled()
    {
        return this.collectOptionalInformationEnabled;
    }

    public boolean isCvvVerificationEnabled()
    {
        return this.cvvVerificationEnabled;
    }

    /**
     * debitSupported appears in toString under the label supportsDebit.
     */
    public boolean isDebitSupported()
    {
        return this.debitSupported;
    }

    public boolean isDiscountEnabled()
    {
        return this.discountEnabled;
    }

    public boolean isEditEmailReceiptEnabled()
    {
        return this.editEmailReceiptEnabled;
    }

    public boolean isInventoryManagementEnabled()
    {
        return this.inventoryManagementEnabled;
    }

    public boolean isManualEntryEnabled()
    {
        // Unboxes manualEntryEnabled; isPinpadManualEntryEnabled reads its own separate flag.
        return this.manualEntryEnabled;
    }

    public boolean isMobileRefundEnabled()
    {
        return this.mobileRefundEnabled;
    }

    public boolean isPinpadManualEntryEnabled()
    {
        return this.pinpadManualEntryEnabled;
    }

    public boolean isRefundEnabled()
    {
        return this.refundEnabled;
    }

    public boolean isSignatureCaptureVisible()
    {
        return this.signatureCaptureVisible;
    }

    /**
     * Reads smallTicketContactlessVisibility; the other visibility flag has its own accessor,
     * isSmallTicketVisibile.
     */
    public boolean isSmallTicketContactlessVisible()
    {
        return this.smallTicketContactlessVisibility;
    }

    public boolean isSmallTicketVisibile()
    {
        return this.smallTicketVisibility;
    }

    public boolean isSmartRefundEnabled()
    {
        return this.smartRefundEnabled;
    }

    public boolean isTaxVisible()
    {
        return taxVisible;
    }

    public boolean isTipEnabled()
    {
        return this.tipEnabled;
    }

    /**
     * voidEnabled is unboxed like the others; toString prints it under the label
     * voidTranasctionEnabled.
     */
    public boolean isVoidEnabled()
    {
        return this.voidEnabled;
    }

    /* Overrides */

    @Override
    public String toString()
    {
        // deeplinkConfiguration and quickflowConfiguration are printed as "null" when either
        // is null.
        return "Configuration{" +
                "\navsVerification=" + avsVerificationEnabled +
                ",\n collectGeoLocation=" + collectGeoLocationEnabled +
                ",\n collectOptionalInformation=" + collectOptionalInformationEnabled +
                ",\n currency=" + currency +
                ",\n cvvVerification=" + cvvVerificationEnabled +
                ",\n defaultTaxRate=" + defaultTaxRate +
                ",\n discount=" + discountEnabled +
                ",\n editEmailReceipt=" + editEmailReceiptEnabled +
                ",\n inventoryManagement=" + inventoryManagementEnabled +
                ",\n manualEntry=" + manualEntryEnabled +
                ",\n refund=" + refundEnabled +
                ",\n sessionTimeoutInMins=" + sessionTimeoutInMins +
                ",\n signatureCapture=" + signatureCaptureConfig +
                ",\n signatureCaptureVisibility=" + signatureCaptureVisible +
                ",\n smallTicket=" + smallTicketConfig +
                ",\n smallTicketContactless=" + smallTicketContactlessConfig +
                ",\n smallTicketContactlessThreshold=" + smallTicketContactlessThreshold +
                ",\n smallTicketThreshold=" + smallTicketThreshold +
                ",\n smallTicketVisibility=" + smallTicketVisibility +
                ",\n smallTicketContactlessVisibility=" + smallTicketContactlessVisibility +
                ",\n tax=" + taxConfig +
                ",\n taxVisibility=" + taxVisible +
                ",\n tenderTypes=" + tenderTypes +
                ",\n tip=" + tipEnabled +
                ",\n latestAppVersion=" + latestAppVersion +
                ",\n voidTranasctionEnabled=" + voidEnabled +
                ",\n smartRefund=" + smartRefundEnabled +
                ",\n mobileRefund=" + mobileRefundEnabled +
                ",\n pinpadManualEntryEnabled=" + pinpadManualEntryEnabled +
                ",\n captureInvoiceNumberConfig=" + captureInvoiceNumberConfig +
                ",\n capturePurchaseNotesConfig=" + capturePurchaseNotesConfig +
                ",\n paymentServiceGroupId=" + paymentServiceGroupId +
                ",\n supportsDebit=" + debitSupported +
                ",\n captureCustomReference=" + captureCustomReference +
                ",\n deeplinkConfig=" + deeplinkConfiguration +
                ",\n quickflowConfig=" + quickflowConfiguration +
                ",\n storeAndForwardDollarLimit=" + storeAndForwardDollarLimit +
                '}';
    }
}
