/*
 * Part of the xactus stand-in (stubs/xactus): the served processor's ResultSequence with the same
 * members, redeclared as Iterable<Item> so that it can be iterated with a for-each loop. The shade
 * relocation renames it to info.fingo.xactus.api.ResultSequence together with the processor.
 */
package org.eclipse.wst.xml.xpath2.api;

import java.util.Iterator;

import org.eclipse.wst.xml.xpath2.api.typesystem.ItemType;

public interface ResultSequence extends Iterable<Item> {

	int size();

	Object value(int index);

	Item item(int index);

	Object firstValue();

	ItemType itemType(int index);

	boolean empty();

	Iterator<Item> iterator();

	Item first();

	ItemType sequenceType();
}
