/*
 * Builds the JSON body for a subscription request. parse copies a PlanList.Plan plus the caller's
 * external user id and agreement number into a new instance. toJsonString then writes it with Gson
 * under the snake_case keys from @SerializedName. Billing details sit in a nested BillingInfo
 * object, and the external user id is sent twice, in billing_info and in user_parameters. Call
 * parse, change any field through the setters if needed, then call toJsonString.
 */
package com.altarel.rpplayer.http.pojo.billing;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SubscriptionPlanPostBody {
   @SerializedName("plan_id")
   private String planId;
   @SerializedName("product_name")
   private String productName;
   @SerializedName("transaction_id")
   private String transactionId;
   @SerializedName("billing_info")
   private BillingInfo billingInfo;
   @SerializedName("billing_frequency")
   private String billingFrequency;
   @SerializedName("user_parameters")
   private UserParameters userParameters;
   /**
    * hide_storage and the two long dates are primitives, so Gson always writes them, even as false
    * or 0.
    */
   @SerializedName("hide_storage")
   private boolean hideStorage;
   @SerializedName("effective_date")
   private long effectiveDate;
   @SerializedName("expiry_date")
   private long expiryDate;

   public String getPlanId() {
      return planId;
   }

   public void setPlanId(String planId) {
      this.planId = planId;
   }

   public String getProductName() {
      return productName;
   }

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
   }

   public BillingInfo getBillingInfo() {
      return billingInfo;
   }

   public void setBillingInfo(BillingInfo billingInfo) {
      this.billingInfo = billingInfo;
   }

   public String getBillingFrequency() {
      return billingFrequency;
   }

   public void setBillingFrequency(String billingFrequency) {
      this.billingFrequency = billingFrequency;
   }

   public UserParameters getUserParameters() {
      return userParameters;
   }

   public void setUserParameters(UserParameters userParameters) {
      this.userParameters = userParameters;
   }

   public boolean isHideStorage() {
      return hideStorage;
   }

   public void setHideStorage(boolean hideStorage) {
      this.hideStorage = hideStorage;
   }

   public long getEffectiveDate() {
      return effectiveDate;
   }

   public void setEffectiveDate(long effectiveDate) {
      this.effectiveDate = effectiveDate;
   }

   public long getExpiryDate() {
      return expiryDate;
   }

   public void setExpiryDate(long expiryDate) {
      this.expiryDate = expiryDate;
   }

   /**
    * Nested under billing_info. amount is a string, so the price text goes out exactly as given,
    * with no numeric formatting.
    */
   public static class BillingInfo {
      private String amount;
      private String currency;
      @SerializedName("transaction_type")
      private String transactionType;
      @SerializedName("external_user_id")
      private String externalUserId;
      @SerializedName("agreement_no")
      private String agreementNO;

      public String getAmount() {
         return amount;
      }

      public void setAmount(String amount) {
         this.amount = amount;
      }

      public String getCurrency() {
         return currency;
      }

      public void setCurrency(String currency) {
         this.currency = currency;
      }

      public String getTransactionType() {
         return transactionType;
      }

      public void setTransactionType(String transactionType) {
         this.transactionType = transactionType;
      }

      public String getExternalUserId() {
         return externalUserId;
      }

      public void setExternalUserId(String externalUserId) {
         this.externalUserId = externalUserId;
      }

      public String getAgreementNO() {
         return agreementNO;
      }

      public void setAgreementNO(String agreementNO) {
         this.agreementNO = agreementNO;
      }
   }

   /**
    * Nested under user_parameters; it carries only the external user id, the same value parse also
    * puts in BillingInfo.
    */
   public static class UserParameters {
      @SerializedName("external_user_id")
      private String externalUserId;

      public String getExternalUserId() {
         return externalUserId;
      }

      public void setExternalUserId(String externalUserId) {
         this.externalUserId = externalUserId;
      }
   }

   /**
    * A default Gson leaves out null fields. For example, billing_frequency is absent for a plan id
    * that parse does not match.
    */
   public String toJsonString(){
      Gson gson = new Gson();
      return gson.toJson(this);
   }

   /**
    * plan and plan.getId() must be non-null, because switching on a null String throws
    * NullPointerException. The parameter agrement becomes billing_info.agreement_no, and
    * externalUserId fills both external_user_id fields.
    */
   public static SubscriptionPlanPostBody parse(PlanList.Plan plan, String externalUserId, String agrement) {
      SubscriptionPlanPostBody body = new SubscriptionPlanPostBody();
      body.setPlanId(plan.getId());
      body.setProductName(plan.getOfferingName());
      body.setTransactionId(plan.getOrderId());
      SubscriptionPlanPostBody.BillingInfo bi = new SubscriptionPlanPostBody.BillingInfo();
      // The amount comes from the localized price, not from price.
      bi.setAmount(plan.getLocalizedPrice());
      bi.setCurrency(plan.getCurrency());
      bi.setTransactionType(plan.getTransactionType());
      bi.setExternalUserId(externalUserId);
      bi.setAgreementNO(agrement);
      body.setBillingInfo(bi);
      // String cases match exactly and are case-sensitive. Only the four listed ids set a
      // frequency; any other id falls through both groups and leaves billingFrequency null.
      switch (plan.getId()) {
         case "rpm.prem.alipay.monthly.18.00":
         case "realplayercloud.prem.alipay.monthly.discounted":
            body.setBillingFrequency("monthly");
            break;
         case "rpm.prem.alipay.annual.99.00":
         case "realplayercloud.prem.alipay.annual.discounted":
            body.setBillingFrequency("annually");
            break;

      }

      SubscriptionPlanPostBody.UserParameters up = new SubscriptionPlanPostBody.UserParameters();
      up.setExternalUserId(externalUserId);
      body.setUserParameters(up);
      body.setHideStorage(false);
      // The dates are copied unchanged from the plan, so a plan parsed without them sends 0 for
      // both.
      body.setEffectiveDate(plan.getEffectiveDate());
      body.setExpiryDate(plan.getExpiryDate());
      return body;
   }
}
