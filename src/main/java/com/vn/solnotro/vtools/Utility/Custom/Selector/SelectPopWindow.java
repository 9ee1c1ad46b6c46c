/*
 * Builds the whole selector view in code: a vertical layout with a title, the list, and a
 * right-aligned row holding a cancel and a confirm text button, all in indigo. Subclasses choose
 * the choice mode and row layout and implement onConfirm, which reads listView and names. show
 * places the window at the bottom of the activity's decor view, full width and as tall as its
 * content.
 */
package com.vn.solnotro.vtools.Utility.Custom.Selector;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vn.solnotro.vtools.R;

import java.util.List;

/**
 * The window both selectors share: a title, the names as a checkable list and a cancel and a
 * confirm button, shown across the bottom of the activity. Confirm hands the choice on through
 * onConfirm and closes the window; cancel only closes it.
 */
public abstract class SelectPopWindow extends PopupWindow {

    /**
     * Kept for creating the buttons and for show.
     */
    private final Activity activity;
    protected final List<String> names;
    protected final ListView listView;

    protected SelectPopWindow(Activity activity, String title, List<String> names, String cancel, String confirm,
                              boolean outsideTouchable, int choiceMode, int rowLayout) {
        super(activity);
        this.activity = activity;
        this.names = names;
        // 16 dp, used for the title, the buttons and the spacing.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        int color = activity.getColor(R.color.material_indigo_500);

        LinearLayout rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(color);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(padding, padding, padding, padding / 2);
        rootView.addView(titleView);

        listView = new ListView(activity);
        listView.setChoiceMode(choiceMode);
        // Each name becomes a row of the given layout; the platform's choice rows draw the checked
        // state.
        listView.setAdapter(new ArrayAdapter<>(activity, rowLayout, names));
        // Weighted, so a long list shrinks to leave the buttons on screen.
        rootView.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setGravity(Gravity.END);
        buttonLayout.addView(createButton(cancel, color, padding, v -> dismiss()));
        // onConfirm runs before dismiss, so the list still holds its checks when they are read.
        buttonLayout.addView(createButton(confirm, color, padding, v -> {
            onConfirm();
            dismiss();
        }));
        rootView.addView(buttonLayout);

        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // A focusable window receives touches on its list and buttons, and the back key closes it.
        setFocusable(true);
        // When true, a tap outside the window closes it.
        setOutsideTouchable(outsideTouchable);
    }

    private TextView createButton(String text, int color, int padding, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        return button;
    }

    protected abstract void onConfirm();

    public void show() {
        // Anchored to the bottom of the decor view with no offset.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
