package com.torrinia.mypeople.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torrinia.mypeople.fragments.ViewPagerCarouselFragment;
import com.torrinia.mypeople.pojo.ModelFilter;
import com.torrinia.mypeople.workers.FiltersData;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the filter carousel. It keeps its own list of created fragments so they can be
 * reached later by position.
 */
public class ViewPagerCarouselAdapter extends FragmentStatePagerAdapter {
    List<ViewPagerCarouselFragment> fragmentList = new ArrayList<>();
    private List<ModelFilter> list;

    public ViewPagerCarouselAdapter(FragmentManager fm, List<ModelFilter> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public ViewPagerCarouselFragment getItem(int position) {
        // The new fragment is appended to fragmentList, so its index only equals position when
        // each position is first requested in ascending order with no gaps.
        if (fragmentList.size() < list.size() && position >= fragmentList.size()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(
                    "filter_id",
                    (Parcelable) FiltersData.getInstance().getList().get(position));
            ViewPagerCarouselFragment frag = new ViewPagerCarouselFragment();
            frag.setArguments(bundle);
            fragmentList.add(frag);
        }
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    //Returns the fragment created for the given position
    public ViewPagerCarouselFragment getCurrentFragment(int positionFragment) {
        // Throws IndexOutOfBoundsException for a position whose fragment has not been created yet.
        return fragmentList.get(positionFragment);
    }
}
