package com.dralara.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralara.DashboardActivity;
import com.dralara.R;

/**
 * Home: the three searches as titled pages. The pages belong to the activity's FragmentManager,
 * so a station's rooms can be added to R.id.container and request 1000 reaches the nearby page.
 */
public class HomeFragment extends Fragment {

    private final String[] pageTitles = {"Nearby", "Railway Station", "Name"};
    private Fragment[] pages = new Fragment[pageTitles.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DashboardActivity) getActivity()).onSectionAttached(0);

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(new HomePagerAdapter(getFragmentManager()));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages outlive this view in the activity's FragmentManager; removing them lets the
        // next Home make fresh ones in its own pager.
        for (Fragment page : pages) {
            if (page != null) {
                getFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
            }
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pages[position] = (Fragment) super.instantiateItem(container, position);
            return pages[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new NearbyJamRoomsFragment();
                case 1:
                    return new SearchByRailwayStationFragment();
                default:
                    return new SearchByNameFragment();
            }
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}
