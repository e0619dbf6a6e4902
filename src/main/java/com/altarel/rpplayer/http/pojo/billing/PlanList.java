/*
 * Models a plan catalogue read by Gson. The outer object holds a plans array, and each element
 * becomes a Plan with its pricing, offering, transaction and storage fields.
 * SubscriptionPlanPostBody.parse reads one Plan to build a subscription request. It takes the id,
 * offering name, order id, localized price, currency, transaction type and the two dates. The
 * getters and setters only store and return values; no field is validated or derived.
 */
package com.altarel.rpplayer.http.pojo.billing;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlanList {

    public static class Plan {
        private String id;
        private String type;
        private String currency;
        /**
         * price and localizedPrice are both kept as text; parse sends localizedPrice, not price,
         * as the billing amount.
         */
        private String price;
        @SerializedName("localized_price")
        private String localizedPrice;

        @SerializedName("consumable_type")
        private String consumableType;
        @SerializedName("transaction_type")
        private String transactionType;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        /**
         * Null unless the JSON has an orderId key or setOrderId is called; parse copies it into
         * the post body's transaction_id.
         */
        private String orderId;

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getLocalizedPrice() {
            return localizedPrice;
        }

        public void setLocalizedPrice(String localizedPrice) {
            this.localizedPrice = localizedPrice;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOfferingCode() {
            return offeringCode;
        }

        public void setOfferingCode(String offeringCode) {
            this.offeringCode = offeringCode;
        }

        @SerializedName("offering_code")
        private String offeringCode;

        public String getTransactionType() {
            return transactionType;
        }

        public void setTransactionType(String transactionType) {
            this.transactionType = transactionType;
        }

        public String getConsumableType() {
            return consumableType;
        }

        public void setConsumableType(String consumableType) {
            this.consumableType = consumableType;
        }

        /**
         * The long dates and the storage size default to 0, and unlimitedStorage defaults to
         * false, when their keys are absent. This code fixes no unit for them.
         */
        @SerializedName("effective_date")
        private long effectiveDate;

        @SerializedName("allowed_storage")
        private long allowedStorage;

        /**
         * planId is separate from id; parse reads id, not planId, for the post body's plan_id.
         */
        @SerializedName("plan_id")
        private String planId;

        public long getEffectiveDate() {
            return effectiveDate;
        }

        public void setEffectiveDate(long effectiveDate) {
            this.effectiveDate = effectiveDate;
        }

        public long getAllowedStorage() {
            return allowedStorage;
        }

        public void setAllowedStorage(long allowedStorage) {
            this.allowedStorage = allowedStorage;
        }

        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String planId) {
            this.planId = planId;
        }

        @SerializedName("unlimited_storage")
        private boolean unlimitedStorage;

        public boolean isUnlimitedStorage() {
            return unlimitedStorage;
        }

        public void setUnlimitedStorage(boolean unlimitedStorage) {
            this.unlimitedStorage = unlimitedStorage;
        }

        public long getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(long expiryDate) {
            this.expiryDate = expiryDate;
        }

        @SerializedName("expiry_date")
        private long expiryDate;

        public String getOfferingName() {
            return offeringName;
        }

        public void setOfferingName(String offeringName) {
            this.offeringName = offeringName;
        }

        @SerializedName("offering_name")
        private String offeringName;

    }

    /**
     * Null when the JSON has no plans key; otherwise Gson fills it with one Plan per array
     * element, in array order.
     */
    private List<Plan> plans;

    public List<Plan> getPlans() {
        return plans;
    }

    public void setPlans(List<Plan> plans) {
        this.plans = plans;
    }


}
