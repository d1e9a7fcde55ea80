/*
 * Checked base for download failures, carrying only a message; being abstract, only its subclasses
 * are thrown.
 */
package com.sysato.download.error;

public abstract class DownloadException extends Exception {

    public DownloadException(String msg) {
        super(msg);
    }
}
