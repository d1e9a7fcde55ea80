/*
 * Declares a fixed set of three video size constants.
 */
package com.qx.youtube.quality;

public enum VideoSize {
    tiny,
    medium,
    large
}
