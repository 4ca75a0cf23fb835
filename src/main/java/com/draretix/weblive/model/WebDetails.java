/*
 * Getter-only holder of the details response, whose field names must match the JSON keys;
 * redirectUrl nests one RedirectUrl per button.
 */
package com.draretix.weblive.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The website details that the backend sends as JSON.
 */
public class WebDetails {
    private List<String> weburl;
    /**
     * In the tests, a version of 14 brings the update dialog and no buttons, while 13 lets the
     * buttons be built.
     */
    private int version;
    /**
     * May be empty; the tests show that the dialog's positive button then only closes it.
     */
    private String updateUrl;
    private ArrayList<RedirectUrl> redirectUrl;
    private String imageUrl;
    private String reDirectWebUrl;
    private String status;

    public List<String> getWeburl() {
        return weburl;
    }

    public int getVersion() {
        return version;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public ArrayList<RedirectUrl> getRedirectUrl() {
        return redirectUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getReDirectWebUrl() {
        return reDirectWebUrl;
    }

    public String getStatus() {
        return status;
    }
}
