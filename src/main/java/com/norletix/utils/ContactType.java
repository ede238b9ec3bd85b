package com.norletix.utils;

/**
 * Who writes through the contact form; sent by name as "contactType".
 */
public enum ContactType {
    PRIVATE,
    MERCHANT,
    OTHER,
}
