/*
 * Retrofit interface for a record upload done in two calls: a JSON registration, then a multipart
 * request for each attachment carrying its id, token, name, type and file.
 */
package pt.ano.anoprocess.rest;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Nothing is sent until execute or enqueue is called on the returned Call.
 */
public interface FutureDocProxy {

    //ping
    @GET("ping")
    Call<String> ping();

    //version
    @GET("fatura/apiVersion")
    Call<Integer> getApiVersionFatura();

    //1 parte de upload com json
    @Headers("Content-Type: application/json")
    @POST("fatura/registerRecordExt")
    Call<String> createReferences(@Body String json);

    //2 parte de upload com documentos
    @Multipart
    @POST("fatura/registerRecordExt/anexo")
    Call<String> sendReferenceAnexo(@Part("id") String id, @Part("token") String token, @Part("name") String name, @Part("type") String type, @Part MultipartBody.Part file);

}
