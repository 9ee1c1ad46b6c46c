// Stand-in for EditMode (com.southernbox.editmode), not the original library: the list of an
// edit-mode adapter; the edit mode itself comes from EditAdapter.
package com.southernbox.editmode;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class EditRecyclerView extends RecyclerView {
    public EditRecyclerView(Context context) {
        this(context, null);
    }

    public EditRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
