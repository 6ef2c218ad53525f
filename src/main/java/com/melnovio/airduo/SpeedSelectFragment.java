/*
 * Serves as the base for flying-speed pickers. A subclass inflates its layout and must assign
 * speedGroup, or onCreateView throws. The saved speed is then shown by checking its band's radio
 * button. Each selection maps to 50, 70 or 100, is saved to AppSettings and is passed to the
 * optional SpeedListener.
 */
package com.melnovio.airduo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

public abstract class SpeedSelectFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

	public interface SpeedListener {
		void onSpeedChanged(int speed);
	}

	protected RadioGroup speedGroup;
	private AppSettings settings;
	private SpeedListener listener;

	protected abstract View inflateContent(LayoutInflater inflater, ViewGroup container);

	public void setListener(SpeedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Unknown ids fall back to 70. Example: checking middle saves 70 and calls
		// onSpeedChanged(70) if a listener is set.
		if (group.equals(speedGroup)) {
			int speed;
			switch (checkedId) {
				case R.id.flying_speed_slow:
					speed = 50;
					break;
				case R.id.flying_speed_middle:
					speed = 70;
					break;
				case R.id.flying_speed_fast:
					speed = 100;
					break;
				default:
					speed = 70;
					break;
			}
			settings.setFlyingSpeed(speed);
			if (listener != null) listener.onSpeedChanged(speed);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppSettings.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflateContent(inflater, container);
		// Thrown when a subclass's inflateContent did not assign speedGroup.
		if (speedGroup == null)
			throw new IllegalArgumentException("corresponding view should be assigned");
		applySavedSpeed();
		return content;
	}

	private void applySavedSpeed() {
		if (speedGroup != null) {
			// The listener is attached before check, so a check that changes the selection also
			// saves the banded value, e.g. a saved 85 checks middle and stores 70.
			speedGroup.setOnCheckedChangeListener(this);
			int flyingSpeed = settings.getFlyingSpeed();
			// Bands: 50 to 69 is slow, 70 to 99 is middle, 100 and above is fast. Anything under
			// 50 also falls to slow.
			if (flyingSpeed < 70 && flyingSpeed >= 50) {
				speedGroup.check(R.id.flying_speed_slow);
			} else if (flyingSpeed >= 70 && flyingSpeed < 100) {
				speedGroup.check(R.id.flying_speed_middle);
			} else if (flyingSpeed >= 100) {
				speedGroup.check(R.id.flying_speed_fast);
			} else {
				/* default would be slow */
				speedGroup.check(R.id.flying_speed_slow);
			}
		}
	}
}
