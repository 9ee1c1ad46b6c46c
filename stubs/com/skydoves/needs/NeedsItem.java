// Stand-in for Needs (com.skydoves.needs), not the original library: one row of the Needs popup,
// with its icon, title, requirement tag and description.
package com.skydoves.needs;

import android.graphics.drawable.Drawable;

public class NeedsItem {
    private final Drawable icon;
    private final String title;
    private final String require;
    private final String description;

    public NeedsItem(Drawable icon, String title, String require, String description) {
        this.icon = icon;
        this.title = title;
        this.require = require;
        this.description = description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getRequire() {
        return require;
    }

    public String getDescription() {
        return description;
    }
}
