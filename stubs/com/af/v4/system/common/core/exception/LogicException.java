// Replacement of the maker's core module class, which can't be had: an unchecked exception
// raised by a business logic, carrying the logic's own stack as text.
package com.af.v4.system.common.core.exception;

public class LogicException extends RuntimeException {
    private final String stack;

    public LogicException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
