/*
 * Getter-only data for one button; the fields are filled by JSON deserialization by name, never by
 * this code.
 */
package com.draretix.weblive.model;

import java.util.List;

/**
 * One button of the home screen: its image, the URLs of its site and how the site is shown.
 */
public class RedirectUrl {
    private String buttonBgimage;
    private List<String> weburl;
    private int webViewType;
    /**
     * In the tests, an entry whose isActive is 0 gets no button and an entry with 1 gets one.
     */
    private int isActive;

    public String getButtonBgimage() {
        return buttonBgimage;
    }

    public List<String> getWeburl() {
        return weburl;
    }

    public int getWebViewType() {
        return webViewType;
    }

    public int getIsActive() {
        return isActive;
    }
}
