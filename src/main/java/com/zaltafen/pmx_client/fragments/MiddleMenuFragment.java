/*
 * A fragment whose view is only the inflated empty_middle_menu_fragment layout. It has no state,
 * listeners or data.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;

public class MiddleMenuFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_middle_menu_fragment, container, false);
    }
    
}
