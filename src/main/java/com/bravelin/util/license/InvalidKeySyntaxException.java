package com.bravelin.util.license;

/**
 * Thrown when a key is not in the expected format.
 */
public class InvalidKeySyntaxException extends Exception {

  public InvalidKeySyntaxException() {
    super();
  }

  public InvalidKeySyntaxException(String msg) {
    super(msg);
  }
}
