/*
 * Reads both values fresh from resources on every call, so the resource qualifiers of the current
 * configuration apply.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;

/**
 * The layout values that ColumnGridLayoutManager adapts its columns to, read from resources.
 */
final class LayoutUtils {
    private LayoutUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The list width, in pixels, that the base column count was laid out for. */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
