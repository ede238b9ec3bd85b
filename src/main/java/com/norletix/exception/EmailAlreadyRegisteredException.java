/*
 * A checked exception that carries only the thrower's message; callers must catch or declare it.
 */
package com.norletix.exception;

public class EmailAlreadyRegisteredException extends Exception {

    public EmailAlreadyRegisteredException(String message) {
        super(message);
    }
}
