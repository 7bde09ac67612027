package app.device.settings;

/**
 * Text checks of the device settings.
 */
public final class TextUtils2 {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
