/*
 * Lists two operation constants, CHECK_OTP and FORGOT_PASSWORD, and nothing else.
 */
package com.norletix.utils;

public enum NavDrawerCustomOperation {
    CHECK_OTP,
    FORGOT_PASSWORD,
}
