package com.norletix.listview;

/**
 * An entry of the navigation drawer; MainActivity matches it by its name.
 */
public class NavigationDrawerListViewItem {
    private String name;

    public NavigationDrawerListViewItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
