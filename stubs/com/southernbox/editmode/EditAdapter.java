// Stand-in for EditMode (com.southernbox.editmode), not the original library: a list adapter
// with an edit mode. In edit mode each row shows its pre-delete button and sort handle: the
// pre-delete button reveals the delete button, which removes the row, and dragging the sort handle
// moves the row. Outside edit mode those parts are hidden.
package com.southernbox.editmode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public abstract class EditAdapter<T> extends RecyclerView.Adapter<EditViewHolder> {
    protected Context mContext;
    protected List<T> mList;
    private boolean edit;
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                                      @NonNull RecyclerView.ViewHolder to) {
                    Collections.swap(mList, from.getAdapterPosition(), to.getAdapterPosition());
                    notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                }
            });

    public EditAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list;
    }

    public abstract void onBindEditViewHolder(EditViewHolder holder, int position);

    public abstract EditViewHolder onCreateEditViewHolder(ViewGroup parent, int viewType);

    public List<T> getList() {
        return mList;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public EditViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return onCreateEditViewHolder(parent, viewType);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull EditViewHolder holder, int position) {
        onBindEditViewHolder(holder, position);
        int shown = edit ? View.VISIBLE : View.GONE;
        holder.preDelete.setVisibility(shown);
        holder.sort.setVisibility(shown);
        holder.delete.setVisibility(View.GONE);
        holder.preDelete.setOnClickListener(v -> holder.delete.setVisibility(View.VISIBLE));
        holder.editLayout.setOnClickListener(v -> holder.delete.setVisibility(View.GONE));
        holder.delete.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                mList.remove(at);
                notifyItemRemoved(at);
            }
        });
        holder.sort.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchHelper.startDrag(holder);
            }
            return false;
        });
    }
}
