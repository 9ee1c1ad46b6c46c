/*
 * Shows a searchable list of lookup items, loaded in the background from "ft.zip" by a
 * LookupLoadTask that is started in onViewCreated and reports back through the listener callbacks.
 * onCreateView builds the adapter over an empty list and wires the search box, and the load
 * callbacks then show or hide the loading indicator and swap in the full list. Each non-empty
 * search is normalized and filtered by substring over several item fields, with the filtering
 * posted to the indicator view's message queue. The full list and the adapter are shared by the
 * search code and the load callback, so the adapter must exist before loading finishes or the
 * results are dropped.
 */
package com.vn.solnotro.vtools.Fragment.Lookup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.Items.LookupAdapter;
import com.vn.solnotro.vtools.Utility.Items.LookupItem;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.LookupLoadTask;

import java.util.ArrayList;

/**
 * Fragment LDLR Code List.
 *
 * Contain a list of LDLR Code, with searching.
 *
 * Searching results display with the contain syntax of the input string.
 *
 */

public class LdlrCode extends Fragment implements LookupLoadTask.LookupLoadListener {

    /**
     * Stays null when onCreateView returns early for lack of a context, along with the other view
     * fields, which is why the callbacks below check for null.
     */
    private GeoUtility global;
    private AppCompatEditText txtSearchBox;
    private AppCompatImageView imgSearchClear;
    private View spbDataLoading;

    /**
     * Unfiltered source for every search; onLookupLoadFinished replaces it with a new list rather
     * than adding to it.
     */
    private ArrayList<LookupItem> lookupItemListAll;
    private LookupAdapter lookupAdapter;

    /**
     * Expects a query that is already stripped of diacritics and whitespace and lowercased,
     * matching the normalization in the listeners. Fields are tried in order Id, Code, Hex, Rgb,
     * Vn, En, and the else-if chain stops at the first hit, so each item is added at most once and
     * keeps its order from the full list. For example, the query "abc" adds an item whose code is
     * "XABC1", since "xabc1" contains it.
     */
    private ArrayList<LookupItem> searchLookupItems(String searchString) {
        ArrayList<LookupItem> lookupItemList = new ArrayList<>();
        for (LookupItem item:lookupItemListAll) {
            // The Id is matched as stored, with no case folding or whitespace removal.
            if (item.getId().contains(searchString)) {
                lookupItemList.add(item);
            } else
            if (item.getCode().toLowerCase().contains(searchString)) {
                lookupItemList.add(item);
            } else
            if (item.getHex().toLowerCase().contains(searchString)) {
                lookupItemList.add(item);
            } else
            if (item.getRgb() != null && item.getRgb().replaceAll("\\s","").contains(searchString)) {
                lookupItemList.add(item);
            } else
            if (global.removeDiacritics(item.getVn().replaceAll("\\s","")).toLowerCase().contains(searchString)) {
                lookupItemList.add(item);
            } else
            if (item.getEn() != null && item.getEn().replaceAll("\\s","").toLowerCase().contains(searchString)) {
                lookupItemList.add(item);
            }
        }
        return lookupItemList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_lookup, container, false);
        // Returning here leaves every field null, so the text watcher, editor action and load
        // callbacks all guard against that.
        if (getContext() == null || getActivity() == null) {
            return rootView;
        }

        global = new GeoUtility();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

        spbDataLoading = rootView.findViewById(R.id.spbDataLoading);
        // Kept hidden until onLookupLoadStarted shows it.
        spbDataLoading.setVisibility(View.GONE);

        AppCompatImageView imgSearchIcon = rootView.findViewById(R.id.imgSearchIcon);
        imgSearchIcon.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_search));

        imgSearchClear = rootView.findViewById(R.id.imgSearchClear);
        imgSearchClear.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        imgSearchClear.setVisibility(View.INVISIBLE);
        // Emptying the box fires afterTextChanged with length 0, which hides this button and
        // restores the full list.
        imgSearchClear.setOnClickListener(v -> txtSearchBox.setText(""));

        txtSearchBox = rootView.findViewById(R.id.txtSearchBox);
        txtSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The adapter is null only if onCreateView returned early, and then there is
                // nothing to filter.
                if (lookupAdapter == null) {
                    return;
                }
                if (editable == null) {
                    imgSearchClear.setVisibility(View.INVISIBLE);
                    lookupAdapter.setLookupItemList(lookupItemListAll);
                    return;
                }
                // An empty box shows the whole list, and the clear button is hidden because there
                // is nothing to clear.
                if (editable.length() == 0) {
                    imgSearchClear.setVisibility(View.INVISIBLE);
                    lookupAdapter.setLookupItemList(lookupItemListAll);
                } else {
                    imgSearchClear.setVisibility(View.VISIBLE);
                    // For example, "Ab C" becomes "abc", the form searchLookupItems compares
                    // against.
                    final String searchString = global.removeDiacritics(editable.toString()).replaceAll("\\s","").toLowerCase();
                    // A box holding only spaces normalizes to "", so no filtering runs and the
                    // list shown before stays, while the clear button is visible.
                    if (searchString.trim().length() > 0 && spbDataLoading != null) {
                        // Posting defers the filter to a later pass of the main thread's message
                        // queue instead of running it inside the text-change callback; it still
                        // runs on the UI thread.
                        spbDataLoading.post(() -> {
                            lookupAdapter.setLookupItemList(searchLookupItems(searchString));
                        });
                    }
                }
            }
        });
        // The keyboard's search action reruns the same filter on the current text; returning true
        // consumes that action, and any other action returns false for default handling.
        txtSearchBox.setOnEditorActionListener((TextView.OnEditorActionListener) (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (txtSearchBox != null && txtSearchBox.getText() != null) {
                    final String searchString =
                            global.removeDiacritics(txtSearchBox.getText().toString())
                                    .replaceAll("\\s", "").toLowerCase();
                    if (searchString.trim().length() > 0 && spbDataLoading != null && lookupAdapter != null) {
                        spbDataLoading.post(() -> lookupAdapter.setLookupItemList(searchLookupItems(searchString)));
                    }
                }
                return true;
            }
            return false;
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtSearchBox);

        // Starts empty, so the list shows nothing until onLookupLoadFinished supplies the items.
        lookupItemListAll = new ArrayList<>();
        lookupAdapter = new LookupAdapter(getContext(), lookupItemListAll);
        RecyclerView lvLookup = rootView.findViewById(R.id.lvLookup);
        lvLookup.setNestedScrollingEnabled(true);
        lvLookup.setLayoutManager(new LinearLayoutManager(getContext()));
        lvLookup.setAdapter(lookupAdapter);

        RecyclerFastScroller fastScroller = rootView.findViewById(R.id.fastScroller);
        global.setupRecyclerScroll(lvLookup, true, fastScroller);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Started here because onCreateView has created the adapter and indicator that the
            // callbacks use; a new task runs each time the view is created.
            LookupLoadTask lookupLoadTask = new LookupLoadTask(getActivity().getApplication(), "ft.zip", this);
            lookupLoadTask.execute();
        }
    }

    @Override
    public void onLookupLoadStarted() {
        if (spbDataLoading != null) {
            spbDataLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLookupLoadFinished(ArrayList<LookupItem> lookupItems) {
        if (lookupAdapter != null) {
            lookupItemListAll = new ArrayList<>(lookupItems);
            lookupAdapter.setLookupItemList(lookupItemListAll);
        }
        if (spbDataLoading != null) {
            spbDataLoading.setVisibility(View.GONE);
        }
    }
}
