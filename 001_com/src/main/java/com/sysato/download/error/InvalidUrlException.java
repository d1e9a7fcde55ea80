package com.sysato.download.error;

/**
 * The download url cannot be used, or the tries for it ran out.
 */
public class InvalidUrlException extends DownloadException {

    public InvalidUrlException(String msg) {
        super(msg);
    }
}
