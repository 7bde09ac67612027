package com.alnolix.mpos.sdk.response;

import app.payment.tasks.core.response.BaseResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CVVResponse;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;
import com.alnolix.mpos.sdk.data.VasData;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mPOS API response for a payment transaction.
 */
public class TransactionResponse extends BaseResponse implements Serializable, Parcelable {

    /**
     * Every field is final and set once in a constructor; the fields themselves cannot be
     * reassigned after construction.
     */
    public final String sequenceNumber;
    public final String authCode;
    public final String transactionId;
    public final String invoiceId;
    public final String clerkDisplay;
    public final String clientTransactionId;
    public final String transactionGroupId;
    public final String deviceTimestamp;
    public final String deviceTimezone;
    public final String processorTimestamp;
    public final String processorTimezone;
    public final String paymentServiceTimestamp;
    public final String paymentServiceTimezone;
    public final String locale;
    public final String processorResponseCode;
    public final Integer authorizedAmount;
    public final String redactedCardNumber;
    public final String cardExpirationDate;
    public final String transactionGUID;
    public final String uniqueCardIdentifier;
    public final String cardholderName;
    public final String customerDisplay;
    public final String batchNumber;
    public final AVSResponse avsResponse;
    public final CardType cardType;
    public final CVVResponse cvvResponse;
    public final CardVerificationMethod cardVerificationMethod;
    public final EmvData emvData;
    public final POSEntryMode posEntryMode;
    public final TokenResponseParameters tokenResponseParameters;
    public final TransactionResponseCode transactionResponseCode;
    public final TransactionType transactionType;
    public final UCIFormat uciFormat;
    public final VasData vasData;
    public final Amount submittedAmount;
    public final Integer availableBalance;


    /**
     * Parameter order here differs from field order, parcel order and JSON order, so match
     * arguments by name rather than by position.
     */
    public TransactionResponse(Integer authorizedAmount, String authCode, String transactionId, String invoiceId,
                                  String transactionGroupId, String clientTransactionId, String clerkDisplay,
                                  String sequenceNumber, POSEntryMode posEntryMode,
                                  CardVerificationMethod cardVerificationMethod, String redactedCardNumber,
                                  String cardExpirationDate, Integer availableBalance, Amount submittedAmount,
                                  TokenResponseParameters tokenResponseParameters, String transactionGUID,
                                  TransactionResponseCode transactionResponseCode, CardType cardType,
                                  EmvData emvData, AVSResponse avsResponse, UCIFormat uciFormat,
                                  String uniqueCardIdentifier, String cardholderName, String customerDisplay,
                                  String batchNumber, TransactionType transactionType, String deviceTimestamp,
                                  String deviceTimezone, String processorTimestamp, String processorTimezone,
                                  String paymentServiceTimestamp, String paymentServiceTimezone,
                                  CVVResponse cvvResponse, String locale, String processorResponseCode,
                                  VasData vasData) {
        // Each assignment copies the argument as given, with no null checks or defaults, so null
        // arguments stay null in the fields.
        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.sequenceNumber = sequenceNumber;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupId;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.cardVerificationMethod = cardVerificationMethod;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.availableBalance = availableBalance;
        this.submittedAmount = submittedAmount;
        this.tokenResponseParameters = tokenResponseParameters;
        this.transactionGUID = transactionGUID;
        this.transactionResponseCode = transactionResponseCode;
        this.cardType = cardType;
        this.emvData = emvData;
        this.avsResponse = avsResponse;
        this.uciFormat = uciFormat;
        this.uniqueCardIdentifier = uniqueCardIdentifier;
        this.cardholderName = cardholderName;
        this.customerDisplay = customerDisplay;
        this.batchNumber = batchNumber;
        this.transactionType = transactionType;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.cvvResponse = cvvResponse;
        this.locale = locale;
        this.processorResponseCode = processorResponseCode;
        this.vasData = vasData;
    }

    /**
     * Returns the authorization code.
     *
     * @return the authorization code
     */
    public String getAuthCode() {
        return this.authCode;
    }

