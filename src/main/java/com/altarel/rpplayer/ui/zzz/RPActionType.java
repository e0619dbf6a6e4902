/*
 * Names the delete actions an item's options menu can finish with.
 */
package com.altarel.rpplayer.ui.zzz;

/**
 * Actions finished from an item's options menu.
 */
public enum RPActionType {
    PHONE_DELETE,
    CLOUD_DELETE
}
