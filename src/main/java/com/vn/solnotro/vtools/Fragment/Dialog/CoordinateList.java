/*
 * Converts a list of WGS84 points into a projection the user picks and shows them as text in a
 * full-height bottom sheet, which can be copied, shared as text or exported to a CSV file and
 * shared. The caller passes the points through setLatLngsInit before the sheet is shown.
 * onCreateView wires the views, starts from the current projection and builds the text through
 * onInitCoordinates. Choosing a projection or toggling a format switch rebuilds the text.
 * onExportToCSV writes the same rows under the same switch states, and onResume dismisses the
 * sheet when the points or set-up state are missing.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * Bottom sheet fragment whose fields are filled in onCreateView and read by onInitCoordinates,
 * onExportToCSV and onResume; any of them still being null makes those methods return early.
 */
public class CoordinateList extends BottomSheetDialogFragment {

    /**
     * Holds the built coordinate text; the copy, menu and share actions all read their text from
     * here, not from the points.
     */
    private MaterialEditText txtListCoordinate;
    private ListProjView lpvInput;
    private ExpansionLayout expansionCoordinateFormat;
    /**
     * The three inner format switches are read by both the text builder and the CSV export;
     * swtFormatSecondType's label is swapped between a lat/lon and an x/y wording according to the
     * projection's unit.
     */
    private SwitchCompat swtFormatSecondType, swtFormatShowSerial, swtFormatShowAlt;

    private GeoUtility global;

    /**
     * Rebuilt each time the projection picker reports a non-null choice; its isUnitDegree result
     * decides whether output is latitude then longitude (y then x) or x then y.
     */
    private ProjTransformer projTransformer;

    /**
     * Input points in WGS84, read as getLat, getLng and getAlt; the list reference is kept as
     * passed, and it is not restored from savedInstanceState here, so onResume dismisses a sheet
     * that has none.
     */
    private ArrayList<LatLng> latLngsInit;

