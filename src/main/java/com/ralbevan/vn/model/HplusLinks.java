/*
 * Pairs an API url with a page url, both set once by the constructor and only read afterwards.
 */
package com.ralbevan.vn.model;

public class HplusLinks {
    private String apiUrl;
    private String pageUrl;

    public HplusLinks(String apiUrl, String pageUrl) {
        this.apiUrl = apiUrl;
        this.pageUrl = pageUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
