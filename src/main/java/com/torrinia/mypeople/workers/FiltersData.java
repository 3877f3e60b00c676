/*
 * Holds a fixed catalogue of five photo filters, built once when the shared instance is first
 * created. Each ModelFilter has a short name and two arrays of drawable ids: a coloured title with
 * its coloured label, and a white title with the white label. The list order is the page order,
 * which ViewPagerCarouselView uses to colour its indicators by index.
 */
package com.torrinia.mypeople.workers;

import com.torrinia.mypeople.R;
import com.torrinia.mypeople.pojo.ModelFilter;

import java.util.ArrayList;
import java.util.List;

public class FiltersData {
    private static FiltersData filtersData = null;
    private List<ModelFilter> list;

    /**
     * Lazy creation without synchronisation; the constructor is public, so separate instances,
     * each with its own list, can also be built.
     */
    public static FiltersData getInstance(){
        if (filtersData == null) {
            filtersData = new FiltersData();
        }
        return filtersData;
    }

    public FiltersData() {
        list = fillFilterList();
    }

    /**
     * Returns the stored list itself, so a change made by one caller is seen by every user of the
     * shared instance.
     */
    public List<ModelFilter> getList() {
        return list;
    }

    public List<ModelFilter> fillFilterList() {
        List<ModelFilter> list = new ArrayList<ModelFilter>();
        list.add(new ModelFilter("ZP", new int[]{R.drawable.zp_red_title, R.drawable.red_mp},
                new int[]{R.drawable.zp_white_title, R.drawable.white_mp}));
        list.add(new ModelFilter("HP", new int[]{R.drawable.hp_blue_title, R.drawable.blue_mp},
                new int[]{R.drawable.hp_white_title, R.drawable.white_mp}));
        list.add(new ModelFilter("GP", new int[]{R.drawable.gp_green_title, R.drawable.green_mp},
                new int[]{R.drawable.gp_white_title, R.drawable.white_mp}));
        list.add(new ModelFilter("AP", new int[]{R.drawable.ap_gold_title, R.drawable.gold_mp},
                new int[]{R.drawable.ap_white_title, R.drawable.white_mp}));
        list.add(new ModelFilter("CP", new int[]{R.drawable.cp_grey_title, R.drawable.black_mp},
                new int[]{R.drawable.cp_white_title, R.drawable.white_mp}));
        return list;
    }
}
