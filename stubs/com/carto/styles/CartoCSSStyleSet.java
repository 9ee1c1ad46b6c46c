// Stand-in for the Carto Mobile SDK, not the original library: a CartoCSS style text and its assets.
package com.carto.styles;

import com.carto.utils.AssetPackage;

public class CartoCSSStyleSet {
    private final String cartoCSS;
    private final AssetPackage assetPackage;

    public CartoCSSStyleSet(String cartoCSS) {
        this(cartoCSS, null);
    }

    public CartoCSSStyleSet(String cartoCSS, AssetPackage assetPackage) {
        this.cartoCSS = cartoCSS;
        this.assetPackage = assetPackage;
    }

    public String getCartoCSS() {
        return cartoCSS;
    }

    public AssetPackage getAssetPackage() {
        return assetPackage;
    }
}
