/*
 * Checks that WmsParse reads a WMS capabilities document into WmsLayer entries: only layers that
 * carry a Name, at any depth of nesting, in document order, with the name trimmed, for both a
 * 1.1.1 document and a namespaced 1.3.0 one. A page that is not a capabilities document must make
 * the constructor throw.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WmsParseTest {

    private static List<String> names(String capabilities) throws Exception {
        List<String> names = new ArrayList<>();
        // Keeps getLayers order, so the assertions also check ordering.
        for (WmsLayer layer : new WmsParse(capabilities).getLayers()) {
            names.add(layer.getLayerName());
        }
        return names;
    }

    @Test
    public void namedLayersOfA111DocumentInOrderWithoutFetchingItsDtd() throws Exception {
        // The root layer has only a Title and must be skipped; " roads " must come back trimmed;
        // parcels:2020, nested inside parcels, follows its parent. The DOCTYPE points at a
        // loopback address, and the parse must still succeed.
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE WMT_MS_Capabilities SYSTEM \"http://127.0.0.1:9/WMS_MS_Capabilities.dtd\">\n"
                + "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Name>OGC:WMS</Name><Title>Demo</Title></Service>"
                + "<Capability><Layer><Title>Root without a name</Title>"
                + "<Layer><Name> roads </Name><Title>Roads</Title></Layer>"
                + "<Layer><Name>parcels</Name><Layer><Name>parcels:2020</Name></Layer></Layer>"
                + "</Layer></Capability></WMT_MS_Capabilities>";
        List<String> expected = new ArrayList<>();
        expected.add("roads");
        expected.add("parcels");
        expected.add("parcels:2020");
        assertEquals(expected, names(xml));
    }

    @Test
    public void layersOfA130DocumentInTheWmsNamespace() throws Exception {
        String xml = "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\"><Service><Name>WMS</Name></Service>"
                + "<Capability><Layer><Name>base</Name><Layer queryable=\"1\"><Name>rivers</Name></Layer></Layer>"
                + "</Capability></WMS_Capabilities>";
        // Both base and the nested rivers count, with rivers second.
        assertEquals(2, names(xml).size());
        assertEquals("rivers", names(xml).get(1));
    }

    @Test(expected = Exception.class)
    public void anErrorPageIsNotACapabilitiesDocument() throws Exception {
        // Any exception from the constructor passes; no layer list is expected.
        new WmsParse("<html><body>Service unavailable</body>");
    }
}
