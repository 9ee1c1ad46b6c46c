/*
 * Loads the five Roboto Condensed faces on demand and caches them in static fields. Because the
 * fields are static, every FontsUtil instance shares them, and a face is read from the assets only
 * on the first call for that style. The apply methods fetch the face using the view's own context,
 * then set it on that view or on all text views under it.
 */
package com.vn.solnotro.vtools.Utility.Extent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Roboto Condensed faces from assets/fonts. Each face is loaded once into its static field and
 * reused; the apply methods set a face on a TextView or on every TextView inside a view group.
 */
public class FontsUtil {

    /**
     * Null until the matching getter first loads it; it then lasts for the whole process.
     */
    public static Typeface typefaceRobotoCondensedRegular;
    public static Typeface typefaceRobotoCondensedLight;
    public static Typeface typefaceRobotoCondensedBold;
    public static Typeface typefaceRobotoCondensedItalic;
    public static Typeface typefaceRobotoCondensedThin;

    public FontsUtil() {
    }

    private Typeface load(Context context, String style) {
        // The style is placed into the asset name, e.g. "Bold" gives
        // fonts/RobotoCondensed-Bold.ttf.
        return Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-" + style + ".ttf");
    }

    public Typeface getTypefaceRobotoCondensedRegular(Context context) {
        // Only the context of the first call is used to load; later calls return the cached face
        // and ignore their context.
        if (typefaceRobotoCondensedRegular == null) {
            typefaceRobotoCondensedRegular = load(context, "Regular");
        }
        return typefaceRobotoCondensedRegular;
    }

    public Typeface getTypefaceRobotoCondensedLight(Context context) {
        if (typefaceRobotoCondensedLight == null) {
            typefaceRobotoCondensedLight = load(context, "Light");
        }
        return typefaceRobotoCondensedLight;
    }

    public Typeface getTypefaceRobotoCondensedBold(Context context) {
        if (typefaceRobotoCondensedBold == null) {
            typefaceRobotoCondensedBold = load(context, "Bold");
        }
        return typefaceRobotoCondensedBold;
    }

    public Typeface getTypefaceRobotoCondensedItalic(Context context) {
        if (typefaceRobotoCondensedItalic == null) {
            typefaceRobotoCondensedItalic = load(context, "Italic");
        }
        return typefaceRobotoCondensedItalic;
    }

    public Typeface getTypefaceRobotoCondensedThin(Context context) {
        if (typefaceRobotoCondensedThin == null) {
            typefaceRobotoCondensedThin = load(context, "Thin");
        }
        return typefaceRobotoCondensedThin;
    }

    /**
     * View groups are walked recursively, so applying a face to a root layout sets it on all of
     * its text views. The apply methods ignore a null view.
     */
    private void apply(View view, Typeface typeface) {
        // TextView is checked first, so its subclasses such as buttons and edit fields get the
        // face too. Views that are neither a TextView nor a group are skipped.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into each child, so text views nested at any depth are reached.
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), typeface);
            }
        }
    }

    public void applyTypefaceRobotoCondensedRegular(View view) {
        // The view's context is used only if this face has not been loaded yet.
        if (view != null) apply(view, getTypefaceRobotoCondensedRegular(view.getContext()));
    }

    public void applyTypefaceRobotoCondensedLight(View view) {
        if (view != null) apply(view, getTypefaceRobotoCondensedLight(view.getContext()));
    }

    public void applyTypefaceRobotoCondensedBold(View view) {
        if (view != null) apply(view, getTypefaceRobotoCondensedBold(view.getContext()));
    }

    public void applyTypefaceRobotoCondensedItalic(View view) {
        if (view != null) apply(view, getTypefaceRobotoCondensedItalic(view.getContext()));
    }

    public void applyTypefaceRobotoCondensedThin(View view) {
        if (view != null) apply(view, getTypefaceRobotoCondensedThin(view.getContext()));
    }
}
