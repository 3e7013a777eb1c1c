package org.nordador.orqa.automation.java.proxy.automatable.swt;

/**
 * Identifies an {@link AutomatableSwtComponent} as being an item of a larger
 * component, such as a table item, or a list item.
 */
public interface IAutomatableItem {

    /**
     * @return item
     */
    Object getItem();

    /**
     * If the item does not have a defined index, -1 should be returned.
     * 
     * @return item index
     */
    int getItemIndex();
}
