/*
 * Shows survey features as RecyclerView rows, each with a type icon, a display name and an id
 * prefixed by "#", on alternating background colors. The constructor builds the icons and per-type
 * controllers once, onCreateViewHolder inflates a row, and bindItem fills it from the object at
 * that position. Tapping a row or its zoom icon calls onZoomToItem. That method makes a hidden
 * object visible, saves it through its controller and sets a static AppPreferences flag for its
 * type, then passes the object's geometry to the SearchAdapterListener. Taps do nothing until a
 * listener is set.
 */
package com.vn.solnotro.vtools.Database.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.geometry.Geometry;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolderCustom> {
    private final Context context;

    private final GeoUtility global;
    /**
     * Kept by reference; getItemCount and onBindViewHolder read it directly, so the caller's later
     * edits to this list show up once the adapter is notified.
     */
    private final ArrayList<GeoSurvey> geoSurveys;

    /**
     * Used only in onZoomToItem, to save an object whose visibility was just switched on.
     */
    private final ControlGeoPoint controlGeoPoint;
    private final ControlGeoPolyline controlGeoPolyline;
    private final ControlGeoPolygon controlGeoPolygon;
    private final ControlGeoWaypoint controlGeoWaypoint;
    private final ControlGeoTracklog controlGeoTracklog;

    /**
     * Created once here and shared by every row, so binding a row never builds a drawable.
     */
    private final IconicsDrawable icPoints;
    private final IconicsDrawable icPolylines;
    private final IconicsDrawable icPolygons;
    private final IconicsDrawable icTracklogs;
    private final IconicsDrawable icWaypoints;
    private final IconicsDrawable icZoom;

    /**
     * Stays null until setSearchAdapterListener is called. The click handlers read it at tap time,
     * so a listener set after binding still receives taps.
     */
    private SearchAdapterListener searchAdapterListener;

    public SearchAdapter(Context context, ArrayList<GeoSurvey> geoSurveys) {
        this.context = context;
        this.geoSurveys = geoSurveys;

        this.global = new GeoUtility();
        this.controlGeoPoint = new ControlGeoPoint();
        this.controlGeoPolyline = new ControlGeoPolyline();
        this.controlGeoPolygon = new ControlGeoPolygon();
        this.controlGeoWaypoint = new ControlGeoWaypoint();
        this.controlGeoTracklog = new ControlGeoTracklog();

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
        this.icPoints = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker);
        this.icPolylines = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line_variant);
        this.icPolygons = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pentagon_outline);
        this.icTracklogs = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_run_fast);
        this.icWaypoints = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_flag_variant);
        // The zoom icon is green, while every type icon above is blue.
        this.icZoom = icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
    }

    public void setSearchAdapterListener(SearchAdapterListener searchAdapterListener) {
        this.searchAdapterListener = searchAdapterListener;
    }

    @Override
    public int getItemCount() {
        return geoSurveys.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        // The position is passed along so bindItem can choose the alternating background.
        holder.bindItem(position, geoSurveys.get(position));
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
        return new ViewHolderCustom(v);
    }

    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatTextView txtObjectName;
        final AppCompatTextView txtObjectGid;
        final AppCompatImageView imgObjectIcon;
        final AppCompatImageView imgObjectZoom;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            // Runs once per created view rather than on every bind, so the font is already set
            // when rows are recycled.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);

            txtObjectName = itemView.findViewById(R.id.txtObjectName);
            txtObjectGid = itemView.findViewById(R.id.txtObjectGid);
            imgObjectIcon = itemView.findViewById(R.id.imgObjectIcon);
            imgObjectZoom = itemView.findViewById(R.id.imgObjectZoom);
            // Every row shows the same zoom drawable, so it is set here rather than in bindItem.
            imgObjectZoom.setImageDrawable(icZoom);
        }

        /**
         * Fills the row's text and type icon and wires both click targets to the given object.
         */
        void bindItem(int position, GeoSurvey geoSurvey) {
            String name = "...";
            String gid = "#";

            // The checks run in this order and the first match wins. An object matching none of
            // them keeps the name "..." and the id "#".
            if (geoSurvey instanceof GeoTracklog) {
                name = ((GeoTracklog) geoSurvey).getTrackNameFormat();
                // The id is concatenated onto "#", so a gid of 42 shows as "#42".
                gid += ((GeoTracklog) geoSurvey).getGid();
                imgObjectIcon.setImageDrawable(icTracklogs);
            } else if (geoSurvey instanceof GeoWaypoint) {
                name = ((GeoWaypoint) geoSurvey).getWaypointNameFormat();
                gid += ((GeoWaypoint) geoSurvey).getGid();
                imgObjectIcon.setImageDrawable(icWaypoints);
            } else if (geoSurvey instanceof GeoPoint) {
                name = ((GeoPoint) geoSurvey).getPointNameFormat();
                gid += ((GeoPoint) geoSurvey).getGid();
                imgObjectIcon.setImageDrawable(icPoints);
            } else if (geoSurvey instanceof GeoPolyline) {
                name = ((GeoPolyline) geoSurvey).getPolylineNameFormat();
                gid += ((GeoPolyline) geoSurvey).getGid();
                imgObjectIcon.setImageDrawable(icPolylines);
            } else if (geoSurvey instanceof GeoPolygon) {
                name = ((GeoPolygon) geoSurvey).getPolygonNameFormat();
                gid += ((GeoPolygon) geoSurvey).getGid();
                imgObjectIcon.setImageDrawable(icPolygons);
            }

            txtObjectName.setText(name);
            txtObjectGid.setText(gid);

            // The listeners are replaced on every bind and capture the current object, so a
            // recycled row zooms to the item it now shows, not to an earlier one.
            imgObjectZoom.setOnClickListener(v -> {
                if (null == searchAdapterListener)
                    return;
                onZoomToItem(geoSurvey);
            });

            itemView.setOnClickListener(v -> {
                if (null == searchAdapterListener)
                    return;
                onZoomToItem(geoSurvey);
            });

            // Even positions get item_1 and odd positions get item_2: rows 0, 2 and 4 use item_1,
            // while rows 1 and 3 use item_2.
            if (position % 2 == 0) itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_1));
            else itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_2));
        }
    }

    /**
     * Called only from the click handlers after they check that searchAdapterListener is not null,
     * so the listener calls below assume it is set.
     */
    private void onZoomToItem(GeoSurvey geoSurvey) {
        if (geoSurvey instanceof GeoTracklog) {
            GeoTracklog geoTracklog = (GeoTracklog) geoSurvey;
            // Only a hidden object is changed and saved. An object that is already visible skips
            // the save and the flag, and goes straight to the listener call.
            if (!geoTracklog.isVisible() && null != controlGeoTracklog) {
                geoTracklog.setVisible(true);
                controlGeoTracklog.save(geoTracklog);
                // Each type sets its own static flag: tracklogs set flagDataChanged, waypoints
                // reloadWaypoint, points flagP, polylines reloadPolyline and polygons dataChanged.
                // Nothing here resets them.
                AppPreferences.flagDataChanged = true;
            }
            // The geometry is passed on whether or not the visibility changed, so a visible object
            // is still handed over on every tap.
            searchAdapterListener.onSearchItemGeometry(geoTracklog.toGeometryData());
        } else if (geoSurvey instanceof GeoWaypoint) {
            GeoWaypoint geoWaypoint = (GeoWaypoint) geoSurvey;
            if (!geoWaypoint.isVisible() && null != controlGeoWaypoint) {
                geoWaypoint.setVisible(true);
                controlGeoWaypoint.save(geoWaypoint);
                AppPreferences.reloadWaypoint = true;
            }
            searchAdapterListener.onSearchItemGeometry(geoWaypoint.toGeometryData());
        } else if (geoSurvey instanceof GeoPoint) {
            GeoPoint geoPoint = (GeoPoint) geoSurvey;
            if (!geoPoint.isVisible() && null != controlGeoPoint) {
                geoPoint.setVisible(true);
                controlGeoPoint.save(geoPoint);
                AppPreferences.flagP = true;
            }
            searchAdapterListener.onSearchItemGeometry(geoPoint.toGeometryData());
        } else if (geoSurvey instanceof GeoPolyline) {
            GeoPolyline geoPolyline = (GeoPolyline) geoSurvey;
            if (!geoPolyline.isVisible() && null != controlGeoPolyline) {
                geoPolyline.setVisible(true);
                controlGeoPolyline.save(geoPolyline);
                AppPreferences.reloadPolyline = true;
            }
            searchAdapterListener.onSearchItemGeometry(geoPolyline.toGeometryData());
        } else if (geoSurvey instanceof GeoPolygon) {
            GeoPolygon geoPolygon = (GeoPolygon) geoSurvey;
            if (!geoPolygon.isVisible() && null != controlGeoPolygon) {
                geoPolygon.setVisible(true);
                controlGeoPolygon.save(geoPolygon);
                AppPreferences.dataChanged = true;
            }
            searchAdapterListener.onSearchItemGeometry(geoPolygon.toGeometryData());
        }
    }

    /**
     * Implemented by the screen hosting the list. It receives the geometry of the object the user
     * tapped.
     */
    public interface SearchAdapterListener {
        void onSearchItemGeometry(Geometry geometry);
    }
}
