/*
 * Runs a subscription purchase screen that pays through Alipay and then records the subscription
 * with the app's server. onCreate shows a default price and starts fetching the plan list, and the
 * real prices replace the default once it arrives. Tapping a plan records mBillingType, which then
 * drives plan selection, the login and premium checks, and a pre-order request whose signed
 * parameters open a browser page. When the browser returns a URI, onNewIntent stores it and
 * onResume validates it. It then posts the subscription with the agreement details, refreshes the
 * account and shows the premium dialog. mBillingType, mFromType, mSubmittedSubPlan and
 * mLoadingDialog are shared across these asynchronous steps.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.action.billing.AddSubscriptionPlanRequest;
import com.altarel.rpplayer.http.action.billing.AlipayPreOrderRequest;
import com.altarel.rpplayer.http.action.billing.AlipaySubscriptionPlanListRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.billing.AlipayPreOrder;
import com.altarel.rpplayer.http.pojo.billing.PlanList;
import com.altarel.rpplayer.http.pojo.billing.SignedReturn;
import com.altarel.rpplayer.http.pojo.billing.SubscriptionPlanPostBody;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.CurrencyUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPAlertImagetDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

public class AlipayPlanActivity extends RPCompatActivity {
    private static final String TAG = AlipayPlanActivity.class.getSimpleName();

    /**
     * The FROM_* values are stored in the launch intent under FROM_TYPE by the static
     * startActivity helpers. They are passed unchanged to EventTracker.reportUpsell as the entry
     * point of this screen.
     */
    public static final int FROM_COMPUTER = 0;

    public static final int FROM_FIRSTRUN = 1;
    public static final int FROM_BANNER = 2;
    public static final int FROM_SETTING = 3;
    public static final int FROM_CLOUD = 4;
    public static final int FROM_CLOUD_UPLOAD = 5;

    public static final int FROM_DOWNLOAD_PHONE = 6;
    /**
     * Used when the launch intent has no FROM_TYPE extra, so reports from an unknown entry point
     * carry -1.
     */
    private static final int FROM_NONE = -1;
    /**
     * mBillingType stays at BILLING_TYPE_NONE until a plan button is tapped. finish() reports a
     * non-purchase only while it is still NONE.
     */
    private static final int BILLING_TYPE_NONE = 0;
    private static final int BILLING_TYPE_ANNUAL = 1;
    private static final int BILLING_TYPE_MONTHLY = 2;
    /**
     * Intent extra key shared by the launch helpers and onCreate; it is static but not final.
     */
    private static String FROM_TYPE = "from";

    private ScrollView mScrollView;
    private ImageView mScrollViewTarget;
    private TextView mTitle;
    private TextView mRecommendAnnualPrice;
    private TextView mRecommendAnnualDescription;
    private TextView mPlanMonthlyPrice;
    private TextView mPlanMonthlyDescription;
    private TextView mDescription;
    private TextView mAlreadyPremium;
    private TextView mTermsAndPrivacy;

    private RPLoadingDialog mLoadingDialog;
    /**
     * mFromType is read from the intent at the end of onCreate and reported with every upsell
     * event.
     */
    private int mFromType = FROM_NONE;
    private int mBillingType = BILLING_TYPE_NONE;

    private UserEntity mUserEntity;
    /**
     * This stays null until the plan-list response is parsed, and getSubPlan returns null while it
     * is null.
     */
    private PlanList mSubPlanList;
    /**
     * This is the plan chosen for the pending purchase. onResume posts a subscription only while
     * it is set, so a return URI that reaches an instance which never submitted a plan is ignored.
     */
    private PlanList.Plan mSubmittedSubPlan;
    private SubscriptionPlanPostBody mSubPostBody;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_price_plan_alipay);

        mScrollView = findViewById(R.id.scroll_view);
        mScrollViewTarget = findViewById(R.id.scroll_view_target);

        mTitle = findViewById(R.id.title);
        mRecommendAnnualPrice = findViewById(R.id.recommend_annual_price);
        mRecommendAnnualDescription = findViewById(R.id.recommend_annual_description);
        mPlanMonthlyPrice = findViewById(R.id.plan_monthly_price);
        mPlanMonthlyDescription = findViewById(R.id.plan_monthly_description);
        mDescription = findViewById(R.id.description);
        mAlreadyPremium = findViewById(R.id.already_premium);
        mTermsAndPrivacy = findViewById(R.id.terms_and_privacy);

        mRecommendAnnualDescription.setText(R.string.plans_annual_description);
        mPlanMonthlyDescription.setText(R.string.plans_monthly_description);

        // This may be null for a user who is not logged in. It is fetched again after login in
        // onActivityResult and in checkUserStatus.
        mUserEntity = UserManager.getInstance().getUser();

        mLoadingDialog = new RPLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));

        // Shows a price before the plan list arrives: the default symbol with "99.99" for both
        // cards. It is also the fallback when the fetched list lacks the annual plan.
        setupDefaultPrice();

        if (mScrollView != null) {
            // Swaps the arrow icon and records its direction in the view tag, which scrollDownUp
            // reads to decide which way to jump.
            mScrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

                final View child = mScrollView.getChildAt(0);
                // The view counts as scrolled to the bottom only when the content height equals
                // scrollY plus the viewport height. For example, content 2000, viewport 800 and
                // scrollY 1200 gives an equal sum, so the arrow points up; scrollY 1199 keeps it
                // pointing down.
                if (child != null && child.getMeasuredHeight() == mScrollView.getScrollY() + mScrollView.getHeight()) {
                    mScrollViewTarget.setImageResource(R.drawable.ic_arrow_up_24_white);
                    mScrollViewTarget.setTag("up");
                } else {
                    mScrollViewTarget.setImageResource(R.drawable.ic_arrow_down_24);
                    mScrollViewTarget.setTag("down");
                }
            });
        }

        setupUI();
        // A missing extra yields FROM_NONE, so upsell reports from such launches carry -1.
        mFromType = getIntent().getIntExtra(FROM_TYPE, FROM_NONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on the first display and again when the browser flow hands control back.
        // getIntent() holds the latest intent only because onNewIntent calls setIntent.
        SignedReturn signedReturn = getValidSubReturn(getIntent().getData());
        if (signedReturn != null && mSubmittedSubPlan != null) {
            mLoadingDialog.show();

            // The post body pairs the plan that was submitted with the logon id and agreement
            // number taken from the validated return URI.
            mSubPostBody = SubscriptionPlanPostBody.parse(mSubmittedSubPlan,
                    signedReturn.getAlipayLogonId(), signedReturn.getAgreementNO());

            // The loading dialog shown above is dismissed by showFailedCloudDialog on the failure
            // paths.
            sendSubscriptionInfoToServer(mSubPostBody);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without this, getIntent() would keep returning the original launch intent, and onResume
        // would never see the return URI delivered to this existing instance.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the static texts first and then starts the asynchronous plan fetch, which later
     * overwrites the prices. onActivityResult calls this again after login so the title and prices
     * match the new account.
     */
    private void setupUI() {
        setupTitle();
        setupPremium();
        setupDescription();
        setupTermsAndPrivacy();
        syncPlanList();
    }

    private void setupTitle() {
        // The same hasPlusAndExpress test also chooses the discounted plan ids in setupPrice and
        // submitSubscriptionAction, so the title, prices and purchased plan stay consistent.
        if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
            mTitle.setText(Html.fromHtml(getString(R.string.plans_title_plus_user)));
        } else {
            mTitle.setText(Html.fromHtml(getString(R.string.plans_title_free_user)));
        }
    }

    private void setupDefaultPrice() {
        setupPrice(CurrencyUtil.getDefaultSymbol(), "99.99", "99.99");
    }

    private void setupPremium() {
        // The "already premium" line is hidden whenever a user entity exists and shown only when
        // none was loaded.
        if (mUserEntity != null) {
            mAlreadyPremium.setVisibility(View.GONE);
        } else {
            mAlreadyPremium.setVisibility(View.VISIBLE);
        }

        String str = getString(R.string.already_plus_or_premium);
        SpannableString spannableString = new SpannableString(str);

        String subStr = getString(R.string.index_click_here);
        // getKeyWordIndex gives a start/end pair for the keyword inside the full string. If the
        // keyword is missing or the result is not two entries, no spans are added and this view's
        // text is not set here.
        int[] match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {
            UnderlineSpan us = new UnderlineSpan();
            ClickableSpan cs = new ClickableSpan() {

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);

                    // The link draws in white instead of the default link colour.
                    ds.setColor(getColor(R.color.white));
                }

                @Override
                public void onClick(@NonNull View widget) {
                    // A logged-in user gets either the premium dialog or a toast asking them to
                    // choose a plan. Otherwise login starts with the same request code as
                    // checkUserStatus, so onActivityResult handles both paths alike.
                    if (UserManager.getInstance(AlipayPlanActivity.this).isLogin()) {
                        if (mUserEntity.isPremium()) {
                            showAlreadyPremiumDialog(AlipayPlanActivity.this);
                        } else {
                            Toast.makeText(AlipayPlanActivity.this, R.string.choose_your_plan, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startActivityForResult(new Intent(AlipayPlanActivity.this, LoginActivity.class), 50981);
                    }
                }
            };

            // The underline is applied first and the clickable span is added to the same
            // SpannableString. The final setText after LinkMovementMethod is installed is what
            // makes the span receive taps.
            spannableString.setSpan(us, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAlreadyPremium.setText(spannableString, TextView.BufferType.SPANNABLE);

            spannableString.setSpan(cs, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAlreadyPremium.setMovementMethod(LinkMovementMethod.getInstance());
            mAlreadyPremium.setText(spannableString);
        }
    }

    private void setupDescription() {
        // Up to three keywords in the description are bolded with title_bold. Each match adds a
        // span to the same SpannableString and sets the text again, so earlier spans are kept. If
        // no keyword matches, the description text is never set here.
        String str = getString(R.string.plans_description);
        SpannableString spannableString = new SpannableString(str);

        String subStr = getString(R.string.index_premium_features_for_mobile);
        int[] match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {

            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.title_bold);
            spannableString.setSpan(span, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        subStr = getString(R.string.index_premium_features_for_pc);
        match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {

            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.title_bold);
            spannableString.setSpan(span, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(spannableString, TextView.BufferType.SPANNABLE);
        }


        subStr = getString(R.string.index_premium_features_for_web_video);
        match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {

            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.title_bold);
            spannableString.setSpan(span, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    private void setupTermsAndPrivacy() {
        // Terms and privacy share one string, and each link is added to the same SpannableString,
        // so the second block keeps the first link's spans.
        String str = getString(R.string.plans_terms_and_privacy);
        SpannableString spannableString = new SpannableString(str);

        String subStr = getString(R.string.index_terms_of_use);
        int[] match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {
            UnderlineSpan us = new UnderlineSpan();
            ClickableSpan cs = new ClickableSpan() {

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);

                    ds.setColor(getColor(R.color.white));
                }

                @Override
                public void onClick(@NonNull View widget) {
                    ActivityUtil.showTermsOfService(AlipayPlanActivity.this);
                }
            };

            spannableString.setSpan(us, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);

            spannableString.setSpan(cs, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(spannableString);
        }

        subStr = getString(R.string.index_privacy_policy);
        match = StringUtil.getKeyWordIndex(subStr, str);
        if (match != null && match.length == 2) {
            UnderlineSpan us = new UnderlineSpan();
            ClickableSpan cs = new ClickableSpan() {

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);

                    ds.setColor(getColor(R.color.white));
                }

                @Override
                public void onClick(@NonNull View widget) {
                    // Each link opens its own page through ActivityUtil, using this activity as
                    // context.
                    ActivityUtil.showPrivacy(AlipayPlanActivity.this);
                }
            };

            spannableString.setSpan(us, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);

            spannableString.setSpan(cs, match[0], match[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(spannableString);
        }
    }

    /**
     * Called on the main queue after the plan list is parsed. If the list is still null, the
     * default prices from onCreate stay in place.
     */
    private void setupPrice() {
        if (mSubPlanList == null) {
            return;
        }

        PlanList.Plan annualPlan;
        PlanList.Plan monthlyPlan;
        // The user tier picks between the full-price and discounted plan ids. A missing or
        // non-Plus user entity counts as a free user.
        if (mUserEntity == null || !mUserEntity.hasPlusAndExpress()) {
            // FREE user see original price.
            annualPlan = getSubPlan("rpm.prem.alipay.annual.99.00");
            monthlyPlan = getSubPlan("rpm.prem.alipay.monthly.18.00");
        } else {
            // PLUS user see discounted price.
            annualPlan = getSubPlan("realplayercloud.prem.alipay.annual.discounted");
            monthlyPlan = getSubPlan("realplayercloud.prem.alipay.monthly.discounted");
        }

        if (annualPlan == null) {
            setupDefaultPrice();
            return;
        }

        // The currency is taken from the annual plan and used for both cards.
        setupPrice(annualPlan.getCurrency(), annualPlan.getPrice(), monthlyPlan.getPrice());
    }

    /**
     * The annual card shows a per-month figure derived from the annual price by
     * StringUtil.getMonthlyPrice, and its description line shows the full annual price. The
     * monthly card shows its own price. Both prices are first normalised by getNumberIfInt.
     */
    private void setupPrice(String currency, String planPrice, String monthlyPlanPrice) {
        planPrice = StringUtil.getNumberIfInt(planPrice);
        monthlyPlanPrice = StringUtil.getNumberIfInt(monthlyPlanPrice);
        String monthlyPrice = StringUtil.getMonthlyPrice(planPrice);

        String annualStr = getString(R.string.plans_price_format, currency, monthlyPrice);
        String monthlyStr = getString(R.string.plans_price_format, currency, monthlyPlanPrice);

        SpannableString annualSpannableString = new SpannableString(annualStr);
        SpannableString monthlySpannableString = new SpannableString(monthlyStr);

        // The currency symbol is located inside each formatted string and given the bold currency
        // style plus superscript. If the symbol is not found, that card keeps its previous text.
        int[] match0 = StringUtil.getKeyWordIndex(currency, annualStr);
        int[] match1 = StringUtil.getKeyWordIndex(currency, monthlyStr);
        if (match0 != null && match0.length == 2) {
            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.currency_symbol_bold);
            annualSpannableString.setSpan(span, match0[0], match0[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            annualSpannableString.setSpan(new SuperscriptSpan(), match0[0], match0[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mRecommendAnnualPrice.setText(annualSpannableString, TextView.BufferType.SPANNABLE);

            mRecommendAnnualDescription.setText(getString(R.string.plans_annual_description, planPrice));
        }

        if (match1 != null && match1.length == 2) {
            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.currency_symbol_bold);
            monthlySpannableString.setSpan(span, match1[0], match1[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            monthlySpannableString.setSpan(new SuperscriptSpan(), match1[0], match1[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPlanMonthlyPrice.setText(monthlySpannableString, TextView.BufferType.SPANNABLE);
        }

        // A second pass bolds the number itself on the same spannables, so the symbol styling from
        // the first pass survives. Each setText redraws the card with all spans applied so far.
        match0 = StringUtil.getKeyWordIndex(monthlyPrice, annualStr);
        match1 = StringUtil.getKeyWordIndex(monthlyPlanPrice, monthlyStr);
        if (match0 != null && match0.length == 2) {
            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.price_bold);
            annualSpannableString.setSpan(span, match0[0], match0[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mRecommendAnnualPrice.setText(annualSpannableString, TextView.BufferType.SPANNABLE);
        }
        if (match1 != null && match1.length == 2) {
            TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.price_bold);
            monthlySpannableString.setSpan(span, match1[0], match1[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPlanMonthlyPrice.setText(monthlySpannableString, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Static and parameterised by Activity, so it does not depend on this instance's fields. The
     * dialog is posted to the main queue because callers include network callbacks. It hides the
     * cancel button, and its positive button finishes the given activity.
     */
    static void showAlreadyPremiumDialog(Activity activity) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                RPAlertImagetDialog dialog = new RPAlertImagetDialog(activity);

                dialog.setTitle(activity.getString(R.string.congratulations));
                dialog.setMessage(activity.getString(R.string.plans_become_premium));
                dialog.setImageSource(R.drawable.ic_congrats);
                dialog.setCancelButtonVisible(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                        return event.getAction() != 4;
                    }
                });
                // Getting started dismisses the dialog and then closes the purchase screen.
                dialog.setPositiveButton(activity.getString(R.string.get_started), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        activity.finish();
                    }
                });

                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only login results with this request code and result code are handled. Any other result
        // leaves the screen unchanged.
        if (requestCode == 50981) {
            if (resultCode == 18644) {
                mUserEntity = UserManager.getInstance().getUser();
                // After login the user is read again. A premium account ends the flow with the
                // dialog. Otherwise the UI is rebuilt for the new tier, and a purchase that was
                // interrupted by the login prompt resumes using the remembered mBillingType.
                if (mUserEntity.isPremium()) {
                    showAlreadyPremiumDialog(this);
                } else {
                    setupUI();

                    if (mBillingType != BILLING_TYPE_NONE) {
                        submitPayAction(mBillingType);
                    }
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The "not upgraded" report is sent only if no plan was ever tapped. After a tap,
        // reporting is left to the purchase callbacks and the failure dialog.
        if (mBillingType == BILLING_TYPE_NONE) {
            mBillingType = BILLING_TYPE_NONE;
            EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
        }
    }

    /**
     * Dispatches taps by view id. The billing type is stored before submitting because
     * submitSubscriptionAction reads mBillingType rather than its argument.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel:
                finish();
                break;
            case R.id.plan_annual_submit:
                mBillingType = BILLING_TYPE_ANNUAL;
                submitPayAction(BILLING_TYPE_ANNUAL);
                break;
            case R.id.plan_monthly_submit:
                mBillingType = BILLING_TYPE_MONTHLY;
                submitPayAction(BILLING_TYPE_MONTHLY);
                break;
            case R.id.scroll_view_target:
                scrollDownUp();
                break;
        }
    }

    /**
     * The argument only gates entry: any value other than annual or monthly does nothing. The plan
     * itself is chosen from mBillingType.
     */
    private void submitPayAction(int choosedPlan) {
        if (choosedPlan == BILLING_TYPE_ANNUAL || choosedPlan == BILLING_TYPE_MONTHLY) {
            submitSubscriptionAction();
        }
    }

    private void scrollDownUp() {

        // Before the first scroll event the tag is null, and String.valueOf gives "null", so the
        // first tap scrolls down.
        if (String.valueOf(mScrollViewTarget.getTag()).equals("up")) {
            mScrollView.fullScroll(View.FOCUS_UP);
        } else {
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    private void submitSubscriptionAction() {
        // Nothing is requested when the Alipay app is not detected; an alert asks the user to
        // install it.
        if (ActivityUtil.checkAliapyExisted(this) == false) {
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    showAlert(AlipayPlanActivity.this, getString(R.string.install_alipay_app));
                }
            });

            return;
        }

        // Billing type and user tier together select one of four plan ids. If the plan list has
        // not loaded or lacks the id, mSubmittedSubPlan becomes null and submitAction shows the
        // failure dialog.
        if (mBillingType == BILLING_TYPE_ANNUAL) {
            if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
                mSubmittedSubPlan = getSubPlan("realplayercloud.prem.alipay.annual.discounted");
            } else {
                mSubmittedSubPlan = getSubPlan("rpm.prem.alipay.annual.99.00");
            }
        } else if (mBillingType == BILLING_TYPE_MONTHLY) {
            if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
                mSubmittedSubPlan = getSubPlan("realplayercloud.prem.alipay.monthly.discounted");
            } else {
                mSubmittedSubPlan = getSubPlan("rpm.prem.alipay.monthly.18.00");
            }
        }

        submitAction();
    }

    private void syncPlanList() {
        // The loading dialog stays up until the response or error callback dismisses it on the
        // main queue.
        mLoadingDialog.show();

        new AlipaySubscriptionPlanListRequest().fetchDataByGet(new RPCoreRequest.Executor() {

            @Override
            public void response(String body, int statusCode) {
                // The body is parsed whatever the status code is. If parsing leaves mSubPlanList
                // null, setupPrice keeps the default prices.
                mSubPlanList = GsonUtil.fromJson(body, new TypeToken<PlanList>() {
                }.getType());

                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        setupPrice();

                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }

                    }
                });
            }

            @Override
            public void error(String errorMsg, int statusCode) {
                // On a failed fetch only the dialog is closed, so the default prices remain and a
                // later purchase finds no plan.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs in two steps. A 2xx reply to the subscription post triggers an account refresh, and a
     * 200 or 201 account reply with a parsable user updates UserManager, shows the premium dialog
     * and reports success. A non-2xx post or any request error shows the failure dialog, which
     * also reports failure.
     */
    private void sendSubscriptionInfoToServer(SubscriptionPlanPostBody body) {
        new AddSubscriptionPlanRequest(body).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int statusCode) {
                if (statusCode >= 200 && statusCode < 300) {
                    new UserAccountInfoRequest().fetchDataByGet(new RPCoreRequest.Executor() {
                        @Override
                        public void response(String body, int statusCode) {
                            if (statusCode == 201 || statusCode == 200) {
                                // The refreshed account replaces the cached user, so other screens
                                // reading UserManager see the new subscription.
                                UserEntity userEntity = new Gson().fromJson(body, UserEntity.class);

                                if (userEntity != null) {
                                    UserManager.getInstance().updateToLatestUserInfo(userEntity);

                                    showAlreadyPremiumDialog(AlipayPlanActivity.this);

                                    EventTracker.getInstance().reportUpsell(mFromType, mBillingType, true);
                                } else {
                                    EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
                                }
                            } else {
                                EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
                            }
                        }

                        @Override
                        public void error(String msg, int code) {
                            showFailedCloudDialog();
                        }
                    });
                } else {
                    showFailedCloudDialog();
                }
            }

            @Override
            public void error(String msg, int code) {
                showFailedCloudDialog();
            }
        });
    }

    /**
     * The checks run in order: login or premium status first, then the plan, and only then the
     * pre-order request. The failure dialog's retry button re-enters here with the same
     * mSubmittedSubPlan.
     */
    private void submitAction() {
        if (checkUserStatus()) {
            return;
        }

        if (mSubmittedSubPlan == null) {
            showFailedCloudDialog();
            return;
        }

        mLoadingDialog.show();

        String planId = mSubmittedSubPlan.getId();
        new AlipayPreOrderRequest(planId).fetchDataByGet(new RPCoreRequest.Executor() {

            @Override
            public void response(String body, int statusCode) {
                // The order id is stored on the submitted plan object, which is the one onResume
                // later passes to SubscriptionPlanPostBody.parse.
                AlipayPreOrder preOrder = GsonUtil.fromJson(body, AlipayPreOrder.class);
                if (mSubmittedSubPlan != null) {
                    mSubmittedSubPlan.setOrderId(preOrder.getOrderId());
                }

                // The signature is appended as the last query parameter. For example, params
                // "a=1&b=2" with sign "xyz" give "a=1&b=2&sign=xyz", and for a known plan this
                // becomes host + "?" + "a=1&b=2&sign=xyz".
                String str = preOrder.getAlipayParams() + "&sign=" + preOrder.getAlipaySign();
                LogUtil.i(TAG, "orderInfo: " + str);

                // Only the four known plan ids open the browser. Any other id just dismisses the
                // loading dialog.
                switch (planId) {
                    case "rpm.prem.alipay.annual.99.00":
                    case "rpm.prem.alipay.monthly.18.00":
                    case "realplayercloud.prem.alipay.annual.discounted":
                    case "realplayercloud.prem.alipay.monthly.discounted":
                        str = preOrder.getAlipayHost() + "?" + str;

                        WebBrowserActivity.startActivity(AlipayPlanActivity.this, "Alipay", str);
                        break;
                    default:
                        break;
                }

                mLoadingDialog.dismiss();
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.e(TAG, "AlipayPreOrderRequest msg: " + msg);

                showFailedCloudDialog();
            }
        });
    }

    /**
     * Returns true when the purchase must stop. For a user who is not logged in, it starts login
     * with the extra flag and resumes later through onActivityResult. For a premium user, it shows
     * the premium dialog. It also refreshes mUserEntity as a side effect.
     */
    private boolean checkUserStatus() {
        if (!UserManager.getInstance(this).isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("com.FromUpsellActivity", true);
            startActivityForResult(intent, 50981);
            return true;
        }

        mUserEntity = UserManager.getInstance().getUser();
        if (mUserEntity.isPremium()) {
            showAlreadyPremiumDialog(this);
            return true;
        }

        return false;
    }

    /**
     * Launches the screen for a result with request code 0 and stores the entry point under
     * FROM_TYPE. The Activity overload below does the same from an activity.
     */
    public static void startActivity(Fragment fragment, int fromType) {
        Intent intent = new Intent(fragment.getContext(), AlipayPlanActivity.class);
        intent.putExtra(FROM_TYPE, fromType);
        fragment.startActivityForResult(intent, 0);
    }

    public static void startActivity(Activity activity, int fromType) {
        Intent intent = new Intent(activity, AlipayPlanActivity.class);
        intent.putExtra(FROM_TYPE, fromType);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The dialog is built on the main queue and skipped if the activity is finishing or destroyed.
     * Both the close button and OK go through finishActivity, which sets result code 1200 before
     * finishing.
     */
    private void showSuccessDialog() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                RPCheckMarkDialog dialog = new RPCheckMarkDialog(AlipayPlanActivity.this, 9);

                dialog.setTitle(getString(R.string.billing_purchase_success));
                dialog.setMessage("");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCloseButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity(dialog);
                    }
                });

                dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity(dialog);
                    }
                });

                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
            }

            void finishActivity(RPCheckMarkDialog dialog) {
                dialog.dismiss();

                setResult(1200);
                finish();
            }
        });

    }

    /**
     * The retry button reruns submitAction, that is, the pre-order step, not the subscription
     * post.
     */
    private void showFailedCloudDialog() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                RPCheckMarkDialog dialog = new RPCheckMarkDialog(AlipayPlanActivity.this, -1);

                dialog.setTitle(getString(R.string.billing_purchase_fail));
                dialog.setMessage(getString(R.string.billing_purchase_fail_cloud));

                dialog.setPositiveButton(getString(R.string.try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitAction();
                    }
                });

                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
            }
        });

        // The failure report is sent at once on the caller's thread rather than inside the posted
        // runnable, so every call reports even when the dialog is not shown.
        EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
    }

    /**
     * Convenience overload with no dismiss listener.
     */
    private static void showAlert(Context context, String message) {
        showAlert(context, message, null);
    }

    private static void showAlert(Context context, String message, DialogInterface.OnDismissListener lis) {
        (new AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null))
            .setOnDismissListener(lis)
            .show();
    }

    /**
     * A linear scan that returns the first plan whose id equals planId exactly. It returns null
     * when the list is missing or the id is absent, and callers treat null as "plan unavailable".
     */
    private PlanList.Plan getSubPlan(String planId) {
        // The plan list may not have been fetched yet.
        if (mSubPlanList == null) {
            return null;
        }
        for (PlanList.Plan plan : mSubPlanList.getPlans()) {
            if (plan.getId().equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Accepts a return URI only if it parses and carries both the expected app id and the
     * agreement-sign return method. Any mismatch yields null, so onResume posts nothing.
     */
    private SignedReturn getValidSubReturn(Uri data) {
        SignedReturn signedReturn = SignedReturn.parse(data);
        if (signedReturn == null)
            return null;
        if (!signedReturn.getAppId().equals("YOUR_ALIPAY_APP_ID"))
            return null;
        if (!signedReturn.getMethod().equals("alipay.user.agreement.page.sign.return"))
            return null;

        return signedReturn;
    }
}
