// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: the list
// adapter base of the in-tree ActionSheetAdapter, holding the context and the rows.
package com.evvilio.msdialog.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsAdapter<T> extends BaseAdapter {
    protected final Context mContext;
    protected final List<T> mDatas = new ArrayList<>();

    public AbsAdapter(Context context) {
        mContext = context;
    }

    public void setDatas(List<T> datas) {
        mDatas.clear();
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
