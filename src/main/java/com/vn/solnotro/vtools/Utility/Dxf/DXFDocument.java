/*
 * Collects entities in order and writes the whole text again on each toDXFString call. The output
 * is a HEADER section with the version, a TABLES section with a CONTINUOUS line type and one
 * layer, then the ENTITIES section and EOF. Every line pair comes from DXFEntity.group: the group
 * code on one line and its value on the next.
 */
package com.vn.solnotro.vtools.Utility.Dxf;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing written as ASCII DXF: a header naming the version, a layer table with one layer
 * named by the title, and the entities on that layer.
 */
public class DXFDocument {
    private final String title;
    /**
     * Entities are written in the order they were added.
     */
    private final List<DXFEntity> entities = new ArrayList<>();

    public DXFDocument(String title) {
        this.title = title;
    }

    public void addEntity(DXFEntity entity) {
        entities.add(entity);
    }

    public String toDXFString() {
        StringBuilder out = new StringBuilder();
        section(out, "HEADER");
        DXFEntity.group(out, 9, "$ACADVER");
        DXFEntity.group(out, 1, "AC1009");
        DXFEntity.group(out, 0, "ENDSEC");

        section(out, "TABLES");
        table(out, "LTYPE");
        DXFEntity.group(out, 0, "LTYPE");
        DXFEntity.group(out, 2, "CONTINUOUS");
        DXFEntity.group(out, 70, "0");
        DXFEntity.group(out, 3, "Solid line");
        DXFEntity.group(out, 72, "65");
        DXFEntity.group(out, 73, "0");
        DXFEntity.group(out, 40, "0.0");
        DXFEntity.group(out, 0, "ENDTAB");
        table(out, "LAYER");
        DXFEntity.group(out, 0, "LAYER");
        // The title is the layer name; every entity below is written on this layer.
        DXFEntity.group(out, 2, title);
        DXFEntity.group(out, 70, "0");
        DXFEntity.group(out, 62, "7");
        DXFEntity.group(out, 6, "CONTINUOUS");
        DXFEntity.group(out, 0, "ENDTAB");
        DXFEntity.group(out, 0, "ENDSEC");

        section(out, "ENTITIES");
        for (DXFEntity entity : entities) {
            // Each entity writes its own groups, starting with type, layer and colour.
            entity.write(out, title);
        }
        DXFEntity.group(out, 0, "ENDSEC");
        DXFEntity.group(out, 0, "EOF");
        return out.toString();
    }

    private static void section(StringBuilder out, String name) {
        DXFEntity.group(out, 0, "SECTION");
        DXFEntity.group(out, 2, name);
    }

    private static void table(StringBuilder out, String name) {
        DXFEntity.group(out, 0, "TABLE");
        DXFEntity.group(out, 2, name);
        // Group 70 of a table header is its maximum entry count; each table here has one entry.
        DXFEntity.group(out, 70, "1");
    }
}
