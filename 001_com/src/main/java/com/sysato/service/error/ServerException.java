/*
 * ServiceException subtype that JsonResponseParser.parse throws when the body does not open with a
 * JSON object.
 */
package com.sysato.service.error;

public class ServerException extends ServiceException {
    public ServerException(String message) {
        super(message);
    }
}
