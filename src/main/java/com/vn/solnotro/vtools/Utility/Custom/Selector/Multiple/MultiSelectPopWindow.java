/*
 * Multiple-choice selector. The Builder collects the activity, names, title, button labels,
 * outside-touch flag and listener. build passes them to the shared window with multiple-choice
 * mode and checkbox rows. When the user confirms, it walks the list positions and reports the
 * checked ones.
 */
package com.vn.solnotro.vtools.Utility.Custom.Selector.Multiple;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.vn.solnotro.vtools.Utility.Custom.Selector.SelectPopWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Pick any number of names. Confirm reports the checked positions and names in list order; both
 * lists are empty when nothing is checked.
 */
public class MultiSelectPopWindow extends SelectPopWindow {

    public interface OnConfirmClickListener {
        void onClick(ArrayList<Integer> indexList, ArrayList<String> selectedList);
    }

    /**
     * May be null; confirming then only closes the window.
     */
    private final OnConfirmClickListener confirmListener;

    private MultiSelectPopWindow(Builder builder) {
        super(builder.activity, builder.title, builder.nameArray, builder.cancel, builder.confirm,
                builder.outsideTouchable, ListView.CHOICE_MODE_MULTIPLE, android.R.layout.simple_list_item_multiple_choice);
        this.confirmListener = builder.confirmListener;
    }

    @Override
    protected void onConfirm() {
        ArrayList<Integer> indexList = new ArrayList<>();
        ArrayList<String> selectedList = new ArrayList<>();
        // Keyed by position. A position that was checked and then unchecked can still be present
        // with false, so the value is tested, not just whether the key exists.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Positions are scanned in ascending order. For example, checking 4 and then 1 reports [1,
        // 4] with their names in the same order.
        for (int i = 0; i < names.size(); i++) {
            if (checked.get(i)) {
                indexList.add(i);
                selectedList.add(names.get(i));
            }
        }
        if (confirmListener != null) confirmListener.onClick(indexList, selectedList);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Defaults to an empty list, so a window built without names shows an empty list.
         */
        private List<String> nameArray = new ArrayList<>();
        private String title, cancel, confirm;
        private boolean outsideTouchable;
        private OnConfirmClickListener confirmListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setNameArray(List<String> nameArray) {
            // The same list is shown in the window and read again at confirm time to turn
            // positions into names.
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
        public MultiSelectPopWindow build() {
            return new MultiSelectPopWindow(this);
        }
    }
}
