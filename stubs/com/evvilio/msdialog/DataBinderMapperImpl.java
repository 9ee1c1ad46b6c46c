// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: its
// data-binding mapper, which makes the binding for layout item_sheet.
package com.evvilio.msdialog;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evvilio.msdialog.databinding.ItemSheetBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.item_sheet ? new ItemSheetBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // item_sheet has a single root view.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The layout carries no binding tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
