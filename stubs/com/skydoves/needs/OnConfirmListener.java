// Stand-in for Needs (com.skydoves.needs), not the original library: told when the confirm button
// of the Needs popup is tapped.
package com.skydoves.needs;

public interface OnConfirmListener {
    void onConfirm();
}
