/*
 * Fetches the user's video media from the "media" host under "/v2". The constructor fixes the
 * start offset and sort order, and query turns the sort into a sort parameter appended to fixed
 * filters. The start value is exposed only through getStart and is not written into the query
 * here.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.ui.zzz.RPSortType;

import java.util.List;

public class CloudMediaInfoRequest extends RPCloudRequest {

    private RPSortType sort = RPSortType.NAME;

    private int start = 0;

    public CloudMediaInfoRequest(int start, RPSortType sort) {
        this.start = start;
        this.sort = sort;
    }

    @Override
    public String baseURL() {
        return "/media_info";
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    public int getStart() {
        return start;
    }

    public RPSortType getSort() {
        return sort;
    }

    @Override
    public String query() {
        // NAME, and any value not matched below, sorts by title ascending. DATE maps to add_date
        // descending and LAST_PLAYED to access_date descending; for example DATE yields
        // "media_type=video&place_data=true&results=my_media&sort=add_date,desc".
        String sortSubUri = "&sort=title,asc";
        // A null sort passed to the constructor throws here, because switching on a null enum
        // raises NullPointerException.
        switch (sort) {
            case DATE:
                sortSubUri = "&sort=add_date,desc";
                break;
            case LAST_PLAYED:
                sortSubUri = "&sort=access_date,desc";
                break;
            default:
                break;
        }
        return "media_type=video"
                + "&place_data=true"
                + "&results=my_media"
                + sortSubUri;
    }

    @Override
    public String nameSuffix() {
        return "/v2" ;
    }

}
