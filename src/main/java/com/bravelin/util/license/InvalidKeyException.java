package com.bravelin.util.license;

/**
 * Thrown when a key is well formed but not valid.
 */
public class InvalidKeyException extends Exception {

  public InvalidKeyException(String msg) {
    super(msg);
  }
}
