// Stand-in for the Carto Mobile SDK, not the original library: builds Mapbox vector tiles from layers of features.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.vectortiles.VectorTileCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoJSONVectorTileDataSource extends TileDataSource {
    private final List<String> layerNames = new ArrayList<>();
    private final List<List<Feature>> layers = new ArrayList<>();

    public GeoJSONVectorTileDataSource(int minZoom, int maxZoom) {
        super(minZoom, maxZoom);
    }

    public synchronized int createLayer(String name) {
        layerNames.add(name);
        layers.add(new ArrayList<>());
        return layers.size() - 1;
    }

    /** Replaces the layer's features; their geometries are taken from the given projection. */
    public void setLayerFeatureCollection(int layerIndex, Projection projection, FeatureCollection collection) {
        GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
        writer.setSourceProjection(projection);
        writer.setZ(true);
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        reader.setTargetProjection(getProjection());
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < collection.getFeatureCount(); i++) {
            Feature f = collection.getFeature(i);
            features.add(projection instanceof EPSG3857 || f.getGeometry() == null ? f
                    : new Feature(reader.readGeometry(writer.writeGeometry(f.getGeometry())), f.getProperties()));
        }
        synchronized (this) {
            layers.set(layerIndex, features);
        }
    }

    /**
     * This stub's loadTile returns the encoded tile as a byte array, unlike the SDK, whose
     * loadTile returns a TileData object.
     */
    @Override
    public synchronized byte[] loadTile(MapTile tile) {
        MapBounds world = getProjection().getBounds();
        double size = world.getDelta().getX() / (1 << tile.getZoom()), buffer = size / 16;
        double minX = world.getMin().getX() + tile.getX() * size, maxY = world.getMax().getY() - tile.getY() * size;
        MapBounds bounds = new MapBounds(new MapPos(minX - buffer, maxY - size - buffer), new MapPos(minX + size + buffer, maxY + buffer));
        Map<String, List<Feature>> content = new LinkedHashMap<>();
        for (int i = 0; i < layers.size(); i++) {
            List<Feature> inTile = content.computeIfAbsent(layerNames.get(i), name -> new ArrayList<>());
            for (Feature f : layers.get(i)) if (f.getGeometry() != null && f.getGeometry().getBounds().intersects(bounds)) inTile.add(f);
        }
        return VectorTileCodec.encode(content, tile);
    }
}
