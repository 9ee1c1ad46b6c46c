// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: told which
// sheet item was tapped and its position.
package com.evvilio.msdialog;

public interface OnSheetItemClickListener {
    void onItemClick(SheetItem item, int position);
}
