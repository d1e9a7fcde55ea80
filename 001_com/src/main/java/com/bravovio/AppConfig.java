package com.bravovio;

/**
 * Switches of the app's optional features, set at build time.
 */
public class AppConfig {

    /** The player's extra choices, such as the retry buttons of its error dialog. */
    public static boolean featuresEnabled = true;
}
