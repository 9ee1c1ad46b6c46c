// Stand-in for EditMode (com.southernbox.editmode), not the original library: a row holder that
// names the row's content, edit layout, pre-delete button, delete button and sort handle.
package com.southernbox.editmode;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class EditViewHolder extends RecyclerView.ViewHolder {
    final EditLayout editLayout;
    final View preDelete;
    final View delete;
    final View sort;

    public EditViewHolder(View itemView) {
        super(itemView);
        editLayout = setEditLayout(itemView);
        preDelete = setPreDelete(itemView);
        delete = setDelete(itemView);
        sort = setSort(itemView);
    }

    /** Named by the rows; this stand-in leaves the content where it is. */
    public abstract View setContent(View itemView);

    public abstract EditLayout setEditLayout(View itemView);

    public abstract View setPreDelete(View itemView);

    public abstract View setDelete(View itemView);

    public abstract View setSort(View itemView);
}
