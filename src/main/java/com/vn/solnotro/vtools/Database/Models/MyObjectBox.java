/*
 * Builds the ObjectBox schema for six geo entities and a store builder that uses it. getModel
 * feeds each entity's name, ids, property names, type codes and flags into one ModelBuilder and
 * serialises the result to bytes. builder wraps those bytes in a BoxStoreBuilder and registers the
 * matching EntityInfo singleton for each entity. The entity and property ids here have to agree
 * with the ids held in the *_ classes such as GeoWaypoint_.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Each buildEntity method opens one entity, sets its id/uid pair and last property id, adds
     * every property with its name, type code and id/uid, and closes it with entityDone before the
     * next entity is opened.
     */
    private static void buildEntityGeoForm(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoForm");
        // GeoForm is entity 5 with property ids 1–5; lastPropertyId names 5, the highest id used,
        // with the same uid that formUpdated carries.
        entityBuilder.id(5, 410939781334804323L).lastPropertyId(5, 8135125088966490691L);
        entityBuilder.flags(1);
        // Type codes line up with the Java types in GeoWaypoint_: the long gid uses 6, the Date
        // uses 10, the Strings use 9 and the boolean uses 1, so formId is a long and formCreated a
        // date.
        entityBuilder.property("formId", 6).id(1, 6246182863105864973L).flags(1);
        entityBuilder.property("formName", 9).id(2, 6113606901174066234L);
        entityBuilder.property("formData", 9).id(3, 6143042465670296767L);
        entityBuilder.property("formCreated", 10).id(4, 4173766537214519244L);
        entityBuilder.property("formUpdated", 10).id(5, 8135125088966490691L);
        entityBuilder.entityDone();
    }

    private static void buildEntityGeoPoint(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoPoint");
        // Property ids need not be contiguous or follow declaration order: GeoPoint uses 1 and
        // 8–14, and lastPropertyId is 14 with the uid of field_photo, the property that holds id
        // 14.
        entityBuilder.id(1, 2999566438636698883L).lastPropertyId(14, 4014720845728519610L);
        entityBuilder.flags(1);
        entityBuilder.property("gid", 6).id(1, 5150081794469831602L).flags(1);
        entityBuilder.property("created_date", 10).id(12, 9177167946932167226L);
        entityBuilder.property("updated_date", 10).id(13, 5155475177407698423L);
        entityBuilder.property("field_photo", 9).id(14, 4014720845728519610L);
        entityBuilder.property("point_name", 9).id(8, 7188107715377151270L);
        entityBuilder.property("point_data", 9).id(9, 254251250058714932L);
        entityBuilder.property("point_form", 9).id(11, 4831786636494970333L);
        entityBuilder.property("visible", 1).id(10, 9133087388960100294L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityGeoPolygon(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoPolygon");
        // GeoPolygon and GeoPolyline share one layout: gid 1, name 3, data 4, visible 5, form 6,
        // dates 7 and 8, and field_photo 9, each property with its own uid.
        entityBuilder.id(4, 4330799840802168651L).lastPropertyId(9, 5266106540137538866L);
        entityBuilder.flags(1);
        entityBuilder.property("gid", 6).id(1, 8158987464094371601L).flags(1);
        entityBuilder.property("created_date", 10).id(7, 6687087939389404041L);
        entityBuilder.property("updated_date", 10).id(8, 2431643506870392933L);
        entityBuilder.property("field_photo", 9).id(9, 5266106540137538866L);
        entityBuilder.property("polygon_name", 9).id(3, 5278613695770707751L);
        entityBuilder.property("polygon_data", 9).id(4, 2101395007090208594L);
        entityBuilder.property("polygon_form", 9).id(6, 7200267948090159305L);
        entityBuilder.property("visible", 1).id(5, 8563086828245534009L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityGeoPolyline(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoPolyline");
        entityBuilder.id(3, 3170488161541251690L).lastPropertyId(9, 1462964891591975128L);
        entityBuilder.flags(1);
        entityBuilder.property("gid", 6).id(1, 8831311906633611595L).flags(1);
        entityBuilder.property("created_date", 10).id(7, 8867751438087833334L);
        entityBuilder.property("updated_date", 10).id(8, 4733829831629068055L);
        entityBuilder.property("field_photo", 9).id(9, 1462964891591975128L);
        entityBuilder.property("polyline_name", 9).id(3, 5184353380172600647L);
        entityBuilder.property("polyline_data", 9).id(4, 3241338280364395793L);
        entityBuilder.property("polyline_form", 9).id(6, 1010705138115869498L);
        entityBuilder.property("visible", 1).id(5, 6422718698102470703L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityGeoTracklog(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoTracklog");
        // GeoTracklog is entity 2; its property ids run 1–5 and then 7 for visible, so
        // lastPropertyId is 7 with the uid of visible.
        entityBuilder.id(2, 2325055705418720458L).lastPropertyId(7, 8018732938804460369L);
        entityBuilder.flags(1);
        entityBuilder.property("gid", 6).id(1, 8106940486675844539L).flags(1);
        entityBuilder.property("start_time", 10).id(2, 1452988526722114418L);
        entityBuilder.property("end_time", 10).id(3, 6002340012425973368L);
        entityBuilder.property("track_name", 9).id(4, 3856250452402667476L);
        entityBuilder.property("track_data", 9).id(5, 2087833059448985423L);
        entityBuilder.property("visible", 1).id(7, 8018732938804460369L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityGeoWaypoint(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GeoWaypoint");
        // Entity id 6 and property ids 1–6 are the same numbers GeoWaypoint_ returns from
        // getEntityId and passes to its Property constructors.
        entityBuilder.id(6, 7202140551855176459L).lastPropertyId(6, 6211043998318839617L);
        entityBuilder.flags(1);
        entityBuilder.property("gid", 6).id(1, 5581454208963281695L).flags(1);
        entityBuilder.property("created_time", 10).id(2, 8724166234127675994L);
        entityBuilder.property("waypoint_name", 9).id(3, 5322788329098564296L);
        entityBuilder.property("waypoint_data", 9).id(4, 6649300724778312643L);
        entityBuilder.property("waypoint_attribute", 9).id(5, 7039464018785865336L);
        entityBuilder.property("visible", 1).id(6, 6211043998318839617L).flags(4);
        entityBuilder.entityDone();
    }

    /**
     * Returns a BoxStoreBuilder that has not been built into a store yet. Each entity named in the
     * model bytes is paired here with its EntityInfo singleton, which supplies the cursor factory
     * and id getter the store uses for that entity.
     */
    public static BoxStoreBuilder builder() {
       BoxStoreBuilder builder = new BoxStoreBuilder(MyObjectBox.getModel());
        builder.entity(GeoPolygon_.__INSTANCE);
        builder.entity(GeoPolyline_.__INSTANCE);
        builder.entity(GeoPoint_.__INSTANCE);
        builder.entity(GeoForm_.__INSTANCE);
        builder.entity(GeoWaypoint_.__INSTANCE);
        builder.entity(GeoTracklog_.__INSTANCE);
        return builder;
    }

    /**
     * Sets the model-wide last entity, index and relation ids first, then adds each entity and
     * serialises the whole model to bytes; none of the buildEntity methods add a relation.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(7, 523263672211971777L);
        modelBuilder.lastIndexId(1, 1052809272134867898L);
        modelBuilder.lastRelationId(0, 0L);
        // Entities are added in the same order that builder registers their EntityInfo singletons,
        // so the two lists can be checked against each other line by line.
        buildEntityGeoPolygon(modelBuilder);
        buildEntityGeoPolyline(modelBuilder);
        buildEntityGeoPoint(modelBuilder);
        buildEntityGeoForm(modelBuilder);
        buildEntityGeoWaypoint(modelBuilder);
        buildEntityGeoTracklog(modelBuilder);
        return modelBuilder.build();
    }
}
