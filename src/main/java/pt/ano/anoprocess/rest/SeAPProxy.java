/*
 * Retrofit interface that pings the service, fetches today's arrivals for a username as a raw
 * string, and posts a call for one arrival id.
 */
package pt.ano.anoprocess.rest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SeAPProxy {

    @GET("services/api/status/ping")
    Call<String> ping();

    @GET("services/api/audience_arrival/arrivals/{username}")
    Call<String> getTodayAudienceArrivalsByUsername(@Path("username") String username);

    @POST("services/api/audience_arrival/arrivals/call/{audienceArrivalId}")
    Call<Void> callEntityToAudience(@Path("audienceArrivalId") String audienceArrivalId);

}
