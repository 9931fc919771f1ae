/*
 * Only inflates the fragment_scene layout, with no listeners or data loading, and keeps the empty
 * callbacks inherited from BaseFragment.
 */
package com.welvalix.smarthome.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvalix.smarthome.core.R;

public class SceneFragment extends BaseFragment {

	public SceneFragment() {
	}

	public static SceneFragment newInstance() {
		return new SceneFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene, container, false);
	}
}
