/*
 * Single-choice selector. The Builder gathers the same settings as the multiple-choice one and
 * builds the shared window with single-choice mode and radio rows. When the user confirms, it
 * reads the one checked position.
 */
package com.vn.solnotro.vtools.Utility.Custom.Selector.Single;

import android.app.Activity;
import android.widget.ListView;

import com.vn.solnotro.vtools.Utility.Custom.Selector.SelectPopWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Pick one name. Confirm reports its position and name, or -1 and "" when nothing is checked.
 */
public class SingleSelectPopWindow extends SelectPopWindow {

    public interface OnConfirmClickListener {
        void onClick(int index, String selected);
    }

    /**
     * May be null; confirming then only closes the window.
     */
    private final OnConfirmClickListener confirmListener;

    private SingleSelectPopWindow(Builder builder) {
        super(builder.activity, builder.title, builder.nameArray, builder.cancel, builder.confirm,
                builder.outsideTouchable, ListView.CHOICE_MODE_SINGLE, android.R.layout.simple_list_item_single_choice);
        this.confirmListener = builder.confirmListener;
    }

    @Override
    protected void onConfirm() {
        // The list gives -1 (INVALID_POSITION) when no row is checked.
        int index = listView.getCheckedItemPosition();
        // The check keeps names.get from being called with -1.
        if (confirmListener != null) confirmListener.onClick(index, index >= 0 ? names.get(index) : "");
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Defaults to an empty list, so a window built without names shows an empty list and
         * always reports -1.
         */
        private List<String> nameArray = new ArrayList<>();
        private String title, cancel, confirm;
        private boolean outsideTouchable;
        private OnConfirmClickListener confirmListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setNameArray(List<String> nameArray) {
            this.nameArray = nameArray;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setConfirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setConfirmListener(OnConfirmClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        /**
         * Each call builds a new, separate window.
         */
        public SingleSelectPopWindow build() {
            return new SingleSelectPopWindow(this);
        }
    }
}
