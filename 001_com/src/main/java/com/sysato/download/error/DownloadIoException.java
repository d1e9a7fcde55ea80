/*
 * Checked download failure of the I/O kind, carrying only a message and adding nothing to its
 * base.
 */
package com.sysato.download.error;

public class DownloadIoException extends DownloadException {

    public DownloadIoException(String msg) {
        super(msg);
    }
}
