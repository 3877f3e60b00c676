/*
 * Declares the Retrofit calls, all POSTed to the same relative path "api/", and the method names
 * that ControlerApi puts into each request's JSON to pick the server action. The same path serves
 * every operation; only the method string and the body encoding differ.
 */
package com.torrinia.mypeople.network;

import com.torrinia.mypeople.pojo.ApiResponse;
import com.torrinia.mypeople.pojo.UserId;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface MyPeopleApi {
    String SEND_PHOTO = "user_photos/uploadFiles";
    String CREATE_NEW_USER = "user_data/createNewUser";
    String DELETE_USER = "user_data/deleteUserByFBId";

    /**
     * Multipart: the JSON as part "request" plus two file parts whose field names come from each
     * MultipartBody.Part.
     */
    @Multipart
    @POST("api/")
    Call<ApiResponse> upload(@Part("request") RequestBody request,
                             @Part MultipartBody.Part file,
                             @Part MultipartBody.Part file_filtred
    );


    /**
     * Form-encoded: the serialized request travels in field "request" and the reply is read as a
     * UserId.
     */
    @FormUrlEncoded
    @POST("api/")
    Call<UserId> createNewUser(
            @Field("request") String json
    );

    @FormUrlEncoded
    @POST("api/")
    Call<UserId> deleteUser(
            @Field("request") String json
    );
}
