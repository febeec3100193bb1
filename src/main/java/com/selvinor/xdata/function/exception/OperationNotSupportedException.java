package com.selvinor.xdata.function.exception;

/**
 * Thrown for an operator or expression that no function supports.
 */
public class OperationNotSupportedException extends RuntimeException {
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
