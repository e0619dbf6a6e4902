/*
 * Hosts the three library tabs in one container and switches them by showing and hiding fragments,
 * so each tab keeps its state once it has been created. Tab pages talk back through the public
 * methods. setTitleHolder stores a per-tab title record, and refreshTitle paints it only for the
 * current tab. enterMultiSelectionMode and leaveMultiSelectionMode swap the title and navigation
 * bars for the selection bar while holding the page's listener. Back presses and bar clicks go
 * first to that selection listener, then to the current tab's folder exit listener. Each resume
 * runs at most one first-run step, and a VIEW intent goes straight to the player.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.manager.EmergencyManager;
import com.altarel.rpplayer.manager.NavigatorManager;
import com.altarel.rpplayer.manager.UpgradeManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.ui.activity.settings.SettingsActivity;
import com.altarel.rpplayer.ui.fragment.cloud.MainCloudFragment;
import com.altarel.rpplayer.ui.fragment.pc.MainComputerFragment;
import com.altarel.rpplayer.ui.fragment.phone.MainPhoneFragment;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.MinibarView;

/**
 * The main screen: the phone, cloud and computer libraries behind a bottom navigation, with a title
 * bar per tab, the shared search box, the multi-selection bar and the mini player bar. On the first
 * run it leads through the onboarding, the first-run sign in and the guide video.
 */
