// Stand-in for the Carto Mobile SDK, not the original library: which tiles may stand in for missing ones.
package com.carto.layers;

public enum TileSubstitutionPolicy {
    TILE_SUBSTITUTION_POLICY_ALL, TILE_SUBSTITUTION_POLICY_VISIBLE
}
