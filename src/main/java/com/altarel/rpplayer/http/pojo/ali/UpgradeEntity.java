/*
 * Holds an app update descriptor that Gson reads from JSON. Each field is bound by @SerializedName
 * to a snake_case key such as version_code, and plain getters and setters expose it. Two sets of
 * data are kept: the current build (code, name, comment and download URL) and a minimum build
 * (code, name and comment). No code here compares them. The class implements Serializable, so an
 * instance can be passed through Java serialization.
 */
package com.altarel.rpplayer.http.pojo.ali;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpgradeEntity implements Serializable {
   public int getVersionCode (){
       return versionCode;
   }
   public void setVersionCode(int versionCode){
       this.versionCode = versionCode;
   }

   public int getMinVersionCode (){
      return minVersionCode;
   }
   public void setMinVersionCode(int minVersionCode){
      this.minVersionCode = minVersionCode;
   }

   public String getVersionName (){
      return versionName;
   }
   public void setVersionName(String versionName){
      this.versionName = versionName;
   }

   public String getVersionComment (){
      return versionComment;
   }
   public void setVersionComment(String versionComment){
      this.versionComment = versionComment;
   }

   public String getBuildURL (){
       return buildURL;
   }
   public void setBuildURL(String buildURL){
       this.buildURL = buildURL;
   }
   public String getMinVersionName (){
      return minVersionName;
   }
   public void setMinVersionName(String minVersionName){this.minVersionName = minVersionName;}
   public String getMinVersionComment (){
      return minVersionComment;
   }
   public void setMinVersionComment(String minVersionComment){
      this.minVersionComment = minVersionComment;
   }
   /**
    * When a key is missing from the JSON, Gson leaves the field at its default: 0 for the two int
    * codes and null for the strings.
    */
   @SerializedName("version_code")
   private int versionCode;
   @SerializedName("min_version_code")
   private int minVersionCode;
   @SerializedName("version_name")
   private String versionName;
   @SerializedName("version_comment")
   private String versionComment;
   @SerializedName("build_url")
   private String buildURL;
   @SerializedName("min_version_name")
   private String minVersionName;
   @SerializedName("min_version_comment")
   private String minVersionComment;
}
