/*
 * Caches the video list received from each PC, keyed by instance id, and offers keyword search and
 * sorting over it. The map is guarded by its own lock, so updates from one thread and lookups from
 * another do not race. The current PC id is a plain field beside it. Search builds one regex per
 * keyword with parseKeywords and keeps items where every regex matches the title or the file name.
 * sortContents then orders that new list.
 */
package com.altarel.rpplayer.library;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of each PC's video list, keyed by PC instance id, plus the PC shown now.
 */
public class PCLibrary {

    private static PCLibrary mInstance;

    /**
     * The values are the lists handed to updateVideoList, not copies.
     */
    private final Map<String, List<DeviceMediaInfo.MediaInfo>> mMediaMap = new HashMap<>();
    private String mCurrentComputerId;

    public static synchronized PCLibrary getInstance() {
        if (mInstance == null) {
            mInstance = new PCLibrary();
        }
        return mInstance;
    }

    private PCLibrary() {
    }

    /**
     * Stores the caller's list reference as the list of that PC.
     */
    public void updateVideoList(String instanceId, List<DeviceMediaInfo.MediaInfo> list) {
        synchronized (mMediaMap) {
            // The caller keeps its reference, so later changes it makes to the list show through
            // getMediaList. A later call for the same id replaces the whole list.
            mMediaMap.put(instanceId, list);
        }
    }

    public List<DeviceMediaInfo.MediaInfo> getMediaList(String instanceId) {
        synchronized (mMediaMap) {
            return mMediaMap.get(instanceId);
        }
    }

    public String getCurrentComputerId() {
        return mCurrentComputerId;
    }

    public void setCurrentComputerId(String instanceId) {
        mCurrentComputerId = instanceId;
    }

    /**
     * Searches the stored list of that PC. Returns null when nothing matches.
     */
    public List<DeviceMediaInfo.MediaInfo> searchByKeyword(String instanceId, String[] keywords, RPSortType sortType) {
        return searchListByKeyword(keywords, sortType, getMediaList(instanceId));
    }

    /**
     * Every keyword must match the title or the file name. Returns a new sorted list, or null when
     * there are no usable keywords, no source items or no matches.
     */
    public List<DeviceMediaInfo.MediaInfo> searchListByKeyword(String[] keywords, RPSortType sortType,
                                                                List<DeviceMediaInfo.MediaInfo> source) {
        if (keywords == null || keywords.length == 0 || source == null || source.isEmpty()) {
            return null;
        }

        ArrayList<String> regExs = parseKeywords(keywords);
        if (regExs.isEmpty()) {
            return null;
        }

        List<DeviceMediaInfo.MediaInfo> result = new LinkedList<>();
        for (DeviceMediaInfo.MediaInfo item : source) {
            // A null or invalid title or file name becomes the empty string, so matches never
            // receives null.
            String title = StringUtil.isStringValid(item.getTitle()) ? item.getTitle() : "";
            String fileName = StringUtil.isStringValid(item.getFileName()) ? item.getFileName() : "";
            boolean match = true;
            // Each regex may be met by either field on its own. The item is dropped as soon as one
            // regex fails on both fields.
            for (String regExp : regExs) {
                if (!title.matches(regExp) && !fileName.matches(regExp)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(item);
            }
        }

        if (result.isEmpty()) {
            return null;
        }
        sortContents(sortType, result);
        return result;
    }

    /**
     * One full-match, case-insensitive regex per usable keyword (never null).
     */
    public static ArrayList<String> parseKeywords(String[] keywords) {
        ArrayList<String> regExs = new ArrayList<>();
        if (keywords == null) {
            return regExs;
        }
        for (String tmp : keywords) {
            if (!StringUtil.isStringValid(tmp)) {
                continue;
            }
            // Commas, tabs and line breaks are dropped, as in CloudLibrary.
            tmp = tmp.replaceAll("[,\t\n\r\f]", "");
            if (!StringUtil.isStringValid(tmp)) {
                continue;
            }
            // String.matches needs the whole string to match, hence the leading and trailing (.*);
            // (?i) makes the rest of the pattern case-insensitive.
            regExs.add("(.*)(?i)(" + StringUtil.makeQueryStringAllRegExp(tmp) + ")(.*)");
        }
        return regExs;
    }

    /**
     * Sorts in place: DATE newest added first, LAST_PLAYED most recently played first, NAME by
     * title; any other value sorts by date.
     */
    public static void sortContents(RPSortType sortType, List<DeviceMediaInfo.MediaInfo> list) {
        if (list == null) {
            return;
        }
        Comparator<DeviceMediaInfo.MediaInfo> comparator;
        // A null sortType also falls through to DateComparator.
        if (sortType == RPSortType.NAME) {
            comparator = TitleComparator;
        } else if (sortType == RPSortType.LAST_PLAYED) {
            comparator = VisitComparator;
        } else {
            comparator = DateComparator;
        }
        // Collections.sort is stable, so items with equal keys keep their previous relative order.
        Collections.sort(list, comparator);
    }

    // null titles last
    private static final Comparator<DeviceMediaInfo.MediaInfo> TitleComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo mi1, DeviceMediaInfo.MediaInfo mi2) {
            String t1 = mi1.getTitle();
            String t2 = mi2.getTitle();
            if (t1 == null) {
                return t2 == null ? 0 : 1;
            }
            // String.compareTo orders by character code, so the sort is case-sensitive: "Zoo"
            // comes before "apple".
            return t2 == null ? -1 : t1.compareTo(t2);
        }
    };

    private static final Comparator<DeviceMediaInfo.MediaInfo> DateComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo mi1, DeviceMediaInfo.MediaInfo mi2) {
            // The arguments are swapped to sort in descending order: an add date of 200 sorts
            // before one of 100.
            return Long.compare(mi2.getAddDate(), mi1.getAddDate());
        }
    };

    private static final Comparator<DeviceMediaInfo.MediaInfo> VisitComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo mi1, DeviceMediaInfo.MediaInfo mi2) {
            // Same swap as DateComparator but on the access date, so the most recently accessed
            // item comes first.
            return Long.compare(mi2.getAccessDate(), mi1.getAccessDate());
        }
    };
}
