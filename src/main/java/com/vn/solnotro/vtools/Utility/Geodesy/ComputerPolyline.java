/*
 * Measures the geodesic length in metres of an open path on the WGS84 ellipsoid. The true flag
 * makes PolygonArea treat the points as a polyline, so no closing edge is added. Points come from
 * a list or from a start and end pair, and the result is computed once and cached.
 */
package com.vn.solnotro.vtools.Utility.Geodesy;

import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.ArrayList;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

public class ComputerPolyline extends PolygonArea {

    private PolygonResult polygonResult;

    public ComputerPolyline(ArrayList<LatLng> listPoint){
        super(Geodesic.WGS84, true);
        setListPoint(listPoint);
    }

    public ComputerPolyline(LatLng startPoint, LatLng endPoint){
        super(Geodesic.WGS84, true);
        // A null start or end point throws here, because its coordinates are read directly.
        AddPoint(startPoint.getLat(), startPoint.getLng());
        AddPoint(endPoint.getLat(), endPoint.getLng());
    }

    private void setListPoint(ArrayList<LatLng> listPoint){

        if(listPoint != null)
            for (LatLng point: listPoint){
                AddPoint(point.getLat(), point.getLng());
            }
    }

    public double getLength(){
        try{
            if(this.polygonResult == null)
                this.polygonResult = Compute();

            return Math.abs(this.polygonResult.perimeter);
        }
        catch (Exception e){
            return -1;
        }
    }

}
