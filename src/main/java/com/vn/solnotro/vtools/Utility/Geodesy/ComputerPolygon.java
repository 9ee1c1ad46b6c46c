/*
 * Computes the geodesic area and perimeter of a closed ring of LatLng points on the WGS84
 * ellipsoid through GeographicLib's PolygonArea. The constructor adds each point in list order,
 * and the first getter call runs Compute once and caches the result that both getters share.
 */
package com.vn.solnotro.vtools.Utility.Geodesy;

import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.ArrayList;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

public class ComputerPolygon extends PolygonArea {

    /**
     * Set on the first getter call and never cleared, so points added later through the inherited
     * AddPoint do not change either value.
     */
    private PolygonResult polygonResult;

    public ComputerPolygon(ArrayList<LatLng> listPoint){
        super(Geodesic.WGS84, false);
        setListPoint(listPoint);
    }

    private void setListPoint(ArrayList<LatLng> listPoint){

        if(listPoint != null)
            for (LatLng point: listPoint){
                AddPoint(point.getLat(), point.getLng());
            }
    }

    public double getArea(){
        try{
            if(this.polygonResult == null)
                this.polygonResult = Compute();

            // Compute returns a signed area whose sign follows the ring's direction, so abs gives
            // clockwise and counter-clockwise input the same square metres.
            return Math.abs(this.polygonResult.area);
        }
        catch (Exception e){
            // Any exception from Compute becomes -1, so callers must treat -1 as failure.
            return -1;
        }
    }

    public double getPerimeter(){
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
