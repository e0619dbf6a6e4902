/*
 * Helpers for activity-level work: finding the foreground activity through reflection, hiding the
 * soft keyboard, checking the UI language and checking whether a package is installed. Most
 * methods are launchers that all follow one pattern: build an Intent for WebBrowserActivity, put a
 * localized heading under the extra key "title", set the page as the Intent's data URI, and start
 * it with the same slide-in-right / fade-out animation. The launchers differ only in the title
 * string and the URI source, which is a fixed web page, a bundled asset file, a URL from CloudUtil
 * or a caller-supplied URL.
 */
package com.altarel.rpplayer.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;

/*
 * ActivityUtil is the utility functions and variables for Activity
 */
public class ActivityUtil {

    /**
     * Returns the first activity whose record is not paused, or null if none is found or any
     * reflective step fails.
     */
    public static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            // The static currentActivityThread() is invoked with a null receiver; its result is
            // the instance whose private mActivities map is read next.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // If several records are unpaused, the map's iteration order decides which one is
                // returned.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached when every record is paused, the map is empty, or one of the caught reflection
        // exceptions was printed.
        return null;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the call does nothing in
        // that case.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showTermsOfService(Context context) {
        // Show Terms
        Intent intent = new Intent(context, WebBrowserActivity.class);
        // Each launcher puts its heading under the same "title" key, so a launcher and its page
        // differ only in this string and the data URI.
        intent.putExtra("title", context.getString(R.string.terms_and_privacy));
        intent.setData(Uri.parse("https://www.player-site.example/player/#/terms"));
        // The options bundle slides the new screen in from the right while the current one fades
        // out; the same animation is repeated in every launcher below.
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showPrivacy(Context context) {
        // Show Privacy
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.privacy));
        intent.setData(Uri.parse("https://www.player-site.example/player/#/policy"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showBetaTermsOfService(Context context) {
        // Show Beta Terms
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.terms_and_privacy));
        // A file URI under android_asset points at a page bundled in the app's assets rather than
        // a network page.
        intent.setData(Uri.parse("file:///android_asset/RealPlayer Mobile Beta.htm"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showCopyrightNotices(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.copyright_notices));
        intent.setData(Uri.parse("file:///android_asset/app-copyrights.html"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showForgetPasswordWebPage(Context context) {
        // Show Forgot Password
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.forgot_password));
        // The address comes from CloudUtil, so it follows whatever URL that helper builds at call
        // time.
        intent.setData(Uri.parse(CloudUtil.getForgotPasswordURL()));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    @SuppressWarnings({"ConstantConditions"})
    public static void showSupportWebPage(Context context) {
        // Show Support
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.support));
        // The user entity is passed only when logged in; otherwise CloudUtil.getSupportLink
        // receives null.
        UserEntity currentUser = !UserManager.getInstance(context).isLogin() ? null : UserManager.getInstance(context).getUser();
        try {
            intent.setData(Uri.parse(CloudUtil.getSupportLink(currentUser)));
            context.startActivity(intent,
                    ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public static void showMyComputerLearnMore(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.learn_more));
        // A fixed help article shown inside the in-app browser; the next two launchers differ only
        // in the article address.
        intent.setData(Uri.parse("https://customer.player-site.example/hc/zh-cn/articles/4789701772955"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showDeviceLimitLearnMore(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.learn_more));
        intent.setData(Uri.parse("https://customer.player-site.example/hc/zh-cn/articles/5591057071387"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showTag2DownloadLearnMore(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.learn_more));
        intent.setData(Uri.parse("https://customer.player-site.example/hc/zh-cn/articles/4789175137819"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showUserSurveyWebPage(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.survey));
        intent.setData(Uri.parse("https://www.surveymonkey.com/r/CLD9ZMX"));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    public static void showAppGoogleStoreWebPage(Context context) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.app_name));
        // The store page is built from this app's own package name, so it follows the build's
        // application id.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    /**
     * Opens any caller-supplied address with the app name as heading; the string goes through
     * Uri.parse as given.
     */
    public static void startWebPageWithURL(Context context, String url) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", context.getString(R.string.app_name));
        intent.setData(Uri.parse(url));
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle());
    }

    /**
     * Get whether this UI is English version or not
     *
     * @return True for English or unknown UI languages
     */
    public static boolean isEnglishLanguageUI() {
        // A null language is mapped to "DEFAULT", which the next check treats like English.
        String uiLang = Locale.getDefault().getLanguage();
        if (uiLang == null) {
            uiLang = "DEFAULT"; // treat default to be true
        }

        // Only "es", "de", "fr" and "ja" return false; every other language, such as "zh", falls
        // through to true.
        if (uiLang.equalsIgnoreCase("en") || uiLang.equalsIgnoreCase("DEFAULT")) {
            // ENGLISH UI
            return true;
        } else if (uiLang.equalsIgnoreCase("es")) {
            // SPANISH UI
            return false;
        } else if (uiLang.equalsIgnoreCase("de")) {
            // GERMAN UI
            return false;
        } else if (uiLang.equalsIgnoreCase("fr")) {
            // French UI
            return false;
        } else if (uiLang.equalsIgnoreCase("ja")) {
            // JAPAN UI
            return false;
        } else {
            // ENGLISH UI
            return true;
        }
    }

    /**
     * Judge if the app is installed
     */
    public static boolean checkApkExist(Context context, String packageName) {
        // A null or empty name returns false without querying the package manager.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            // The GET_UNINSTALLED_PACKAGES flag also matches packages that were uninstalled but
            // kept their data; a missing package throws NameNotFoundException, which becomes
            // false.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkAliapyExisted(Context context) {
        // Checks one fixed package name by delegating to checkApkExist.
        final String packageName = "com.eg.android.AlipayGphone";
        return checkApkExist(context, packageName);
    }
}
