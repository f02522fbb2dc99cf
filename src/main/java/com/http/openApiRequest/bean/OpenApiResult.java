/*
 * Wraps an open API reply as an error code, a message and a typed payload. setResponse reads the
 * raw body. A JSON object without an error code counts as success and is parsed into T; otherwise
 * the code and message are copied from the body. isSuccess checks only the code.
 */
package com.http.openApiRequest.bean;

import android.text.TextUtils;

import com.gizjson.GizSONObject;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.http.BaseData;
import com.http.BaseResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiResult<T> extends BaseResult {
    /**
     * Stays null after the no-argument constructor or an empty response, which makes isSuccess
     * false.
     */
    private GizWifiErrorCode code;
    private String message;
    private T data;

    public OpenApiResult() {
    }

    public OpenApiResult(GizWifiErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public GizWifiErrorCode getCode() {
        return code;
    }

    public void setCode(GizWifiErrorCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public boolean isSuccess() {
        return code == GizWifiErrorCode.GIZ_SDK_SUCCESS;
    }

    @Override
    public void makeResultBody(String body) {
        // Compares only the direct superclass, so a payload that extends a subclass of BaseData is
        // skipped.
        if (data.getClass().getSuperclass() == BaseData.class)
            ((BaseData) data).makeResultBody(body);
    }

    @Override
    public String dataName() {
        return "";
    }

    @Override
    public void setResponse(String response, Type type) {
        if (!TextUtils.isEmpty(response)) {
            // The value -1 means no error_code was read. If the body parses but lacks error_code,
            // getInt throws while jsonObject is already set, so -1 stays and the body is parsed as
            // data.
            int errorCode = -1;
            String errorMessage = "";
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                errorCode = jsonObject.getInt("error_code");
                errorMessage = jsonObject.getString("error_message");
            } catch (JSONException e) {
                // A body that is no JSON object at all, such as an error page, is a failed reply.
                if (jsonObject == null) errorCode = GizWifiErrorCode.GIZ_SDK_OTHERWISE.getResult();
            }
            // A response without an error code is treated as the successful payload
            if (errorCode == -1) {
                code = GizWifiErrorCode.GIZ_SDK_SUCCESS;
                // The type must be parameterized with the payload class first, as in
                // OpenApiResult<OpenApiUpdateAndCheckResult>.
                Type[] actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
                data = GizSONObject.parseObject(response, (Class<T>) actualTypeArguments[0]);
            } else {
                code = GizWifiErrorCode.valueOf(errorCode);
                message = errorMessage;
            }
        }
    }
}