    /**
     * Returns the approved amount.
     * @return the approved amount
     */
    public Integer getAuthorizedAmount() {
        return this.authorizedAmount;
    }

    /**
     * Returns the remaining available balance on the card.
     * @return the available balance
     */
    public Integer getAvailableBalance() {
        return this.availableBalance;
    }

    /**
     * Returns the address verification system (AVS) response.
     * @return the AVS response
     */
    public AVSResponse getAvsResponse() {
        return this.avsResponse;
    }

    /**
     * Returns the batch identifier for the transaction.
     * @return the batch identifier
     */
    public String getBatchNumber() {
        return this.batchNumber;
    }

    /**
     * Returns the expiration date of the card.
     * @return the expiration date
     */
    public String getCardExpirationDate() {
        return this.cardExpirationDate;
    }

    /**
     * Returns the card type.
     * @return the {@link CardType}
     */
    public CardType getCardType() {
        return this.cardType;
    }

    /**
     * Returns the card verification method (CVM).
     * @return the {@link CardVerificationMethod}
     */
    public CardVerificationMethod getCardVerificationMethod() {
        return this.cardVerificationMethod;
    }

    /**
     * Returns the cardholder's name.
     * @return the cardholder's name
     */
    public String getCardholderName() {
        return this.cardholderName;
    }

    /**
     * Returns text intended to be displayed by the POS to the clerk.
     * @return the clerk display text
     */
    public String getClerkDisplay() {
        return this.clerkDisplay;
    }

    /**
     * Returns the client transaction identifier.
     * @return the client transaction identifier.
     */
    public String getClientTransactionId() {
        return this.clientTransactionId;
    }

    /**
     * Returns the text intended to be displayed to the cardholder.
     * @return the customer display string
     */
    public String getCustomerDisplay() {
        return this.customerDisplay;
    }

    /**
     * Returns the CVV response.
     * @return the CVV response
     */
    public CVVResponse getCvvResponse() {
        return this.cvvResponse;
    }

    /**
     * Returns the time stamp provided by the device.
     * @return the device timestamp
     */
    public String getDeviceTimestamp() {
        return this.deviceTimestamp;
    }

    /**
     * Returns the time zone provided by the device.
     * @return the device timezone
     */
    public String getDeviceTimezone() {
        return this.deviceTimezone;
    }

    /**
     * Returns the EMV data.
     * @return the emvData response
     */
    public EmvData getEmvData() {
        return this.emvData;
    }

    /**
     * Returns the invoice identifier.
     * @return the invoice identifier
     */
    public String getInvoiceId() {
        return this.invoiceId;
    }

    /**
     * Returns the {@link Locale}, or null if none was set.
     * @return the locale
     */
    public Locale getLocale() {
        // The locale is kept as a language tag string, for example "en-US", and converted on each
        // call; a null tag gives null instead of a Locale.
        return this.locale != null ? Locale.forLanguageTag(this.locale) : null;
    }

    /**
     * Returns the timestamp generated by the Payment Service.
     * @return the payment service timestamp
     */
    public String getPaymentServiceTimestamp() {
        return this.paymentServiceTimestamp;
    }

    /**
     * Returns the timezone generated by the Payment Service.
     * @return the payment service time zone
     */
    public String getPaymentServiceTimezone() {
        return this.paymentServiceTimezone;
    }

    /**
     * Returns the POS Entry Mode.
     * @return the POS Entry Mode
     * @see POSEntryMode
     */
    public POSEntryMode getPosEntryMode() {
        return this.posEntryMode;
    }

    /**
     * Returns the processor response code.
     * @return processor response code
     */
    public String getProcessorResponseCode() {
        return this.processorResponseCode;
    }

    /**
     * Returns the timestamp set by the payment processor.
     * @return the processor timestamp
     */
    public String getProcessorTimestamp() {
        return this.processorTimestamp;
    }

    /**
     * Returns the time zone of the payment processor.
     * @return the processor time zone
     */
    public String getProcessorTimezone() {
        return this.processorTimezone;
    }

    /**
     * Returns the redacted or surrogate card number.
     * @return the redacted card number
     */
    public String getRedactedCardNumber() {
        return this.redactedCardNumber;
    }

