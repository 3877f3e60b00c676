/*
 * Shows one filter's title and label images on a carousel page and passes taps and filter toggles
 * to the hosting activity. onCreateView reads a ModelFilter from the arguments and paints both
 * images from its current pair. changeFilterClick later toggles or redraws that same object and
 * reports the resulting state through CallBackFragments. A GestureDetector on the rlRamka
 * container forwards confirmed single taps to the same callback, which onAttach takes by casting
 * the host context to MainActivity.
 */
package com.torrinia.mypeople.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrinia.mypeople.R;
import com.torrinia.mypeople.activities.MainActivity;
import com.torrinia.mypeople.interfaces.CallBackFragments;
import com.torrinia.mypeople.pojo.ModelFilter;
import com.torrinia.mypeople.workers.ViewPagerCarouselView;

public class ViewPagerCarouselFragment extends Fragment {
    CallBackFragments callBackFragments;
    /**
     * Argument key for the Parcelable ModelFilter; onCreateView throws if the arguments or this
     * entry are missing.
     */
    public static final String FILTER_OBJECT = "filter_id";

    private ModelFilter myModelFilters;
    private ImageView ivFilterTitle, ivFilterLabel;

    /**
     * Copy of the model's state, refreshed on each redraw and passed to the callback.
     */
    private boolean filterStateMainBtn;

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    RelativeLayout container;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.view_pager_carousel_fragment, container, false);
        // "this." is needed because the parameter named container shadows the RelativeLayout
        // field.
        this.container = view.findViewById(R.id.rlRamka);

        gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // The touch listener returns the detector's verdict, so the container only keeps a gesture
        // the detector consumes.
        this.container.setOnTouchListener(gestureListener);

        myModelFilters = getArguments().getParcelable(FILTER_OBJECT);
        filterStateMainBtn = myModelFilters.isFilterState();

        ivFilterTitle = view.findViewById(R.id.iv_filter_title);
        ivFilterLabel = view.findViewById(R.id.iv_filter_label);

        // Index 0 is the title image and index 1 the label, so the current filter array needs at
        // least two resource ids.
        ivFilterTitle.setBackgroundResource(myModelFilters.getCurrentFilter()[0]);
        getResources().getDrawable(myModelFilters.getCurrentFilter()[0]);

        ivFilterLabel.setBackgroundResource(myModelFilters.getCurrentFilter()[1]);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is MainActivity, which must implement
        // CallBackFragments for this assignment to compile.
        callBackFragments = (MainActivity)context;
    }

    /**
     * callFrom CHANGE_FILTER_ON_CLICK flips the state first; any other value only redraws the
     * current state. Uses the views, so call it only after onCreateView. A null tag throws;
     * MinorTabsFragment.TAG goes to the minor callback, anything else to the main one.
     */
    public void changeFilterClick(int callFrom, String tag){

        if(callFrom == ViewPagerCarouselView.CHANGE_FILTER_ON_CLICK){
            myModelFilters.changeState();
        }

        filterStateMainBtn = myModelFilters.isFilterState();

        ivFilterTitle.setBackgroundResource(myModelFilters.getCurrentFilter()[0]);
        ivFilterLabel.setBackgroundResource(myModelFilters.getCurrentFilter()[1]);

        if(tag.equals(MinorTabsFragment.TAG)){
            callBackFragments.fastBtnMinorFilterStateChange(filterStateMainBtn);
        }else {
            callBackFragments.fastBtnMainFilterStateChange(filterStateMainBtn);
        }

    }

    /**
     * Returns true from onDown so the rest of the gesture reaches the detector; without it,
     * ACTION_UP never arrives and no single tap is confirmed.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // The callback is set only in onAttach, so a tap before attachment is ignored.
            if(callBackFragments != null){
                callBackFragments.catchEvent(ev);
            }
            return super.onSingleTapConfirmed(ev);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Flings are not handled; false leaves them unconsumed.
            return false;
        }
    }
}
