package com.norletix.enumeration;

/**
 * Panel shown by a market screen: the map, a market's detail or the search panel.
 */
public enum MapState {
    MAP,
    DETAIL,
    SEARCH,
}
