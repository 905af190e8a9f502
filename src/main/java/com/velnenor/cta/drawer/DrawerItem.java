/*
 * Holds a drawer row's title and type; the type constants also match each row's index in the list
 * DrawerHelper builds.
 */
package com.velnenor.cta.drawer;

/**
 * Data holder class for Drawer Items
 */
public class DrawerItem {

    public static final int ITEM_SHOW_BY_APPLICATION = 1;

    public static final int ITEM_SHOW_BY_ACCESS = 2;

    public static final int ITEM_SEARCH = 0;

    String title;

    int type;

    public DrawerItem(String title, int type) {
        this.title = title;
        this.type = type;
    }
}
