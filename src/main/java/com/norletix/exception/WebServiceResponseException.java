package com.norletix.exception;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.json.JSONException;

/**
 * A web-service reply whose status code is not the one the caller expects.
 */
public class WebServiceResponseException extends Exception {

    public WebServiceResponseException(JSONParser parser) throws JSONException {
        super(parser.getStatusCode() + " " + parser.getStatus() + " " + parser.getErrorMsg());
    }
}
