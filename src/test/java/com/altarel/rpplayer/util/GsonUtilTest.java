package com.altarel.rpplayer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilTest {

    static class Item {
        String name;
    }

    @Test(expected = JsonSyntaxException.class)
    public void fromJsonClass_throwsOnMalformedJson() {
        GsonUtil.fromJson("{\"name\": ", Item.class);
    }

    @Test
    public void fromJsonType_givesNullOnMalformedJson() {
        List<Item> list = GsonUtil.fromJson("[{\"name\": }", new TypeToken<List<Item>>() {
        }.getType());
        assertNull(list);
    }

    @Test
    public void isJsonFormat_acceptsOnlyObjectsAndArrays() {
        assertTrue(GsonUtil.isJsonFormat("{\"name\":\"a\"}"));
        assertTrue(GsonUtil.isJsonFormat("[]"));
        assertFalse(GsonUtil.isJsonFormat("pong"));
        assertFalse(GsonUtil.isJsonFormat("{\"name\":"));
    }
}
