/*
 * Keeps an in-memory copy of the user's cloud media list and answers lookups over it. A single
 * shared instance, created lazily by getInstance, holds the list passed to updateVideoList. It
 * also holds a map from source id to item for entries whose source equals this app instance's id.
 * isUploaded checks that map, and addUploadedVideo adds to it until the next update rebuilds it.
 * isExist and getMediaItem scan the list by media id. searchByKeyword filters the list with one
 * regex per keyword and sorts the hits with one of three comparators.
 */
package com.altarel.rpplayer.library;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CloudLibrary{

   /**
    * Guards creation of INST. INST is volatile, so the unlocked first check in getInstance sees
    * either null or a fully built instance.
    */
   private static Object LOCK = new Object();
   private static volatile CloudLibrary INST;

   private List<CloudMediaInfo.MediaItem> mVideoItemList = null;
   /**
    * Keyed by source id. Every access locks on the map itself, and the field is final, so the lock
    * object never changes.
    */
   private final HashMap<String, CloudMediaInfo.MediaItem> mUploadedContentMap = new HashMap<>();

   public static CloudLibrary getInstance(){
      if(INST == null){
         synchronized (LOCK){
            if(INST == null){
               INST = new CloudLibrary();
            }
         }
      }

      return INST;
   }

   private CloudLibrary(){

   }

   public List<CloudMediaInfo.MediaItem> getVideoItemList(){
      return mVideoItemList;
   }

   /**
    * Stores the caller's list reference directly. A null or empty list clears the upload map.
    * Otherwise a new map is filled outside the lock and copied in whole under the lock, so readers
    * never see it half filled.
    */
   public void updateVideoList(List<CloudMediaInfo.MediaItem> list){
      mVideoItemList = list;

      if( list== null || list.size()==0 ){
         synchronized (mUploadedContentMap){
            mUploadedContentMap.clear();
         }
      } else {
         String instId = AppProperties.getInstanceId();
         HashMap<String, CloudMediaInfo.MediaItem> newMap = new HashMap<>();

         for(CloudMediaInfo.MediaItem item : list){
            String source = item.getSource();
            if( StringUtil.isStringValid(source) ){
               // The source comparison ignores case, and items whose source fails isStringValid
               // are never added. When two items share a source id, the later one in the list
               // wins.
               if(instId.equalsIgnoreCase(source)){
                  newMap.put(item.getSourceId(), item);
               }
            }
         }

         synchronized (mUploadedContentMap) {
            mUploadedContentMap.clear();
            mUploadedContentMap.putAll(newMap);
         }
      }
   }

   /**
    * path is looked up among the stored source ids, so it matches only when it equals an item's
    * source id exactly.
    */
   public boolean isUploaded(String path){
      synchronized (mUploadedContentMap){
         return mUploadedContentMap.containsKey(path);
      }
   }

   /**
    * Linear scan that stops at the first matching media id. It returns false when no list is
    * loaded or mediaId fails isStringValid.
    */
   public boolean isExist(String mediaId){
      if(mVideoItemList!=null && StringUtil.isStringValid(mediaId)) {
         for (CloudMediaInfo.MediaItem item : mVideoItemList) {
            if (mediaId.equals(item.getMediaId())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Same scan as isExist, but it returns the first matching item, or null.
    */
   public CloudMediaInfo.MediaItem getMediaItem(String mediaId){
      if(mVideoItemList!=null && StringUtil.isStringValid(mediaId)) {
         for (CloudMediaInfo.MediaItem item : mVideoItemList) {
            if (mediaId.equals(item.getMediaId())) {
               return item;
            }
         }
      }

      return null;
   }

   /**
    * The entry lasts only until the next updateVideoList call, which rebuilds the map from the
    * list alone.
    */
   public void addUploadedVideo(CloudMediaInfo.MediaItem mediaItem){
      synchronized (mUploadedContentMap){
         mUploadedContentMap.put(mediaItem.getSourceId(), mediaItem);
      }
   }

   public List<CloudMediaInfo.MediaItem> searchByKeyword(String[] keywords) {
      return searchByKeyword(keywords, RPSortType.DATE);
   }

   /**
    * Returns null, never an empty list, in each of these cases: keywords are missing, the library
    * is empty, no keyword survives cleaning, or nothing matches.
    */
   public List<CloudMediaInfo.MediaItem> searchByKeyword(String[] keywords, RPSortType sortOption) {
      if( keywords==null || keywords.length==0 ){
         return null;
      }

      if(mVideoItemList == null || mVideoItemList.isEmpty() ){
         return null;
      }

      ArrayList<String> regExs = new ArrayList<>();

      for(String tmp : keywords) {

         if (StringUtil.isStringValid(tmp) == false) {
            continue;
         }

         // Commas, tabs and line breaks are stripped, and a keyword left empty is skipped. For
         // example, a keyword of a tab, a comma and a newline becomes empty and is dropped.
         tmp = tmp.replaceAll("[,\t\n\r\f]", "");
         if (StringUtil.isStringValid(tmp) == false) {
            continue;
         }

         // matches() tests the whole string, so the outer (.*) groups turn the core pattern into a
         // contains test, and (?i) makes what follows it case-insensitive.
         String exp = "(.*)(?i)(" + StringUtil.makeQueryStringAllRegExp(tmp) + ")(.*)";
         regExs.add(exp);
      }

      if( regExs.isEmpty() ){
         return null;
      }

      List<CloudMediaInfo.MediaItem> mediaList = new LinkedList<>();

      for(CloudMediaInfo.MediaItem item : mVideoItemList) {
         String title = item.getTitle();
         String fileName = item.getFileName();
         // A missing title becomes an empty string so matches() can run on it. The file name is
         // instead null-checked in the loop.
         if( StringUtil.isStringValid(title) == false ){
            title = "";
         }

         // Starts true, but because regExs is non-empty here, the loop always overwrites it. With
         // keywords a and b, an item is kept when a matches its file name and b matches its title.
         boolean matchKeywords = true;

         // every keyword has to match either the title or the file name
         for(String regExp : regExs){
            // Every keyword must match, but each one may match the title or the file name on its
            // own. An item without a file name can match on its title only.
            matchKeywords = title.matches(regExp) || (fileName != null && fileName.matches(regExp));
            if(!matchKeywords){
               break;
            }
         }

         if(matchKeywords) {
            mediaList.add(item);
         }
      }

      List<CloudMediaInfo.MediaItem> dmList = null;

      if( !mediaList.isEmpty() ) {
         Comparator<CloudMediaInfo.MediaItem> comparator;

         switch(sortOption){
            case DATE:
               comparator = DateComparator;
               break;
            case LAST_PLAYED:
               comparator = VisitComparator;
               break;
            case NAME:
               comparator = TitleComparator;
               break;
            default:
               comparator = DateComparator;
               break;
         }

         // Collections.sort is stable, so items that compare equal keep their order from the
         // library list.
         Collections.sort(mediaList, comparator);
         dmList = mediaList;
      }


      return dmList;
   }

   /**
    * Orders titles by case-sensitive String.compareTo and puts null titles after all others.
    * Example: b, null and A sort to A, b, null, because uppercase letters have lower char values.
    */
   private static Comparator<CloudMediaInfo.MediaItem> TitleComparator = new Comparator<CloudMediaInfo.MediaItem>() {
      @Override
      public int compare(CloudMediaInfo.MediaItem mi1, CloudMediaInfo.MediaItem mi2) {
         String t1 = mi1.getTitle();
         String t2 = mi2.getTitle();

         int res = 0;

         if (t1 != null) {
            res = t2 != null ? t1.compareTo(t2) : -1;
         } else if (t2 != null) {
            res = 1;
         }

         return res;
      }
   };

   // newest added first
   private static Comparator<CloudMediaInfo.MediaItem> DateComparator = new Comparator<CloudMediaInfo.MediaItem>() {
      @Override
      public int compare(CloudMediaInfo.MediaItem mi1, CloudMediaInfo.MediaItem mi2) {
         // The arguments are swapped to give descending order, and Long.compare avoids the
         // overflow that a subtraction cast to int could hit.
         return Long.compare(mi2.getAddDate(), mi1.getAddDate());
      }
   };

   // most recently accessed first
   private static Comparator<CloudMediaInfo.MediaItem> VisitComparator = new Comparator<CloudMediaInfo.MediaItem>() {
      @Override
      public int compare(CloudMediaInfo.MediaItem mi1, CloudMediaInfo.MediaItem mi2) {
         // Same swapped-argument pattern, applied to the access date.
         return Long.compare(mi2.getAccessDate(), mi1.getAccessDate());
      }
   };
}
