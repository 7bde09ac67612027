package ralleren.ncs;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Shapes Persian and Arabic letters into their joined presentation forms for display; other text
 * passes through unchanged.
 */
public class Farsi
{
    private static final ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);

    public static String Convert(String text)
    {
        try {
            return shaper.shape(text);
        } catch (ArabicShapingException e) {
            return text;
        }
    }
}
