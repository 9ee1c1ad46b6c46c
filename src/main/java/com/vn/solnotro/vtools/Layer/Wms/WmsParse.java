package com.vn.solnotro.vtools.Layer.Wms;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Parses a WMS GetCapabilities document (1.1.1 or 1.3.0). Only layers with a Name can be
 * requested, so only those are listed, in document order, nested layers included.
 */
public class WmsParse {

    private final List<WmsLayer> layers = new ArrayList<>();

    public WmsParse(String capabilities) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // 1.1.1 documents name a DTD on the OGC server; it is not fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        org.w3c.dom.Document document = builder.parse(new InputSource(new StringReader(capabilities)));

        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new XmlNamespaceContext());
        NodeList names = (NodeList) xPath.evaluate("//Capability//Layer/Name", document, XPathConstants.NODESET);
        for (int i = 0; i < names.getLength(); i++) {
            String name = ((Element) names.item(i)).getTextContent().trim();
            if (name.length() > 0) {
                layers.add(new WmsLayer(name));
            }
        }
    }

    public List<WmsLayer> getLayers() {
        return layers;
    }
}
