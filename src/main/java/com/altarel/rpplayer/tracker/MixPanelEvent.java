/*
 * Builds analytics events from app actions and writes each one as a log line. Every report method
 * turns its arguments into an ordered property map with properties, using names and values from
 * EventTracker, and passes it to track, which tags it with the current user id or "anonymous".
 * identify and identifyRestore set that id, so every event after them carries the new identity.
 */
package com.altarel.rpplayer.tracker;

import static com.altarel.rpplayer.tracker.EventTracker.*;

import android.content.Context;

import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics back end of EventTracker. There is no analytics SDK in this build: each report builds
 * its event name and properties and writes them to the log, under the current identity (the
 * signed-in user's id, or anonymous).
 */
public class MixPanelEvent {
    private static final String TAG = "MixPanelEvent";

    private static MixPanelEvent ourInstance;

    // null while no user is identified
    private volatile String mDistinctId;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized MixPanelEvent getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MixPanelEvent();
        }
        return ourInstance;
    }

    private MixPanelEvent() {
    }

    public void reportFirstAppOpen() {
        track(FIRST_OPEN_EVENT, properties());
    }

    public void reportFeedBack(String attr, String selection) {
        track(FEEDBACK_EVENT, properties(attr, selection));
    }

    public void reportPlayback(RPSourceType sourceType, float speed) {
        // The float speed is boxed and stored as the property value.
        track(VIDEO_PLAY_EVENT, properties(SOURCE_ATTR, getSourceString(sourceType), SPEED_ATTR, speed));
    }

    /**
     * A playback sent to a cast device: a video play whose destination is Cast.
     */
    public void reportCast(RPSourceType sourceType) {
        track(VIDEO_PLAY_EVENT, properties(SOURCE_ATTR, getSourceString(sourceType), DEST_ATTR, DEST_CAST_VALUE));
    }

    public void reportTagtoDownload(String domain) {
        track(TAG2_EVENT, properties(DOMAIN_ATTR, domain));
    }

    public void reportUpload(RPSourceType sourceType) {
        track(UPLOAD_EVENT, properties(SOURCE_ATTR, getSourceString(sourceType)));
    }

    public void reportDownload(RPSourceType sourceType) {
        track(DOWNLOAD_EVENT, properties(SOURCE_ATTR, getSourceString(sourceType)));
    }

    public void reportShare(RPSourceType sourceType) {
        track(SHARE_EVENT, properties(SOURCE_ATTR, getSourceString(sourceType)));
    }

    public void reportSigninFail(String errorMsg) {
        track(SIGN_IN_EVENT, properties(RESULT_ATTR, RESULT_FAIL, ERROR_MSG_ATTR, errorMsg));
    }

    public void reportSignUpFail(String errorMsg) {
        track(SIGN_UP_EVENT, properties(RESULT_ATTR, RESULT_FAIL, ERROR_MSG_ATTR, errorMsg));
    }

    /**
     * A purchase is also reported as its own event (yearly or monthly); a payment screen with no
     * such event sends only the upsell event.
     */
    public void reportUpsell(int trigger, int paymentScreen, boolean isPurchase) {
        // Computed once so both events carry the same trigger value.
        String triggerSource = getTriggerSource(trigger);
        track(UPSELL_EVENT, properties(TRIGGER_ATTR, triggerSource,
                SELECTION_ATTR, getUpsellSelection(paymentScreen), PURCHASE_ATTR, isPurchase));

        // null means this payment screen has no purchase event of its own, and only the upsell
        // event above is sent.
        String purchasedEvent = getUpsellPurchasedSelection(paymentScreen);
        if (isPurchase && purchasedEvent != null) {
            track(purchasedEvent, properties(TRIGGER_ATTR, triggerSource));
        }
    }

    /**
     * The computer is the event's source; an offline computer is reported as a failure.
     */
    public void reportComputer(String computerId, boolean offline) {
        track(COMPUTER_EVENT, properties(SOURCE_ATTR, computerId, RESULT_ATTR, offline ? RESULT_FAIL : RESULT_SUCC));
    }

    public void reportPlaybackSpeed(float speed) {
        track(SPEED_EVENT, properties(PLAYBACK_SPEED_ATTR, speed));
    }

    public void reportSignOut() {
        track(SIGN_OUT_EVENT, properties());
    }

    /**
     * Back to anonymous: later events belong to no user.
     */
    public void identifyRestore() {
        mDistinctId = null;
        LogUtil.i(TAG, "identity restored to anonymous");
    }

    /**
     * Later events belong to the signed-in user; the successful sign-in (or sign-up) is reported
     * with the user's type.
     */
    public void identify(UserManager.UserType userType) {
        UserEntity user = UserManager.getInstance().getUser();
        // Needs a signed-in user from UserManager. The id is set before tracking, so this sign-in
        // or sign-up event already carries the user's id.
        mDistinctId = user.getId();
        // Any user type other than SIGNIN_USER is reported as a sign-up.
        String event = userType == UserManager.UserType.SIGNIN_USER ? SIGN_IN_EVENT : SIGN_UP_EVENT;
        track(event, properties(RESULT_ATTR, RESULT_SUCC, USER_TYPE_ATTR, getUserType(user)));
    }

    // name, value, name, value, ...
    private static Map<String, Object> properties(Object... nameValues) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            properties.put((String) nameValues[i], nameValues[i + 1]);
        }
        return properties;
    }

    private void track(String event, Map<String, Object> properties) {
        // The id is read once so the log line names one consistent identity.
        String user = mDistinctId == null ? "anonymous" : mDistinctId;
        LogUtil.i(TAG, "event " + event + " " + properties + " user " + user);
    }
}
