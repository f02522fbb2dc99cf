package com.http;

/**
 * Result of an openapi request, called on the main looper. T is the result type that the reply
 * is read into.
 */
public interface RequestListener<T> {

    void onException(HttpException e);

    void onError(T errorResp);

    void onComplete(T ret);
}
