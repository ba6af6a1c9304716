/*
 * Base pager adapter whose subclasses build each page through getView. instantiateItem adds that
 * view to the ViewPager and returns the view itself as the page key, so isViewFromObject compares
 * by identity and destroyItem removes the key as a view.
 */
package braroza;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter {

    public ViewPagerAdapter() {}

    public abstract View getView(int position, ViewPager pager);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager viewPager = (ViewPager) container;
        View view = getView(position, viewPager);
        viewPager.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
