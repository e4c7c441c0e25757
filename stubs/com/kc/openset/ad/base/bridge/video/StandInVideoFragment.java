// Stand-in for the page of a content SDK behind the OSET ad SDK (neither can be had): a plain view of what plays;
// the viewer's actions (open a video or episode, watch it to the end) go to the content load.
package com.kc.openset.ad.base.bridge.video;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.base.video.VideoContentLoad;

public class StandInVideoFragment extends Fragment {
    private VideoContentLoad load;

    void setLoad(VideoContentLoad load) {
        this.load = load;
    }

    public VideoContentLoad getLoad() {
        return load;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setTextColor(Color.BLACK);
        text.setText("video content");
        return text;
    }
}
