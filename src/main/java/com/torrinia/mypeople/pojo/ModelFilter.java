/*
 * Describes one person's filter as two image-resource arrays plus a toggle that picks between
 * them; ViewPagerCarouselFragment reads getCurrentFilter for its title and label images and calls
 * changeState on taps. It is Parcelable so it can travel in fragment arguments. writeToParcel and
 * the Parcel constructor must keep the same order: name, color array, white array, state.
 */
package com.torrinia.mypeople.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelFilter implements Parcelable{
    private String peopleName;
    /**
     * Resource ids shown while filterState is false; the fragment uses [0] for the title and [1]
     * for the label.
     */
    private int[] colorFilter;
    /**
     * Resource ids shown while filterState is true.
     */
    private int[] whiteFilter;
    /**
     * Starts false, so a new filter shows the color pair; the public constructor leaves it at that
     * default.
     */
    private boolean filterState = false;

    protected ModelFilter(Parcel in) {
        peopleName = in.readString();
        colorFilter = in.createIntArray();
        whiteFilter = in.createIntArray();
        filterState = in.readByte() != 0;
    }

    public int[] getColorFilter() {
        return colorFilter;
    }
    public int[] getWhiteFilter() {
        return whiteFilter;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public boolean isFilterState() {
        return filterState;
    }

    public ModelFilter(String peopleName, int[] colorFilter, int[] whiteFilter) {
        this.peopleName = peopleName;
        this.colorFilter = colorFilter;
        this.whiteFilter = whiteFilter;
    }

    public void changeState(){
        this.filterState = !this.filterState;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes the
     * model.
     */
    public int[] getCurrentFilter(){
        int[] filterMasive;
        if(!filterState){
            filterMasive =  getColorFilter();
        }else {
            filterMasive =  getWhiteFilter();
        }
        return filterMasive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peopleName);
        dest.writeIntArray(colorFilter);
        dest.writeIntArray(whiteFilter);
        // The boolean goes as a byte, 1 for true and 0 for false, which the constructor reads back
        // with != 0.
        dest.writeByte((byte) (filterState ? 1 : 0));
    }

    public static final Creator<ModelFilter> CREATOR = new Creator<ModelFilter>() {
        @Override
        public ModelFilter createFromParcel(Parcel in) {
            return new ModelFilter(in);
        }

        @Override
        public ModelFilter[] newArray(int size) {
            return new ModelFilter[size];
        }
    };
}
