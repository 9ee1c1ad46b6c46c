// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: the data
// binding of layout item_sheet (no variables), with its name text and selection mark.
package com.evvilio.msdialog.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evvilio.msdialog.R;

public class ItemSheetBinding extends ViewDataBinding {
    public final ImageView ivMark;
    public final TextView tvName;

    public ItemSheetBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        ivMark = root.findViewById(R.id.iv_mark);
        tvName = root.findViewById(R.id.tv_name);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
