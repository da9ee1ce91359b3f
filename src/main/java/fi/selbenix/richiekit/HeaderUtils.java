package fi.selbenix.richiekit;

import java.text.Normalizer;

/**
 * HTTP header helpers.
 */
public class HeaderUtils
{
    private HeaderUtils()
    { }

    /**
     * Keeps tab and printable ASCII; letters with diacritics lose their marks and other characters
     * are dropped. Null gives an empty string, since OkHttp refuses null header values.
     */
    public static String lossyConvertToAscii(String value)
    {
        if (value == null)
        {
            return "";
        }
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        StringBuilder builder = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++)
        {
            char c = decomposed.charAt(i);
            if (c == '\t' || (c >= 0x20 && c <= 0x7e))
            {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
