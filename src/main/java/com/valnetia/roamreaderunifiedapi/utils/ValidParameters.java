/*
 * Holds, for each EMV command, the set of parameters that command may carry, and checks a caller's
 * parameter map against that set. A static block fills one map from Command to a HashSet of EMVTag
 * entries once, when the class is first used. Each entry pairs a Parameter with a boolean flag.
 * check reads the Command value out of the caller's map, fetches that command's set through
 * getList, and reports a parameter whose entry answers isMandatory() with true but whose key is
 * absent from the map. Only four commands get a set; any other command has no rules and passes.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ValidParameters {

    /**
     * Maps each command to its full set of accepted parameters, with required and optional entries
     * mixed together. Java runs static initializers in textual order, and this field initializer
     * sits above the static block. That order means the map already exists when
     * buildCommandTagRules writes into it. If the block were placed above this line, the builder
     * would find a null map and class initialization would fail.
     */
    private final static Map<Command, Set<EMVTag>> commandTagRules = new HashMap<Command, Set<EMVTag>>();

    static {
        buildCommandTagRules();
    }

    /**
     * Builds one HashSet per command and stores it under that command, so a second call would
     * replace every set with a fresh one. Whether a repeated parameter collapses into a single
     * entry depends on EMVTag's equals and hashCode.
     */
    private static void buildCommandTagRules() {
        Set<EMVTag> startTransactionRulesList = new HashSet<EMVTag>();
        // Command is built with the flag set to true in all four sets. check already needs the
        // Command key to find a set at all, so this entry is always present whenever the loop
        // runs.
        startTransactionRulesList.add(new EMVTag(Parameter.Command, true));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionCurrencyCode,
            true));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionType, true));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AmountAuthorizedNumeric, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AmountAuthorizedBinary, false));
        startTransactionRulesList
            .add(new EMVTag(Parameter.AmountOtherNumeric, false));
        startTransactionRulesList.add(new EMVTag(Parameter.AmountOtherBinary,
            false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TransactionCurrencyExponent, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionDate,
            true));
        startTransactionRulesList.add(new EMVTag(Parameter.AcquirerIdentifier,
            false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.MerchantCategoryCode, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.MerchantIdentifier, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TerminalCountryCode, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TerminalIdentification, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TerminalRiskManagementData, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionTime,
            false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TerminalCapabilities, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TerminalType, false));
        startTransactionRulesList.add(new EMVTag(Parameter.POSEntryMode, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AmountReferenceCurrency, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TransactionReferenceCurrency, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TransactionReferenceCurrencyExponent, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AdditionalTerminalCapabilities, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TransactionSequenceCounter, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.DefaultValueForDDOL, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.DefaultValueForTDOL, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AuthorizationResponseCodeList, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.TerminalConfiguration, false));
        startTransactionRulesList.add(new EMVTag(Parameter.OverallContactlessTransactionLimit, false));		
        startTransactionRulesList.add(new EMVTag(Parameter.PINEntryDisplayPromptString, false));
		startTransactionRulesList.add(new EMVTag(Parameter.ExtraProgressMessageFlag, false));
		startTransactionRulesList.add(new EMVTag(Parameter.RetryConfigurationFlag, false));
        startTransactionRulesList.add(new EMVTag(
            Parameter.AcquirerExclusionList, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionClass, false));
        startTransactionRulesList.add(new EMVTag(Parameter.KSN, false));
        startTransactionRulesList.add(new EMVTag(Parameter.EncryptedTrack, false));
        startTransactionRulesList.add(new EMVTag(Parameter.OnlinePINBlockKeyLocator, false));
        startTransactionRulesList.add(new EMVTag(Parameter.OnlinePINBlockFormat, false));
        startTransactionRulesList.add(new EMVTag(Parameter.P2Field, false));
        startTransactionRulesList.add(new EMVTag(Parameter.GenerateACControl, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TerminalApplicationVersionNumber, false));
        startTransactionRulesList.add(new EMVTag(Parameter.ForceOnlinePIN, false));
        startTransactionRulesList.add(new EMVTag(Parameter.EnableContactlessPINBypass, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionCategoryCode, false));
        startTransactionRulesList.add(new EMVTag(Parameter.EnableUSQuickChipMode, false));
        startTransactionRulesList.add(new EMVTag(Parameter.OnlinePINKeyLocator, false));
        startTransactionRulesList.add(new EMVTag(Parameter.EnablePinOnGlass, false));
        startTransactionRulesList.add(new EMVTag(Parameter.PinByPassCFG, false));
        startTransactionRulesList.add(new EMVTag(Parameter.EnableUSDebitCreditMenu, false));
        startTransactionRulesList.add(new EMVTag(Parameter.USDebitCreditMenuFilter, false));
        startTransactionRulesList.add(new EMVTag(Parameter.MagStripeFallbackRules, false));
        startTransactionRulesList.add(new EMVTag(Parameter.MinBatteryLevel, false));
        startTransactionRulesList.add(new EMVTag(Parameter.VasTransactionTimeout, false));
        startTransactionRulesList.add(new EMVTag(Parameter.VasCancelMethod, false));
        startTransactionRulesList.add(new EMVTag(Parameter.DisableDomesticPropertyFiltering, false));
        startTransactionRulesList.add(new EMVTag(Parameter.VasSetMode, false));
        startTransactionRulesList.add(new EMVTag(Parameter.TransactionTypeDescription, false));
        startTransactionRulesList.add(new EMVTag(Parameter.DOLFormat, false));
        // In the start-transaction set, only four entries are built with true: Command,
        // TransactionCurrencyCode, TransactionType and TransactionDate. Every other entry here is
        // built with false.
        commandTagRules.put(Command.EMVStartTransaction, startTransactionRulesList);

        // In the transaction-data set, eight entries are built with true: Command,
        // TerminalFloorLimit, ThresholdValue, TargetPercentage, Maximumtargetpercentage, and the
        // three TerminalActionCode entries (Default, Denial, Online).
        Set<EMVTag> transactionDataRulesList = new HashSet<EMVTag>();
        transactionDataRulesList.add(new EMVTag(Parameter.Command, true));
        transactionDataRulesList.add(new EMVTag(Parameter.AmountAuthorizedBinary, false));
        transactionDataRulesList.add(new EMVTag(Parameter.AmountAuthorizedNumeric, false));
        transactionDataRulesList.add(new EMVTag(Parameter.AmountOtherBinary, false));
        transactionDataRulesList.add(new EMVTag(Parameter.AmountOtherNumeric, false));
        transactionDataRulesList.add(new EMVTag(Parameter.AmountOfLasttransactionWithSameCard, false));
        transactionDataRulesList.add(new EMVTag(Parameter.CardIsInTheHotlist, false));
        transactionDataRulesList.add(new EMVTag(Parameter.TransactionForcedOnline, false));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalCountryCode, false));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalFloorLimit, true));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalCapabilities, false));
        transactionDataRulesList.add(new EMVTag(Parameter.ThresholdValue, true));
        transactionDataRulesList.add(new EMVTag(Parameter.TargetPercentage, true));
        transactionDataRulesList.add(new EMVTag(Parameter.Maximumtargetpercentage, true));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalActionCodeDefault, true));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalActionCodeDenial, true));
        transactionDataRulesList.add(new EMVTag(Parameter.TerminalActionCodeOnline, true));
        transactionDataRulesList.add(new EMVTag(Parameter.DefaultValueForDDOL, false));
        transactionDataRulesList.add(new EMVTag(Parameter.DefaultValueForTDOL, false));
        transactionDataRulesList.add(new EMVTag(Parameter.PINEntryDisplayPromptString, false));
        transactionDataRulesList.add(new EMVTag(Parameter.VerificationonlyTransactionFlag, false));
        transactionDataRulesList.add(new EMVTag(Parameter.MasterSessionKeyLocator, false));
        transactionDataRulesList.add(new EMVTag(Parameter.OnlinePINBlockKeyLocator, false));
        transactionDataRulesList.add(new EMVTag(Parameter.OnlinePINBlockFormat, false));
        transactionDataRulesList.add(new EMVTag(Parameter.KSN, false));
        transactionDataRulesList.add(new EMVTag(Parameter.EncryptedTrack, false));
        transactionDataRulesList.add(new EMVTag(Parameter.OnlinePINKeyLocator, false));
        transactionDataRulesList.add(new EMVTag(Parameter.PinByPassCFG, false));
        transactionDataRulesList.add(new EMVTag(Parameter.DOLFormat, false));
        commandTagRules.put(Command.EMVTransactionData, transactionDataRulesList);

        // In the complete-transaction set, only Command and ResultofOnlineProcess are built with
        // true.
        Set<EMVTag> completeTransactionRulesList = new HashSet<EMVTag>();
        completeTransactionRulesList.add(new EMVTag(Parameter.Command, true));
        completeTransactionRulesList.add(new EMVTag(Parameter.ResultofOnlineProcess, true));
        completeTransactionRulesList.add(new EMVTag(Parameter.IssuerScript1, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.IssuerScript2, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.AuthorizationCode, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.AuthorizationResponseCode, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.IssuerAuthenticationData, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.AuthorizationResponseCodeList, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.KSN, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.EncryptedTrack, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.AmountAuthorizedBinary, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.AmountAuthorizedNumeric, false));
        completeTransactionRulesList.add(new EMVTag(Parameter.GenerateACControl, false));
        commandTagRules.put(Command.EMVCompleteTransaction, completeTransactionRulesList);

        // In the stop set, only Command is built with true; the other three entries are built with
        // false.
        Set<EMVTag> stopTransactionRulesList = new HashSet<EMVTag>();
        stopTransactionRulesList.add(new EMVTag(Parameter.Command, true));
        stopTransactionRulesList.add(new EMVTag(Parameter.AlternateMessageForRemoveCardPrompt,false));
        stopTransactionRulesList.add(new EMVTag(Parameter.ContactlessSignatureCheckResult, false));
        stopTransactionRulesList.add(new EMVTag(Parameter.OverrideTerminalDecisionScreen, false));
        commandTagRules.put(Command.EMVTransactionStop, stopTransactionRulesList);
    }

    /**
     * Validate params for a given command
     * @param params A map with parameters and values
     * @return A first not valid parameter
     */
    public static Parameter check(Map<Parameter, Object> params) {
        // Stays null unless the loop finds a gap, and a null return means nothing required is
        // missing.
        EMVTag firstMandatoryNotFilled = null;

        // A value of another type under the Command key throws ClassCastException here. A missing
        // key and a key mapped to null both give null.
        Command command = (Command)params.get(Parameter.Command);

        // no command -> no check
        if (command == null)
            return Parameter.Command;

        // getList returns null for any command outside the four that have sets, so such a command
        // skips the loop and check returns null.
        Set<EMVTag> mandatory = getList(command);
        
        if(mandatory != null) {
            // HashSet iteration does not follow the order of the add calls. When several required
            // keys are missing, which one gets reported depends on the set's hashing. Example: for
            // params {Command: EMVCompleteTransaction}, the loop passes Command because its key is
            // present and skips entries whose isMandatory() is false. It stops at the first
            // flagged entry whose key is absent, such as ResultofOnlineProcess if its entry is
            // flagged.
            for(EMVTag mandatoryParam : mandatory) {
                // Only presence is tested, so a key mapped to null counts as filled and values are
                // never inspected. Keys in params that are not in the command's set are not
                // rejected.
                if(mandatoryParam.isMandatory() && !params.containsKey(mandatoryParam.getParam())) {
                    firstMandatoryNotFilled = mandatoryParam;
                    break;
                }
            }
        }

        return firstMandatoryNotFilled != null ? firstMandatoryNotFilled.getParam() : null;
    }

    /**
     * Get params list for a given command
     * @param command Command
     * @return Set of EMVTags
     */
    public static Set<EMVTag> getList(Command command) {
        // Returns the stored set itself, so a change a caller makes to it alters what check
        // enforces on every later call.
        return commandTagRules.get(command);
    }

}
