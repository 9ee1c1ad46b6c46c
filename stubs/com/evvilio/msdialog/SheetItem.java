// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: one row of an
// ActionSheetDialog, with the caller's id, the shown name and colour, and the selection mark.
package com.evvilio.msdialog;

public class SheetItem {
    private String id;
    private final String showName;
    private final int showColor;
    private boolean selected;

    public SheetItem(String showName, int showColor) {
        this.showName = showName;
        this.showColor = showColor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowName() {
        return showName;
    }

    public int getShowColor() {
        return showColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
