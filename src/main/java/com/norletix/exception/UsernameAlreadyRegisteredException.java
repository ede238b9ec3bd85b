/*
 * A checked exception that carries only the thrower's message; callers must catch or declare it.
 */
package com.norletix.exception;

public class UsernameAlreadyRegisteredException extends Exception {

    public UsernameAlreadyRegisteredException(String message) {
        super(message);
    }
}
