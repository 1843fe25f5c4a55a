/*
 * Base for fragments hosted by NetCreatedAccountActivity. onCreateView casts the host into
 * mActivity before it calls the subclass's initView, so initView can use mActivity; any other host
 * activity throws ClassCastException.
 */
package com.dalnero.cube.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalnero.cube.activity.NetCreatedAccountActivity;

public abstract class BaseFragment extends Fragment{
    public NetCreatedAccountActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mActivity = (NetCreatedAccountActivity)getActivity();
        View view = initView();

        return view;
    }


    public abstract View initView();
}
