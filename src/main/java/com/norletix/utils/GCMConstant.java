package com.norletix.utils;

public class GCMConstant {

    /**
     * Values of the "MESSAGE_TYPE" extra of a push message.
     */
    public enum GCMEnum {
        TYPE_UPDATE_PASSWORD,
        TYPE_DELETE_USER,
    }
}
