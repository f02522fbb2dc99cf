/*
 * Holds the download link and soft version from the OTA update check, and extends BaseData so
 * OpenApiResult can pass the body to makeResultBody.
 */
package com.http.openApiRequest.OTA.bean;

import com.http.BaseData;

public class OpenApiUpdateAndCheckResult extends BaseData {
    String downloadUrl;
    String softVer;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSoftVer() {
        return softVer;
    }

    public void setSoftVer(String softVer) {
        this.softVer = softVer;
    }

}
