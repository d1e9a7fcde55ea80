/*
 * Holds one process-wide string value that any code can read or replace.
 */
package com.sysato.tv;

public class AppConfig {

    public static String getCurrentValue() {
        return currentValue;
    }

    public static void setCurrentValue(String currentValue) {
        AppConfig.currentValue = currentValue;
    }

    private static String currentValue;
}
