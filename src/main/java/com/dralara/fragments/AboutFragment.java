/*
 * Shows a fixed about screen: building the view sets the action bar title to About and inflates
 * fragment_about unattached, so the host activity must be a DashboardActivity or the cast fails.
 */
package com.dralara.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralara.DashboardActivity;
import com.dralara.R;

public class AboutFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ((DashboardActivity)getActivity()).getSupportActionBar().setTitle("About");

        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
