/*
 * Retrofit interface for the device report: one form-encoded POST whose deviceID, mode and type
 * fields come from the call's arguments, and whose reply body is ignored as Void.
 */
package com.draretix.weblive.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VpnDataService {

    /**
     * Reports the device id and VPN mode to https://backend.example/.
     */
    @FormUrlEncoded
    @POST("details")
    Call<Void> sendDetails(@Field("deviceID") String deviceID, @Field("mode") int mode, @Field("type") int type);
}
