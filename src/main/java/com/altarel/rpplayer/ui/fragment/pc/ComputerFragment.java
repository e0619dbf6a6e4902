/*
 * Shows the PC library tab: one video-list fragment per PC reported by the device sync handler, or
 * a login or empty-state fragment when there is none to show. Each PC fragment is stored in mPCMap
 * under an integer id, and that same id is its item id in a popup menu anchored on the activity
 * title. Picking a menu item switches to that fragment and brings the folder toggle, sort label
 * and search keyword in line with it. Download add and remove events from TransferManager and
 * TransferCentre are passed to every PC fragment through notifyChild. onViewCreated relies on
 * loadInCreateView having already created mDeviceManager and the login and empty-state fragments.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.LoginFragment;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerFragment extends ChildFragment
        implements SyncJob.OnUpdateListener, TransferManager.TaskStatusListener {
    /**
     * Also returned by getIdentifier, so this fragment's identifier is its simple class name.
     */
    private static final String TAG = ComputerFragment.class.getSimpleName();
    private PCDeviceSyncHandler mDeviceManager;
    private LoginFragment mLoginFragment;
    private MyComputerFragment mMyComputerFragment;
    /**
     * Keys are the popup menu item ids given out by addPCFragment, so removing a key must also
     * remove the menu item with the same id, as switchToNext does.
     */
    private Map<Integer,BaseOptionFragment> mPCMap = new HashMap<>();
    /** The last id given to a PC; ids are not reused once a PC is removed. */
    private int mLastPCId;
    private RPPopupMenu mPCPopupMenu;
    private TextView mTitleTV;
    /**
     * Kept so it can be reapplied whenever another PC is picked from the menu.
     */
    private String mSearchKeyword;
    /**
     * Set by clickOptionFolder and the folder-details methods, and reset from the fragment itself
     * by updateFolderView.
     */
    private boolean isFolderView;
    /**
     * Both views come from the parent fragment's layout and stay null until onViewCreated; only
     * updateSortName checks for that.
     */
    private TextView mSortTextView = null;
    private ImageButton mFolderButton = null;

    public ComputerFragment(){
        this("");
    }

    public ComputerFragment(String name){
        super(name);
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public boolean showOptionFolder() {
        return true;
    }

    @Override
    public int getParentNavId() {
        return R.id.navigation_computer;
    }

    @Override
    public void loadInCreateView(View inflatedView) {
        // Built first because the menu is anchored on MainActivity's title view.
        onCreatePCPopupMenu();

        mLoginFragment = new LoginFragment(R.string.login_pc_content);
        mMyComputerFragment = new MyComputerFragment();

        mDeviceManager = PCDeviceSyncHandler.getInstance(getContext());
        mDeviceManager.setOnSyncDateUpdateListener(this);
    }

    /**
     * Logged out shows the login fragment, logged in with cached PCs adds one fragment per device,
     * and otherwise shows the empty-state fragment. addPCFragment switches to the first device on
     * a later main-thread pass.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!UserManager.getInstance(getContext()).isLogin()) {
            switchFragment(mLoginFragment);
        } else {
            if (mDeviceManager.getPCList().size() > 0) {
                for (DevicePingEntity device : mDeviceManager.getPCList()) {
                    addPCFragment(device);
                }
            }else{
                switchFragment(mMyComputerFragment);
            }
        }

        // Both listeners end in notifyChild; onDetach passes null to both registration calls.
        TransferManager.getInstance().registerPcDownloadStatusListener(this);
        TransferCentre.getInstance(getContext()).registerPcDownloadListener(new TransferCentre.OnDownloadTaskListener() {
            @Override
            public void onAdd(String mediaId, String instanceId) {
                notifyChild(instanceId, mediaId);
            }

            @Override
            public void onRemove(String mediaId, String instanceId) {
                notifyChild(instanceId, mediaId);
            }
        });

        mSearchView.setHint(R.string.search_in_pc_library);

        // Requires the parent fragment's view to exist already.
        mSortTextView = getParentFragment().getView().findViewById(R.id.option_sort);
        mFolderButton = getParentFragment().getView().findViewById(R.id.option_folder);
    }

    @Override
    public void notifyData(String actionType, Object args) {
        // A DevicePingEntity adds a PC, or updates the fragment that already shows it. A
        // DeviceEntity refreshes the first PCVideoListFragment whose identifier is "PC-" plus its
        // id; for example, id 7 matches "PC-7".
        if (actionType.equals("RP_PC_DEVICE")) {
            if (args instanceof DevicePingEntity) {
                addPCFragment((DevicePingEntity)args);
                return;
            }else if (args instanceof DeviceEntity){
                String id = "PC-"+((DeviceEntity)args).getId();
                for (Map.Entry<Integer,BaseOptionFragment> fr : mPCMap.entrySet()) {
                    BaseOptionFragment fragment = fr.getValue();
                    if (id.equals(fr.getValue().getIdentifier()) && fragment !=null && fragment instanceof PCVideoListFragment) {
                        fragment.autoRefresh();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void userLogin() {
        // Refreshes the shown fragment only if it is one of the PC fragments; otherwise it falls
        // back to the empty-state fragment.
        if (!isAdded()) return;
        boolean hasPCAccount = false;
        for (Map.Entry<Integer, BaseOptionFragment> pc : mPCMap.entrySet()) {
            if (getCurrentFragment().getIdentifier().equals(pc.getValue().getIdentifier())) {
                hasPCAccount = true;
                getCurrentFragment().autoRefresh();
                getCurrentFragment().tryToVisibleGoPremium();
                break;
            }
        }
        if (!hasPCAccount) {
            switchFragment(mMyComputerFragment);
        }
    }

    @Override
    public void userLogout() {
        // Clears mPCMap and the PC menu group before the login fragment is shown.
        defaultPCMenu();
        BaseOptionFragment currentFragment = getCurrentFragment();
        if(null!=currentFragment && currentFragment instanceof PCVideoListFragment) {
            // Reported before switching, so the event names the PC being left.
            EventTracker.getInstance().reportComputer(((PCVideoListFragment) currentFragment).getDevicePingEntity().getInstanceId());
        }
        switchFragment(mLoginFragment);

        LogUtil.i(TAG,"isAdded(): "+isAdded());
        // Returns before touching the child fragment manager when this fragment is not added.
        if (!isAdded()) return;

        FragmentManager manager = getChildFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        for(Fragment fg : fragments){
            if (fg instanceof BaseOptionFragment){
                BaseOptionFragment fragment = (BaseOptionFragment)fg;
                String tag = fragment.getIdentifier();
                fragment.tryToVisibleGoPremium();
                // Only fragments whose identifier starts with "PC-" are removed, each in its own
                // transaction that allows state loss.
                if(tag.startsWith("PC-")){
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void clickOptionFolder(View view) {
        // The button shows the icon of the mode the user would switch to, so folder mode shows the
        // video icon.
        if (isFolderView) {
            ((MainFragment)getParentFragment()).setFolderIcon(R.drawable.ic_folder);
            getCurrentFragment().switchToVideoListMode();
            ((MainFragment)getParentFragment()).setLabelName(R.string.tab_videos);
            isFolderView = false;
        } else {
            ((MainFragment)getParentFragment()).setFolderIcon(R.drawable.ic_video);
            getCurrentFragment().switchToFolderMode();
            ((MainFragment)getParentFragment()).setLabelName(R.string.tab_folders);
            isFolderView = true;
        }
        updateSortName(getCurrentFragment());
    }

    @Override
    public void clickOptionSort(View view) {
        // Folder mode and video mode use different sort menus.
        RPPopupMenu popupMenu = new RPPopupMenu(getContext(), view, isFolderView ? R.menu.library_menu_folder : R.menu.library_menu_sort);
        popupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no connection the choice is dropped and the label stays as it was.
                if (!NativePlayerActivity.checkConnection(getActivity())){
                    return false;
                }
                String sortName = item.getTitle().toString();
                // Only the label is shortened; the sort option below is still looked up from the
                // item's full title.
                if (sortName.equals(getString(R.string.menu_sort_number_of_videos))) {
                    sortName = getString(R.string.menu_sort_videos);
                }

                mSortTextView.setText(sortName);
                getCurrentFragment().Option2Selected(StringUtil.getSortOption(getContext(),item.getTitle().toString()));
                getCurrentFragment().tryToVisibleGoPremium();

                return false;
            }
        });
        popupMenu.show();
    }

    public void switchToNext(){
        switchToNext(false);
    }

    /**
     * With two or more PCs, this selects another PC through its menu action and then removes the
     * current PC's map entry and menu item. The next PC is the first entry in HashMap order whose
     * fragment is not the current one. For example, with {1:A, 2:B} and A shown, B is selected and
     * key 1 is removed. With one PC or none, everything is reset and the empty-state fragment is
     * shown.
     */
    public void switchToNext(boolean retry) {
        BaseOptionFragment currentFragment = getCurrentFragment();
        if(null!=currentFragment && currentFragment instanceof PCVideoListFragment) {
            EventTracker.getInstance().reportComputer(((PCVideoListFragment) currentFragment).getDevicePingEntity().getInstanceId());
        }

        if(mPCMap.size() > 1){
            int nextId = 0;
            for(Map.Entry<Integer, BaseOptionFragment> pc : mPCMap.entrySet()) {
                if (pc.getValue() != currentFragment) {
                    nextId = pc.getKey();
                    break;
                }
            }
            mPCPopupMenu.getMenu().performIdentifierAction(nextId, 0);
            // Uses the fragment captured before the switch, so the PC that was shown is the one
            // removed.
            int id = getPCMenuID(currentFragment);
            BaseOptionFragment removedFragment = mPCMap.remove(id);
            LogUtil.i(TAG,"removedFragment: "+removedFragment);

            removeHistory(currentFragment);
            mPCPopupMenu.getMenu().removeItem(id);
            refreshPCMenuUI();
        }else {
            removeHistory(currentFragment);
            defaultPCMenu();

            switchFragment(mMyComputerFragment);
            // The retry runs only when both a retry was asked for and the user is logged in.
            if(retry && UserManager.getInstance().isLogin()) {
                mMyComputerFragment.retry();
            }
        }
    }

    /**
     * Matches by reference and returns -1 when the fragment is not in the map.
     */
    private int getPCMenuID(BaseOptionFragment fragment){
        for(Map.Entry<Integer, BaseOptionFragment> pc : mPCMap.entrySet()) {
            if (pc.getValue() == fragment) {
                return pc.getKey();
            }
        }
        return -1;
    }

    /**
     * Takes the mode from the fragment itself, so the toggle stays correct when PCs are switched.
     * It also makes the folder button visible again if enterFolderDetails had hidden it.
     */
    private void updateFolderView(BaseOptionFragment fragment) {
        int viewLabel;
        int viewFolderIcon;

        if (fragment.isFolderView()) {
            viewLabel = R.string.tab_folders;
            viewFolderIcon = R.drawable.ic_video;
            isFolderView = true;
        } else {
            viewLabel = R.string.tab_videos;
            viewFolderIcon = R.drawable.ic_folder;
            isFolderView = false;
        }
        MainFragment mainFragment = (MainFragment)getParentFragment();
        if (null!=mainFragment)mainFragment.setLabelName(viewLabel);
        mFolderButton.setImageResource(viewFolderIcon);
        mFolderButton.setVisibility(View.VISIBLE);
        updateSortName(fragment);
    }

    private void onCreatePCPopupMenu(){
        MainActivity mainActivity = (MainActivity)getActivity();
        mTitleTV = mainActivity.getTitleTextView();
        mPCPopupMenu = new RPPopupMenu(getContext(), mTitleTV, R.menu.library_menu_pc);
        mPCPopupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                // The title changes before the map is checked, so it updates even when no PC
                // fragment is mapped.
                setTitleHolder(title);

                int id = item.getItemId();
                if(mPCMap.size() == 0) return false;

                // The menu item id is the mPCMap key.
                BaseOptionFragment fragment = mPCMap.get(id);
                BaseOptionFragment currentFragment = getCurrentFragment();
                switchFragment(fragment);

                if(null!=currentFragment && currentFragment instanceof PCVideoListFragment) {
                    EventTracker.getInstance().reportComputer(((PCVideoListFragment) currentFragment).getDevicePingEntity().getInstanceId());
                }

                // Brings the folder mode, search keyword and sort label in line with the newly
                // shown PC.
                updateFolderView(fragment);
                fragment.loadSearchKeyword(mSearchKeyword);
                updateSortName(fragment);
                return false;
            }
        });
    }

    private void updateSortName(BaseOptionFragment fragment) {
        String sortName;
        // Only PC video lists have a sort type, so other fragments leave the label unchanged.
        if (mSortTextView!=null && fragment instanceof PCVideoListFragment) {
            sortName = getString(((PCVideoListFragment)fragment).getSortTypeString());
            sortName = parseSortText(sortName);
            mSortTextView.setText(sortName);
        }
    }

    private void defaultPCMenu(){
        String allPc;
        // getString throws IllegalStateException when the fragment has no context, and in that
        // case nothing is reset.
        try {
            allPc = getString(R.string.menu_all_pc);
        }catch (IllegalStateException ex){
            return;
        }
        setTitleHolder(allPc);
        mPCMap.clear();
        // Drops every PC item and shows the placeholder item in its place.
        mPCPopupMenu.getMenu().removeGroup(R.id.group_pc);
        mPCPopupMenu.getMenu().setGroupVisible(R.id.group_pc, false);
        mPCPopupMenu.getMenu().findItem(R.id.pc).setVisible(true);
    }

    private void refreshPCMenuUI(){
        if(mPCMap.size() == 0){
            setTitleHolder(getString(R.string.menu_all_pc));
        }else{
            // Titles the menu with the shown fragment's name whenever any PC remains.
            setTitleHolder(getCurrentFragment().getFragmentName());
        }
    }

    private void updatePCMenu(int id, String title){
        mPCPopupMenu.getMenu().setGroupVisible(R.id.group_pc, true);
        mPCPopupMenu.getMenu().findItem(R.id.pc).setVisible(false);
        // The id doubles as the item's order, so PCs are listed in the order they were added.
        mPCPopupMenu.getMenu().add(R.id.group_pc, id, id, title);
    }

    /**
     * Devices match by "PC-" plus the ping's instance id. On a match the new ping data is pushed
     * into the existing fragment, so repeated reports update it instead of adding another.
     */
    private boolean hasPCDeviceInMenu(DevicePingEntity newDevice){
        for(Map.Entry<Integer, BaseOptionFragment> fr : mPCMap.entrySet()) {
            String newDeviceId =  "PC-"+newDevice.getInstanceId();
            LogUtil.i(TAG,"new id: "+newDeviceId+ " === history device id: "+fr.getValue().getIdentifier());
            if(newDeviceId.equals(fr.getValue().getIdentifier())){
                fr.getValue().setData(newDevice);
                LogUtil.i(TAG,"=======true end=====");
                return true;
            }
        }
        LogUtil.i(TAG,"=======false end=====");
        return false;
    }

    /**
     * The map insert is synchronized; menu and view work is posted to the main thread.
     */
    private synchronized void addPCFragment(DevicePingEntity device){
        boolean hasAdded = hasPCDeviceInMenu(device);
        LogUtil.i(TAG,"PC-"+device.getInstanceId()+" hasPCDevice: "+ hasAdded);
        if(null == device || hasAdded) return;

        // Ids start at 1 and are never reused, so a new device takes no id that is still mapped.
        final int id = ++mLastPCId;
        final PCVideoListFragment fragment = new PCVideoListFragment(device);
        mPCMap.put(id, fragment);

        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                updatePCMenu(id, fragment.getFragmentName());
                // Only replaces the login or empty-state fragment, or an empty view. The first
                // device added becomes visible, and later ones are only added to the menu.
                if(getCurrentFragment() == null || getCurrentFragment() == mMyComputerFragment || getCurrentFragment() == mLoginFragment) {
                    setTitleHolder(fragment.getFragmentName());
                    BaseOptionFragment pcFragment = mPCMap.get(id);
                    switchFragment(pcFragment);
                    updateFolderView(pcFragment);
                }
                refreshPCMenuUI();
            }
        });
    }

    @Override
    public void onNavClicked(int navId) {
        // Does nothing while logged out. It refreshes every PC fragment, or asks the device
        // manager for a new list when there are none.
        if (!UserManager.getInstance().isLogin()) return;
        if (mPCMap.size() > 0) {
            for (BaseOptionFragment item : mPCMap.values()) {
                item.autoRefresh();
            }
        } else {
            mDeviceManager.refresh();
        }
        final BaseOptionFragment currentFragment = getCurrentFragment();
        // The empty-state fragment is found by its identifier and refreshed too when it is the one
        // shown.
        if (currentFragment != null && mMyComputerFragment.getIdentifier().equals(currentFragment.getIdentifier())) {
            currentFragment.autoRefresh();
        }

        mSearchView.setHint(R.string.search_in_pc_library);
    }

    void notifyChild(String instanceId, String mediaID) {
        // Passes each download change to every PC fragment.
        for (Integer index : mPCMap.keySet()) {
            mPCMap.get(index).updateItem(instanceId, mediaID);
        }
    }

    @Override
    public void jobDone(String actionType) {

    }

    @Override
    public void start(String actionType) {

    }

    @Override
    public void error(String actionType, String msg) {

    }

    @Override
    public void addTask(Object task) {
        // The task is cast to DownloadTask. Its download instance and PC media id are forwarded,
        // the same as for a TransferCentre event.
        DownloadTask downloadTask = (DownloadTask)task;
        notifyChild(downloadTask.getDownloadInstance(), downloadTask.getPcMediaInfo().getId());
    }

    @Override
    public void removeTask(Object task) {
        DownloadTask downloadTask = (DownloadTask)task;
        notifyChild(downloadTask.getDownloadInstance(), downloadTask.getPcMediaInfo().getId());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.d(TAG, "onDetach");
        // Replaces the listeners registered in onViewCreated with null.
        TransferManager.getInstance().registerPcDownloadStatusListener(null);
        TransferCentre.getInstance(getContext()).registerPcDownloadListener(null);
    }

    @Override
    public void onSearchTextChanged(String text) {
        LogUtil.i(TAG,"Search: "+text);
        // Stored even when nothing is shown, so it can be applied to a PC picked later.
        mSearchKeyword = text;
        if (null != getCurrentFragment()) {
            getCurrentFragment().search(mSearchKeyword);
        }
    }

    public void enabledOptionFolder(boolean enabled) {
        mFolderButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setTitleHolder(String name) {
        // Invalid names leave the title view untouched but are still passed to the activity. The
        // title acts as a menu trigger only when there are two or more PCs.
        if (StringUtil.isStringValid(name))
            mTitleTV.setText(name);
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitleHolder(R.id.navigation_computer, name, mPCMap.size() > 1, mTitleOnClickListener);
        activity.refreshTitle(R.id.navigation_computer);
    }

    private View.OnClickListener mTitleOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // A single PC has no other PC to switch to, so the menu is not shown.
            if (mPCMap.size() > 1) {
                mPCPopupMenu.show();
            }
        }
    };
    void exitSearch(){
        mSearchView.exit();
    }

    /**
     * Hides the folder toggle and switches the label to videos. It then replaces the PC title that
     * refreshPCMenuUI just set with the folder title and the caller's listener, always marked
     * clickable.
     */
    void enterFolderDetails(String title, MainActivity.ExitSelectionListener listener) {
        mFolderButton.setVisibility(View.GONE);
        ((MainFragment)getParentFragment()).setLabelName(R.string.tab_videos);
        updateSortName(getCurrentFragment());
        isFolderView = false;
        refreshPCMenuUI();

        MainActivity activity = (MainActivity)getActivity();
        activity.setTitleHolder(R.id.navigation_computer, title, true, listener);
        activity.refreshTitle(R.id.navigation_computer);
    }

    /**
     * Returns to folder mode and puts the PC title back.
     */
    void leaveFolderDetails() {
        mFolderButton.setVisibility(View.VISIBLE);
        mFolderButton.setImageResource(R.drawable.ic_video);
        ((MainFragment)getParentFragment()).setLabelName(R.string.tab_folders);
        updateSortName(getCurrentFragment());
        isFolderView = true;
        refreshPCMenuUI();
    }

    /**
     * Shortens "number of videos" to "videos"; any other sort name is returned unchanged.
     */
    private String parseSortText(String sortName) {
        if (sortName.equals(getString(R.string.menu_sort_number_of_videos))) {
            sortName = getString(R.string.menu_sort_videos);
        }
        return sortName;
    }
}
