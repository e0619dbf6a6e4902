/*
 * Builds the phone tab's main fragment with one child, a PhoneFragment titled with the videos tab
 * string.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

public class MainPhoneFragment extends MainFragment {

    @Override
    public ChildFragment[] onCreateFragment() {
        PhoneFragment phoneFragment = new PhoneFragment(getString(R.string.tab_videos));
        return new ChildFragment[] { phoneFragment };
    }

}
