/*
 * Builds the GET for a PC's whole video list and picks the server-side sort order from the sort
 * type the caller passes in. The PC is reached through the instance ip of its ping answer, and the
 * list comes back already ordered.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.ui.zzz.RPSortType;

/**
 * The video list of the PC (DeviceMediaInfo), sorted by the PC.
 */
public class MediaInfoRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;
    private RPSortType mSort;

    public MediaInfoRequest(DevicePingEntity device, RPSortType sort) {
        mDevice = device;
        mSort = sort;
    }

    @Override
    public String host() {
        return mDevice.getInstanceIp();
    }

    @Override
    public String path() {
        return "/rpc/media_info";
    }

    @Override
    public String query() {
        // Same sort keys as CloudMediaInfoRequest; NAME and any other value sort by title.
        if (mSort == RPSortType.DATE) {
            return "sort=add_date,desc";
        } else if (mSort == RPSortType.LAST_PLAYED) {
            return "sort=access_date,desc";
        }
        return "sort=title,asc";
    }
}
