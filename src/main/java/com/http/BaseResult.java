package com.http;

import java.lang.reflect.Type;

/**
 * A reply of the cloud, filled from its raw body.
 */
public abstract class BaseResult {

    public abstract boolean isSuccess();

    public abstract void makeResultBody(String body);

    public abstract String dataName();

    /**
     * type is the full generic type of the result, such as OpenApiResult&lt;X&gt;.
     */
    public abstract void setResponse(String response, Type type);
}
