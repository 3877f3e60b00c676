/*
 * Carries the two URLs returned after a photo upload, the post URL and the filtered image URL;
 * ControlerApi passes it to ResponseCallback.onResponseUrlPhoto. It implements Parcelable so it
 * can go into a Bundle or Intent.
 */
package com.torrinia.mypeople.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class UrlFoto implements Parcelable{
    String post_url;
    String filtered_image;


    public UrlFoto(String post_url, String filtered_image) {
        this.post_url = post_url;
        this.filtered_image = filtered_image;
    }

    /**
     * Reads the strings in the order writeToParcel writes them, post_url then filtered_image;
     * swapping either side would swap the two URLs, and null strings survive the round trip.
     */
    protected UrlFoto(Parcel in) {
        post_url = in.readString();
        filtered_image = in.readString();
    }

    public String getPost_url() {
        return post_url;
    }

    public void setPost_url(String post_url) {
        this.post_url = post_url;
    }

    public String getFiltered_image() {
        return filtered_image;
    }

    public void setFiltered_image(String filtered_image) {
        this.filtered_image = filtered_image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(post_url);
        dest.writeString(filtered_image);
    }

    /**
     * CREATOR is the static field the Android Parcelable mechanism looks up to rebuild a UrlFoto
     * or make an array of them.
     */
    public static final Creator<UrlFoto> CREATOR = new Creator<UrlFoto>() {
        @Override
        public UrlFoto createFromParcel(Parcel in) {
            return new UrlFoto(in);
        }

        @Override
        public UrlFoto[] newArray(int size) {
            return new UrlFoto[size];
        }
    };
}
