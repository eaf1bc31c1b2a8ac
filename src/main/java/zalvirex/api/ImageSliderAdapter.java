/*
 * Shows a fixed list of ImageViews as ViewPager pages. Each page object is the ImageView itself:
 * it is added to the container when the page is created and removed when it is destroyed, and
 * isViewFromObject matches them by identity.
 */
package zalvirex.api;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageSliderAdapter extends PagerAdapter {

    private Context context;
    /**
     * A View can have only one parent, so an ImageView must be detached from any other parent
     * before the pager adds it.
     */
    List<ImageView> images;


    public ImageSliderAdapter(Context context,List<ImageView> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(images.get(position));
        return images.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }
    @Override
    public int getCount() {
        return images.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
