/*
 * Collects survey records of all five kinds on a background thread and passes the combined list to
 * the callback on the UI thread. A blank query loads each kind's recent records. Any other query
 * is normalized and sent, with the formatter, to each kind's search method. A progress dialog,
 * created only when a Context is given, is shown before the work and closed before the callback
 * runs.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class SurveySearchTask extends AsyncTask<Void, Void, Void> {
    private final DialogProgressView progressView;
    private final SearchCallback listener;
    private final GeoUtility formatter;

    private String query;
    /**
     * Rebuilt on every doInBackground run. Its order follows the addAll calls, so results are
     * grouped by kind rather than merged or sorted.
     */
    private ArrayList<GeoSurvey> surveys;

    public SurveySearchTask(Context mContext, String query, SearchCallback listener) {
        this.listener = listener;
        this.query = query;

        formatter = new GeoUtility();
        if (mContext != null) {
            progressView = new DialogProgressView(mContext);
            progressView.setTitleText(mContext.getString(R.string.dialog_loading));
        }
        else {
            progressView = null;
        }
    }

    @Override
    protected Void doInBackground(Void... args) {
        surveys = new ArrayList<>();

        // A query that is empty or only whitespace counts as blank. Recent lists are requested
        // with 5 each, in the order waypoint, point, polyline, polygon, tracklog.
        if (query.trim().length() == 0) {
            surveys.addAll(new ControlGeoWaypoint().geoWaypointRecentList(5));
            surveys.addAll(new ControlGeoPoint().geoPointRecentList(5));
            surveys.addAll(new ControlGeoPolyline().geoPolylineRecentList(5));
            surveys.addAll(new ControlGeoPolygon().geoPolygonRecentList(5));
            surveys.addAll(new ControlGeoTracklog().geoTracklogRecentList(5));
        }
        else {
            // Normalizes the query by stripping diacritics, removing every whitespace character
            // and lowercasing. For example, "Main Road" becomes "mainroad" before it reaches the
            // search methods.
            query = formatter.removeDiacritics(query)
                    .replaceAll("\\s","")
                    .toLowerCase()
                    .trim();

            // Search results are added in a different order from the recent lists: point,
            // polyline, polygon, waypoint, tracklog.
            surveys.addAll(new ControlGeoPoint().geoPointSearchList(query, formatter));
            surveys.addAll(new ControlGeoPolyline().geoPolylineSearchList(query, formatter));
            surveys.addAll(new ControlGeoPolygon().geoPolygonSearchList(query, formatter));
            surveys.addAll(new ControlGeoWaypoint().geoWaypointSearchList(query, formatter));
            surveys.addAll(new ControlGeoTracklog().geoTracklogSearchList(query, formatter));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressView != null) {
            progressView.dismiss();
        }
        if (listener != null) {
            // Runs on the UI thread after the dialog is closed, with the list built in
            // doInBackground.
            listener.onResultsReady(surveys);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.show();
        }
    }

    public interface SearchCallback {
        void onResultsReady(ArrayList<GeoSurvey> geoSurveys);
    }
}
