/*
 * Gson mapping of the cloud account, plus derived entitlements. isPremium checks the subscription
 * plans against the current clock, and the Plus and Express checks look for one-time product ids
 * matching the billing constants. The token is the one mapped field callers may replace after
 * parsing, and devices are attached later by the sync. Authorization builds its header from
 * whatever token is set here when a request is made.
 */
package com.altarel.rpplayer.http.pojo;

import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The cloud account, as sign in, sign up and /users/me return it. Premium comes from the
 * subscription plans the account holds; RealPlayer Plus / Express are one-time products.
 */
public class UserEntity {

    public static final String PLAN_TYPE_PREMIUM = "premium";

    /**
     * Plan's fields are read only inside this class, by isPremium.
     */
    public static class Plan {
        @SerializedName("plan_id")
        private String planId;
        @SerializedName("type")
        private String type;
        /**
         * Milliseconds; 0 means no end date.
         */
        @SerializedName("expiry_date")
        private long expiryDate;
    }

    /**
     * Only the product id is mapped, and hasProduct compares it exactly.
     */
    public static class Product {
        @SerializedName("product_id")
        private String productId;
    }

    @SerializedName("id")
    private String id;
    @SerializedName("email")
    private String email;
    /**
     * Session token; only sign in and sign up return it.
     */
    @SerializedName("token")
    private String token;
    @SerializedName("plans")
    private List<Plan> plans;
    @SerializedName("one_time_products")
    private List<Product> oneTimeProducts;
    /**
     * The account's devices, set by the device sync; not part of the stored session.
     */
    private transient List<DeviceEntity> devices;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    /**
     * Replaces the value that getAuthorizationToken reads on the next request.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setDevices(List<DeviceEntity> devices) {
        this.devices = devices;
    }

    /**
     * True while the account holds a premium plan that has not expired.
     */
    public boolean isPremium() {
        if (plans == null) {
            return false;
        }
        // The clock is read once, so every plan is tested against the same instant.
        long now = System.currentTimeMillis();
        for (Plan plan : plans) {
            // For example, a premium plan with expiryDate 0 counts with no end date. One that
            // expired an hour ago is skipped and the scan goes on, so a later plan that is still
            // valid can make this true.
            if (plan != null && PLAN_TYPE_PREMIUM.equals(plan.type)
                    && (plan.expiryDate == 0 || plan.expiryDate > now)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRP20Plus() {
        return hasProduct(Constants.BILLING_ALIPAY_PLUS);
    }

    public boolean hasRP20Express() {
        return hasProduct(Constants.BILLING_ALIPAY_EXPRESS);
    }

    /**
     * True for an owner of RealPlayer Plus or Express; they see the discounted premium plans.
     */
    public boolean hasPlusAndExpress() {
        return hasRP20Plus() || hasRP20Express();
    }

    /**
     * productId must not be null, because equals is called on it; null entries in the list are
     * skipped.
     */
    private boolean hasProduct(String productId) {
        if (oneTimeProducts == null) {
            return false;
        }
        for (Product product : oneTimeProducts) {
            if (product != null && productId.equals(product.productId)) {
                return true;
            }
        }
        return false;
    }
}
