/*
 * Declares the server API as a Retrofit interface together with one shared Retrofit instance that
 * parses replies with Gson. Callers create the service from that instance and enqueue calls, and
 * every callback is posted to the main thread. Authenticated calls take the Authorization value
 * from LoginManager as a header argument.
 */
package com.dralevik.foldio360.network;

import android.os.Handler;
import android.os.Looper;

import com.dralevik.foldio360.network.model.CameraList;
import com.dralevik.foldio360.network.model.ResContents;
import com.dralevik.foldio360.network.model.ResListContents;
import com.dralevik.foldio360.network.model.ResLogin;
import com.dralevik.foldio360.network.model.ResLogout;
import com.dralevik.foldio360.network.model.ResProfile;
import com.dralevik.foldio360.network.model.ResRegister;
import com.dralevik.foldio360.network.model.ResRequestUpload;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's server API. The base URL is a setting: the system property foldio.api.url (runs point
 * it at their own server), with a local placeholder as the default.
 */
public interface FoldioService {

    String BASE_URL = System.getProperty("foldio.api.url", "http://localhost:8080/");

    /**
     * Callbacks are delivered on the main thread, where the callers touch their views.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    // A new Handler on the main looper is made for each callback; posting moves
                    // the callback off the network thread.
                    new Handler(Looper.getMainLooper()).post(command);
                }
            })
            .build();

    /**
     * The camera list file, read by DslrView through its own Retrofit.
     */
    @GET("dslr/cameras.json")
    Call<CameraList> listCameras();

    /**
     * The email and password go as form fields in the POST body, not in the query string.
     */
    @FormUrlEncoded
    @POST("member/login")
    Call<ResLogin> login(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("member/register")
    Call<ResRegister> register(@Field("email") String email, @Field("password") String password);

    /**
     * Sends only the header, with no body.
     */
    @POST("member/logout")
    Call<ResLogout> logout(@Header("Authorization") String authorization);

    /**
     * S3 location and object keys for one posting's files.
     */
    @POST("upload")
    Call<ResRequestUpload> requestUpload(@Header("Authorization") String authorization);

    /**
     * Form-encoded: each String argument becomes one field, and a null value is left out of the
     * form. pmode is an int and is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("contents")
    Call<ResContents> requestContents(@Header("Authorization") String authorization,
                                      @Field("title") String title,
                                      @Field("tag") String tag,
                                      @Field("desc") String desc,
                                      @Field("thumbApp") String thumbApp,
                                      @Field("thumbWeb") String thumbWeb,
                                      @Field("thumbGif") String thumbGif,
                                      @Field("mp4") String mp4,
                                      @Field("film") String film,
                                      @Field("singleShot") String singleShot,
                                      @Field("fileSize") String fileSize,
                                      @Field("vendor") String vendor,
                                      @Field("model") String model,
                                      @Field("pmode") int pmode);

    @GET("member/profile")
    Call<ResProfile> profile(@Header("Authorization") String authorization);

    /**
     * Pages the list through query parameters; for example, offset 20 with count 20 asks for the
     * second page of twenty.
     */
    @GET("contents")
    Call<ResListContents> contents(@Header("Authorization") String authorization,
                                   @Query("offset") int offset,
                                   @Query("count") int count);
}
