package org.nordador.orqa.automation.java.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * An opaque handle that names a DOM node of one session across RMI. The document has a null id.
 */
public class ProxyNodeReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionName;
	private final UUID id;
	private final String nodeName;

	/**
	 * There is no equals or hashCode override, so two references to one node are unequal; the
	 * proxy's isSameNode compares them.
	 */
	public ProxyNodeReference(String sessionName, UUID id, String nodeName) {
		this.sessionName = sessionName;
		this.id = id;
		this.nodeName = nodeName;
	}

	public UUID getID() {
		return id;
	}
}
