package com.lanrizo.theorytest.auxiliary;

/**
 * A video download link with its expiry (ms since 1970) and video type, kept as Gson JSON in
 * lnks2.txt.
 */
public class DownloadResource {

    private final String url;
    private final long expirationTime;
    private final int type;

    public DownloadResource(String url, long expirationTime, int type) {
        this.url = url;
        this.expirationTime = expirationTime;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int getType() {
        return type;
    }
}
