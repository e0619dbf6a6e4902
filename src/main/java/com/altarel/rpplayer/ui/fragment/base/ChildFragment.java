/*
 * Hosts BaseOptionFragment children in one frame layout and switches between them by hiding and
 * showing. Each child is keyed by its identifier as a tag, so it is added once and then kept. The
 * root view is inflated once and reused when the view is recreated. On first creation it calls
 * loadInCreateView, sets up a SearchView that forwards text changes, and registers a navigator
 * listener for getParentNavId. Once the view exists, it registers for login changes under its
 * identifier and relays them to userLogin and userLogout on the main queue.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.NavigatorManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SearchView;

public abstract class ChildFragment extends BaseFragment {

    private View mView;
    protected SearchView mSearchView;

    private String mTitle;
    /**
     * The child currently shown. It is null until the first switchFragment and is the one hidden
     * on the next switch.
     */
    private BaseOptionFragment mFrom;

    public ChildFragment(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * userLogin，userLogout是监听 myLoginNotification 变化之后，调用此方法
     */
    public void userLogin() {}

    public void userLogout() {}

    /**
     * Login callbacks are posted to the main queue, so overrides of userLogin and userLogout can
     * touch views.
     */
    private UserManager.LoginNotification myLoginNotification = new UserManager.LoginNotification() {
        @Override
        public void loginSuccess() {
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    userLogin();
                }
            });
        }

        @Override
        public void logout() {
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    userLogout();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached before it is returned.
        // The SearchView and navigator listener from the first creation are kept and not made
        // again.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_framelayout, container, false);

        loadInCreateView(mView);

        mSearchView = new SearchView(getActivity());
        mSearchView.setOnTextChangeListener(new SearchView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String key) {
                onSearchTextChanged(key);
            }
        });

        // Registered under getParentNavId, which is -1 unless a subclass overrides it.
        NavigatorManager.getInstance(getContext()).setNavigateListener(getParentNavId(), new NavigatorManager.NavigatorListener() {
            @Override
            public void navClicked(int navId) {
                // A nav click first resumes the search view, then passes the id to onNavClicked.
                ChildFragment.this.mSearchView.onResume();
                ChildFragment.this.onNavClicked(navId);
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The registration is keyed by this fragment's getIdentifier.
        UserManager.getInstance().setLoginNotification(getIdentifier(), myLoginNotification);
    }

    abstract public void loadInCreateView(View view);

    public int  getParentNavId() {
        return -1;
    }

    public void onNavClicked(int navId) {

    }

    public void onSearchTextChanged(String key) {

    }

    public BaseOptionFragment getCurrentFragment() {
        return mFrom;
    }

    public void switchFragment(BaseOptionFragment toFragment) {
        // Switching to the child already shown does nothing.
        if (mFrom == toFragment) {
            return;
        }
        try {
            FragmentManager fm = this.getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // If the child manager already holds a fragment with that tag, that stored instance is
            // shown instead of the one passed in. For example, a fresh instance tagged
            // "autoMobile" shows the existing "autoMobile" fragment rather than adding a second
            // one.
            Fragment fragment = fm.findFragmentByTag(toFragment.getIdentifier());
            if (fragment == null) {
                transaction.add(R.id.framelayout, toFragment, toFragment.getIdentifier());
            } else {
                toFragment = (BaseOptionFragment) fragment;
                Log.d(getIdentifier(), "fragment existed " + fragment + toFragment.isVisible() + toFragment.isDetached());
            }

            // Compared again after the substitution, because the stored instance may be the one
            // already shown, which must not be hidden.
            if (mFrom != null && (toFragment != mFrom)) {
                transaction.hide(mFrom);
            }

            transaction.show(toFragment);
            // commitAllowingStateLoss lets the switch go through even after the state has been
            // saved, though the change may then be lost on restore.
            transaction.commitAllowingStateLoss();

            mFrom = toFragment;
            // When the shown child is a PC video list, the PC library's current computer is set to
            // that list's device instance id.
            if (toFragment instanceof PCVideoListFragment) {
                PCLibrary.getInstance().setCurrentComputerId(((PCVideoListFragment)toFragment).getDevicePingEntity().getInstanceId());
            }
        } catch (IllegalStateException  e){
            Log.w(getIdentifier(), "home fragment switch:" + e.getMessage());
        }
    }

    public void removeHistory(BaseOptionFragment fragment) {
        // Does nothing when this fragment is not attached, the argument is null, or the identifier
        // is not valid. If no child carries the tag, an empty transaction is still committed.
        if (isAdded() && fragment != null && StringUtil.isStringValid(fragment.getIdentifier())) {
            FragmentManager fm = this.getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment f = fm.findFragmentByTag(fragment.getIdentifier());
            if (f != null) {
                transaction.remove(f);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * MainFragment calls these when its folder or sort button is clicked while this child is the
     * current page. showOptionFolder decides whether the folder button appears; by default it
     * stays hidden.
     */
    abstract public void clickOptionFolder(View v);
    abstract public void clickOptionSort(View v);
    public boolean showOptionFolder() { return false;}
}
