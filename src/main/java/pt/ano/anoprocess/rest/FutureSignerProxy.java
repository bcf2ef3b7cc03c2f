/*
 * Retrofit interface for the signer service: a POST ping, uploading signed files under a uuid, and
 * checking a counterkey against a serial.
 */
package pt.ano.anoprocess.rest;

import java.util.List;

import okhttp3.MultipartBody;

import pt.ano.anoprocess.core.folder.FolderReply;
import pt.ano.anoprocess.model.CounterKeyReply;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FutureSignerProxy {

    @POST("request/ping")
    Call<String> ping();

    /**
     * Each list element becomes its own multipart part, while uuid goes in the query string rather
     * than the body.
     */
    @Multipart
    @POST("request/signed")
    Call<FolderReply> sendExternalFilesSigned(@Query("uuid") String uuid, @Part List<MultipartBody.Part> files);

    //valida contra counterkey
    @POST("request/counterkey/valid")
    Call<CounterKeyReply> validateCounterkey(@Query("counterkey") String counterkey, @Query("serial") String serial);

}
