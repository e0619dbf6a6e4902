/*
 * Exercises BaseOptionFragment's banner handling through BannerPage, a subclass whose layout holds
 * only the go-premium view and the banner container. The banner loader posts a "no ad" failure to
 * the main looper for each load. Each test idles that looper and counts the fragment's onAdFailed
 * lines in ShadowLog under the tag BannerPage. app.debug is switched on first so that those lines
 * get written.
 */
package com.altarel.rpplayer.ui.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseOptionFragmentTest {

    // a list page with just the two views BaseOptionFragment looks up
    public static class BannerPage extends BaseOptionFragment {
        @Override
        public String getIdentifier() {
            // The tests read log lines under this tag, so it has to match the name passed to
            // getLogsForTag.
            return "BannerPage";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(getContext());
            TextView goPremium = new TextView(getContext());
            goPremium.setId(R.id.go_premium);
            FrameLayout banner = new FrameLayout(getContext());
            banner.setId(R.id.ad_banner_container);
            root.addView(goPremium);
            root.addView(banner);
            return root;
        }
    }

    @Test
    public void bannerOfSignedOutUserAnswersNoAdOnTheMainThread() {
        // the banner listener writes its lines with LogUtil.d
        AppPref.setPref("app.debug", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BannerPage()).commitNow();

        // The failure is posted rather than delivered inside loadAd, so it arrives only once the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BannerPage")) {
            // Any line under the tag that starts with onAdFailed and carries the error text "no
            // ad" counts as the expected answer.
            failed |= item.msg.startsWith("onAdFailed...") && item.msg.contains("no ad");
        }
        // The logged lines become the failure message, so a failing run shows what was actually
        // written.
        assertTrue(ShadowLog.getLogsForTag("BannerPage").toString(), failed);
    }

    @Test
    public void aRepeatedPremiumCheckReleasesTheEarlierBanner() {
        AppPref.setPref("app.debug", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BannerPage page = new BannerPage();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        // checked again (a sign-in or sign-out) before the first banner has answered
        page.tryToVisibleGoPremium();

        // Both loads were posted before this idle. release() removes a banner's pending answer and
        // clears its listener, so releasing the first banner leaves a single answer.
        shadowOf(Looper.getMainLooper()).idle();

        int answers = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BannerPage")) {
            answers += item.msg.startsWith("onAdFailed...") ? 1 : 0;
        }
        // Exactly one answer is allowed; two would mean the earlier banner was not released and
        // still reported its failure.
        assertEquals(1, answers);
    }
}
