/*
 * Builds requests for the backend's single "api/" endpoint and delivers the outcomes to a
 * ResponseCallback. Each public method puts a method name from MyPeopleApi and a positional string
 * array into a RequestModel, serializes it with Gson and enqueues the Retrofit call, so results
 * arrive later through the callback given at construction. Photo uploads add the original and
 * filtered bitmaps as JPEG multipart parts; user creation and deletion send the JSON as a form
 * field. The context serves only to read the current user id from MyPreference.
 */
package com.torrinia.mypeople.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.torrinia.mypeople.interfaces.ResponseCallback;
import com.torrinia.mypeople.pojo.ApiResponse;
import com.torrinia.mypeople.pojo.RequestModel;
import com.torrinia.mypeople.pojo.UserId;
import com.torrinia.mypeople.workers.MyPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ControlerApi {
    /**
     * Receives every success and failure from the enqueued calls; it must be non-null before any
     * response arrives.
     */
    ResponseCallback responseCallback;
    RestApiMAnager restApiMAnager = new RestApiMAnager();
    Context context;

    public ControlerApi(ResponseCallback responseCallback, Context context) {
        this.responseCallback = responseCallback;
        this.context = context;
    }

    /**
     * Both bitmaps must be non-null; each is compressed in memory on the calling thread before the
     * call is queued, so large photos block the caller briefly.
     */
    public void uploadImage(Bitmap photoBitmapOriginal, Bitmap photoBitmapFiltered, String filterKey){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting and gives the largest byte array.
        photoBitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data_original = baos.toByteArray();

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpg"), data_original);

        // "original_file" is the form field name and "Photo_original" the file name sent in the
        // part's Content-Disposition.
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("original_file", "Photo_original", requestFile);

        try {
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }


        ByteArrayOutputStream baos_filter = new ByteArrayOutputStream();
        photoBitmapFiltered.compress(Bitmap.CompressFormat.JPEG, 100, baos_filter);
        byte[] data_filter = baos_filter.toByteArray();

        RequestBody requestFile_filter =
                RequestBody.create(MediaType.parse("image/jpg"), data_filter);

        // The filtered image goes in its own part, "filtered_file", alongside the original in the
        // same request.
        MultipartBody.Part body_filter =
                MultipartBody.Part.createFormData("filtered_file", "Photo_filtered", requestFile_filter);

        try {
            baos_filter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // add another part within the multipart request
        RequestModel requestModel = new RequestModel();
        requestModel.setMethod(MyPeopleApi.SEND_PHOTO);
        String user_ID = MyPreference.getPreference(context).getThisUserID();
        String current_device = Build.MODEL;
        // Params are positional: the stored user id, then the filter key, then Build.MODEL as the
        // device name.
        String[] params = new String[]{user_ID, filterKey, current_device};
        requestModel.setParams(params);

        Gson gson = new Gson();
        String myRequestModel = gson.toJson(requestModel);

        // The serialized RequestModel travels as the text/plain part named "request" declared in
        // MyPeopleApi.upload.
        RequestBody request = RequestBody.create(MediaType.parse("text/plain"), myRequestModel);

        // Part order follows the upload signature: request JSON, original photo, filtered photo.
        Call<ApiResponse> call = restApiMAnager.getMyPeopleApi().upload(request, body, body_filter);

        // enqueue returns at once; on Android, Retrofit delivers these callbacks on the main
        // thread by default.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // error responses carry no body
                if (response.body() == null || response.body().getResponse() == null) {
                    responseCallback.onFailResponsUrlPhoto();
                    return;
                }
                Log.d("RESPONSE", response.body().getResponse().toString());
                // Only the UrlFoto payload is handed on; checksum, errors and result from the
                // envelope are dropped.
                responseCallback.onResponseUrlPhoto(response.body().getResponse());
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network errors and body-conversion errors both end here, reported the same as an
                // empty reply.
                responseCallback.onFailResponsUrlPhoto();
            }
        });
    }


    /**
     * Params are first name, last name, email, Facebook ID, token, in that order. Error responses
     * carry no body and go to onFailResponseUserId, as network failures do.
     */
    public void createNewUser(String first_name, String last_name, String email, String fb_id, String fb_token){
        RequestModel requestModel = new RequestModel();
        requestModel.setMethod(MyPeopleApi.CREATE_NEW_USER);
        String[] params = new String[]{first_name, last_name, email, fb_id, fb_token};
        requestModel.setParams(params);

        Gson gson = new Gson();
        String myRequestModel = gson.toJson(requestModel);

        // The JSON goes as the form-encoded field "request" rather than a multipart part.
        Call<UserId> call = restApiMAnager.getMyPeopleApi().createNewUser(myRequestModel);
        call.enqueue(new Callback<UserId>() {
            @Override
            public void onResponse(Call<UserId> call, Response<UserId> response) {
                if (response.body() == null) {
                    responseCallback.onFailResponseUserId();
                    return;
                }
                responseCallback.onResponseUserId(response.body());
            }

            @Override
            public void onFailure(Call<UserId> call, Throwable t) {
                responseCallback.onFailResponseUserId();
            }
        });

    }

    /**
     * Success goes through onResponseUserId, an error response or a network failure through
     * onFailResponseUserId.
     */
    public void deleteUser(String id_fb){
        RequestModel requestModel = new RequestModel();
        requestModel.setMethod(MyPeopleApi.DELETE_USER);
        // Only the Facebook ID is sent; the reply is parsed as a UserId, the same type user
        // creation returns.
        String[] params = new String[]{id_fb};
        requestModel.setParams(params);

        Gson gson = new Gson();
        String myRequestModel = gson.toJson(requestModel);

        Call<UserId> call = restApiMAnager.getMyPeopleApi().deleteUser(myRequestModel);
        call.enqueue(new Callback<UserId>() {
            @Override
            public void onResponse(Call<UserId> call, Response<UserId> response) {
                if (response.body() == null) {
                    responseCallback.onFailResponseUserId();
                    return;
                }
                responseCallback.onResponseUserId(response.body());
            }

            @Override
            public void onFailure(Call<UserId> call, Throwable t) {
                // Logs without the Throwable, so the cause is not recorded.
                Log.d("RESPONSE", "fail");
                responseCallback.onFailResponseUserId();
            }
        });

    }

}
