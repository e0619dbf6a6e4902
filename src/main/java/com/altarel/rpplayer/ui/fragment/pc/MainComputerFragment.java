/*
 * Sets up the computer tab as a single ComputerFragment child, named with the videos tab string.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

public class MainComputerFragment extends MainFragment {

    @Override
    public ChildFragment[] onCreateFragment() {
        return new ChildFragment[]{
                new ComputerFragment(getString(R.string.tab_videos))
        };
    }
}
