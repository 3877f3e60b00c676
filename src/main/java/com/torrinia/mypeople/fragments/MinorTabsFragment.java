/*
 * Control bar that replaces MainTabsFragment, with cancel, filter and send buttons. newInstance
 * puts the filter state into the arguments, and onCreate reads it back. Cancel hands the current
 * state straight to the target fragment's onActivityResult, pops the back stack and asks the host
 * to clear the image container. Send and filter pass their clicks on to the host and to the
 * carousel view. onStart closes the fragment the second time it starts on the same instance.
 */
package com.torrinia.mypeople.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrinia.mypeople.R;
import com.torrinia.mypeople.activities.MainActivity;
import com.torrinia.mypeople.interfaces.CallBackFilter;
import com.torrinia.mypeople.interfaces.CallBackFragments;

public class MinorTabsFragment extends Fragment {
    public static final String TAG = MinorTabsFragment.class.getName();
    public static final String ADD_BTN_STATE = "ADD_BTN_STATE";
    /**
     * firstOpenFragment becomes true on the first onStart and stays true for the life of this
     * instance.
     */
    private boolean filterState, firstOpenFragment = false;
    private ImageButton btnCancel, btnFilterStateMinor, btnSendPicture;
    private CallBackFragments callBackFragments;
    private CallBackFilter callBackFilter;
    //Массив картинок фильтра
    int[] masCameraFilterStateImageMinor = {R.drawable.ic_filter_on, R.drawable.ic_filter_off};

    /**
     * Keeping the state in the arguments means a recreated fragment can still read it in onCreate.
     */
    public static MinorTabsFragment newInstance(boolean filterState) {
        MinorTabsFragment myMinorTabsFragment = new MinorTabsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ADD_BTN_STATE, filterState);
        myMinorTabsFragment.setArguments(args);
        return myMinorTabsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are present only when the fragment is built through newInstance.
        this.filterState = getArguments().getBoolean(ADD_BTN_STATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs_minor, container, false);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnSendPicture = view.findViewById(R.id.btn_send_picture);
        btnFilterStateMinor = view.findViewById(R.id.btn_filter_state_minor);
        //сохраняем фильтр, который сам восстанавливается при переключении фрагментов
        changeBtnFilterStateMinor(filterState);
        // The click does not change filterState; only changeBtnFilterStateMinor does.
        btnFilterStateMinor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackFilter.onChangeFilter();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is the MainTabsFragment set in replaceOnMinorTabs.
                Fragment targetFragment = getTargetFragment();
                Intent intent = new Intent();
                intent.putExtra(ADD_BTN_STATE, filterState);
                // Called directly and synchronously, before the pop, so MainTabsFragment has the
                // state when its onStart repaints the button.
                targetFragment.onActivityResult(MainTabsFragment.BTN_FILTER_STATE, Activity.RESULT_OK, intent);
                //закрываем текущий фрагмент
                getFragmentManager().popBackStack();
                callBackFragments.clearImageContainer();
            }
        });
        btnSendPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBackFragments.postPhotoClick();
            }
        });
        return view;
    }

    /**
     * Needs the view from onCreateView; image index 0 is the on icon and 1 the off icon.
     */
    public void changeBtnFilterStateMinor(boolean filterOffOn) {
        filterState = filterOffOn;
        if (filterOffOn) {
            btnFilterStateMinor.setImageResource(masCameraFilterStateImageMinor[0]);
        } else {
            btnFilterStateMinor.setImageResource(masCameraFilterStateImageMinor[1]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.callBackFragments = (MainActivity) context;//отправляем активити(для взаимодействия), в ивент листнер кнопок
        this.callBackFilter = ((MainActivity) context).getViewPagerCarouselView();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getViewPagerCarouselView().setTag(TAG);
        // The first start only sets the flag. Any later start, such as returning from another
        // activity, pops this fragment and shows MainTabsFragment again.
        if (!firstOpenFragment) {
            firstOpenFragment = !firstOpenFragment;
        } else {
            closeThisFragmant();
        }
    }

    /**
     * Pops back to MainTabsFragment without reporting the filter state, so it keeps its earlier
     * saveBtnState.
     */
    public void closeThisFragmant() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
