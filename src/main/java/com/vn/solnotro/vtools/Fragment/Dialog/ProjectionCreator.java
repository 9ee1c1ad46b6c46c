/*
 * Validates a user-entered projection (a name, a description and a proj4 parameter string) and
 * appends it to a JSON array kept in Projection.db under GeoUtility.defaultDbDir. The accept
 * button first runs onCheck, which checks field lengths and parses the code with proj4j's
 * CRSFactory. Only if that passes does onDone read the stored list and give the new entry an EPSG
 * number below every stored one. It then rewrites the whole file and notifies the registered
 * listener, or without one posts a sticky ProjCustomBus on EventBus. setProjItemInit has effect
 * only if called before onCreateView; the listener is read when the entry is saved.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.ProjCustomBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class ProjectionCreator extends DialogFragment {

	// Widget
	private MaterialEditText txtProjName;
	private MaterialEditText txtProjDesc;
	private MaterialEditText txtProjCode;
	private AppCompatTextView txtErrorMsg;

	// Data
	private Storage storage;
	/**
	 * Optional entry whose name, description and proj4 string prefill the form; saving never edits
	 * that stored entry, since onDone always appends a new one.
	 */
	private ProjItem projItemInit;
	/**
	 * When null, onDone posts a sticky ProjCustomBus event instead of calling back.
	 */
	private ProjectionCreatorListener projectionCreatorListener;

	public interface ProjectionCreatorListener
	{
		void onProjectionCreatorFinished();
	}

	/**
	 * A missing file gives an empty list; an unreadable or unparsable file gives null. A malformed
	 * entry is skipped so the rest still load.
	 */
	private List<ProjItem> getProjCustomList() {
		List<ProjItem> projCustomList = new ArrayList<>();
		try {
			File manualFile = new File(GeoUtility.defaultDbDir + File.separator + "Projection.db");
			if ( manualFile.exists() ) {

				// The whole file is read as text and must be one JSON array; content that is not
				// an array throws here and makes the method return null.
				JSONArray jArray = new JSONArray(storage.readTextFile(manualFile.getAbsolutePath()));
				for (int i=0; i < jArray.length(); i++)
				{
					try {
						projCustomList.add(new ProjItem(jArray.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return projCustomList;
	}

	/**
	 * Returns the lowest EPSG among the entries, but never above -10000. An empty list gives
	 * -10000, so the first custom entry gets -10001; with stored codes -10001 and -10003 it
	 * returns -10003 and the next entry gets -10004.
	 */
	private int getProjCustomMinEpsg(List<ProjItem> projCustomList) {
		int result = -10000;
		for (ProjItem item : projCustomList) {
			if ( item.getEpsg() < result ) {
				result = item.getEpsg();
			}
		}
		return result;
	}

	private boolean onCheck()
	{
		// Any null text fails validation before the length checks dereference it.
		if ( txtProjName.getText() == null || txtProjDesc.getText() == null || txtProjCode.getText() == null ) {
			return false;
		}
		// Limits apply to trimmed text: name 1 to 100 characters, description 1 to 200, and the
		// code just non-empty, with no upper bound.
		if ( txtProjName.getText().toString().trim().length() > 100 || txtProjName.getText().toString().trim().length() < 1 ) {
			return false;
		}
		if ( txtProjDesc.getText().toString().trim().length() > 200 || txtProjDesc.getText().toString().trim().length() < 1 ) {
			return false;
		}
		if ( txtProjCode.getText().toString().trim().length() < 1 ) {
			return false;
		}
		try {
			String projCode = txtProjCode.getText().toString().trim();
			// The code counts as valid only if proj4j can build a CRS from it; any parse exception
			// means invalid. "Custom" only names this throwaway object.
			CoordinateReferenceSystem tmpSourceProjection = new CRSFactory().createFromParameters("Custom", projCode);
			return tmpSourceProjection != null;
		} catch (Exception ignored) {
			return false;
		}
	}

	private void onDone() {
		// The texts are read again here, so the null guard is repeated.
		if ( txtProjName.getText() == null || txtProjDesc.getText() == null || txtProjCode.getText() == null ) {
			showErrorMsg();
			return;
		}

		List<ProjItem> projCustomList = getProjCustomList();
		// Null means the stored file exists but could not be read or parsed; stopping here keeps
		// the file from being overwritten with a list holding only the new entry.
		if ( projCustomList == null ) {
			if ( getContext() != null ) {
				Toasty.warning(getContext(), getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
			}
			return;
		}

		// The new EPSG is one below the current minimum, so each saved custom entry gets a
		// distinct code.
		ProjItem addedItem = new ProjItem(getProjCustomMinEpsg(projCustomList) - 1,  "@",
				txtProjName.getText().toString().trim(),
				txtProjCode.getText().toString().trim(),
				txtProjDesc.getText().toString().trim()
		);

		// The full list, old entries plus the new one, is serialized and written back; the file is
		// replaced rather than appended to.
		projCustomList.add(addedItem);

		try {
			JSONArray jsonprojCustomList = new JSONArray();
			for (ProjItem projItem : projCustomList)
			{
				jsonprojCustomList.put(projItem.toJSON());
			}
			String dbFilePath = GeoUtility.defaultDbDir + File.separator + "Projection.db";
			File dbFile = new File(dbFilePath);
			// A failed write only shows a warning; the flow still goes on to notify and dismiss.
			if ( !storage.createFile(dbFile.getAbsolutePath(), jsonprojCustomList.toString()) ) {
				if ( getContext() != null ) {
					Toasty.warning(getContext(), getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			if ( getContext() != null && e.getMessage() != null ) {
				Toasty.error(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		// Without a listener, any earlier sticky ProjCustomBus is removed and a fresh one posted,
		// so subscribers that register later still receive the notice.
		if ( projectionCreatorListener == null ) {
			EventBus.getDefault().removeStickyEvent(ProjCustomBus.class);
			EventBus.getDefault().postSticky(new ProjCustomBus());
		} else {
			projectionCreatorListener.onProjectionCreatorFinished();
		}
		dismiss();
	}

	private void showErrorMsg()
	{
		txtErrorMsg.setVisibility(View.VISIBLE);
		// The error label stays visible for 3000 ms, then turns INVISIBLE, which keeps its space
		// in the layout.
		txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fm_dialog_projection_creator, container, false);

		// Without a context nothing is wired, including storage and the accept button.
		if ( getContext() == null ) {
			return v;
		}

		//New Class Storage
		storage = new Storage(getContext());

		// New GeoUtility
		GeoUtility global = new GeoUtility();

		//Change Default Font
		global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);

		//New IcDrawableCustom
		IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

		//Set Icon Title
		AppCompatImageView imgTitleIcon = v.findViewById(R.id.imgTitleIcon);
		imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_google_earth));

		//Set Title Close
		AppCompatImageView imgTitleClose = v.findViewById(R.id.imgTitleClose);
		imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
		//Click Dismiss Dialog
		imgTitleClose.setOnClickListener(view -> {
			if ( getDialog() != null ) {
				getDialog().dismiss();
			}
		});

		//Get Edit Text View
		txtProjName = v.findViewById(R.id.txtProjName);
		txtProjDesc = v.findViewById(R.id.txtProjDesc);
		txtProjCode = v.findViewById(R.id.txtProjCode);

		//Set Properties
		txtProjName.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
		txtProjDesc.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
		txtProjCode.setFloatingLabelTextColor(getContext().getColor(R.color.accent));

		//Apply Font Style
		txtProjName.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
		txtProjDesc.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
		txtProjCode.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));

		//Set Text Input Mode
		txtProjName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		txtProjDesc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		//Init Attr
		txtErrorMsg = v.findViewById(R.id.txtErrorMsg);
		txtErrorMsg.setVisibility(View.INVISIBLE);

		//Init Data
		if ( projItemInit != null ) {
			txtProjName.setText(projItemInit.getName());
			txtProjDesc.setText(projItemInit.getDesc());
			txtProjCode.setText(projItemInit.getProj4());
		}

		//Add Click Event for Accept Button
		AppCompatButton btnAccept = v.findViewById(R.id.btnAccept);
		// Saving is gated by validation; an invalid form only flashes the error label and the
		// dialog stays open.
		btnAccept.setOnClickListener(view -> {
			if ( onCheck() ) {
				onDone();
			} else {
				showErrorMsg();
			}
		});
		global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnAccept);

		//Setup Dialog Title
		if (getDialog() != null && getDialog().getWindow() != null) {
			// The no-title feature is requested here, before the fragment's view becomes the
			// dialog content, because window features must be requested before content is set;
			// touches outside no longer close the form.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(false);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if ( getDialog() == null || getDialog().getWindow() == null ) {
			return;
		}

		// The window is sized on each resume: full screen width, height wrapped to the content,
		// centered.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		Window window = getDialog().getWindow();
		window.setGravity(Gravity.CENTER);
		window.setAttributes(params);
	}

	public void setProjItemInit(ProjItem projItemInit) {
		this.projItemInit = projItemInit;
	}

	public void setProjectionCreatorListener(ProjectionCreatorListener projectionCreatorListener) {
		this.projectionCreatorListener = projectionCreatorListener;
	}
}
