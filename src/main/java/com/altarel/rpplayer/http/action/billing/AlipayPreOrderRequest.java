/*
 * Builds a pre-order call for one Alipay product by appending the plan id from the constructor to
 * the preorder path. The call goes out under "/v3" with JSON headers and no query.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

public class AlipayPreOrderRequest extends RPCloudRequest {

    /**
     * The empty start value is always replaced by the constructor argument. A null id would be
     * appended as the text "null", giving ".../preorder/alipay/null".
     */
    private String mPlanId = "";

    public AlipayPreOrderRequest(String planId){
        this.mPlanId = planId;
    }
    @Override
    public String baseURL() {
        UserManager.getInstance().getUser().getId();
        return "/system/products/preorder/alipay/" + mPlanId;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers ;
    }


    @Override
    public String nameSuffix() {
        return "/v3" ;
    }
}
