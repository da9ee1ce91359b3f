package fi.selbenix.maggio.reader.model;

import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the ordered list of image variant names to request for the display, most preferred first.
 */
public class VariantConfigurator {
    private static class VariantConfig {
        final int width;
        final int height;
        final String name;

        VariantConfig(int width, int height, String name) {
            this.width = width;
            this.height = height;
            this.name = name;
        }
    }

    private VariantConfigurator() {
        // should not be instantiated
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Resolve the portrait screen size of the default display
        DisplayResolution displayResolution = new DisplayResolution(wm.getDefaultDisplay(), context);
        return buildPrioritizedSupportedVariantsList(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight);
    }

    /**
     * Takes the display size in portrait terms, width being the shorter side.
     */
    static String[] buildPrioritizedSupportedVariantsList(int displayPortraitWidth, int displayPortraitHeight) {
        List<VariantConfig> defaultVariantConfigs = getDefaultVariantConfigs();
        return getVariantNamesFromConfigs(buildVariantList(displayPortraitWidth, displayPortraitHeight, defaultVariantConfigs));
    }

    private static String[] getVariantNamesFromConfigs(List<VariantConfig> variantConfigs) {
        int variantCount = variantConfigs.size();
        String[] variantNames = new String[variantCount];
        for (int i = 0; i < variantCount; i++) {
            variantNames[i] = variantConfigs.get(i).name;
        }
        return variantNames;
    }

    /**
     * Expects configs ordered largest first, as getDefaultVariantConfigs builds them, and at least
     * one entry.
     */
    private static List<VariantConfig> buildVariantList(int width, int height, List<VariantConfig> variantConfigs) {
        // Order: m2017, primary, smaller in descending order, larger in ascending order
        List<VariantConfig> variants = new ArrayList<>();
        List<VariantConfig> resolutionBasedVariants = variantConfigs;

        // If the m2017 variant has been included, it should be the primary (highest quality), and
        // only used when the device can handle full (4096) quality
        VariantConfig m2017Variant = variantConfigs.get(0);
        if (m2017Variant.name.equals("m2017")) {
            variants.add(m2017Variant);

            // All other variants are compared against the dimensions normally.
            resolutionBasedVariants = new ArrayList<>(variantConfigs);
            resolutionBasedVariants.remove(0); // Remove the m2017 variant
        }

        int primaryVariantIndex = getPrimaryVariantIndex(width, height, resolutionBasedVariants);
        // The primary variant should be the best match for the given display resolution.
        // In the event of no match, order the variants from the smallest up.
        if (primaryVariantIndex == -1) {
            // No match means the display is smaller than every variant in both dimensions.
            // Variants are then ordered smallest first, for example 480, 540, and so on up to
            // 1600.
            Collections.reverse(resolutionBasedVariants);
            variants.addAll(resolutionBasedVariants);
        } else {
            List<VariantConfig> primaryAndSmallerVariantConfigs = resolutionBasedVariants.subList(
                    primaryVariantIndex,
                    resolutionBasedVariants.size()
            );

            // primary + smaller
            variants.addAll(primaryAndSmallerVariantConfigs);

            // larger
            if (primaryVariantIndex > 0) {
                List<VariantConfig> biggerVariantConfigs =
                        resolutionBasedVariants.subList(0, primaryVariantIndex);

                // Reversing a subList reorders the backing list. The primary-and-smaller part was
                // already copied and lies outside this range.
                Collections.reverse(biggerVariantConfigs);
                variants.addAll(biggerVariantConfigs);
            }
        }
        return variants;
    }

    /**
     * Example for 720x1280: 800x1147 is the first variant where exactly one side reaches the
     * screen. It is index 3, and stepping one larger gives 1080. The final order is 1080, 800,
     * 720, 600, 540, 480, 1200, 1600.
     */
    private static int getPrimaryVariantIndex(int width, int height, List<VariantConfig> variantConfigs) {
        int primaryVariantIndex = -1;
        final int variantCount = variantConfigs.size();

        for (int i = 0; i < variantCount; i++) {
            VariantConfig variantConfig = variantConfigs.get(i);
            boolean matchingSize = (variantConfig.width == width && variantConfig.height == height);
            // True only when exactly one of width or height reaches the screen. A variant covering
            // both sides matches neither test, and the loop moves on.
            boolean biggerThan = (variantConfig.width >= width ^ variantConfig.height >= height);
            boolean smallerThan = (variantConfig.width < width && variantConfig.height < height);

            if (matchingSize || biggerThan) {
                primaryVariantIndex = i;
                break;
            } else if (smallerThan) {
                // This variant is smaller than the screen, so prefer the previous, larger one.
                if (i > 0) {
                    primaryVariantIndex = i - 1;
                } else {
                    primaryVariantIndex = i;
                }
                break;
            }
        }

        // Prefer one variant larger than the match
        if (primaryVariantIndex > 0) {
            // Index 0 stays, since there is no larger variant.
            primaryVariantIndex--;
        }
        return primaryVariantIndex;
    }

    private static List<VariantConfig> getDefaultVariantConfigs() {
        List<VariantConfig> configs = new ArrayList<>();

        // m2017 is offered only when bitmaps of at least 4096 pixels can be drawn.
        if (isM2017Eligible()) {
            configs.add(new VariantConfig(1536, 2048, "m2017"));
        }

        configs.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        configs.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        configs.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        configs.add(new VariantConfig(800, 1147, "android_webp_800"));
        configs.add(new VariantConfig(720, 1110, "android_webp_720"));
        configs.add(new VariantConfig(600, 891, "android_webp_600"));
        configs.add(new VariantConfig(540, 832, "android_webp_540"));
        configs.add(new VariantConfig(480, 672, "android_webp_480"));

        return configs;
    }

    private static boolean isM2017Eligible() {
        return (MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096);
    }

}
