/*
 * Resolves XPath namespace prefixes from a prefix-to-URI map given at construction. Prefix lookup
 * matches the key exactly, while reverse lookup from a URI ignores case.
 */
package org.nordador.orqa.xpath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class XPathNamespaceContext implements NamespaceContext {
	private final Map<String,String> mappings;
	
	public XPathNamespaceContext(Map<String,String> mappings) {
		this.mappings = mappings;
	}
	public String getNamespaceURI(String prefix) {
		// Returns null for an unmapped prefix.
		return mappings.get(prefix);
	}

	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String,String> mapping : mappings.entrySet()) {
			// When several prefixes share a URI, the first one in the map's iteration order is
			// returned.
			if (mapping.getValue().equalsIgnoreCase(namespaceURI))
				return mapping.getKey();
		}
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> result = new ArrayList<String>();
		// Collects every prefix whose URI matches, ignoring case.
		for (Map.Entry<String,String> mapping : mappings.entrySet()) {
			if (mapping.getValue().equalsIgnoreCase(namespaceURI))
				result.add(mapping.getKey());
		}
		return result.iterator();
	}
}
