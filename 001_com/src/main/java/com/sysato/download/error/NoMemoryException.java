package com.sysato.download.error;

/**
 * Not enough free storage, or the download directory cannot be made.
 */
public class NoMemoryException extends DownloadException {

    public NoMemoryException(String msg) {
        super(msg);
    }
}
