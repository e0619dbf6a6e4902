/*
 * Thin reporting front end over MixPanelEvent, kept as a single instance. open creates it from a
 * context, and getInstance returns null until then. Most report methods forward straight to
 * MixPanelEvent, some record nothing, and a few reshape their arguments first. The package-private
 * constants and static helpers turn enums, user flags and integer codes into event and attribute
 * strings for use elsewhere in this package. close calls destroyMixpanel, which does nothing, and
 * ourInstance is never cleared.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;

import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.ui.zzz.RPSourceType;

import java.net.URI;
import java.net.URISyntaxException;

public class EventTracker {
    private static final String TAG = "EventTracker";

    // event types
    static final String FIRST_OPEN_EVENT = "FirstAppOpen";
    /**
     * Event names are package-private so other classes in this package can use them.
     */
    static final String FEEDBACK_EVENT = "Feedback";
    static final String VIDEO_PLAY_EVENT = "VideoPlay";
    static final String TAG2_EVENT = "Tag2Download";
    static final String COMPUTER_EVENT = "Computer";
    static final String UPLOAD_EVENT = "Upload";
    static final String DOWNLOAD_EVENT = "Download";
    static final String SHARE_EVENT = "Share";
    static final String UPSELL_EVENT = "Upsell";
    static final String SPEED_EVENT = "PlaybackSpeed";
    static final String APP_UPDATE_EVENT = "AppUpdated";
    static final String SIGN_IN_EVENT = "SignIn";
    static final String SIGN_UP_EVENT = "SignUp";
    static final String SIGN_OUT_EVENT = "SignOut";
    static final String UPSELL_YEARLY_EVENT = "YearlyPurchase";
    static final String UPSELL_MONTHLY_EVENT = "MonthlyPurchase";
    /// end of event types

    // event attributes
    static final String RESULT_ATTR = "Result";
    /**
     * Values and keys used as event attributes.
     */
    static final String RESULT_SUCC = "Success";
    static final String RESULT_FAIL = "Failure";
    static final String DOMAIN_ATTR = "Domain";
    static final String ERROR_MSG_ATTR = "ErrorMsg";
    static final String SOURCE_ATTR = "Source";
    static final String SPEED_ATTR = "Speed";
    static final String TRIGGER_ATTR = "Trigger";
    static final String PLAYBACK_SPEED_ATTR = "PlaybackSpeed";
    static final String OLD_VER_ATTR = "OldVersion";
    static final String UPDATE_VER_ATTR = "UpdatedVersion";
    static final String USER_TYPE_ATTR = "UserType";
    static final String EXIT_ATTR = "Exit";
    static final String PURCHASE_ATTR = "Purchase";
    static final String SELECTION_ATTR = "Selection";

    static final String DEST_ATTR = "Destination";
    static final String DEST_CAST_VALUE = "Cast";

    private static EventTracker ourInstance;

    /**
     * Not synchronized; returns null before open has run, so callers must call open first.
     */
    public static EventTracker getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call's context is used; later calls change nothing.
     */
    public static synchronized void open(Context context) {
        if (null == ourInstance) {
            ourInstance = new EventTracker(context);
        }
    }

    /**
     * The instance stays set after close, so getInstance keeps returning it.
     */
    public static synchronized void close() {
        if (null != ourInstance) {
            ourInstance.destroyMixpanel();
        }
    }

    private MixPanelEvent mMixPanelEvent;

    private EventTracker(Context context) {
        mMixPanelEvent = MixPanelEvent.getInstance(context);
    }

    private void destroyMixpanel() {
        // no need clean up.
    }

    /**
     * Records nothing; MixPanelEvent is not called.
     */
    public void reportAppOpen() {}

    public void reportFirstAppOpen()  {
        mMixPanelEvent.reportFirstAppOpen();
    }

    /**
     * Every survey answer is sent under EXIT_ATTR. Both "do better" and "cancelled" send "No", so
     * the two cannot be told apart.
     */
    private void reportFeedBack(String selection) {
        mMixPanelEvent.reportFeedBack(EXIT_ATTR, selection);
    }

    public void reportSurveyEventGreat() {
        reportFeedBack("Yes");
    }

    public void reportSurveyEventDoBetter() {
        reportFeedBack("No");
    }

    public void reportSurveyEventLater() {
        reportFeedBack("Later");
    }

    public void reportSurveyEventCancelled() {
        reportFeedBack("No");
    }

    public void reportPlayback(RPSourceType sourceType, float speed) {
        mMixPanelEvent.reportPlayback(sourceType, speed);
    }

    public void reportCast(RPSourceType sourceType) {
        mMixPanelEvent.reportCast(sourceType);
    }

    /**
     * A full URI is reduced to its host. If parsing fails, the original string is sent. A bare
     * name with no scheme parses as a relative URI with no host, so null is sent.
     */
    public void reportTagToDownload(String domain) {
        try {
            URI uri = new URI(domain);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        mMixPanelEvent.reportTagtoDownload(domain);
    }

    public void reportUpload(RPSourceType sourceType){
        mMixPanelEvent.reportUpload(sourceType);
    }

    public void reportDownload(RPSourceType sourceType) {
        mMixPanelEvent.reportDownload(sourceType);
    }

    /**
     * Records nothing, as do cloudInUseBegin, cloudInUseEnd, computerInUseBegin and
     * reportAppUpdate.
     */
    public void reportDelete(RPSourceType sourceType){
    }

    public void reportShare(RPSourceType sourceType) {
        mMixPanelEvent.reportShare(sourceType);
    }

    public void reportSignInFail(String errorMsg) {
        mMixPanelEvent.reportSigninFail(errorMsg);
    }

    public void reportSignUpFail(String errorMsg){
        mMixPanelEvent.reportSignUpFail(errorMsg);
    }

    public void cloudInUseBegin(){
    }

    public void cloudInUseEnd(){
    }

    /**
     * from and to are accepted but not forwarded; only trigger, payment screen and purchase flag
     * reach MixPanelEvent.
     */
    public void reportUpsell(int trigger, int paymentScreen, boolean isPurchase,
                             String from, String to) {
        mMixPanelEvent.reportUpsell(trigger, paymentScreen, isPurchase);
    }

    public void reportUpsell(int trigger, int paymentScreen, boolean isPurchase) {
        reportUpsell(trigger, paymentScreen, isPurchase, "", "");
    }

    // begin or end of using computer in PC tab
    public void computerInUseBegin() {
    }

    /**
     * Reports the computer currently selected in PCLibrary as an online computer.
     */
    public void computerInUseEnd() {
        mMixPanelEvent.reportComputer(PCLibrary.getInstance().getCurrentComputerId(), false);
    }

    public void reportComputer(String sourceType) {
        mMixPanelEvent.reportComputer(sourceType, false);
    }

    /**
     * Same event as reportComputer, but with the offline flag set to true.
     */
    public void reportOfflineComputer(String sourceType) {
        mMixPanelEvent.reportComputer(sourceType, true);
    }


    public void reportAppUpdate(String oldVer, String updateVer){
    }

    public void reportPlaybackSpeed(float speed) {
        mMixPanelEvent.reportPlaybackSpeed(speed);
    }

    /**
     * Restores the identity first and then reports sign-out, in that order. It is synchronized
     * with identify so the two never interleave on this instance.
     */
    public synchronized void restore() {
        identifyRestore();
        reportSignOut();
    }

    private void reportSignOut() {
        mMixPanelEvent.reportSignOut();
    }

    private void identifyRestore() {
        mMixPanelEvent.identifyRestore();
    }

    public synchronized void identify(UserManager.UserType userType) {
        mMixPanelEvent.identify(userType);
    }

    /**
     * Any type other than CLOUD or PC gives "Local". A null type throws NullPointerException at
     * the switch.
     */
    static String getSourceString(RPSourceType type) {
        String sourceString = "Local";
        switch (type) {
            case CLOUD:
                sourceString = "Cloud";
                break;
            case PC:
                sourceString = "Computer";
                break;
        }

        return sourceString;
    }

    /**
     * Checks run in priority order, so a premium user who also has Plus is reported as "Premium".
     */
    static String getUserType(UserEntity userEntity) {
        String userType;
        if (userEntity.isPremium()) {
            userType = "Premium";
        } else if (userEntity.hasRP20Plus()) {
            userType = "Rpplus";
        } else if (userEntity.hasRP20Express()) {
            userType = "Rp20express";
        } else {
            userType = "Free";
        }

        return userType;
    }

    /**
     * Any code not listed, including the upload-to-cloud path, gives "Upload2cloud".
     */
    static String getTriggerSource(int triggerSource) {
        String source = "Upload2cloud";
        switch (triggerSource) {
            case AlipayPlanActivity.FROM_COMPUTER:
                source = "Computer";
                break;
            case AlipayPlanActivity.FROM_FIRSTRUN:
                source = "FirstRun";
                break;
            case AlipayPlanActivity.FROM_CLOUD:
                source = "Cloud";
                break;
            case AlipayPlanActivity.FROM_BANNER:
                source = "Banner";
                break;
            case AlipayPlanActivity.FROM_SETTING:
                source = "Settings";
                break;
        }

        return source;
    }

    /**
     * Code 1 gives "Yearly", code 2 gives "Monthly", and anything else, such as 0, gives "None".
     */
    static String getUpsellSelection(int paySelection) {
        String selection = "None";

        switch (paySelection) {
            case 1:
                selection = "Yearly";
                break;
            case 2:
                selection = "Monthly";
                break;
        }

        return selection;
    }

    /**
     * Uses the same codes as getUpsellSelection but returns event names. Any other code returns
     * null, so callers must check for it.
     */
    static String getUpsellPurchasedSelection(int paySelection) {
        String selection = null;

        switch (paySelection) {
            case 1:
                selection = UPSELL_YEARLY_EVENT;
                break;
            case 2:
                selection = UPSELL_MONTHLY_EVENT;
                break;
        }

        return selection;
    }
}
