/*
 * Shows a bottom sheet with two lookup tabs, each a child fragment (LdlrCode and MsddCode) paged
 * through a SmartTabLayout. onCreateDialog registers a show listener that opens the sheet fully
 * expanded. onCreateView then inflates the layout, styles the title bar and builds the pager
 * adapter on the child fragment manager. It registers a custom tab-view factory and binds the tab
 * strip to the pager. The global and icDrawableCustom fields are assigned in onCreateView and read
 * by the tab-view lambda, so they are set before that lambda is registered.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.vn.solnotro.vtools.Fragment.Lookup.LdlrCode;
import com.vn.solnotro.vtools.Fragment.Lookup.MsddCode;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.BsPagerCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class LookupLibrary extends BottomSheetDialogFragment {
	//Data
	private IcDrawableCustom icDrawableCustom;
	private GeoUtility global;

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// The base class builds the dialog; the instanceof check limits the expand logic to
		// BottomSheetDialog, the only type that holds the design_bottom_sheet container.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog instanceof BottomSheetDialog) {

			try {

				//Expand the sheet to full screen height when shown
				dialog.setOnShowListener(dialogInterface -> {
					// The container is looked up at show time, after the dialog's content has been
					// installed; if it is not found the sheet keeps its default peek height and
					// state.
					if (dialogInterface instanceof BottomSheetDialog) {
						BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
						FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

						if (bottomSheet != null) {
							BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
							// Peek height is the full display height in pixels from system
							// metrics, so even the collapsed state shows the whole sheet; on a
							// 1920-pixel-tall screen the peek is 1920.
							behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
							behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
						}
					}
				});


			} catch (Throwable e) {
				// A failure while registering the listener is only logged, and the default dialog
				// is still returned.
				e.printStackTrace();
			}
		}
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fm_dialog_lookup_library, container, false);

		// Without a context or activity the bare layout is returned; global and icDrawableCustom
		// stay null and no pager or tabs are set up.
		if ( getContext() == null || getActivity() == null ) {
			return v;
		}

		//New App Global Class
		global = new GeoUtility();

		//Apply Fonts
		global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);

		//Icon Drawable
		icDrawableCustom = new IcDrawableCustom(getContext());

		//Set Icons
		AppCompatImageView imgTitleIcon = v.findViewById(R.id.imgTitleIcon);
		imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_library));
		AppCompatImageView imgTitleClose = v.findViewById(R.id.imgTitleClose);
		imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
		//Close Dialog
		imgTitleClose.setOnClickListener(view -> {
			if ( getDialog() != null ) {
				getDialog().dismiss();
			}
		});

		//Create FragmentPagerItemAdapter
		BsPagerCustom vpTabPager = v.findViewById(R.id.viewPager);
		// Pages are created through the child fragment manager so the tab fragments belong to this
		// dialog; the order of the add calls fixes positions, LDLR at 0 and MSDD at 1.
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
				getChildFragmentManager(), FragmentPagerItems.with(getContext())
				.add(getString(R.string.lookup_tab_ldlr), LdlrCode.class)
				.add(getString(R.string.lookup_tab_msdd), MsddCode.class)
				.create());
		vpTabPager.setAdapter(adapter);
		SmartTabLayout tabLayout = v.findViewById(R.id.viewPagerTab);
		//Custom Item Style
		tabLayout.setCustomTabView((container12, position, adapter12) -> {
			//Inflate the tab view
			View view = View.inflate(getContext(), R.layout.item_tab_view, null);
			TextView txtTabTitle = view.findViewById(R.id.txtTabTitle);
			global.getFontsUtil().applyTypefaceRobotoCondensedBold(view);
			txtTabTitle.setText(adapter12.getPageTitle(position));
			txtTabTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			AppCompatImageView imgTabIcon = view.findViewById(R.id.imgTabIcon);
			// Position picks the tab icon: 0 gets the pine-tree icon, 1 the shape icon, and any
			// other position falls back to the generic tab icon.
			switch (position)
			{
				case 0 :
					imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pine_tree));
					break;
				case 1 :
					imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_shape));
					break;
				default:
					imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_tab));
					break;
			}
			return view;
		});
		// The pager is bound last, after the custom tab view is registered, so the tabs built from
		// the adapter use item_tab_view.
		tabLayout.setViewPager(vpTabPager);

		return v;
	}



}
