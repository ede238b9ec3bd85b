/*
 * Pairs a text message with an integer code for each web service response outcome, with a STR_ and
 * an INT_ constant sharing the same suffix. Beyond the matching names, nothing in this class links
 * the two.
 */
package org.cyvemex.androidlibrary.web;

public class WebServiceResponseConstant {
	
	/**
	 * String.equals is case-sensitive, so "success" must be matched in lower case, unlike the
	 * capitalized messages.
	 */
	public static final String STR_SUCCESS = "success";
	public static final String STR_NO_RESPONSE = "No response";
	public static final String STR_LOGIN_FAILED = "Bad Login";
	public static final String STR_EMAIL_EXISTS = "Email already exists";
	public static final String STR_USERNAME_EXISTS = "Username already exists";
	public static final String STR_LOGIN_OTP = "Otp not confirmed";
	public static final String STR_CHECK_OTP_FAIL = "Check otp error";
	public static final String STR_PASSWORD_MISMATCH = "Password mismatch";
	public static final String STR_USERNAME_NOT_EXISTS = "Username not exists";
	public static final String STR_BAD_REQUEST = "Bad request";
	public static final String STR_UNAUTHORIZED = "Unauthorized";
	public static final String STR_NOT_FOUND = "Not found";
	public static final String STR_BAD_METHOD = "Method not allowed";
	public static final String STR_SERVICE_ERROR = "Service error";
	
	/**
	 * 200, 204, 400, 401, 404 and 405 match standard HTTP status codes with similar meanings. 410
	 * and 415 reuse HTTP numbers for username and password outcomes, and 600 lies outside the HTTP
	 * range.
	 */
	public static final Integer INT_SUCCESS = 200;
	public static final Integer INT_NO_RESPONSE = 204;
	public static final Integer INT_LOGIN_FAILED = 210;
	public static final Integer INT_LOGIN_OTP = 215;
	public static final Integer INT_EMAIL_EXISTS = 220;
	public static final Integer INT_USERNAME_EXISTS = 225;
	public static final Integer INT_CHECK_OTP_FAIL = 230;
	public static final Integer INT_BAD_REQUEST = 400;
	public static final Integer INT_UNAUTHORIZED = 401;
	public static final Integer INT_NOT_FOUND = 404;
	public static final Integer INT_BAD_METHOD = 405;
	public static final Integer INT_USERNAME_NOT_EXISTS = 410;
	public static final Integer INT_PASSWORD_MISMATCH = 415;
	public static final Integer INT_SERVICE_ERROR = 600;
	
}
