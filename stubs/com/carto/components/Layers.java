// Stand-in for the Carto Mobile SDK, not the original library: the map's layers, bottom first.
package com.carto.components;

import com.carto.layers.Layer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    public synchronized int count() {
        return layers.size();
    }

    public synchronized Layer get(int index) {
        return layers.get(index);
    }

    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    public synchronized void insert(int index, Layer layer) {
        layers.add(index, layer);
    }

    public synchronized boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    public synchronized boolean removeAll(Collection<? extends Layer> toRemove) {
        return layers.removeAll(toRemove);
    }

    public synchronized void clear() {
        layers.clear();
    }

    /**
     * Returns a plain List copy here, where the Carto SDK returns a LayerVector.
     */
    public synchronized List<Layer> getAll() {
        return new ArrayList<>(layers);
    }
}
