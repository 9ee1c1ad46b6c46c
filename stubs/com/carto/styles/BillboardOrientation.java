// Stand-in for the Carto Mobile SDK, not the original library: which way billboards face.
package com.carto.styles;

public enum BillboardOrientation {
    BILLBOARD_ORIENTATION_FACE_CAMERA, BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND, BILLBOARD_ORIENTATION_GROUND
}
