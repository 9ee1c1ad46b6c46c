/*
 * Builds a preloading vector tile layer that draws contour lines from ContourTileSourceCustom,
 * styled by a CartoCSS rule set and decoded with assets loaded from pattern.zip. The public
 * constructor assembles the source and the decoder and passes them to a private constructor, which
 * also turns preloading on.
 */
package com.vn.solnotro.vtools.Layer.Contour;

import com.carto.datasources.TileDataSource;
import com.carto.layers.VectorTileLayer;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.utils.AssetUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.carto.vectortiles.VectorTileDecoder;

public class ContourTileLayerCustom extends VectorTileLayer {

    /**
     * Lines below height 50 get width 0 and so draw nothing. Heights from 50 up are colored in
     * bands that darken as height rises, and every line whose nth_line is 5 or 10 is widened to
     * 1.8 and labelled. For example, a line at height 450 with nth_line 5 is drawn in #feb24c at
     * width 1.8 and labelled 450 m.
     */
    private static final String contourStyle = "#contour {" +
            "  line-width: 1;" +
            "  [height < 50] {" +
            " line-width: 0;" +
            " }" +
            "  [height >= 50][height < 200] {" +
            " line-color: #ffeda0;" +
            " }" +
            "  [height >= 200][height < 400] {" +
            " line-color: #fed976;" +
            " }" +
            "  [height >= 400][height < 600] {" +
            " line-color: #feb24c;" +
            " }" +
            "  [height >= 600][height < 800] {" +
            " line-color: #fd8d3c;" +
            " }" +
            "  [height >= 800][height < 900] {" +
            " line-color: #fc4e2a;" +
            " }" +
            "  [height >= 900][height < 1000] {" +
            " line-color: #e31a1c;" +
            " }" +
            "  [height >= 1000] {" +
            " line-color: #bd0026;" +
            " }" +
            "  [nth_line=5][height >= 50]," +
            " [nth_line=10][height >= 50] {" +
            "        line-width: 1.8;" +
            "       text-name: [height]+' m';" +
            "       text-face-name: 'Roboto Italic';" +
            "       text-fill: #036;" +
            "       text-size: 13.3;" +
            "       text-halo-fill: fadeout(white, 25%);" +
            "       text-halo-radius: 2.3;" +
            "       text-placement: line;" +
            " }" +
            "}";

    public ContourTileLayerCustom() {
        this(new ContourTileSourceCustom(), new MBVectorTileDecoder(new CartoCSSStyleSet(contourStyle), new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip"))));
    }

    private ContourTileLayerCustom(final TileDataSource elementTileDataSource, final VectorTileDecoder elementVectorTileDecoder) {
        super(elementTileDataSource, elementVectorTileDecoder);
        setPreloading(true);
    }
}
