package com.http;

/**
 * Base of the data beans; a successful reply hands its raw body to the bean.
 */
public class BaseData {
    private String resultBody;

    public void makeResultBody(String body) {
        resultBody = body;
    }

    public String getResultBody() {
        return resultBody;
    }
}