    /**
     * Returns the sequence number.
     * @return the sequence number
     */
    public String getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Returns the submitted amount.
     * @return the submitted amount
     */
    public Amount getSubmittedAmount() {
        return this.submittedAmount;
    }

    /**
     * Returns the tokenResponseParameters.
     * @return the tokenResponseParameters
     */
    public TokenResponseParameters getTokenResponseParameters() {
        return this.tokenResponseParameters;
    }

    /**
     * Returns the transaction GUID.
     * @return the transaction GUID
     */
    public String getTransactionGUID() {
        return this.transactionGUID;
    }

    /**
     * Returns the transactionGroupId response.
     * @return the transactionGroupId
     */
    public String getTransactionGroupId() {
        return this.transactionGroupId;
    }

    /**
     * Returns the transaction identifier.
     * @return the transaction identifier
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * Returns the {@link TransactionResponseCode} for the request.
     * @return the transaction response code
     */
    public TransactionResponseCode getTransactionResponseCode() {
        return this.transactionResponseCode;
    }

    /**
     * Returns the transaction type.
     * @return the transaction type
     */
    public TransactionType getTransactionType() {
        return this.transactionType;
    }

    /**
     * Returns the {@link UCIFormat} that was used in the transaction.
     * @return the transaction format
     */
    public UCIFormat getUciFormat() {
        return this.uciFormat;
    }

    /**
     * Returns the uniqueCardIdentifier.
     * @return the unique card identifier
     */
    public String getUniqueCardIdentifier() {
        return this.uniqueCardIdentifier;
    }

    /**
     * Returns the {@link VasData}.
     * @return the VAS data
     */
    public VasData getVasData() {
        return this.vasData;
    }

    /**
     * Returns the {@link TransactionResponse} as a {@link JSONObject}.
     * @return the transaction response as a {@link JSONObject}, or null if it could not be built
     */
    public JSONObject toJSON() {
        // The JSON keys must stay stable because they form the serialized shape of the response;
        // the timestamp and timezone fields are not written here.
        try {
            JSONObject json = new JSONObject();
            // The base response code is written as its string form, not as a number.
            json.put("responseCode", String.valueOf(this.getResponseCode()));
            // A null field passed to put removes that key instead of storing a JSON null, so
            // absent values simply do not appear in the output.
            json.put("authorizedAmount", this.authorizedAmount);
            json.put("authCode", this.authCode);
            json.put("transactionId", this.transactionId);
            json.put("invoiceId", this.invoiceId);
            json.put("clerkDisplay", this.clerkDisplay);
            json.put("clientTransactionId", this.clientTransactionId);
            json.put("transactionGroupId", this.transactionGroupId);
            json.put("sequenceNumber", this.sequenceNumber);
            // Enum values are stored as objects; the JSON writer emits them through their string
            // form.
            json.put("posEntryMode", this.posEntryMode);
            json.put("cardVerificationMethod", this.cardVerificationMethod);
            json.put("redactedCardNumber", this.redactedCardNumber);
            json.put("cardExpirationDate", this.cardExpirationDate);
            json.put("availableBalance", this.availableBalance);
            // The nested objects are converted with their own toJSON when present; a null nested
            // object is put as null, so its key is left out.
            json.put("submittedAmount", this.submittedAmount != null ? this.submittedAmount.toJSON() : null);
            json.put("tokenResponseParameters", this.tokenResponseParameters != null ? this.tokenResponseParameters.toJSON() : null);
            json.put("transactionGUID", this.transactionGUID);
            json.put("transactionResponseCode", this.transactionResponseCode);
            json.put("cardType", this.cardType);
            json.put("emvData", this.emvData != null ? this.emvData.toJSON() : null);
            json.put("avsResponse", this.avsResponse);
            json.put("uciFormat", this.uciFormat);
            json.put("uniqueCardIdentifier", this.uniqueCardIdentifier);
            json.put("cardholderName", this.cardholderName);
            json.put("customerDisplay", this.customerDisplay);
            json.put("batchNumber", this.batchNumber);
            json.put("transactionType", this.transactionType);
            json.put("cvvResponse", this.cvvResponse);
            json.put("locale", this.locale);
            json.put("processorResponseCode", this.processorResponseCode);
            // vasData is stored as the object itself, not through a toJSON call, so its JSON form
            // depends on how the writer renders that type.
            json.put("vasData", this.vasData);
            return json;
        } catch (JSONException exception) {
            // Only a JSONException ends up here, and the caller then receives null instead of a
            // partial object.
            return null;
        }
    }

