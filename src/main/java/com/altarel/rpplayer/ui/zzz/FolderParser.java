/*
 * Groups a flat list of media items into folders by cutting each file path at its last backslash,
 * then builds two display views of those folders. The constructor runs parse, which fills the
 * path-keyed map through addItem and then derives a name-sorted and a count-sorted list of
 * FolderInfo snapshots from it. Lookups, searches and content requests only read that state
 * afterwards, and nothing rebuilds it, so everything reflects the list given at construction.
 */
package com.altarel.rpplayer.ui.zzz;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.util.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parse the dir information
 * Format:
 *      1. containing folder info: name, path, count and one thumbnail
 *      2. folder content
 *      3. all dirs
 */
public class FolderParser {

    /**
     * The folder map
     * key: folder path
     * value: folder name and contents
     */
    private HashMap<String, FolderMeta> mFileMap;

    /**
     * Folders sorted by name
     */
    private List<FolderInfo> mNameSortedFolders;

    /**
     * Folders sorted by count
     */
    private List<FolderInfo> mCountSortedFolders;

    /**
     * The source list of media info
     */
    private List<DeviceMediaInfo.MediaInfo> mOrgMediaList;

    public FolderParser(List<DeviceMediaInfo.MediaInfo> list) {
        mFileMap = new HashMap<String, FolderMeta>();
        mNameSortedFolders = null;
        mCountSortedFolders = null;
        mOrgMediaList = list;

        // Parsing happens only here; with a null or empty list the map stays empty and both sorted
        // lists stay null, so the two sorted getters return null and both searches return null.
        parse();
    }

    public Set<String> getAllFolders() {
        // Returns the map's live key view: folder paths without a trailing backslash, such as
        // "D:\Movies".
        return mFileMap.keySet();
    }

    public List<FolderInfo> getSortedFoldersByName() {
        return mNameSortedFolders;
    }

    public List<FolderInfo> getSortedFoldersByCount() {
        return mCountSortedFolders;
    }

    public List<FolderInfo> searchFolderByName(String[] keywords) {
        return doFolderSearch(keywords, mNameSortedFolders);
    }

    public List<FolderInfo> searchFolderByCount(String[] keywords) {
        return doFolderSearch(keywords, mCountSortedFolders);
    }

    /**
     * Returns null rather than an empty list when there are no keywords, no folders or no parsed
     * keywords; otherwise it returns a possibly empty list in source order. Each parsed keyword is
     * applied as a regular expression through String.matches, which must cover the whole name, and
     * a folder is kept only if every keyword matches.
     */
    private List<FolderInfo> doFolderSearch(String[] keywords, List<FolderInfo> src_list) {
        if (keywords == null || keywords.length == 0) {
            return null;
        }

        if (src_list == null || src_list.isEmpty()) {
            return null;
        }

        ArrayList<String> totalKeywords = PCLibrary.parseKeywords(keywords);
        if (totalKeywords.isEmpty()) {
            return null;
        }

        List<FolderInfo> dst_list = new ArrayList<>();
        for (FolderInfo fi : src_list) {
            String title = fi.name;
            if (!StringUtil.isStringValid(title)) {
                continue;
            }

            boolean isMatchedTitle = true;
            for (String str : totalKeywords) {
                if (!title.matches(str)) {
                    isMatchedTitle = false;
                }

                if (!isMatchedTitle) {
                    break;
                }
            }

            if (isMatchedTitle) {
                dst_list.add(fi);
            }
        }

        return dst_list;
    }

    /**
     * Sorting runs on every request and is applied to the stored list, which is returned directly,
     * so callers share the parser's own list and any change they make persists.
     */
    public List<DeviceMediaInfo.MediaInfo> getFolderContent(String folderPath, RPSortType sortType) {
        FolderMeta meta = mFileMap.get(folderPath);
        if (meta == null) {
            return null;
        }

        PCLibrary.sortContents(sortType, meta.list);
        return meta.list;
    }

    public static String getFolderName(String fullPath) {
        if (!StringUtil.isStringValid(fullPath)) {
            return null;
        }

        // A path with no backslash, such as "C:", yields null, and so does a path whose last
        // segment fails StringUtil.isStringValid.
        int index = fullPath.lastIndexOf("\\");
        if (-1 == index) {
            return null;
        }

        String name = fullPath.substring(index + 1);
        if (!StringUtil.isStringValid(name)) {
            return null;
        }

        return name;
    }

