/*
 * Shows the filter pages in a ViewPager, with a row of page indicators under it. Construction
 * inflates the layout, and onFinishInflate looks up the pager and the indicator container. setData
 * must come after that: it builds one indicator per filter and attaches the adapter. Selecting a
 * page recolours the indicators and tells that page's fragment to change filter with the swipe
 * code. onChangeFilter sends the click code to the current fragment. Both calls pass along the tag
 * set through setTag.
 */
package com.torrinia.mypeople.workers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrinia.mypeople.R;
import com.torrinia.mypeople.adapters.ViewPagerCarouselAdapter;
import com.torrinia.mypeople.interfaces.CallBackFilter;
import com.torrinia.mypeople.pojo.ModelFilter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerCarouselView extends RelativeLayout implements CallBackFilter {
    //constants
    public final static int CHANGE_FILTER_ON_CLICK = 1;
    public final static int CHANGE_FILTER_ON_SWIPE = 2;

    private ViewPager vpCarousel;
    private LinearLayout llPageIndicatorContainer;
    private ArrayList<ImageView> carouselPageIndicators;
    private FragmentManager fragmentManager;
    private List<ModelFilter> list;
    private String tagCurrentTabs;
    /**
     * Index of the selected page; it starts at 0 to match the first page shown and changes only in
     * onPageSelected.
     */
    int possitionFragment = 0;
    ViewPagerCarouselAdapter viewPagerCarouselAdapter;


    public ViewPagerCarouselView(Context context) {
        super(context);
        initView(context);
    }

    public ViewPagerCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewPagerCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this view as root attaches the layout's children directly to this
     * RelativeLayout.
     */
    public void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pager_carousel_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setData relies on these lookups, so the view must come from XML inflation, which is when
        // this callback runs.
        vpCarousel = findViewById(R.id.vp_carousel);
        llPageIndicatorContainer = findViewById(R.id.ll_page_indicator_container);
    }

    /**
     * Each call appends a new set of indicators to the container and adds one more page listener
     * on top of any earlier ones.
     */
    public void setData(FragmentManager fm, List<ModelFilter> list) {
        this.fragmentManager = fm;
        this.list = list;
        initData();
        initCarousel();
    }


    public int getPossitionFragment() {
        return possitionFragment;
    }

    /**
     * Takes a String, so it overloads View.setTag(Object) instead of overriding it; a String
     * passed here is kept for the fragments and is not stored as the view's tag.
     */
    public void setTag(String tag) {
        this.tagCurrentTabs = tag;
    }


    private void initData() {
        carouselPageIndicators = new ArrayList<>();
        // One indicator per filter; all start with the unlit shape and 5 px of padding on each
        // side.
        for (int i = 0; i < list.size(); i++) {
            ImageView iv = new ImageView(this.getContext());
            iv.setImageResource(R.drawable.rectangle_of);
            iv.setPadding(5, 0, 5, 0);
            llPageIndicatorContainer.addView(iv);
            carouselPageIndicators.add(iv);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initCarousel() {

        // The first indicator is lit red here because ViewPager does not call onPageSelected for
        // the page shown when the adapter is attached; the list must therefore hold at least one
        // filter.
        carouselPageIndicators.get(0).setImageResource(R.drawable.rectangle_red);
        viewPagerCarouselAdapter = new ViewPagerCarouselAdapter(fragmentManager, list);
        vpCarousel.setAdapter(viewPagerCarouselAdapter);
        vpCarousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                possitionFragment = position;
                // Every other indicator is reset to unlit, and the selected one takes a colour by
                // index: 0 red, 1 blue, 2 green, 3 gold, 4 black; index 5 or more keeps the unlit
                // shape.
                for (int i = 0; i < carouselPageIndicators.size(); i++) {
                    if (i != position) {
                        carouselPageIndicators.get(i).setImageResource(R.drawable.rectangle_of);
                    } else {
                        switch (position) {
                            case 0:
                                carouselPageIndicators.get(position).setImageResource(R.drawable.rectangle_red);
                                break;
                            case 1:
                                carouselPageIndicators.get(position).setImageResource(R.drawable.rectangle_blue);
                                break;
                            case 2:
                                carouselPageIndicators.get(position).setImageResource(R.drawable.rectangle_green);
                                break;
                            case 3:
                                carouselPageIndicators.get(position).setImageResource(R.drawable.rectangle_gold);
                                break;
                            case 4:
                                carouselPageIndicators.get(position).setImageResource(R.drawable.rectangle_black);
                                break;
                        }
                    }
                }
                //Change filter on all views in viewPager. A pager restoring its state selects its
                // page before the page's fragment is back, and that page keeps its restored look.
                if (viewPagerCarouselAdapter.getCurrentFragment(possitionFragment) != null) {
                    viewPagerCarouselAdapter.getCurrentFragment(possitionFragment).changeFilterClick(CHANGE_FILTER_ON_SWIPE, tagCurrentTabs);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onChangeFilter() {
        //Change filter on all views in viewPager
        viewPagerCarouselAdapter.getCurrentFragment(possitionFragment).changeFilterClick(CHANGE_FILTER_ON_CLICK, tagCurrentTabs);
    }
}
