package com.jalravia.comms.singlesocket;

/**
 * Minimum functionality for a message passed around the user system
 * 
 */
public interface MessageInterface {
    String asString();

    char[] asCharArray();

    byte[] asByteArray();
}
