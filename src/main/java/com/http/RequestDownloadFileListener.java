package com.http;

/**
 * Result of a download, called on the main looper.
 */
public interface RequestDownloadFileListener {

    void onException(HttpException e);

    void onComplete(byte[] data);
}
