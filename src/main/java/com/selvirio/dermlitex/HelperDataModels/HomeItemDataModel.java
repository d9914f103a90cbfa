package com.selvirio.dermlitex.HelperDataModels;

/**
 * One row of a home list: label, count and whether it is shown.
 */
public class HomeItemDataModel {

    String itemName;
    int count;
    boolean itemToShow;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemToShow(boolean itemToShow) {
        this.itemToShow = itemToShow;
    }
}
