/*
 * Carries a pre-order reply that Gson parses from the keys order_id, alipay_host, alipay_sign and
 * alipay_params, exposed through plain getters and setters. The sign and params are held as opaque
 * strings; nothing here parses or checks them.
 */
package com.altarel.rpplayer.http.pojo.billing;

import com.google.gson.annotations.SerializedName;

public class AlipayPreOrder {
   @SerializedName("order_id")
   private String orderId;
   @SerializedName("alipay_host")
   private String alipayHost;
   @SerializedName("alipay_sign")
   private String alipaySign;
   /**
    * A key absent from the reply leaves its field null.
    */
   @SerializedName("alipay_params")
   private String alipayParams;

   public String getOrderId() {
      return orderId;
   }

   public void setOrderId(String orderId) {
      this.orderId = orderId;
   }

   public String getAlipayHost() {
      return alipayHost;
   }

   public void setAlipayHost(String alipayHost) {
      this.alipayHost = alipayHost;
   }

   public String getAlipaySign() {
      return alipaySign;
   }

   public void setAlipaySign(String alipaySign) {
      this.alipaySign = alipaySign;
   }

   public String getAlipayParams() {
      return alipayParams;
   }

   public void setAlipayParams(String alipayParams) {
      this.alipayParams = alipayParams;
   }
}
