/*
 * Holds the signed-in cloud account for the whole process and saves it as Gson JSON in the
 * preferences. open restores that JSON once per process. loginSuccess and updateToLatestUserInfo
 * replace and save it, logout clears it, and refresh reloads it from the server through a
 * callback. Listeners registered by key hear of sign-ins, including a restored session, and of
 * logouts. They are called on a snapshot and outside the user lock.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in cloud account. The session (the UserEntity with its token) is kept in the
 * preferences, so open() can restore it after a restart.
 */
public class UserManager {

    private static final String TAG = "UserManager";
    private static final String PREF_USER_SESSION = "user.session";

    public enum UserType {
        SIGNIN_USER,
        SIGNUP_USER
    }

    public interface LoginNotification {
        void loginSuccess();

        void logout();
    }

    private static UserManager mInstance;

    private UserEntity mUser;
    private boolean mOpened = false;
    /**
     * LinkedHashMap, so listeners are notified in registration order; replacing a key keeps its
     * original position.
     */
    private final Map<String, LoginNotification> mNotifications = new LinkedHashMap<>();

    private UserManager() {
    }

    public static synchronized UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    public static UserManager getInstance(Context context) {
        return getInstance();
    }

    /**
     * Restores the saved session once per process; a restored user counts as a sign in.
     */
    public void open() {
        UserEntity user;
        synchronized (this) {
            if (mOpened) {
                return;
            }
            // Set before reading, so a missing or unreadable session is not read again by a later
            // open in the same process.
            mOpened = true;
            String json = AppPref.getPref(PREF_USER_SESSION, null);
            if (!StringUtil.isStringValid(json)) {
                return;
            }
            try {
                user = GsonUtil.fromJson(json, UserEntity.class);
            } catch (JsonParseException e) {
                LogUtil.w(TAG, "saved session unreadable: " + e.getMessage());
                user = null;
            }
            // A session without a valid token is removed from the preferences, so the next start
            // does not read it again.
            if (user == null || !StringUtil.isStringValid(user.getToken())) {
                AppPref.removePref(PREF_USER_SESSION);
                return;
            }
            mUser = user;
        }
        LogUtil.i(TAG, "session restored");
        // Listeners are told after the lock is released, so it is not held while they run.
        notifyLogin();
    }

    public synchronized boolean isLogin() {
        return mUser != null;
    }

    /**
     * Null when nobody is signed in.
     */
    public synchronized UserEntity getUser() {
        return mUser;
    }

    public void loginSuccess(UserEntity user, UserType userType) {
        if (user == null) {
            return;
        }
        synchronized (this) {
            // Setting mOpened here stops a later open from replacing this user with a session
            // saved earlier.
            mOpened = true;
            mUser = user;
            save();
        }
        // The tracker may not exist yet; identify is skipped then.
        if (EventTracker.getInstance() != null) {
            EventTracker.getInstance().identify(userType);
        }
        notifyLogin();
    }

    /**
     * Reloads the account (/users/me) and keeps the answer.
     */
    public void refresh() {
        if (!isLogin()) {
            return;
        }
        // The answer arrives through the callback. On an error code, a failed request or an
        // unreadable body, the stored user stays unchanged.
        new UserAccountInfoRequest().fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                if (code == 200 || code == 201) {
                    try {
                        updateToLatestUserInfo(GsonUtil.fromJson(result, UserEntity.class));
                    } catch (JsonParseException e) {
                        LogUtil.w(TAG, "refresh: " + e.getMessage());
                    }
                } else {
                    LogUtil.w(TAG, "refresh: code " + code);
                }
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.w(TAG, "refresh: " + msg + " code=" + code);
            }
        });
    }

    /**
     * Replaces the account data of the signed-in user. /users/me carries no token, so the session
     * token is kept.
     */
    public synchronized void updateToLatestUserInfo(UserEntity user) {
        // Also drops an answer that arrives after logout, because mUser is null by then.
        if (user == null || mUser == null) {
            return;
        }
        if (!StringUtil.isStringValid(user.getToken())) {
            // Example: the stored user has token T and the fresh answer has none, so the saved
            // JSON still carries T.
            user.setToken(mUser.getToken());
        }
        mUser = user;
        save();
    }

    /**
     * Forgets the session and tells every listener.
     */
    public void logout() {
        synchronized (this) {
            if (mUser == null) {
                return;
            }
            mUser = null;
            // Cleared under the same lock that save runs under. updateToLatestUserInfo checks for
            // a null user, so a late refresh cannot write the session back.
            AppPref.removePref(PREF_USER_SESSION);
        }
        // Iterates a snapshot, so a listener may remove itself or others while being notified.
        for (LoginNotification notification : getNotifications()) {
            notification.logout();
        }
    }

    /**
     * One listener per key; a later one replaces it.
     */
    public void setLoginNotification(String key, LoginNotification notification) {
        synchronized (mNotifications) {
            // Passing null removes that key's listener.
            if (notification == null) {
                mNotifications.remove(key);
            } else {
                mNotifications.put(key, notification);
            }
        }
    }

    /**
     * True until the app's first launch is recorded under Constants.IS_FIRST_LAUNCH.
     */
    public boolean isFirstLaunchAPP() {
        // Defaults to true while the key has never been written; nothing in this class writes it.
        return AppPref.getPref(Constants.IS_FIRST_LAUNCH, true);
    }

    private void save() {
        // The whole entity is written, token included, which is exactly what open reads back.
        AppPref.setPref(PREF_USER_SESSION, new Gson().toJson(mUser));
    }

    private void notifyLogin() {
        for (LoginNotification notification : getNotifications()) {
            notification.loginSuccess();
        }
    }

    private List<LoginNotification> getNotifications() {
        synchronized (mNotifications) {
            // Copied under the map lock, so callers iterate without meeting a concurrent change.
            return new ArrayList<>(mNotifications.values());
        }
    }
}
