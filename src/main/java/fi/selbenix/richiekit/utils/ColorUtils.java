package fi.selbenix.richiekit.utils;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class ColorUtils
{
    private ColorUtils()
    { }

    /**
     * @param rgbHex "RRGGBB" or "#RRGGBB" (also with alpha, "AARRGGBB"), or null
     * @return the colour; black for null
     */
    public static int colorFromRGBHexString(String rgbHex)
    {
        if (rgbHex == null)
        {
            return Color.BLACK;
        }
        return Color.parseColor(rgbHex.startsWith("#") ? rgbHex : "#" + rgbHex);
    }
}
