/*
 * Carries a one-time purchase to the cloud as JSON. The billing details reuse
 * SubscriptionPlanPostBody.BillingInfo, so the nested billing_info object has the same shape as in
 * a subscription body.
 */
package com.altarel.rpplayer.http.pojo.billing;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of AddPayOncePlanRequest: a one-time product bought with Alipay, sent as JSON through
 * toJsonString.
 */
public class PayOncePlanPostBody {
    @SerializedName("product_id")
    private String productId;
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("billing_info")
    private SubscriptionPlanPostBody.BillingInfo billingInfo;

    public PayOncePlanPostBody(String productId, String transactionId,
                               SubscriptionPlanPostBody.BillingInfo billingInfo) {
        this.productId = productId;
        this.transactionId = transactionId;
        this.billingInfo = billingInfo;
    }

    /**
     * Gson leaves out null fields by default, so a missing transaction id drops the key instead of
     * sending null.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