    private void parse() {
        if (mOrgMediaList == null || mOrgMediaList.isEmpty()) {
            return;
        }

        for (DeviceMediaInfo.MediaInfo mi : mOrgMediaList) {
            String fullPath = mi.getFilePath();

            if (!StringUtil.isStringValid(fullPath)) {
                continue;
            }

            // Example: "D:\Movies\a.mp4" gives the folder path "D:\Movies", while a bare "a.mp4"
            // has no backslash and is skipped.
            int index = fullPath.lastIndexOf("\\");
            if (-1 == index) {
                continue;
            }

            String folderPath = fullPath.substring(0, index);
            if (!StringUtil.isStringValid(folderPath)) {
                continue;
            }

            addItem(folderPath, mi);
        }

        // Both lists are built only after every item has been grouped, so their counts and
        // thumbnails reflect each folder's full contents.
        mNameSortedFolders = sortFoldersByName();
        mCountSortedFolders = sortFoldersByCount();
    }

    private void addItem(String folderPath, DeviceMediaInfo.MediaInfo mi) {
        FolderMeta meta = mFileMap.get(folderPath);
        if (meta != null) {
            List<DeviceMediaInfo.MediaInfo> list = meta.list;
            list.add(mi);

        } else {
            // Items directly under a root, such as "C:\a.mp4", give the folder path "C:", which
            // has no name, so they are dropped; because no entry is created, every later item in
            // that folder is dropped too.
            String name = getFolderName(folderPath);
            if (!StringUtil.isStringValid(name)) {
                return;
            }

            // Each new list starts with this item, so every stored list holds at least one entry,
            // which getFolderInfos relies on when it reads element 0.
            List<DeviceMediaInfo.MediaInfo> list = new LinkedList<>();
            list.add(mi);

            FolderMeta newMeta = new FolderMeta(name, list);
            mFileMap.put(folderPath, newMeta);
            return;
        }
    }

    private List<FolderInfo> sortFoldersByName() {
        List<FolderInfo> list = getFolderInfos();

        Collections.sort(list, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo t1, FolderInfo t2) {
                String str1 = t1.name.toLowerCase();
                String str2 = t2.name.toLowerCase();

                // Names are lowercased first and then compared with a Collator for the Chinese
                // locale, which is fetched anew on each comparison.
                return Collator.getInstance(Locale.CHINA).compare(str1, str2);
            }
        });
        return list;
    }

    private List<FolderInfo> getFolderInfos() {
        List<FolderInfo> list = new ArrayList<FolderInfo>();

        Set<Map.Entry<String, FolderMeta>> set = mFileMap.entrySet();
        for (Map.Entry<String, FolderMeta> entry : set) {
            FolderMeta meta = entry.getValue();

            // The first item added to the folder supplies the thumbnail; entries come out in
            // HashMap iteration order, which is unspecified.
            String thumbnail = meta.list.get(0).getImageUrl();
            FolderInfo folderInfo = new FolderInfo(meta.name, entry.getKey(), meta.list.size(),
                    thumbnail);
            list.add(folderInfo);
        }

        return list;
    }

    private List<FolderInfo> sortFoldersByCount() {
        List<FolderInfo> list = getFolderInfos();

        Collections.sort(list, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo t1, FolderInfo t2) {
                int c1 = t1.count;
                int c2 = t2.count;

                // The arguments are swapped to give descending order, so counts 3 and 7 put 7
                // first. Collections.sort is stable, so folders with equal counts keep the
                // unspecified map order.
                return Integer.compare(c2, c1);
            }
        });
        return list;
    }

    /**
     * Info for show
      */
    public class FolderInfo {
        /**
         * The folder name
         */
        public String name;
        /**
         * The folder path
         */
        public String path;
        /**
         * total media items in the folder
         */
        public int    count;

        /**
         * Image URL of the first item grouped into the folder.
         */
        public String thumbnail;

        public FolderInfo(String name, String path, int count, String thumbnail) {

            this.name = name;

            this.path = path;

            this.count = count;

            this.thumbnail = thumbnail;
        }
    }

    public class FolderMeta {
        /**
         * The folder name
         */
        String name;
        /**
         * The content of the folder
         */
        List<DeviceMediaInfo.MediaInfo> list;

        public FolderMeta(String name, List<DeviceMediaInfo.MediaInfo> list) {
            this.name = name;
            this.list = list;
        }
    }
}