public class MainActivity extends RPCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Bundle key under which onSaveInstanceState keeps mCurrentNavId, so onCreate can restore the
     * same tab after the activity is recreated.
     */
    private static final String KEY_NAV_ID = "nav.id";

    /**
     * Order in which showTab walks the tabs. Every tab fragment is tagged from one of these ids,
     * so a fragment whose id is missing here would never be hidden.
     */
    private static final int[] NAV_IDS = {
            R.id.navigation_phone, R.id.navigation_cloud, R.id.navigation_computer};

    /**
     * Set in onCreate only after the terms check passes. onDestroy clears it only if it still
     * points to the instance being destroyed, so a newer instance created before the old one is
     * destroyed keeps its reference.
     */
    private static MainActivity mActivity;

    private BottomNavigationView mNavigationView;
    private View mTitleBar;
    private View mTitleBack;
    private View mTitleArrow;
    private TextView mTitleTextView;
    private View mSelectionBar;
    private TextView mSelectedText;
    private View mActionDelete;
    private View mActionDownload;
    private View mActionShare;
    private View mActionCloudUpload;
    private View mActionPcUpload;
    private View mContainer;
    private MinibarView mMiniBar;

    /**
     * showTab updates this after committing its transaction, and the deferred callback in
     * dispatchNavigation compares against it.
     */
    private int mCurrentNavId = R.id.navigation_phone;
    /**
     * Keyed by navigation item id. An entry exists only after the tab's page called a
     * setTitleHolder overload, and each later call replaces the whole entry.
     */
    private final SparseArray<TitleHolder> mTitleHolders = new SparseArray<>();
    /**
     * Non-null exactly while multi-selection is active. It gates the action buttons in onClick and
     * makes back leave the selection before anything else.
     */
    private ExitSelectionListener mSelectionListener;
    /**
     * Stops onboarding from starting again on every onResume of this instance while its pref is
     * still unset; a recreated activity starts with it false.
     */
    private boolean mOnBoardingShown;

    /**
     * The list page in multi-selection (or in a folder): the bar's close or back calls onExit, an
     * action button calls action with a Constants.MUL_SEL_* type.
     */
    public interface ExitSelectionListener {
        void onExit();

        void action(int type);
    }

    /**
     * A tab's title: a tap calls mClickListener when mClickable, or mExitListener.onExit() when the
     * tab is inside a folder.
     */
    private static class TitleHolder {
        String mTitle;
        boolean mClickable;
        /**
         * Only one of mClickListener and mExitListener is set, depending on which setTitleHolder
         * overload built the holder; refreshTitle and onTitleClick give mExitListener priority.
         */
        View.OnClickListener mClickListener;
        ExitSelectionListener mExitListener;
    }

    /**
     * The live main screen, or null.
     */
    public static MainActivity getActivity() {
        return mActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from another app before the terms were accepted: the launcher asks first.
        if (!AppPref.getPref("rp_app_accept_policy", false)) {
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        mActivity = this;
        setContentView(R.layout.activity_main);

        mTitleBar = findViewById(R.id.title_bar);
        mTitleBack = findViewById(R.id.title_back);
        mTitleArrow = findViewById(R.id.title_arrow);
        mTitleTextView = findViewById(R.id.title_text);
        mSelectionBar = findViewById(R.id.selection_bar);
        mSelectedText = findViewById(R.id.selection_count);
        mActionDelete = findViewById(R.id.action_delete);
        mActionDownload = findViewById(R.id.action_download);
        mActionShare = findViewById(R.id.action_share);
        mActionCloudUpload = findViewById(R.id.action_cloud_upload);
        mActionPcUpload = findViewById(R.id.action_pc_upload);
        mContainer = findViewById(R.id.main_container);
        mNavigationView = findViewById(R.id.navigation);

        mTitleBack.setOnClickListener(this);
        findViewById(R.id.title_layout).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.selection_close).setOnClickListener(this);
        mActionDelete.setOnClickListener(this);
        mActionDownload.setOnClickListener(this);
        mActionShare.setOnClickListener(this);
        mActionCloudUpload.setOnClickListener(this);
        mActionPcUpload.setOnClickListener(this);

        mMiniBar = new MinibarView(this);

        // Example: after a rotation on the cloud tab, the bundle holds navigation_cloud, so
        // showTab finds the retained cloud fragment by tag and shows it instead of adding a new
        // one.
        int navId = savedInstanceState == null ? R.id.navigation_phone
                : savedInstanceState.getInt(KEY_NAV_ID, R.id.navigation_phone);
        mNavigationView.getMenu().findItem(navId).setChecked(true);
        showTab(navId);
        // The selection listener is attached after the first showTab call, so the initial tab goes
        // through showTab exactly once here.
        mNavigationView.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Reselecting the current tab skips the fragment transaction and only sends the navigation
        // click to NavigatorManager again.
        mNavigationView.setOnItemReselectedListener(item -> dispatchNavigation(item.getItemId()));

        // Both managers are started on every creation, including a recreation after rotation.
        EmergencyManager.getInstance(this).async();
        UpgradeManager.getInstance(this).async();

        // Only on a fresh start; a recreated activity already handled this intent, and handling it
        // again would reopen the player.
        if (savedInstanceState == null) {
            openViewIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_NAV_ID, mCurrentNavId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openViewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from onboarding or login moves on to the next
        // first-run step.
        runFirstRunSteps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
            // EmergencyManager is stopped only by the instance that is still registered in
            // mActivity.
            EmergencyManager.getInstance(this).exit();
        }
    }

    public MinibarView getMiniBar() {
        return mMiniBar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mMiniBar stays null when onCreate returned early to the launcher.
        if (mMiniBar != null) {
            mMiniBar.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Multi-selection leaves first, then a folder; only then the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (mSelectionListener != null) {
            exitSelection();
            return;
        }
        // Without a selection, a tab inside a folder gets onExit instead of the screen closing. A
        // holder made by the click-listener overload has no exit listener and falls through to the
        // default back.
        TitleHolder holder = mTitleHolders.get(mCurrentNavId);
        if (holder != null && holder.mExitListener != null) {
            holder.mExitListener.onExit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.title_back || id == R.id.title_layout) {
            onTitleClick(v);
        } else if (id == R.id.selection_close) {
            exitSelection();
        } else if (mSelectionListener != null) {
            if (id == R.id.action_delete) {
                mSelectionListener.action(Constants.MUL_SEL_DELETE);
            } else if (id == R.id.action_download) {
                mSelectionListener.action(Constants.MUL_SEL_DOWNLOAD);
            } else if (id == R.id.action_share) {
                mSelectionListener.action(Constants.MUL_SEL_SHARE);
            } else if (id == R.id.action_cloud_upload) {
                mSelectionListener.action(Constants.MUL_SEL_CLOUD_UPLOAD);
            } else if (id == R.id.action_pc_upload) {
                mSelectionListener.action(Constants.MUL_SEL_PC_UPLOAD);
            }
        }
    }

    // ---- tabs ----

    private static String tagOf(int navId) {
        // FragmentManager tag of each tab; showTab uses it to find fragments retained across
        // recreation.
        return "nav-" + navId;
    }

    private Fragment createTab(int navId) {
        if (navId == R.id.navigation_cloud) {
            return new MainCloudFragment();
        } else if (navId == R.id.navigation_computer) {
            return new MainComputerFragment();
        }
        // Any id other than cloud and computer yields the phone library.
        return new MainPhoneFragment();
    }

    /**
     * Shows the tab's library (made on its first visit) and hides the others.
     */
    private void showTab(int navId) {
        // Switching tabs ends the selection first, so the old tab's listener never receives
        // actions from the new tab's bar.
        if (mSelectionListener != null) {
            exitSelection();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int id : NAV_IDS) {
            Fragment fragment = fm.findFragmentByTag(tagOf(id));
            if (id == navId) {
                if (fragment == null) {
                    // The fragment is created only on the tab's first visit; later visits just
                    // show it, so its state survives switching.
                    transaction.add(R.id.main_container, createTab(id), tagOf(id));
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // Committed synchronously so the fragment exists before refreshTitle and the layout pass
        // that dispatchNavigation waits for. Allowing state loss lets a switch after
        // onSaveInstanceState go through without throwing.
        transaction.commitNowAllowingStateLoss();
        mCurrentNavId = navId;
        refreshTitle(navId);
        dispatchNavigation(navId);
    }

    /**
     * The tab's page registers its navigation listener when the pager first lays it out, so the
     * click is passed on after the next layout.
     */
    private void dispatchNavigation(final int navId) {
        final ViewTreeObserver observer = mContainer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot listener: it removes itself on the first layout, so each dispatch calls
                // navClicked at most once.
                mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A click is dropped if the user switched tabs before the layout ran. Example:
                // tapping cloud and then computer quickly queues two listeners, and only the
                // computer one matches mCurrentNavId.
                if (navId == mCurrentNavId) {
                    NavigatorManager.getInstance(MainActivity.this).navClicked(navId);
                }
            }
        });
        // Forces a layout pass so the listener fires even when nothing else changed, as on a
        // reselect.
        mContainer.requestLayout();
    }

    // ---- title ----

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    /**
     * With clickable true and a listener, the title shows the dropdown arrow. The new holder
     * replaces any folder holder, so that tab's title leaves folder mode.
     */
    public void setTitleHolder(int navId, String title, boolean clickable, View.OnClickListener listener) {
        TitleHolder holder = new TitleHolder();
        holder.mTitle = title;
        holder.mClickable = clickable;
        holder.mClickListener = listener;
        mTitleHolders.put(navId, holder);
        // a tab may write into the title view while another tab is shown
        refreshTitle(mCurrentNavId);
    }

    /**
     * Inside a folder: the title gets a back arrow, and a tap on it (or back) calls listener.onExit().
     */
    public void setTitleHolder(int navId, String title, boolean clickable, ExitSelectionListener listener) {
        TitleHolder holder = new TitleHolder();
        holder.mTitle = title;
        holder.mClickable = clickable;
        holder.mExitListener = listener;
        mTitleHolders.put(navId, holder);
        refreshTitle(mCurrentNavId);
    }

    /**
     * Shows the stored title of navId when it is the current tab; without one, the tab's name.
     */
    public void refreshTitle(int navId) {
        // For a tab that is not current, the holder is only stored; showTab repaints from it when
        // the tab becomes current.
        if (navId != mCurrentNavId) {
            return;
        }
        TitleHolder holder = mTitleHolders.get(navId);
        // A holder with an empty title still controls the arrow and back visibility, while the
        // text falls back to the menu item's title.
        if (holder != null && StringUtil.isStringValid(holder.mTitle)) {
            mTitleTextView.setText(holder.mTitle);
        } else {
            mTitleTextView.setText(mNavigationView.getMenu().findItem(navId).getTitle());
        }
        boolean inFolder = holder != null && holder.mExitListener != null;
        mTitleBack.setVisibility(inFolder ? View.VISIBLE : View.GONE);
        // Back and the arrow never show together: folder mode shows only back, and the arrow needs
        // a clickable holder outside a folder.
        mTitleArrow.setVisibility(!inFolder && holder != null && holder.mClickable ? View.VISIBLE : View.GONE);
    }

    private void onTitleClick(View v) {
        TitleHolder holder = mTitleHolders.get(mCurrentNavId);
        if (holder == null) {
            return;
        }
        if (holder.mExitListener != null) {
            holder.mExitListener.onExit();
        } else if (holder.mClickable && holder.mClickListener != null) {
            // The listener always receives the title TextView, whichever view was tapped.
            holder.mClickListener.onClick(mTitleTextView);
        }
    }

    // ---- multi-selection ----

    /**
     * The selection bar takes the title bar's place with the current tab's actions; the pressed
     * item is the first one selected.
     */
    public void enterMultiSelectionMode(ExitSelectionListener listener) {
        // Replaces any earlier listener without calling its onExit.
        mSelectionListener = listener;
        boolean phone = mCurrentNavId == R.id.navigation_phone;
        boolean cloud = mCurrentNavId == R.id.navigation_cloud;
        boolean computer = mCurrentNavId == R.id.navigation_computer;
        // Example: on the computer tab only download and share are visible; on the phone tab,
        // delete, share, cloud upload and PC upload are visible.
        mActionDelete.setVisibility(phone || cloud ? View.VISIBLE : View.GONE);
        mActionDownload.setVisibility(cloud || computer ? View.VISIBLE : View.GONE);
        mActionShare.setVisibility(View.VISIBLE);
        mActionCloudUpload.setVisibility(phone ? View.VISIBLE : View.GONE);
        mActionPcUpload.setVisibility(phone ? View.VISIBLE : View.GONE);
        // The bar opens with a count of 1, so the actions are enabled until the page reports a new
        // count.
        setSelectedText(1);
        mTitleBar.setVisibility(View.GONE);
        mNavigationView.setVisibility(View.GONE);
        mSelectionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the selection bar; the caller runs its own onExit.
     */
    public void leaveMultiSelectionMode() {
        // Clears the listener without calling onExit, which is why exitSelection reads the
        // listener before calling this.
        mSelectionListener = null;
        mSelectionBar.setVisibility(View.GONE);
        mTitleBar.setVisibility(View.VISIBLE);
        mNavigationView.setVisibility(View.VISIBLE);
    }

    /**
     * The count of selected items; the actions need at least one.
     */
    public void setSelectedText(int count) {
        mSelectedText.setText(getString(R.string.main_selected_count, count));
        // A count of 0 disables every action, including the hidden ones.
        boolean enabled = count > 0;
        mActionDelete.setEnabled(enabled);
        mActionDownload.setEnabled(enabled);
        mActionShare.setEnabled(enabled);
        mActionCloudUpload.setEnabled(enabled);
        mActionPcUpload.setEnabled(enabled);
    }

    private void exitSelection() {
        // Captured before leaveMultiSelectionMode clears the field, so the page still gets onExit,
        // and it runs after the bars are restored.
        ExitSelectionListener listener = mSelectionListener;
        leaveMultiSelectionMode();
        if (listener != null) {
            listener.onExit();
        }
    }

    // ---- start ----

    /**
     * A video opened from another app plays at once.
     */
    private void openViewIntent(Intent intent) {
        // Only VIEW intents that carry data reach the player; a plain launcher intent returns
        // here.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        LogUtil.i(TAG, "open " + path);
        NativePlayerActivity.startLocalVideoPlayer(this, path, uri.getLastPathSegment());
    }

    /**
     * One step per return to this screen: the onboarding until it is passed, then on the first
     * launch the sign in (with skip), then the guide video when the onboarding asked for it.
     */
    private void runFirstRunSteps() {
        // Every branch that starts an activity returns, so each resume runs at most one step.
        if (!AppPref.getPref("rp_on_boarding_passed", false) && !mOnBoardingShown) {
            mOnBoardingShown = true;
            startActivity(new Intent(this, OnBoardingActivity.class));
            return;
        }
        if (UserManager.getInstance().isFirstLaunchAPP()) {
            // Cleared before the sign in starts, so it is offered only once even if the user skips
            // it.
            AppPref.setPref(Constants.IS_FIRST_LAUNCH, false);
            if (EventTracker.getInstance() != null) {
                EventTracker.getInstance().reportFirstAppOpen();
            }
            if (!UserManager.getInstance().isLogin()) {
                AppPref.setPref(Constants.IS_FRESH_IN_LOGIN, true);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("FirstRun", true);
                intent.putExtra("Skip", true);
                startActivity(intent);
                return;
            }
        }
        // Cleared before playback starts, so the guide video plays only once.
        if (AppPref.getPref("rp_app_play_guide_video", false)) {
            AppPref.setPref("rp_app_play_guide_video", false);
            NativePlayerActivity.startLocalVideoPlayer(this, Constants.GUIDE_VIDEO_URL,
                    getString(R.string.main_guide_video_title));
        }
    }
}
