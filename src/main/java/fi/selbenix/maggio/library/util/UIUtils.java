package fi.selbenix.maggio.library.util;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class UIUtils {
    private UIUtils() {
    }

    /**
     * The height in pixels that the text takes when wrapped to the given width.
     */
    public static int getTextHeight(String text, int width, float textSize, Typeface typeface) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        StaticLayout layout = new StaticLayout(text, paint, Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return layout.getHeight();
    }
}
