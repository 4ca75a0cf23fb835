/*
 * Retrofit interface with two GETs: one fetches the details JSON, which the converter turns into
 * WebDetails, and the other calls any absolute URL and keeps no body.
 */
package com.draretix.weblive.interfaces;

import com.draretix.weblive.model.WebDetails;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface WebService {

    /**
     * The website details, relative to the base https://api.example/.
     */
    @GET("details")
    Call<WebDetails> getWebsiteDetails();

    /**
     * Requests the given absolute URL, only to see whether it answers.
     */
    @GET
    Call<Void> getWebsite(@Url String url);
}
