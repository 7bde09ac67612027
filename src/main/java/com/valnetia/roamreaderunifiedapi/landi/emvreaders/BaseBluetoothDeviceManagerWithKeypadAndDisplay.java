/*
 * Adds keypad and display support to the shared device manager for readers reached over Bluetooth.
 * The display and keypad controls are inner classes, created on first request and cached. Each of
 * their methods turns its arguments into a command string through LandiCommandHelper and sends it
 * as a RuaCommand over the inherited communication manager. When an argument fails a check, the
 * method instead posts an Error / InvalidParameters response map to the handler on the UI thread
 * and sends nothing. Replies from the reader reach the caller's handler wrapped in a
 * CommandResponseHandler.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.util.EnumMap;
import java.util.List;

/**
 * Abstract base for reader managers that have both a PIN keypad and a screen, so subclasses
 * inherit working display and keypad controls from it.
 */
public abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends BaseDeviceManager {

    // Timeout passed to the keypad collect commands (tip amount, zip code)
    private int keypadTimeout = 60;

    @Override
    public DisplayControl getDisplayControl() {
        // Built on the first call and kept in the inherited field, so later calls return the same
        // control object.
        if (mDisplayControl == null)
            mDisplayControl = new BaseDisplayControl(this);

        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Created lazily like the display control, so one keypad control serves every later call.
        if (mKeyPadControl == null)
            mKeyPadControl = new BaseKeypadControl(this);

        return mKeyPadControl;
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption applicationSelectionOption, DeviceResponseHandler applicationSelectionFlagCompletionHandler) {
        // The selection option is encoded by the helper, and the reader's answer is relayed to the
        // given handler.
        new RuaCommand(Command.SetApplicationSelectionFlag, LandiCommandHelper.getApplicationSelectionFlagCommand(applicationSelectionOption), mTimeout).execute(communicationManager, new CommandResponseHandler(applicationSelectionFlagCompletionHandler));
    }

    /**
     * Keypad operations that use the enclosing manager's communication manager and mTimeout for
     * every command they send.
     */
    public class BaseKeypadControl extends KeyPadControl {

        /**
         * The reader argument is not stored; as an inner class this control reaches the manager
         * through its enclosing instance.
         */
        public BaseKeypadControl(LandiReader reader) {
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode keypadLanguageID, String keySerialNumber, String encryptedPan, String encryptedTrackData, Boolean forceWaitForPinEntry, Integer timeToAppear, DeviceResponseHandler pinMasterSessionKeyCompletionHandler) {
            String pinPrompt = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(keypadLanguageID, keySerialNumber, encryptedPan, encryptedTrackData, forceWaitForPinEntry, timeToAppear);

            // The PIN type is recorded before the prompt is sent.
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            new RuaCommand(Command.KeyPadControl, pinPrompt, mTimeout).execute(communicationManager, new CommandResponseHandler(pinMasterSessionKeyCompletionHandler));
            // Set after the command is handed to execute, whereas the two TDES prompts below set
            // it before sending.
            canCallCancelWait = true;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode keypadLanguageID, String keySerialNumber, String pinBlock, String key, String acceptedCardTypes, Boolean forceWaitForPinEntry, Integer timeToAppear, DeviceResponseHandler pinTDESBlockCompletionHandler) {
            // Delegates to the full overload with PinByPassOptionDefault as the bypass option.
            promptPinTDESBlockWithEncryptedPAN(keypadLanguageID, keySerialNumber, pinBlock, key, acceptedCardTypes, forceWaitForPinEntry, timeToAppear, PinByPassOption.PinByPassOptionDefault, pinTDESBlockCompletionHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode keypadLanguageID, String keySerialNumber, String pinBlock, String key, String acceptedCardTypes, Boolean forceWaitForPinEntry, Integer timeToAppear, PinByPassOption pinByPassOption, DeviceResponseHandler pinTDESBlockCompletionHandler) {
            // All checks run before anything is sent. A timeToAppear above 65535, or an empty key
            // serial number, PIN block or key, fails here. For example, timeToAppear 70000 returns
            // InvalidParameters and no command reaches the reader. TextUtils.isEmpty treats null
            // and "" alike.
            if (timeToAppear > 65535 || TextUtils.isEmpty(keySerialNumber) || TextUtils.isEmpty(pinBlock) || TextUtils.isEmpty(key)) {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.KeyPadControl);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                // The error map carries the Command value so the handler can tell which request
                // failed.
                postResponseOnUiThread(pinTDESBlockCompletionHandler, responseMap);
                return;
            }

            String pinPrompt = LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(keypadLanguageID, keySerialNumber, pinBlock, key, acceptedCardTypes, forceWaitForPinEntry, timeToAppear, pinByPassOption);

            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            canCallCancelWait = true;
            new RuaCommand(Command.KeyPadControl, pinPrompt, mTimeout).execute(communicationManager, new CommandResponseHandler(pinTDESBlockCompletionHandler));
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode keypadLanguageID,
                                                              String maskedPAN,
                                                              String key,
                                                              String acceptedCardTypes,
                                                              Boolean forceWaitForPinEntry,
                                                              Integer timeToAppear,
                                                              PinByPassOption pinByPassOption,
                                                              DeviceResponseHandler pinTDESBlockCompletionHandler) {
            // Same 65535 limit as the other TDES prompt, but here the masked PAN and key are
            // required. The encrypted PAN comes from the inherited mOnGuardEncryptedPan rather
            // than from an argument.
            if (timeToAppear > 65535 || TextUtils.isEmpty(maskedPAN) || TextUtils.isEmpty(key)) {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.KeyPadControl);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(pinTDESBlockCompletionHandler, responseMap);
                return;
            }

            String pinPrompt = LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(keypadLanguageID, maskedPAN, key, acceptedCardTypes, forceWaitForPinEntry, timeToAppear, pinByPassOption, mOnGuardEncryptedPan);

            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            canCallCancelWait = true;
            new RuaCommand(Command.KeyPadControl, pinPrompt, mTimeout).execute(communicationManager, new CommandResponseHandler(pinTDESBlockCompletionHandler));
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler collectKeyedCardDataCompletionHandler) {
            // No keyed-data mode is chosen here, and the command string comes entirely from the
            // helper.
            new RuaCommand(Command.CollectKeyedCardData, LandiCommandHelper.getCollectKeyedCardDataCommand(), mTimeout).execute(communicationManager, new CommandResponseHandler(collectKeyedCardDataCompletionHandler));
        }

        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler collectKeyedCardDataCompletionHandler) {
            // Set before the command is built and sent.
            canCallCancelWait = true;
            // Command header followed by the keyed data mode byte and a trailing "00"
            StringBuilder sb = new StringBuilder("FF8401");
            // Maps each KeyedData value to a two-digit mode code. For OnlyCVV the string becomes
            // FF8401 + 03 + 00 = FF84010300. A null or any unlisted value appends no mode, leaving
            // FF840100.
            if (keyedData == KeyedData.AllDataSwipeOrKeyed)
                sb.append("00");
            else if (keyedData == KeyedData.ExceptCVVSwipeOrKeyed)
                sb.append("01");
            else if (keyedData == KeyedData.ExceptCVVChipOrSwipeOrKeyed)
                sb.append("02");
            else if (keyedData == KeyedData.OnlyCVV)
                sb.append("03");
            else if (keyedData == KeyedData.OnlyCVVFourDigitsAllowed)
                sb.append("04");
            else if (keyedData == KeyedData.AllDataKeyedOnly)
                sb.append("05");
            else if (keyedData == KeyedData.ExceptCVVKeyedOnly)
                sb.append("06");

            sb.append("00");

            new RuaCommand(Command.CollectKeyedCardData, sb.toString(), mTimeout).execute(communicationManager, new CommandResponseHandler(collectKeyedCardDataCompletionHandler));
        }

        @Override
        public void captureKeyPress(Integer captureKeyTimeout, DeviceResponseHandler keypadCaptureKeyCompletionHandler) {
            new RuaCommand(Command.CaptureKeyPress, LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(captureKeyTimeout), mTimeout).execute(communicationManager, new CommandResponseHandler(keypadCaptureKeyCompletionHandler));
        }

        @Override
        public void collectTipAmount(DeviceResponseHandler keypadCollectTipAmountCompletionHandler) {

            Command command = Command.CollectTipAmount;

            // The same helper also serves zip code collection, told apart by the Command passed
            // in; keypadTimeout sets the timeout inside the command body.
            new RuaCommand(command, LandiCommandHelper.getKeypadCollectCommand(command, keypadTimeout), mTimeout).execute(communicationManager, new CommandResponseHandler(keypadCollectTipAmountCompletionHandler));
        }

        @Override
        public void collectZipCode(DeviceResponseHandler keypadCollectTipZipCodeCompletionHandler) {
            Command command = Command.CollectZipCode;

            new RuaCommand(command, LandiCommandHelper.getKeypadCollectCommand(command, keypadTimeout), mTimeout).execute(communicationManager, new CommandResponseHandler(keypadCollectTipZipCodeCompletionHandler));
        }
    }

    /**
     * Display operations; like the keypad control, each call sends one command or reports invalid
     * parameters locally.
     */
    public class BaseDisplayControl implements DisplayControl {

        /**
         * The reader argument is ignored; commands go through the enclosing manager.
         */
        public BaseDisplayControl(LandiReader reader) {
        }

        @Override
        public void clearDisplay(DeviceResponseHandler clearDisplayCompletionHandler) {
            new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout).execute(communicationManager, new CommandResponseHandler(clearDisplayCompletionHandler));
        }

        @Override
        public void changeBackgroundImage(String base64ImageData, DeviceResponseHandler changeBackgroundImageCompletionHandler) {
            // Only null is rejected; an empty string is passed on to the helper unchanged.
            if (base64ImageData == null) {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.ChangeBackgroundImage);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(changeBackgroundImageCompletionHandler, responseMap);
                return;
            }

            new RuaCommand(Command.ChangeBackgroundImage, LandiCommandHelper.getChangeBackgroundImageCommand(base64ImageData), mTimeout).execute(communicationManager, new CommandResponseHandler(changeBackgroundImageCompletionHandler));
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler returnToHomeScreenCompletionHandler) {
            new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout).execute(communicationManager, new CommandResponseHandler(returnToHomeScreenCompletionHandler));
        }

        @Override
        public void setBacklightControl(Boolean useBatteryPower, Byte backlightLevel, DeviceResponseHandler setBacklightControlCompletionHandler) {
            // Accepts levels 1 to 100 inclusive. Since Byte is signed, 0, negatives and 101 to 127
            // fall to the error branch; for example, 120 is rejected.
            if (backlightLevel >= 1 && backlightLevel <= 100) {
                new RuaCommand(Command.SetBacklightControl, LandiCommandHelper.getSetBacklightControlCommand(useBatteryPower, backlightLevel), mTimeout).execute(communicationManager, new CommandResponseHandler(setBacklightControlCompletionHandler));
            } else {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.SetBacklightControl);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(setBacklightControlCompletionHandler, responseMap);
            }

        }

        @Override
        public void showMenuOptions(String menuTitle, List<String> menuOptions, DisplayTextCharset characterEncoding, DeviceResponseHandler showMenuOptionsCompletionHandler) {
            // An empty options list is rejected; the title and charset are not checked here.
            if (menuOptions.size() == 0) {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.CustomMenuSelection);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(showMenuOptionsCompletionHandler, responseMap);
                return;
            }

            new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(menuTitle, menuOptions, characterEncoding), mTimeout).execute(communicationManager, new CommandResponseHandler(showMenuOptionsCompletionHandler));
        }

        @Override
        public void writeText(Integer startRow, Integer startColumn, DisplayTextCharset characterEncoding, String text, DeviceResponseHandler writeTextCompletionHandler) {
            // Row and column must be given, and the EMVL9 charset is refused for writing text. The
            // text itself is not checked and goes to the helper as is.
            if (startRow == null || startColumn == null || characterEncoding == DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
                responseMap.put(Parameter.Command, Command.DisplayText);
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(writeTextCompletionHandler, responseMap);
                return;
            }

            new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(startRow, startColumn, characterEncoding, text), mTimeout).execute(communicationManager, new CommandResponseHandler(writeTextCompletionHandler));
        }

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler) {
            // Turns the backlight on or off, with none of the range checks setBacklightControl
            // applies.
            new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(enable), mTimeout).execute(communicationManager, new CommandResponseHandler(deviceResponseHandler));
        }
    }


}
