/* Stand-in for WebObjects' com.webobjects.foundation.NSForwardException: a small working replacement for this program (see README). */
package com.webobjects.foundation;

/** Wraps a checked exception into a RuntimeException. */
public class NSForwardException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NSForwardException(Throwable wrapped) {
        super(wrapped);
    }

    public NSForwardException(Throwable wrapped, String message) {
        super(message, wrapped);
    }

    public Throwable originalException() {
        return getCause();
    }

    public static RuntimeException _runtimeExceptionForThrowable(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new NSForwardException(throwable);
    }
}
