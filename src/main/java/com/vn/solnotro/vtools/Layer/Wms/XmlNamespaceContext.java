/*
 * Namespace context that maps the xlink and xml prefixes to their standard URIs.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

class XmlNamespaceContext implements NamespaceContext {

	@Override
	public String getNamespaceURI(String prefix) {

		if (prefix == null) {
			throw new NullPointerException("Null prefix");
		} else if ("xlink".equals(prefix)) {
			return "http://www.w3.org/1999/xlink";
		} else if ("xml".equals(prefix)) {
			return "http://www.w3.org/XML/1998/namespace";
		}
		// Any other non-null prefix maps to the empty string, meaning no namespace.
		return "";
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return null;
	}
}
