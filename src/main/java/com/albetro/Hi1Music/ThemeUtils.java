/*
 * Reads values from themes: resource ids and colours behind attributes, and derived themes that
 * layer a style over a context's own. Both colour getters go through getColor, which returns a
 * colour literal directly, a colour state list's default colour, or the caller's fallback.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that attr points at in the context's theme, or 0.
     */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is kept rather than followed and its data is the
        // referenced id; a literal value or an unknown attr gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so it stays unchanged and themeId overrides only
        // what it sets; force true lets its values replace existing ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getForegroundColor(Resources.Theme theme) {
        // -1 has all bits set, which is opaque white.
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * A colour or a colour state list's default colour; fallback when the theme has neither.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor()
                : fallback;
    }
}
