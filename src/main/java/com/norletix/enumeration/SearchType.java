package com.norletix.enumeration;

/**
 * Search section opened in the map's filter popup.
 */
public enum SearchType {
    ADDRESS,
    DAY,
}
