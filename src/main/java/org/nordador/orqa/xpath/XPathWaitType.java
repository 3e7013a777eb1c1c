/*
 * Lists the kinds of conditions an XPath wait can check, each shown to users by its label.
 */
package org.nordador.orqa.xpath;

public enum XPathWaitType {
	EXIST("Exist"), NOT_EXIST("Not Exist"), EQUAL("Equal"), NOT_EQUAL("Not Equal"), CONTAINS("Contain"), STARTS_WITH(
			"Start With"), ENDS_WITH("End With");

	private final String label;

	XPathWaitType(String label) {
		this.label = label;
	}

	/**
	 * Gives the display label, e.g. "Not Exist", instead of the constant name.
	 */
	@Override
	public String toString() {
		return this.label;
	}

}
