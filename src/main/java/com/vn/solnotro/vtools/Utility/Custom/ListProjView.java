/*
 * A form field for choosing a map projection: a label and a read-only box that opens a bottom
 * sheet with a search box and a fast-scroll list of ProjItem entries. init builds the sheet once.
 * Each time the sheet is shown, and an activity has been set, EpsgLoadTask runs. Its start
 * callback shows a progress dialog; its finish callback replaces the full list, marks the current
 * selection, scrolls to it and updates the search hint with the item count. A search action
 * filters the full list through ProjSearchTask, and the clear button restores the full list.
 * Picking an item stores it, shows its upper-cased name in the box, closes the sheet and notifies
 * the listener.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjAdapter;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.task.EpsgLoadTask;
import com.vn.solnotro.vtools.Utility.task.ProjSearchTask;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

public class ListProjView extends FormFieldView implements EpsgLoadTask.EpsgLoadListener {
	
	private final int                   TEXT_VIEW_PADDING       = 5;
	private final int                   TEXT_VIEW_FONT_SIZE     = 18;
	private final int                   EDIT_VIEW_PADDING       = 12;
	private final int                   EDIT_VIEW_FONT_SIZE     = 15;
	
	/**
	 * Without an activity, opening the sheet starts no EpsgLoadTask and shows no progress dialog
	 * or keyboard, so the list stays empty.
	 */
	private Activity                    activity;
	
	private AppCompatTextView           textView;
	private AppCompatEditText           editText;
	private AppCompatEditText           txtSearchBox;
	
	private DialogProgressView          dialogProgressView;
	
	/**
	 * Holds the full loaded list, while the adapter may show a filtered search result; clearing
	 * the search and each new search both start from this list.
	 */
	private ArrayList<ProjItem>         projItemListAll;
	private LinearLayoutManager         epsgLayoutManager;
	private IndexFastScrollRecyclerView epsgFsrView;
	private BottomSheetDialog           sheetSearchProj;
	private GeoUtility                  geoUtility;
	private ProjAdapter                 projAdapter;
	/**
	 * Null until setProjSelected receives a non-null item; onEpsgLoadFinished passes it to the
	 * adapter as the active entry.
	 */
	private ProjItem                    projSelected;
	private ListProjViewListener        listProjViewListener;
	
	public ListProjView(Context context) {
		super(context);
		init();
	}
	
	public ListProjView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public interface ListProjViewListener {
		void onListProjViewChanged(ProjItem projItem);
	}
	
	private Activity getActivity() {
		return activity;
	}
	
	private void init() {
		
		geoUtility = new GeoUtility();
		
		// The sheet is built first and depends on geoUtility, so geoUtility must be created before
		// this call.
		onSheetProjSearch();
		
		int color = getContext().getColor(R.color.material_indigo_500);
		int horizontalPadding = geoUtility.dpToPx(EDIT_VIEW_PADDING);
		// The box's vertical padding is a fixed 18 dp and does not come from the padding
		// constants.
		int verticalPadding = geoUtility.dpToPx(18);
		
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Init TextView
		textView = new AppCompatTextView(getContext());
		textView.setLayoutParams(layoutParams);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_VIEW_FONT_SIZE);
		textView.setPaddingRelative(0, geoUtility.dpToPx(10), 0, geoUtility.dpToPx(TEXT_VIEW_PADDING));
		textView.setTextColor(color);
		textView.setText("...");
		
		// Init Edit Text
		editText = new AppCompatEditText(getContext());
		editText.setLayoutParams(layoutParams);
		editText.setBackgroundResource(R.drawable.field_view_selector);
		editText.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EDIT_VIEW_FONT_SIZE);
		editText.setMaxLines(1);
		editText.setSingleLine(true);
		editText.setFocusable(false);
		editText.setKeyListener(null);
		// A tap only shows the prebuilt sheet; the projection list is loaded by the sheet's show
		// listener.
		editText.setOnClickListener(v -> {
			if (getContext() != null) {
				if (sheetSearchProj != null)
					sheetSearchProj.show();
			}
		});
		
		addView(textView);
		addView(editText);
	}
	
	/**
	 * Does nothing when no progress dialog has been created.
	 */
	private void onDismissWaitDialogTaskFinished() {
		if (dialogProgressView != null)
			dialogProgressView.dismiss();
	}
	
	private void onSheetProjSearch() {
		
		View parentView = View.inflate(getContext(), R.layout.bs_search_projection, null);
		
		geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(parentView);
		
		IcDrawableCustom icDrawable = new IcDrawableCustom(getContext());
		
		AppCompatImageView imgSearchClose = parentView.findViewById(R.id.imgSearchClose);
		imgSearchClose.setImageDrawable(icDrawable.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
		imgSearchClose.setOnClickListener(v -> sheetSearchProj.dismiss());
		
		AppCompatImageView imgSearchClear = parentView.findViewById(R.id.imgSearchClear);
		imgSearchClear.setImageDrawable(icDrawable.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
		// With text in the search box, this clears it, restores the full list, scrolls to the
		// selected entry, and then refocuses the box and reopens the keyboard in a posted step.
		// With an empty box it closes the sheet.
		imgSearchClear.setOnClickListener(v -> {
			if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() > 0) {
				txtSearchBox.setText("");
				projAdapter.setProjItemList(projItemListAll);
				epsgLayoutManager.scrollToPositionWithOffset(projAdapter.getSelectedPosition(), 0);
				txtSearchBox.post(() -> {
					txtSearchBox.requestFocus();
					geoUtility.getKeyboardUtil().show(getActivity(), txtSearchBox);
				});
			} else {
				sheetSearchProj.dismiss();
			}
		});
		
		txtSearchBox = parentView.findViewById(R.id.txtSearchBox);
		// The hint shows a count of 0 until a load finishes and sets the real item count.
		txtSearchBox.setHint(getContext().getString(R.string.search_projection_hint, 0));
		// Only the IME search action is handled; for other actions the listener returns false, so
		// normal editor handling goes on.
		txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (txtSearchBox.getText() != null) {
					// The search runs over projItemListAll rather than the adapter's current list,
					// so each search starts from the full set.
					ProjSearchTask searchTask = new ProjSearchTask(
							txtSearchBox.getText().toString(),
							projItemListAll, projItems -> {
						if (projAdapter != null)
							projAdapter.setProjItemList(projItems);
					});
					if (activity != null)
						searchTask.showProgress(activity);
					// Runs on the shared thread pool, so the search can run alongside other
					// AsyncTasks instead of queuing behind them.
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					handled = true;
				}
			}
			return handled;
		});
		
		// Empty until onEpsgLoadFinished supplies the loaded projections.
		projItemListAll = new ArrayList<>();
		projAdapter = new ProjAdapter(getContext(), projItemListAll, true);
		
		epsgLayoutManager = new LinearLayoutManager(getContext());
		
		epsgFsrView = parentView.findViewById(R.id.indexFastScrollerRecycler);
		
		epsgFsrView.setLayoutManager(epsgLayoutManager);
		epsgFsrView.setIndexTextSize(12);
		epsgFsrView.setIndexBarColor(R.color.white_transparent);
		epsgFsrView.setIndexBarCornerRadius(0);
		epsgFsrView.setIndexBarTransparentValue((float) 0.5);
		epsgFsrView.setIndexbarMargin(0);
		epsgFsrView.setIndexbarWidth(50);
		epsgFsrView.setPreviewPadding(0);
		epsgFsrView.setIndexBarTextColor(R.color.background_transparent);
		epsgFsrView.setIndexbarHighLightTextColor(R.color.accent_transparent);
		epsgFsrView.setIndexBarHighLightTextVisibility(true);
		epsgFsrView.setPreviewVisibility(true);
		epsgFsrView.setIndexBarVisibility(true);
		epsgFsrView.setNestedScrollingEnabled(true);
		epsgFsrView.setIndexBarStrokeVisibility(false);
		epsgFsrView.setTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(getContext()));
		epsgFsrView.setAdapter(projAdapter);
		new SnapUtil().attachToRecyclerView(epsgFsrView);
		
		sheetSearchProj = new BottomSheetDialog(getContext());
		sheetSearchProj.setContentView(parentView);
		// The load runs on every show, so the list is rebuilt each time the sheet opens; focus and
		// keyboard follow 600 ms later.
		sheetSearchProj.setOnShowListener(dialog -> {
			if (getActivity() != null) {
				new EpsgLoadTask(getActivity().getApplication(), ListProjView.this).execute();
				txtSearchBox.postDelayed(() -> {
					txtSearchBox.requestFocus();
					geoUtility.getKeyboardUtil().show(getActivity(), txtSearchBox);
				}, 600);
			}
		});
		
		geoUtility.expandBottomSheet(parentView.getParent());
	}
	
	/**
	 * Any earlier progress dialog is dismissed first, so a repeated start does not leave an older
	 * dialog on screen.
	 */
	private void onShowWaitDialogTaskStarted() {
		if (getActivity() != null) {
			if (dialogProgressView != null)
				dialogProgressView.dismiss();
			dialogProgressView = new DialogProgressView(getActivity());
			dialogProgressView.setTitleText(getContext().getString(R.string.dialog_loading));
			dialogProgressView.show();
		}
	}
	
	/**
	 * projName must be non-null because it is trimmed.
	 */
	private void setTextValue(String projName) {
		editText.setText(projName.trim());
	}
	
	public ProjItem getProjSelected() {
		return projSelected;
	}
	
	@Override
	public void onEpsgLoadFinished(ArrayList<ProjItem> projItems) {
		
		onDismissWaitDialogTaskFinished();
		
		// The loaded items are copied into a new list, so later changes to the list passed in do
		// not alter projItemListAll. The active projection is set before getSelectedPosition is
		// used for the scroll.
		if (projAdapter != null && epsgLayoutManager != null && txtSearchBox != null) {
			
			projItemListAll = new ArrayList<>(projItems);
			projAdapter.setProjItemList(projItemListAll);
			projAdapter.setProjActive(getProjSelected());
			projAdapter.setProjListener(new ProjAdapter.ProjListener() {
				@Override
				public void onProjSelected(ProjItem projItem) {
					// Picking an item updates the box, closes the sheet and then notifies the
					// listener, in that order.
					setProjSelected(projItem);
					if (sheetSearchProj != null)
						sheetSearchProj.dismiss();
					if (listProjViewListener != null)
						listProjViewListener.onListProjViewChanged(projItem);
				}
				
				// Deletions from the adapter are ignored here.
				@Override
				public void onProjDeleted(ProjItem projItem) {
				
				}
			});
			epsgLayoutManager.scrollToPositionWithOffset(projAdapter.getSelectedPosition(), 0);
			txtSearchBox.setHint(getContext().getString(R.string.search_projection_hint, projAdapter.getItemCount()));
		}
	}
	
	@Override
	public void onEpsgLoadStarted() {
		onShowWaitDialogTaskStarted();
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setEnabledView(boolean enabled) {
		if (editText != null) {
			editText.setEnabled(enabled);
		}
	}
	
	public void setListProjViewListener(ListProjViewListener listProjViewListener) {
		this.listProjViewListener = listProjViewListener;
	}
	
	/**
	 * A null argument is ignored, so the previous selection and the box text stay as they were.
	 * This method does not notify listProjViewListener.
	 */
	public void setProjSelected(ProjItem projSelected) {
		if (projSelected != null) {
			this.projSelected = projSelected;
			setTextValue(this.projSelected.getName().toUpperCase());
		}
	}
	
	public void setTextAlias(String aliasText) {
		textView.setText(aliasText);
	}
	
	/**
	 * GONE removes the label from layout entirely, rather than only hiding it.
	 */
	public void setTextAliasVisible(boolean visibility) {
		if (textView != null) {
			if (visibility) {
				textView.setVisibility(VISIBLE);
			} else {
				textView.setVisibility(GONE);
			}
		}
	}
}