    @Override
    public String toString() {
        // Null fields, including emvData and vasData, are printed as "null".
        return "TransactionResponse{" + "\n" +
               " responseCode='" + this.getResponseCode() + "\'\n" +
               " authorizedAmount=" + this.authorizedAmount + "\n" +
               " authCode='" + this.authCode + "\'\n" +
               " transactionId='" + this.transactionId + "\'\n" +
               " invoiceId='" + this.invoiceId + "\'\n" +
               " clerkDisplay='" + this.clerkDisplay + "\'\n" +
               " clientTransactionId='" + this.clientTransactionId + "\'\n" +
               " transactionGroupId='" + this.transactionGroupId + "\'\n" +
               " sequenceNumber='" + this.sequenceNumber + "\'\n" +
               " posEntryMode=" + this.posEntryMode + "\n" +
               " cardVerificationMethod=" + this.cardVerificationMethod + "\n" +
               " redactedCardNumber=" + this.redactedCardNumber + "\n" +
               " cardExpirationDate=" + this.cardExpirationDate + "\n" +
               " availableBalance=" + this.availableBalance + "\n" +
               " submittedAmount=" + this.submittedAmount + "\n" +
               " tokenResponseParameters=" + this.tokenResponseParameters + "\n" +
               " transactionGUID=" + this.transactionGUID +  "\n" +
               " transactionResponseCode=" + this.transactionResponseCode +  "\n" +
               " cardType=" + this.cardType +  "\n" +
               " emvData=" + this.emvData +  "\n" +
               " avsResponse=" + this.avsResponse +  "\n" +
               " uciFormat=" + this.uciFormat +  "\n" +
               " uniqueCardIdentifier=" + this.uniqueCardIdentifier +  "\n" +
               " cardholderName=" + this.cardholderName +  "\n" +
               " customerDisplay=" + this.customerDisplay +  "\n" +
               " batchNumber=" + this.batchNumber +  "\n" +
               " transactionType=" + this.transactionType +  "\n" +
               " deviceTimestamp=" + this.deviceTimestamp +  "\n" +
               " deviceTimezone=" + this.deviceTimezone +  "\n" +
               " processorTimestamp=" + this.processorTimestamp +  "\n" +
               " processorTimezone=" + this.processorTimezone +  "\n" +
               " paymentServiceTimestamp=" + this.paymentServiceTimestamp +  "\n" +
               " paymentServiceTimezone=" + this.paymentServiceTimezone +  "\n" +
               " cvvResponse=" + this.cvvResponse +  "\n" +
               " locale=" + this.locale +  "\n" +
               " processorResponseCode=" + this.processorResponseCode +  "\n" +
               " vasData=" + this.vasData + "}";
    }

