// Stand-in for EditMode (com.southernbox.editmode), not the original library: the row container
// of an edit-mode list (pre-delete button, content, sort handle and delete button side by side).
// EditAdapter shows and hides its parts; a tap on it closes an open delete button.
package com.southernbox.editmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EditLayout extends LinearLayout {
    public EditLayout(Context context) {
        this(context, null);
    }

    public EditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