    public CoordinateList() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Must be called before the sheet is shown; onResume dismisses the sheet when the list is null
     * or empty.
     */
    public void setLatLngsInit(ArrayList<LatLng> latLngsInit) {
        this.latLngsInit = latLngsInit;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The default dialog is kept as a fallback and returned unchanged if it is not a
        // BottomSheetDialog or if setting the show listener throws.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog instanceof BottomSheetDialog) {
            try {
                final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                // Runs once the sheet is on screen, when its container view exists and can be
                // looked up.
                bottomSheetDialog.setOnShowListener(dialogInterface -> {
                    if (dialogInterface instanceof BottomSheetDialog) {
                        BottomSheetDialog bottomSheetDialog1 = (BottomSheetDialog) dialogInterface;
                        // design_bottom_sheet is the Material library's container id for the sheet
                        // content; without it the behaviour cannot be adjusted and the sheet keeps
                        // its default peek.
                        FrameLayout bottomSheet = bottomSheetDialog1.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                            // Uses the whole display height as the peek height and forces the
                            // expanded state, so the sheet opens at full height instead of a
                            // partial peek.
                            int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                            behavior.setPeekHeight(displayHeight);
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
                return bottomSheetDialog;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If there is no context or activity, the bare layout is returned with all fields left
        // null, so every later action returns early and onResume dismisses the sheet.
        View v = inflater.inflate(R.layout.fm_dialog_coordinate_list, container, false);
        if (getContext() == null) {
            return v;
        }
        if (getActivity() == null) {
            return v;
        }
        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

        final AppCompatImageView imgTitleIcon = v.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius));

        final AppCompatImageView imgTitleClose = v.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        imgTitleClose.setOnClickListener(view -> {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        txtListCoordinate = v.findViewById(R.id.txtListCoordinate);
        txtListCoordinate.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));

        lpvInput = v.findViewById(R.id.lpvInput);
        lpvInput.setActivity(getActivity());
        lpvInput.setTextAlias(getString(R.string.fnd_projection_input_convert));
        // A new projection replaces the transformer, relabels the second-type switch for degree or
        // planar units, then rebuilds the text; a null choice leaves everything as it was.
        lpvInput.setListProjViewListener(iItem -> {
            if (iItem != null) {
                projTransformer = new ProjTransformer(iItem);
                if (projTransformer.isUnitDegree()) {
                    swtFormatSecondType.setText(R.string.fnd_coodinate_format_second_type_lla);
                } else {
                    swtFormatSecondType.setText(R.string.fnd_coodinate_format_second_type_xyz);
                }
                onInitCoordinates();
            }
        });

        //DEFAULT
        lpvInput.setProjSelected(global.getCurrentProjection()); //Set init
        projTransformer = new ProjTransformer(lpvInput.getProjSelected());

        final AppCompatImageView imgCoordinateCopy = v.findViewById(R.id.imgCoordinateCopy);
        imgCoordinateCopy.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_content_copy));
        // Copies the displayed text, not a fresh conversion, so it matches exactly what the user
        // sees.
        imgCoordinateCopy.setOnClickListener(view -> {
            if (getContext() == null) {
                return;
            }
            if (txtListCoordinate == null) {
                return;
            }
            if (txtListCoordinate.getText() == null) {
                return;
            }
            global.copyToClipboard(getContext(), txtListCoordinate.getText().toString());
        });
        final AppCompatImageView imgCoordinateMenu = v.findViewById(R.id.imgCoordinateMenu);
        imgCoordinateMenu.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_menu_open));
        imgCoordinateMenu.setOnClickListener(view -> {
            if (getContext() == null) {
                return;
            }
            if (txtListCoordinate == null) {
                return;
            }
            if (txtListCoordinate.getText() == null) {
                return;
            }
            // The menu items carry ids "1" and "2", which the listener matches by string to pick
            // copy or CSV export.
            AsDialogCustom asDialog = new AsDialogCustom(getContext());
            asDialog.
                    setCancelText(R.string.btn_cancel, R.color.secondary_text).
                    setCancelable(true).
                    setCanceledOnTouchOutside(true).
                    addSheetItem("1", R.string.fnd_coodinate_menu_copy_to_clipboard, R.color.accent).
                    addSheetItem("2", R.string.fnd_coodinate_menu_export_to_csv, R.color.accent).
                    setListener((sheetItem, pos) -> {
                        switch (sheetItem.getId()) {
                            case "1":
                                global.copyToClipboard(getContext(), txtListCoordinate.getText().toString());
                                break;
                            case "2":
                                onExportToCSV();
                                break;
                        }
                    }).
                    show();
        });

        final AppCompatImageView imgTitleShare = v.findViewById(R.id.imgTitleShare);
        imgTitleShare.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_share));
        imgTitleShare.setOnClickListener(view -> {
            if (getContext() == null) {
                return;
            }
            if (txtListCoordinate == null) {
                return;
            }
            if (txtListCoordinate.getText() == null) {
                return;
            }
            if (lpvInput == null) {
                return;
            }
            if (lpvInput.getProjSelected() == null) {
                return;
            }
            // Shares plain text made of the projection name, a blank line, the coordinate text,
            // then a tagline line.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "vTools for Survey");
            String sb = lpvInput.getProjSelected().getName() +
                    "\n\n" +
                    txtListCoordinate.getText().toString() +
                    "\n" +
                    "(vTools for Survey)";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sb);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.export_share_msg)));
        });

        expansionCoordinateFormat = v.findViewById(R.id.expansionCoordinateFormat);
        // Starts collapsed without animation; while collapsed, both builders ignore the three
        // inner switches and write only the two coordinate values per point.
        expansionCoordinateFormat.collapse(false);
        swtFormatShowSerial = expansionCoordinateFormat.findViewById(R.id.swtFormatShowSerial);
        // Each inner switch rebuilds the text at once, so the display always follows the current
        // switch states.
        swtFormatShowSerial.setOnCheckedChangeListener(((buttonView, isChecked) -> onInitCoordinates()));
        swtFormatShowAlt = expansionCoordinateFormat.findViewById(R.id.swtFormatShowAlt);
        swtFormatShowAlt.setOnCheckedChangeListener(((buttonView, isChecked) -> onInitCoordinates()));
        swtFormatSecondType = expansionCoordinateFormat.findViewById(R.id.swtFormatSecondType);
        swtFormatSecondType.setOnCheckedChangeListener(((buttonView, isChecked) -> onInitCoordinates()));

        final SwitchCompat swtCoordinateFormat = v.findViewById(R.id.swtCoordinateFormat);
        // The outer switch opens or closes the format panel, and the panel's expanded state is
        // what the builders test, then the text is rebuilt.
        swtCoordinateFormat.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            if (isChecked) {
                expansionCoordinateFormat.expand(true);
            } else {
                expansionCoordinateFormat.collapse(true);
            }
            onInitCoordinates();
        }));
        // Sets the second-type label for the initial projection, using the same degree-or-planar
        // rule as the picker listener, before the first build.
        if (projTransformer.isUnitDegree()) {
            swtFormatSecondType.setText(R.string.fnd_coodinate_format_second_type_lla);
        } else {
            swtFormatSecondType.setText(R.string.fnd_coodinate_format_second_type_xyz);
        }
        onInitCoordinates();
        return v;
    }

    /**
     * Builds the display text from latLngsInit and returns without touching the text if any view,
     * the points, the transformer or the utility is missing. In degree units with the panel
     * expanded, serial and altitude on, point 1 becomes "1; lat; lon; alt@" when second type is
     * checked, or "1, lat, lon, alt" when it is not. Collapsed, it is just "lat, lon". Planar
     * units use the same shapes with x before y.
     */
    private void onInitCoordinates() {
        try {
            if (txtListCoordinate == null) {
                return;
            }
            if (latLngsInit == null) {
                return;
            }
            if (latLngsInit.size() <= 0) {
                return;
            }
            if (projTransformer == null) {
                return;
            }
            if (global == null) {
                return;
            }
            if (expansionCoordinateFormat == null) {
                return;
            }
            if (swtFormatSecondType == null) {
                return;
            }
            if (swtFormatShowSerial == null) {
                return;
            }
            if (swtFormatShowAlt == null) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            ProjCoordinate projCoodinate;
            // Serial numbers are 1-based: the counter is incremented before each point is
            // formatted, so the first point gets 1.
            int item = 0;
            for (LatLng latLng : latLngsInit) {
                item++;
                // Each point is converted on every rebuild; nothing is cached between switch
                // changes.
                projCoodinate = projTransformer.transformWgs84ToEpsg(latLng.getLat(), latLng.getLng());
                // Degree output puts y (latitude) first and formats with formatLatLon, while
                // planar output puts x first and formats with formatCoordinate.
                if (projTransformer.isUnitDegree()) {
                    if (expansionCoordinateFormat.isExpanded()) {
                        if (swtFormatSecondType.isChecked()) {
                            if (swtFormatShowSerial.isChecked()) {
                                sb.append(item).append("; ");
                            }
                            sb.append(global.formatLatLon(projCoodinate.y)).append("; ").append(global.formatLatLon(projCoodinate.x));
                            if (swtFormatShowAlt.isChecked()) {
                                sb.append("; ").append(latLng.getAlt());
                            }
                            sb.append("@\n");
                        } else {
                            if (swtFormatShowSerial.isChecked()) {
                                sb.append(item).append(", ");
                            }
                            sb.append(global.formatLatLon(projCoodinate.y)).append(", ").append(global.formatLatLon(projCoodinate.x));
                            if (swtFormatShowAlt.isChecked()) {
                                sb.append(", ").append(latLng.getAlt());
                            }
                            sb.append("\n");
                        }
                    } else {
                        sb.append(global.formatLatLon(projCoodinate.y)).append(", ").append(global.formatLatLon(projCoodinate.x));
                        sb.append("\n");
                    }
                } else {
                    if (expansionCoordinateFormat.isExpanded()) {
                        if (swtFormatSecondType.isChecked()) {
                            if (swtFormatShowSerial.isChecked()) {
                                sb.append(item).append("; ");
                            }
                            sb.append(global.formatCoordinate(projCoodinate.x, false)).append("; ").append(global.formatCoordinate(projCoodinate.y, false));
                            if (swtFormatShowAlt.isChecked()) {
                                sb.append("; ").append(latLng.getAlt());
                            }
                            sb.append("@\n");
                        } else {
                            if (swtFormatShowSerial.isChecked()) {
                                sb.append(item).append(", ");
                            }
                            sb.append(global.formatCoordinate(projCoodinate.x, false)).append(", ").append(global.formatCoordinate(projCoodinate.y, false));
                            if (swtFormatShowAlt.isChecked()) {
                                sb.append(", ").append(latLng.getAlt());
                            }
                            sb.append("\n");
                        }
                    } else {
                        sb.append(global.formatCoordinate(projCoodinate.x, false)).append(", ").append(global.formatCoordinate(projCoodinate.y, false));
                        sb.append("\n");
                    }
                }
            }
            // Replaces the whole text in one call, so a rebuild never appends to earlier output.
            txtListCoordinate.setText(sb.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                if (getContext() != null) {
                    Toasty.error(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            if (txtListCoordinate != null) {
                txtListCoordinate.setText("");
            }
        }
    }

    /**
     * Writes the points to a new time-stamped CSV in GeoUtility.exportDir with the same guards as
     * the text builder, then hands the file to shareAlert. Unlike the display text, the
     * second-type switch has no effect here, and values are always comma-separated.
     */
    private void onExportToCSV() {
        if (latLngsInit == null || latLngsInit.size() <= 0) {
            return;
        }
        if (projTransformer == null) {
            return;
        }
        if (lpvInput == null) {
            return;
        }
        if (global == null) {
            return;
        }
        if (expansionCoordinateFormat == null) {
            return;
        }
        if (swtFormatSecondType == null) {
            return;
        }
        if (swtFormatShowSerial == null) {
            return;
        }
        if (swtFormatShowAlt == null) {
            return;
        }
        // The file name is "vTools_Coordinates_" plus the current time in the utility's file-stamp
        // format plus ".csv", so each export gets its own name.
        File foCsv = new File(
                GeoUtility.exportDir +
                        File.separator +
                        "vTools_Coordinates_" + global.getFileStampFormat().format(new Date()) + ".csv"
        );
        // Try-with-resources closes the appender whether writing succeeds or throws.
        try (CsvAppender csvAppender = new CsvWriter().append(foCsv, StandardCharsets.UTF_8)) {
            // The projection name is put in brackets after each coordinate column title, for
            // example "Latitude (name)", so the file records which projection it uses.
            final String resId = lpvInput.getProjSelected().getName();
            StringBuilder sb = new StringBuilder();
            ProjCoordinate projCoodinate;
            // Header row; the first cell starts with a UTF-8 BOM
            if (projTransformer.isUnitDegree()) {
                if (expansionCoordinateFormat.isExpanded()) {
                    if (swtFormatShowSerial.isChecked() && swtFormatShowAlt.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + "#",
                                getString(R.string.geometry_latitude) + " (" + resId + ")",
                                getString(R.string.geometry_longitude) + " (" + resId + ")",
                                getString(R.string.geometry_altitude)
                        );
                    } else if (swtFormatShowSerial.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + "#",
                                getString(R.string.geometry_latitude) + " (" + resId + ")",
                                getString(R.string.geometry_longitude) + " (" + resId + ")"
                        );
                    } else if (swtFormatShowAlt.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + getString(R.string.geometry_latitude) + " (" + resId + ")",
                                getString(R.string.geometry_longitude) + " (" + resId + ")",
                                getString(R.string.geometry_altitude)
                        );
                    } else {
                        csvAppender.appendLine(
                                "\uFEFF" + getString(R.string.geometry_latitude) + " (" + resId + ")",
                                getString(R.string.geometry_longitude) + " (" + resId + ")"
                        );
                    }
                } else {
                    csvAppender.appendLine(
                            "\uFEFF" + getString(R.string.geometry_latitude) + " (" + resId + ")",
                            getString(R.string.geometry_longitude) + " (" + resId + ")"
                    );
                }
            } else {
                if (expansionCoordinateFormat.isExpanded()) {
                    if (swtFormatShowSerial.isChecked() && swtFormatShowAlt.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + "#",
                                getString(R.string.geometry_x_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_y_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_altitude)
                        );
                    } else if (swtFormatShowSerial.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + "#",
                                getString(R.string.geometry_x_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_y_coordinate) + " (" + resId + ")"
                        );
                    } else if (swtFormatShowAlt.isChecked()) {
                        csvAppender.appendLine(
                                "\uFEFF" + getString(R.string.geometry_x_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_y_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_altitude)
                        );
                    } else {
                        csvAppender.appendLine(
                                "\uFEFF" + getString(R.string.geometry_x_coordinate) + " (" + resId + ")",
                                getString(R.string.geometry_y_coordinate) + " (" + resId + ")"
                        );
                    }
                } else {
                    csvAppender.appendLine(
                            "\uFEFF" + getString(R.string.geometry_x_coordinate) + " (" + resId + ")",
                            getString(R.string.geometry_y_coordinate) + " (" + resId + ")"
                    );
                }
            }
            // Serial numbering restarts at 1 for the export, matching the numbers in the display
            // text.
            int item = 0;
            for (LatLng latLng : latLngsInit) {
                item++;
                projCoodinate = projTransformer.transformWgs84ToEpsg(latLng.getLat(), latLng.getLng());
                // The builder is reused across points and cleared before each row.
                sb.setLength(0);
                if (projTransformer.isUnitDegree()) {
                    if (expansionCoordinateFormat.isExpanded()) {
                        if (swtFormatShowSerial.isChecked()) {
                            sb.append(item).append(",");
                        }
                        sb.append(global.formatLatLon(projCoodinate.y)).append(",").append(global.formatLatLon(projCoodinate.x));
                        if (swtFormatShowAlt.isChecked()) {
                            sb.append(",").append(latLng.getAlt());
                        }
                    } else {
                        sb.append(global.formatLatLon(projCoodinate.y)).append(",").append(global.formatLatLon(projCoodinate.x));
                    }
                } else {
                    if (expansionCoordinateFormat.isExpanded()) {
                        if (swtFormatShowSerial.isChecked()) {
                            sb.append(item).append(",");
                        }
                        sb.append(global.formatCoordinate(projCoodinate.x, false)).append(",").append(global.formatCoordinate(projCoodinate.y, false));
                        if (swtFormatShowAlt.isChecked()) {
                            sb.append(",").append(latLng.getAlt());
                        }
                    } else {
                        sb.append(global.formatCoordinate(projCoodinate.x, false)).append(",").append(global.formatCoordinate(projCoodinate.y, false));
                    }
                }
                // The row is built as one comma-joined string and split into fields, so a row such
                // as "3,lat,lon" becomes three cells. This relies on each formatted value having
                // no comma of its own, or it would spill into extra cells.
                csvAppender.appendLine(sb.toString().split(","));
            }
            csvAppender.endLine();
            // Flushing pushes the buffered rows into the file before shareAlert checks that the
            // file exists and shares it.
            csvAppender.flush();
            shareAlert(foCsv);
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                if (getContext() != null) {
                    Toasty.error(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Warns and stops if the export file is missing. Otherwise it registers the file with the
     * media scanner and offers it to other apps through a chooser, using a content URI from
     * GeoUtility.getFileUri and a wildcard MIME type.
     */
    private void shareAlert(final File foCsv) {
        if (getContext() == null) {
            return;
        }
        if (!foCsv.exists()) {
            Toasty.warning(getContext(), getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
            return;
        }
        global.scanMediaFile(getContext(), foCsv);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(getContext(), foCsv));
        share.setType("*/*");
        startActivity(Intent.createChooser(share, getString(R.string.export_share_msg)));
    }

    /**
     * Closes the sheet whenever it cannot show anything, for example when the view was built
     * without a context or no points were set. Otherwise it rebuilds the text so it reflects the
     * current projection and switch states.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (txtListCoordinate == null) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        if (latLngsInit == null) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        if (latLngsInit.size() <= 0) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        if (projTransformer == null) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        if (global == null) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }
        onInitCoordinates();
    }

}
