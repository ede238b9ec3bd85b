package com.norletix.listview;

/**
 * A row of the favourites list: market id, name and marker icon.
 */
public class FavouriteListViewItem {
    private Integer id;
    private String name;
    private int icon;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
