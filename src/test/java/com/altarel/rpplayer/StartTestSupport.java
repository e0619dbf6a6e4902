/*
 * Test helpers for the start and main screen tests. resetSingletons nulls the static instance
 * fields by reflection, so the next getInstance call builds fresh objects. storageRoot and
 * deleteAll prepare and remove the sample files under the folder the phone library scans.
 * pickPopupItem and titles read the view tree that Robolectric has laid out. They find a popup
 * list to tap, or collect the visible item titles in child order.
 */
package com.altarel.rpplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.LibraryFactory;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.library.scan.ScanEngine;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.transfer.TransferCentre;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the start and main screen tests: a fresh app state, the storage the phone library
 * walks, the popup menus, the titles a list shows.
 */
public final class StartTestSupport {

    /**
     * Only static helpers; no instances are made.
     */
    private StartTestSupport() {
    }

    /**
     * The app's singletons outlive a test (one class loader); each test starts with new ones, bound
     * to its own application and database.
     */
    public static void resetSingletons() throws Exception {
        // The order does not matter: each call only nulls one static field, and nothing is rebuilt
        // until a later getInstance.
        clear(CloudMediaInfoSyncHandler.class, "mInstance");
        clear(PCDeviceSyncHandler.class, "mInstance");
        clear(VideoSyncHandler.class, "mInstance");
        clear(LibraryFactory.class, "mInstance");
        clear(PCLibrary.class, "mInstance");
        clear(VideoProvider.class, "mInstance");
        clear(PCDeviceProvider.class, "mInstance");
        // FavoriteProvider keeps its singleton in a field named instance, not mInstance; a wrong
        // name makes getDeclaredField throw NoSuchFieldException.
        clear(FavoriteProvider.class, "instance");
        clear(TransferCentre.class, "mInstance");
    }

    /**
     * Passing null as the target works only for a static field; on an instance field, Field.set
     * would throw NullPointerException.
     */
    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The folder the phone library's storage walk starts from. */
    public static File storageRoot() throws Exception {
        // ROOT is a private static field of ScanEngine, so it is read by reflection instead of
        // being copied, and tests always use the exact folder the scan walks.
        Field root = ScanEngine.class.getDeclaredField("ROOT");
        root.setAccessible(true);
        return (File) root.get(null);
    }

    /**
     * Deletes depth first, because File.delete does not remove a folder that still has entries.
     * listFiles returns null for a plain file, which ends the recursion. Failed deletes are
     * ignored.
     */
    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Taps the item with this title in the popup menu that is open. */
    public static void pickPopupItem(String title) {
        // Takes the most recently shown popup from the shadow application, so it must be called
        // while the menu under test is the latest one shown.
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by their String.valueOf text, and the first equal item wins;
            // duplicate titles always pick the earlier row.
            if (title.contentEquals(String.valueOf(adapter.getItem(i)))) {
                // The clicked view is passed as null, so a click listener that reads the view
                // argument would get null.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Searches the content view depth first and returns the first ListView in child order, or null
     * when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The titles of the video rows shown under root, in their order on screen. */
    public static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        collect(root, titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // A view that is not shown hides its whole subtree, so the recursion stops here and titles
        // of hidden rows or hidden containers are left out.
        if (!view.isShown()) {
            return;
        }
        // Any view with this id is assumed to be a TextView; another view type with the same id
        // would throw ClassCastException.
        if (view.getId() == R.id.item_title) {
            titles.add(((TextView) view).getText().toString());
        }
        // Pre-order traversal in child index order gives the titles in the order the children were
        // added.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
