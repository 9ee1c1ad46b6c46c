// Stand-in for the Carto Mobile SDK, not the original library: the kind of click.
package com.carto.ui;

public enum ClickType {
    CLICK_TYPE_SINGLE, CLICK_TYPE_LONG
}
