/*
 * Supplies the cloud section's single child tab, a CloudFragment titled with the videos tab
 * string, when the MainFragment base asks for children.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

/**
 * Cloud Main
 */
public class MainCloudFragment extends MainFragment {

    @Override
    public ChildFragment[] onCreateFragment() {
        return new ChildFragment[]{
                new CloudFragment(getString(R.string.tab_videos))
        };
    }
}
