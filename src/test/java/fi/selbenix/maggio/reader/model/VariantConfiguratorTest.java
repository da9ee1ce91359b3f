/*
 * Checks that the variant list built for the app offers m2017 only after the native renderer is
 * marked as loaded, even with the canvas bitmap limits raised to 8192 px, and that m2017 then
 * comes first.
 */
package fi.selbenix.maggio.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fi.selbenix.maggio.reader.MaggioGlobals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VariantConfiguratorTest {

    /** m2017 pages need the native renderer: a canvas that takes 8192 px bitmaps isn't enough. */
    @Test public void m2017IsOfferedOnlyWithTheNativeRenderer() {
        MaggioGlobals canvas = MaggioGlobals.CANVAS;
        int width = canvas.MAX_BITMAP_WIDTH;
        int height = canvas.MAX_BITMAP_HEIGHT;
        canvas.MAX_BITMAP_WIDTH = 8192;
        canvas.MAX_BITMAP_HEIGHT = 8192;
        try {
            String[] variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(RuntimeEnvironment.getApplication());
            assertFalse(Arrays.asList(variants).contains("m2017"));

            canvas.setNativeRendererLoaded(true);
            variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(RuntimeEnvironment.getApplication());
            assertEquals("m2017", variants[0]);
        } finally {
            canvas.setNativeRendererLoaded(false);
            canvas.MAX_BITMAP_WIDTH = width;
            canvas.MAX_BITMAP_HEIGHT = height;
        }
    }
}
