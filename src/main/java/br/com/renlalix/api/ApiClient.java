/*
 * Wraps one Retrofit RestAdapter for the app's server and hands each call on to the annotated Api
 * interface, with a callback that receives the result. The adapter is built once, with a Gson that
 * reads every Date as a day. Six list calls each take a date and a page and return one page of
 * new, updated or removed drugs or alerts. Patients and patient drugs are created by POST to their
 * method path, and any record is updated or deleted with its id sent as a single query parameter.
 * Failures arrive as a RetrofitError, which isAuthenticateError and log read.
 */
package br.com.renlalix.api;

import android.util.Log;

import br.com.renlalix.R;
import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.ModelsApi;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * The app's client of its server, whose address is the api_url setting. Lists come page by page
 * from page 1, and records are addressed by their getMethodName() and getIdName().
 */
public class ApiClient {

    /**
     * Created lazily on the first getInstance call, under that method's lock.
     */
    private static ApiClient instance;

    private final Api api;

    /**
     * Each method returns void and takes a Callback, which in Retrofit 1 makes the call
     * asynchronous.
     */
    interface Api {
        @GET("/medicamentos/novos")
        void getProducts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Drug>> callback);

        @GET("/alertas/novos")
        void getAlerts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Alert>> callback);

        @GET("/medicamentos/atualizados")
        void getUpdatedProducts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Drug>> callback);

        @GET("/alertas/atualizados")
        void getUpdatedAlerts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Alert>> callback);

        @GET("/medicamentos/removidos")
        void getRemovedProducts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Drug>> callback);

        @GET("/alertas/removidos")
        void getRemovedAlerts(@Query("data") String date, @Query("pagina") int page, Callback<ApiResponse<Alert>> callback);

        /**
         * {method} is filled from getMethodName(), so this one declaration serves the patient
         * path. The body is the ModelsApi form, not the model itself.
         */
        @POST("/{method}")
        void createPatient(@Path("method") String method, @Body ModelsApi.Patient patient, Callback<Patient> callback);

        @POST("/{method}")
        void createPatientDrug(@Path("method") String method, @Body ModelsApi.PatientDrug patientDrug, Callback<PatientDrug> callback);

        /**
         * The map carries the record's id as a query parameter. The answer is taken as a raw
         * Response, so its body is not converted.
         */
        @PUT("/{method}")
        void update(@Path("method") String method, @QueryMap Map<String, String> id, @Body Object object, Callback<Response> callback);

        @DELETE("/{method}")
        void delete(@Path("method") String method, @QueryMap Map<String, String> id, Callback<Response> callback);

        @GET("/medicamentos")
        void searchDrugs(@Query("termo") String term, Callback<ModelsApi.SearchDrugs> callback);

        @GET("/medicamento/{id}")
        void getDrugDetails(@Path("id") String remoteId, Callback<ModelsApi.DrugDetails> callback);

        @GET("/farmacias")
        void searchDrugstores(@Query("termo") String term, @Query("pagina") int page, Callback<ModelsApi.SearchDrugstore> callback);
    }

    /**
     * Reads api_url through the application context, so the first getInstance call must come after
     * the application has one.
     */
    private ApiClient() {
        // Every Date field of an answer is parsed by ApiDateDeserializer.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ApiDateDeserializer())
                .create();
        api = new RestAdapter.Builder()
                .setEndpoint(RenlaLixApplication.getContext().getString(R.string.api_url))
                .setConverter(new GsonConverter(gson))
                .build()
                .create(Api.class);
    }

    /**
     * The calls of the screens.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null)
            instance = new ApiClient();
        return instance;
    }

    /**
     * The calls of sync/ and ModelSync; they go to the same server.
     */
    public static ApiClient getInstanceForSync() {
        // Not synchronized itself, but it goes through the synchronized getInstance, so both calls
        // share one object.
        return getInstance();
    }

    /**
     * The Callback is raw: the caller's callback must expect an ApiResponse<Drug> page, as nothing
     * here checks the type.
     */
    public void getProducts(String date, int page, Callback callback) {
        api.getProducts(date, page, callback);
    }

    public void getAlerts(String date, int page, Callback callback) {
        api.getAlerts(date, page, callback);
    }

    public void getUpdatedProducts(String date, int page, Callback callback) {
        api.getUpdatedProducts(date, page, callback);
    }

    public void getUpdatedAlerts(String date, int page, Callback callback) {
        api.getUpdatedAlerts(date, page, callback);
    }

    public void getRemovedProducts(String date, int page, Callback callback) {
        api.getRemovedProducts(date, page, callback);
    }

    public void getRemovedAlerts(String date, int page, Callback callback) {
        api.getRemovedAlerts(date, page, callback);
    }

    /**
     * The answer is the patient as the server keeps it, with its new id under "id".
     */
    public void createPatient(Patient patient, Callback callback) {
        // Sends the ModelsApi form to the path the patient names.
        api.createPatient(patient.getMethodName(), patient.getObjectApi(), callback);
    }

    public void createPatientDrug(PatientDrug patientDrug, Callback callback) {
        api.createPatientDrug(patientDrug.getMethodName(), patientDrug.getObjectApi(), callback);
    }

    /**
     * The record is named by idName = remoteId, e.g. PUT /paciente?api_id=12.
     */
    public void update(String method, String idName, String remoteId, Object object, Callback callback) {
        // singletonMap gives exactly one query parameter, so the request names the record and
        // nothing else.
        api.update(method, Collections.singletonMap(idName, remoteId), object, callback);
    }

    public void delete(String method, String idName, String remoteId, Callback callback) {
        // Same addressing as update, with no body.
        api.delete(method, Collections.singletonMap(idName, remoteId), callback);
    }

    public void searchDrugs(String term, Callback<ModelsApi.SearchDrugs> callback) {
        api.searchDrugs(term, callback);
    }

    public void getDrugDetails(String remoteId, Callback<ModelsApi.DrugDetails> callback) {
        api.getDrugDetails(remoteId, callback);
    }

    public void searchDrugstores(String term, int page, Callback<ModelsApi.SearchDrugstore> callback) {
        api.searchDrugstores(term, page, callback);
    }

    public static boolean isAuthenticateError(RetrofitError error) {
        // Only HTTP 401 counts. An error without a response, such as a network failure, gives
        // false.
        return error.getResponse() != null && error.getResponse().getStatus() == 401;
    }

    public static void log(String message, RetrofitError error) {
        // Example: a 404 logs "message: text (HTTP, 404)". With no response the status is written
        // as 0.
        Log.e(RenlaLixApplication.TAG, message + ": " + error.getMessage() + " (" + error.getKind() + ", "
                + (error.getResponse() != null ? error.getResponse().getStatus() : 0) + ")");
    }
}
