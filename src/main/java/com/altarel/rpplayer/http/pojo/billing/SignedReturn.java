/*
 * Turns the return link of the agreement page into a value object. parse is the only place the
 * fields are set, so every instance has app_id and method. The logon id and agreement number are
 * optional and stay null when missing.
 */
package com.altarel.rpplayer.http.pojo.billing;

import android.net.Uri;

/**
 * The query of the return link Alipay opens after the user signs the payment agreement, e.g.
 * rpplayer-alipay://sign-return?app_id=..&method=alipay.user.agreement.page.sign.return
 * &alipay_logon_id=..&agreement_no=..
 */
public class SignedReturn {

    private String mAppId;
    private String mMethod;
    private String mAlipayLogonId;
    private String mAgreementNO;

    /**
     * Null for a missing or opaque uri, or when app_id or method is absent.
     */
    public static SignedReturn parse(Uri uri) {
        // Rejects an opaque uri such as mailto:x before reading, because it has no hierarchical
        // query and Android's getQueryParameter throws on it.
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        // getQueryParameter decodes the value and returns the first one when a key repeats.
        String appId = uri.getQueryParameter("app_id");
        String method = uri.getQueryParameter("method");
        if (appId == null || method == null) {
            return null;
        }
        SignedReturn signedReturn = new SignedReturn();
        signedReturn.mAppId = appId;
        signedReturn.mMethod = method;
        signedReturn.mAlipayLogonId = uri.getQueryParameter("alipay_logon_id");
        signedReturn.mAgreementNO = uri.getQueryParameter("agreement_no");
        return signedReturn;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getAlipayLogonId() {
        return mAlipayLogonId;
    }

    public String getAgreementNO() {
        return mAgreementNO;
    }
}
