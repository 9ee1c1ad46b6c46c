/*
 * Callback contract that receives each new heading in whole degrees.
 */
package com.vn.solnotro.vtools.Utility.Sensor.Azmuth;

public interface AzimuthUpdateDelegate
{
    void onAzimuthUpdate(int azimuth);
}
