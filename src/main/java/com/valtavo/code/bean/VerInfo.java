package com.valtavo.code.bean;

/**
 * The newest version the backend offers, with its download link and release notes.
 */
public class VerInfo {
    private String ver;
    private String url;
    private String content;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
