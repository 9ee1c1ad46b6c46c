// Stand-in for the Carto Mobile SDK, not the original library: how the map surface is projected.
package com.carto.components;

public enum RenderProjectionMode {
    RENDER_PROJECTION_MODE_PLANAR, RENDER_PROJECTION_MODE_SPHERICAL
}
