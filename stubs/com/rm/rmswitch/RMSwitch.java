// Stand-in for RMSwitch (com.rm.rmswitch), not the original library: a checkable image that shows
// its checked or not-checked toggle drawable, flips on a tap and tells its observers whenever the
// state changes.
package com.rm.rmswitch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class RMSwitch extends AppCompatImageView implements Checkable {
    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }

    private final List<RMSwitchObserver> observers = new ArrayList<>();
    private boolean checked;
    private Drawable checkedDrawable, notCheckedDrawable;

    public RMSwitch(Context context) {
        this(context, null);
    }

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
    }

    public void setSwitchToggleCheckedDrawable(Drawable drawable) {
        checkedDrawable = drawable;
        refresh();
    }

    public void setSwitchToggleNotCheckedDrawable(Drawable drawable) {
        notCheckedDrawable = drawable;
        refresh();
    }

    public void addSwitchObserver(RMSwitchObserver observer) {
        observers.add(observer);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        refresh();
        for (RMSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, checked);
        }
    }

    /**
     * Only the toggle drawable is shown here, whereas the library's switch also draws a coloured
     * track with the toggle moving from one end to the other.
     */
    private void refresh() {
        setImageDrawable(checked ? checkedDrawable : notCheckedDrawable);
    }
}
