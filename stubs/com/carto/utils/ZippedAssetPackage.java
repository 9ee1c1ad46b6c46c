// Stand-in for the Carto Mobile SDK, not the original library: the assets held in a zip file.
package com.carto.utils;

import com.carto.core.BinaryData;
import com.carto.core.StringVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZippedAssetPackage extends AssetPackage {
    private final Map<String, byte[]> assets = new LinkedHashMap<>();

    public ZippedAssetPackage(BinaryData zipData) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipData.getData()))) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                assets.put(e.getName(), out.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public StringVector getAssetNames() {
        StringVector names = new StringVector();
        names.addAll(assets.keySet());
        return names;
    }

    @Override
    public BinaryData loadAsset(String name) {
        byte[] data = assets.get(name);
        return data == null ? null : new BinaryData(data);
    }
}
