package com.fenvelio.model;

import java.net.URL;

/**
 * A version of the app: its name, its code when known, and the store page it was read from.
 */
public class Update {
    private String latestVersion;
    private Integer latestVersionCode;
    private URL urlToDownload;

    /**
     * This constructor leaves urlToDownload null.
     */
    public Update(String latestVersion, Integer latestVersionCode) {
        this.latestVersion = latestVersion;
        this.latestVersionCode = latestVersionCode;
    }

    /**
     * The code comes as text from the store; an empty or non-numeric one leaves it unknown (null).
     */
    public Update(String latestVersion, String latestVersionCode, URL urlToDownload) {
        this.latestVersion = latestVersion;
        this.urlToDownload = urlToDownload;
        try {
            // Surrounding spaces are dropped, so " 42 " reads as 42. An empty or non-numeric code
            // throws NumberFormatException and is caught below.
            this.latestVersionCode = Integer.valueOf(latestVersionCode.trim());
        } catch (NumberFormatException e) {
            this.latestVersionCode = null;
        }
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Integer getLatestVersionCode() {
        return latestVersionCode;
    }
}
