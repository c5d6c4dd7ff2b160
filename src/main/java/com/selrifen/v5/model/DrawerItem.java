/*
 * An immutable drawer entry whose six text fields are all set by the constructor. The drawer
 * adapter reads the name and image, and getters also expose the link and type.
 */
package com.selrifen.v5.model;

/**
 * One entry of the account browser's drawer menu.
 */
public class DrawerItem {
    private final String itemName;
    private final String image;
    private final String link;
    private final String type;
    private final String category;
    private final String status;

    /**
     * Stores the arguments as given, including nulls.
     */
    public DrawerItem(String itemName, String image, String link, String type, String category, String status) {
        this.itemName = itemName;
        this.image = image;
        this.link = link;
        this.type = type;
        this.category = category;
        this.status = status;
    }

    public String getItemName() {
        return itemName;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }
}
