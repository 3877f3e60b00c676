package com.torrinia.mypeople.adapters;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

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
        // One place a page, so each fragment stands at its own position.
        for (int i = 0; i < getCount(); i++) {
            fragmentList.add(null);
        }
    }

    @Override
    public ViewPagerCarouselFragment getItem(int position) {
        // The new fragment is put at its position in fragmentList, in whatever order the pages
        // are requested.
        if (fragmentList.get(position) == null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(
                    "filter_id",
                    FiltersData.getInstance().getList().get(position));
            ViewPagerCarouselFragment frag = new ViewPagerCarouselFragment();
            frag.setArguments(bundle);
            fragmentList.set(position, frag);
        }
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A pager restoring its saved state gets its fragments back without getItem, so the
        // fragment of each page shown is recorded here.
        Object fragment = super.instantiateItem(container, position);
        fragmentList.set(position, (ViewPagerCarouselFragment) fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    //Returns the fragment created for the given position
    public ViewPagerCarouselFragment getCurrentFragment(int positionFragment) {
        // Null for a position whose fragment has not been created yet.
        return fragmentList.get(positionFragment);
    }
}
