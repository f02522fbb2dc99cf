package com.http.openApiRequest.OTA;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.OpenApiHttpParameters;
import com.http.openApiRequest.OpenApiNetworkBase;
import com.http.openApiRequest.bean.OpenApiResult;

public class OpenApiOtaRequest extends OpenApiNetworkBase {


    /**
     * Asks the OTA service whether newer firmware exists for this device. The parameters carry
     * the current hard and soft versions, plus a flag asking for an https download link.
     */
    public void updateAndCheck(String did, GizOTAFirmwareType type, String hardVer, String softVer, RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> listener) {
        OpenApiHttpParameters openApiHttpParameters = new OpenApiHttpParameters();
        openApiHttpParameters.add("hard_version", hardVer);
        openApiHttpParameters.add("soft_version", softVer);
        openApiHttpParameters.add("https", 1);
        // Module firmware is sent as type 1 and MCU firmware as type 2. Any other enum value
        // leaves "type" out of the request.
        switch (type) {
            case GizOTAFirmareModule:
                openApiHttpParameters.add("type", 1);
                break;
            case GizOTAFirmareMcu:
                openApiHttpParameters.add("type", 2);
                break;
        }
        SDKLog.e("openApiHttpParameters" + openApiHttpParameters.toString());
        // The did is the final path segment. An empty did leaves the path ending in a slash.
        request("app/ota/v4.1/update_and_check/" + did, openApiHttpParameters, "POST", listener);
    }


    /**
     * Fetches a firmware file from an absolute URL, such as one from getDownloadUrl, with GET and
     * no parameters.
     */
    public void downloadFile(String url, RequestDownloadFileListener listener) {
        downloadRequest(url,null, "GET", listener);
    }
}
