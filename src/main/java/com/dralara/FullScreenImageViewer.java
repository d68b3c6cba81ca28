/*
 * Shows an image passed in the launching intent full screen, inside a swipeable pager. onCreate
 * decodes the byte array under the "Bitmap" extra into the static mBitmap, which each
 * ImageItemFragment page reads in onCreateView, so all five pages show the same picture. The
 * activity finishes as soon as it pauses.
 */
package com.dralara;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FullScreenImageViewer extends FragmentActivity
{
    ViewPager mViewPager;
    ImageFragmentPageAdapter mPagerAdapter;
    /**
     * Static so the static nested fragment class can reach it; it holds the most recently decoded
     * image.
     */
    static Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_fullscreen_image_viewer);

        // Requires the intent to carry a byte array extra named "Bitmap", decoded whole from
        // offset 0 to its length.
        mBitmap = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("Bitmap"), 0, getIntent().getByteArrayExtra("Bitmap").length);
        Log.e("River Flow", "it's in fullscreen activity");

        mPagerAdapter = new ImageFragmentPageAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

    }

    class ImageFragmentPageAdapter extends FragmentPagerAdapter
    {
        ImageFragmentPageAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            Log.e("River Flow", "it's in FragmentPageAdapter getItem");
            return ImageItemFragment.newInstance(i);
        }

        @Override
        public int getCount()
        {
            // Fixed page count; each page index goes to newInstance as an argument, and all pages
            // show the same bitmap.
            return 5;
        }

    }

    public static class ImageItemFragment extends Fragment
    {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View swipeview = inflater.inflate(R.layout.fragment_image_item,
                    container, false);
            ImageView imageView = (ImageView) swipeview.findViewById(R.id.imageView);
            Log.e("River Flow", "it's in ImageItemFragment onCreateView");

            imageView.setImageBitmap(mBitmap);
            return swipeview;

        }

        static ImageItemFragment newInstance(int position)
        {
            ImageItemFragment swipeFragment = new ImageItemFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            swipeFragment.setArguments(bundle);
            return swipeFragment;
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Finishing in onPause means that leaving the screen, even briefly, closes it rather than
        // keeping it on the stack.
        finish();
    }
}
