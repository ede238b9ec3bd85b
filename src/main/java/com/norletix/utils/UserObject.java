/*
 * Holds the logged-in user's profile in boxed fields with getters only. It is filled by the
 * constructor or by factory, which reads back the PROFILE_ keys that
 * AppUtilities.saveUserPreferences writes. The two key lists must match, because factory reads
 * exactly the keys that method writes.
 */
package com.norletix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user, as the web service returns it and as the preferences keep it.
 */
public class UserObject {
    /**
     * The boxed types allow null, but saveUserPreferences unboxes userId, region and rememberUser,
     * so those three must be set before the user is saved.
     */
    private Integer userId;
    private String email;
    /**
     * The stored copy of this password is what refreshToken sends when it logs in again.
     */
    private String password;
    private String username;
    private String telephoneNumber;
    private String address;
    private String city;
    private String province;
    private String country;
    private String zipCode;
    private Integer region;
    private Boolean rememberUser;

    /**
     * All twelve values are taken as given, with no checks, in the same order the fields are
     * declared.
     */
    public UserObject(Integer userId, String email, String password, String username,
                      String telephoneNumber, String address, String city, String province,
                      String country, String zipCode, Integer region, Boolean rememberUser) {
        this.userId = userId;
        this.email = email;
        this.password = password;
        this.username = username;
        this.telephoneNumber = telephoneNumber;
        this.address = address;
        this.city = city;
        this.province = province;
        this.country = country;
        this.zipCode = zipCode;
        this.region = region;
        this.rememberUser = rememberUser;
    }

    /**
     * Rebuilds the user that AppUtilities.saveUserPreferences stored.
     */
    public static UserObject factory(Context context) {
        SharedPreferences prefs = AppUtilities.getApplicationPreferences(context);
        // Missing keys become 0, empty strings and false, so on a logged-out device this returns a
        // user with id 0 rather than null. The IS_LOGGED flag, written and removed alongside these
        // keys, is what tells a stored user from this empty one.
        return new UserObject(prefs.getInt("PROFILE_USER_ID", 0),
                prefs.getString("PROFILE_EMAIL", ""),
                prefs.getString("PROFILE_PASSWORD", ""),
                prefs.getString("PROFILE_USERNAME", ""),
                prefs.getString("PROFILE_TELEPHONE_NUMBER", ""),
                prefs.getString("PROFILE_ADDRESS", ""),
                prefs.getString("PROFILE_CITY", ""),
                prefs.getString("PROFILE_PROVINCE", ""),
                prefs.getString("PROFILE_COUNTRY", ""),
                prefs.getString("PROFILE_ZIP_CODE", ""),
                prefs.getInt("PROFILE_REGION", 0),
                prefs.getBoolean("PROFILE_REMEMBER_USER", false));
    }

    public Integer getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Integer getRegion() {
        return region;
    }

    public Boolean getRememberUser() {
        return rememberUser;
    }
}
