/*
 * Gives SpeedSelectFragment the full flying-speed layout and binds its flying_speed_group to
 * speedGroup, which the base class requires before restoring the saved speed.
 */
package com.melnovio.airduo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.aeeduo.R;

public class FlyingSpeedFragment extends SpeedSelectFragment {

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_flying_speed, container, false);
		speedGroup = (RadioGroup) rootView.findViewById(R.id.flying_speed_group);
		return rootView;
	}
}