    /**
     * The write order here is the wire format; the Parcel constructor must read the same fields in
     * exactly the same order and with the same types, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Integer fields use writeValue so that a null amount survives the round trip;
        // writeInt could not carry null.
        out.writeValue(this.authorizedAmount);
        out.writeString(this.authCode);
        out.writeString(this.transactionId);
        out.writeString(this.invoiceId);
        out.writeString(this.clerkDisplay);
        out.writeString(this.clientTransactionId);
        out.writeString(this.transactionGroupId);
        out.writeString(this.sequenceNumber);
        // Enums travel as their name() and are restored with valueOf, so renaming a constant breaks
        // reading parcels that hold the old name. The verification, AVS and CVV results may be
        // missing and travel as null; every other enum field must be non-null when written.
        out.writeString(this.posEntryMode.name());
        out.writeString(this.cardVerificationMethod == null ? null : this.cardVerificationMethod.name());
        out.writeString(this.redactedCardNumber);
        out.writeString(this.cardExpirationDate);
        out.writeValue(this.availableBalance);
        // Nested parcelables are written with writeParcelable, which also records their class, so
        // the matching reads need a class loader that can find that class.
        out.writeParcelable(this.submittedAmount, flags);
        out.writeParcelable(this.tokenResponseParameters, flags);
        out.writeString(this.transactionGUID);
        out.writeString(this.transactionResponseCode.name());
        out.writeString(this.cardType.name());
        out.writeParcelable(this.emvData, flags);
        out.writeString(this.avsResponse == null ? null : this.avsResponse.name());
        out.writeString(this.uciFormat.name());
        out.writeString(this.uniqueCardIdentifier);
        out.writeString(this.cardholderName);
        out.writeString(this.customerDisplay);
        out.writeString(this.batchNumber);
        out.writeString(this.transactionType.name());
        out.writeString(this.deviceTimestamp);
        out.writeString(this.deviceTimezone);
        out.writeString(this.processorTimestamp);
        out.writeString(this.processorTimezone);
        out.writeString(this.paymentServiceTimestamp);
        out.writeString(this.paymentServiceTimezone);
        out.writeString(this.cvvResponse == null ? null : this.cvvResponse.name());
        // locale is written as the raw tag string, the same form the field holds.
        out.writeString(this.locale);
        out.writeString(this.processorResponseCode);
        out.writeParcelable(this.vasData, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no special content flags are
        // reported.
        return 0;
    }

    /**
     * Android looks up this exact public static field named CREATOR to rebuild instances from a
     * parcel.
     */
    public static final Parcelable.Creator<TransactionResponse> CREATOR = new Parcelable.Creator<TransactionResponse>() {

        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            return new TransactionResponse(in);
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };

    /**
     * The reads below mirror writeToParcel field by field; adding or moving a field means changing
     * both methods together.
     */
    public TransactionResponse(Parcel in) {
        // readValue returns Object, so the cast to Integer assumes the writer used writeValue with
        // an Integer or null.
        this.authorizedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.authCode = in.readString();
        this.transactionId = in.readString();
        this.invoiceId = in.readString();
        this.clerkDisplay = in.readString();
        this.clientTransactionId = in.readString();
        this.transactionGroupId = in.readString();
        this.sequenceNumber = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum
        // and NullPointerException for null.
        this.posEntryMode = POSEntryMode.valueOf(in.readString());
        String cardVerificationMethod = in.readString();
        this.cardVerificationMethod = cardVerificationMethod == null ? null : CardVerificationMethod.valueOf(cardVerificationMethod);
        this.redactedCardNumber = in.readString();
        this.cardExpirationDate = in.readString();
        this.availableBalance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.submittedAmount = in.readParcelable(Amount.class.getClassLoader());
        this.tokenResponseParameters = in.readParcelable(TokenResponseParameters.class.getClassLoader());
        this.transactionGUID = in.readString();
        this.transactionResponseCode = TransactionResponseCode.valueOf(in.readString());
        this.cardType = CardType.valueOf(in.readString());
        this.emvData = in.readParcelable(EmvData.class.getClassLoader());
        String avsResponse = in.readString();
        this.avsResponse = avsResponse == null ? null : AVSResponse.valueOf(avsResponse);
        this.uciFormat = UCIFormat.valueOf(in.readString());
        this.uniqueCardIdentifier = in.readString();
        this.cardholderName = in.readString();
        this.customerDisplay = in.readString();
        this.batchNumber = in.readString();
        this.transactionType = TransactionType.valueOf(in.readString());
        this.deviceTimestamp = in.readString();
        this.deviceTimezone = in.readString();
        this.processorTimestamp = in.readString();
        this.processorTimezone = in.readString();
        this.paymentServiceTimestamp = in.readString();
        this.paymentServiceTimezone = in.readString();
        String cvvResponse = in.readString();
        this.cvvResponse = cvvResponse == null ? null : CVVResponse.valueOf(cvvResponse);
        this.locale = in.readString();
        this.processorResponseCode = in.readString();
        this.vasData = in.readParcelable(VasData.class.getClassLoader());
    }
}
