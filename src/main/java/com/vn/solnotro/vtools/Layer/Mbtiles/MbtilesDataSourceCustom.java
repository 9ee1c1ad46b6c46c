/*
 * An MBTiles tile source that reports its data extent widened by 5,000 map units on every side for
 * zoom-to-extent, while keeping the raw extent, the file name and an optional field order. The
 * constructor opens the same file a second time to read the raw extent. If that read fails or
 * gives null, the buffered extent stays null and getDataExtent falls back to the parent's extent.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.datasources.MBTilesTileDataSource;

import java.io.File;
import java.io.IOException;

public class MbtilesDataSourceCustom extends MBTilesTileDataSource {
    private String fileName, fieldOrder;
    /** Để xử lý data bounds lỗi */
    private MapBounds orgExtentBounds;
    /** Tạo buffer 5.000m bounds + org bounds. Mục đích cho thông tin zoom to extent */
    private MapBounds bufferExtentBounds;

    MbtilesDataSourceCustom(String databasePath) throws IOException {
        super(databasePath);
        /** fileName */
        fileName = new File(databasePath).getName();

        orgExtentBounds = null;
        bufferExtentBounds = null;

        // Any exception here is only printed, which leaves both bounds null so both getters fall
        // back to the parent extent.
        try {
            MBTilesTileDataSource mbtilesDataSource = new MBTilesTileDataSource(databasePath);
            /* Tạo buffer 5.000m bounds + org bounds */
            orgExtentBounds = mbtilesDataSource.getDataExtent();
            if(orgExtentBounds!=null){
                MapPos maxPos = orgExtentBounds.getMax();
                MapPos minPos = orgExtentBounds.getMin();
                double bufferM = 5*1000;

                // Example: raw min (100000, 200000) and max (110000, 210000) become min (95000,
                // 195000) and max (115000, 215000).
                maxPos = new MapPos(maxPos.getX() + bufferM, maxPos.getY() + bufferM);
                minPos = new MapPos(minPos.getX() - bufferM, minPos.getY() - bufferM);

                bufferExtentBounds = new MapBounds(minPos, maxPos);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public MapBounds getDataExtent() {
        if(bufferExtentBounds!=null) return bufferExtentBounds;
        else return super.getDataExtent();
    }

    public String getFieldOrder() {
        return fieldOrder;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The buffered bounds are set only when the raw bounds are, so this fallback always returns
     * the parent's own extent.
     */
    MapBounds getOrgExtentBounds(){
        if(orgExtentBounds!=null) return orgExtentBounds;
        else return getDataExtent();
    }

    /**
     * Blank or whitespace-only strings are ignored and the previous value is kept; a null argument
     * throws NullPointerException at trim.
     */
    void setFieldOrder(String fieldOrder) {
        /** fieldOrder */
        if(fieldOrder.trim().length()>0) this.fieldOrder = fieldOrder;
    }
}
