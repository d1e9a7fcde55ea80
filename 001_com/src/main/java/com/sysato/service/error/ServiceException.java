/*
 * Checked base exception of the service layer that keeps only a message; ParseException2 and
 * ServerException extend it.
 */
package com.sysato.service.error;

public class ServiceException extends Exception {
    public ServiceException(String detailMessage) {
        super(detailMessage);
    }
}
