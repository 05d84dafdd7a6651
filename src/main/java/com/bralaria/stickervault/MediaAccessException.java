/*
 * Checked exception carrying a message and a short error code, read through getCode.
 */
package com.bralaria.stickervault;

final class MediaAccessException extends Exception {
    final String code;

    MediaAccessException(String message, String code) {
        super(message);
        this.code = code;
    }

    String getCode() {
        return code;
    }
}
