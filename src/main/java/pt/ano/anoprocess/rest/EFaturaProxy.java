package pt.ano.anoprocess.rest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pt.ano.anoprocess.model.Base64Attachments;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface. Paths are relative to the configured base URL.
 */
public interface EFaturaProxy {

    /* ping para saber se o servico existe */
    @GET("ping")
    Call<String> ping();

    /**
     * Esse metodo vai ser usado pelo ANOProcess para dar o registo de fatura no
     * CIUS para a API das Finanças.
     *
     * @param invoice Invoice in CIUS format
     * @return message
     */
    @Multipart
    @POST("registerCIUS")
    Call<JsonReply> registerInvoiceCIUSWS(@Part MultipartBody.Part invoice);

    /**
     * Get pending files to be download by ANOProcess with flag in database
     * service
     *
     * @return String base 64
     */
    @GET("download/pending")
    Call<String> getPendingANOProcessDownload();

    /**
     * Get the files of an invoice to be downloaded by ANOProcess.
     *
     * @param type invoice type
     * @param id invoice id
     * @param include whether to include the attachments
     * @return base64 of invoice register, plus base 64 of attachments
     */
    @GET("download/{type}/{id}")
    Call<Base64Attachments> getInvoiceBase64Files(@Path("type") String type, @Path("id") Long id, @Query("attachments") Boolean include);

    /**
     * Acknowledge the download of an invoice by ANOProcess.
     *
     * @param type invoice type
     * @param id invoice id
     */
    @POST("download/{type}/{id}/ack")
    Call<Void> ackANOProcessDownload(@Path("type") String type, @Path("id") long id);

    /**
     * Post the problem with the request to registe in Financas.
     *
     * @param invoiceXml invoice xml
     */
    @POST("registerCIUS/alert")
    Call<Void> alertRegisterInvoiceError(@Body RequestBody invoiceXml);

}
