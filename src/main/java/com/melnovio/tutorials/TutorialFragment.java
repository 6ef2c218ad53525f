/*
 * Inflates the Tutorial tab. Tapping the play button opens StartupGuideActivity, so the guide
 * video can be watched again after the first start.
 */
package com.melnovio.tutorials;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.StartupGuideActivity;

/**
 * The Tutorial tab: plays the guide video again, with playback controls.
 */
public class TutorialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        view.findViewById(R.id.play_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new StartupGuideActivity; the fragment keeps no state about
                // the guide.
                startActivity(new Intent(getActivity(), StartupGuideActivity.class));
            }
        });
        return view;
    }
}
