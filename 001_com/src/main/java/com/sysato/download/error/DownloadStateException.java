/*
 * Checked download failure of the state kind, carrying only a message and adding nothing to its
 * base.
 */
package com.sysato.download.error;

public class DownloadStateException extends DownloadException {

    public DownloadStateException(String msg) {
        super(msg);
    }
}
