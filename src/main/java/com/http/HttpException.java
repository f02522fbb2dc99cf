package com.http;

/**
 * A request that got no answer: the cloud could not be reached or the reply could not be read.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
