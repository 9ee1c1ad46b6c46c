// Stand-in for the Carto Mobile SDK, not the original library: a set of named assets.
package com.carto.utils;

import com.carto.core.BinaryData;
import com.carto.core.StringVector;

public abstract class AssetPackage {
    public abstract StringVector getAssetNames();

    public abstract BinaryData loadAsset(String name);
}
