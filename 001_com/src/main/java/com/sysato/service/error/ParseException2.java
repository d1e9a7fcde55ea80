/*
 * ServiceException subtype that JsonResponseParser.parse throws for malformed JSON or read errors.
 */
package com.sysato.service.error;

public class ParseException2 extends ServiceException {
    public ParseException2(String detailMessage) {
        super(detailMessage);
    }
}
