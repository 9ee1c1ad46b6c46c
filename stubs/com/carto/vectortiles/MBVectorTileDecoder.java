// Stand-in for the Carto Mobile SDK, not the original library: decodes Mapbox vector tiles; keeps the CartoCSS
// style set it is given (nothing is drawn).
package com.carto.vectortiles;

import com.carto.core.MapTile;
import com.carto.geometry.VectorTileFeature;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.utils.AssetPackage;

import java.io.IOException;
import java.util.List;

public class MBVectorTileDecoder extends VectorTileDecoder {
    private final CartoCSSStyleSet styleSet;

    public MBVectorTileDecoder(CartoCSSStyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public MBVectorTileDecoder(CartoCSSStyleSet styleSet, AssetPackage assetPackage) {
        this(new CartoCSSStyleSet(styleSet.getCartoCSS(), assetPackage));
    }

    public CartoCSSStyleSet getStyleSet() {
        return styleSet;
    }

    @Override
    public List<VectorTileFeature> decodeFeatures(byte[] tileData, MapTile tile) throws IOException {
        return VectorTileCodec.decode(tileData, tile);
    }
}
