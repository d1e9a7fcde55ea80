package com.bravovio.ad;

/**
 * Texts of a loaded native ad, with the slot category named in its config key.
 */
public class NativeAdData {
    public int category;
    public String title;
    public String description;
}
