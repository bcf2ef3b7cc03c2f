/*
 * Retrofit interface for the invoice integration endpoints: ping, lock and unlock of the
 * integration, listing pending invoices for an API version, fetching attachments, and reporting
 * the result for each invoice. Each method returns an unexecuted Call.
 */
package pt.ano.anoprocess.rest;

import okhttp3.ResponseBody;

import pt.ano.anoprocess.model.Base64Attachments;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface EFaturaFdocProxy {

    @GET("ping")
    Call<String> ping();

    @POST("anoprocess/lock")
    Call<Boolean> lockANOProcessIntegration();

    @POST("anoprocess/unlock")
    Call<Boolean> unlockANOProcessIntegration();

    @GET("anoprocess/pendingInvoices")
    Call<String> getPendingInvoicesForANOProcessIntegration(@Query("apiVersion") Integer apiVersion);

    @Deprecated
    @Streaming
    @GET("anoprocess/invoiceAttachment/{id}")
    Call<ResponseBody> getInvoiceAttachmentForANOProcessIntegration(@Path("id") Long id);    

    @GET("anoprocess/invoiceAttachments/{id}")
    Call<Base64Attachments> getInvoiceAttachmentsForANOProcessIntegration(@Path("id") Long id);

    /**
     * chave and obs are sent as separate multipart form parts, and the invoice id is placed in the
     * path.
     */
    @Multipart
    @POST("anoprocess/error/{id}")
    Call<Void> setANOProcessIntegrationError(@Path("id") long id, @Part("chave") String chave, @Part("obs") String obs);

    @Multipart
    @POST("anoprocess/success/{id}")
    Call<Void> setANOProcessIntegrationSuccess(@Path("id") long id, @Part("chave") String chave, @Part("obs") String obs);

}
