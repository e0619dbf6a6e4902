package com.altarel.rpplayer.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.altarel.rpplayer.StartTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * A renderer asks the phone's server for part of the local video being cast: the bytes and the
 * Content-Range of that part.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoServerTest {

    @After
    public void tearDown() throws Exception {
        StartTestSupport.resetSingletons();
    }

    @Test
    public void servesTheAskedRangeOfTheResolvedFile() throws Exception {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "My clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        VideoServer server = VideoServer.getInstance();
        server.start();
        String uri = server.resolveCastUri(file.getPath(), null);

        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals("bytes 1000-1999/100000", conn.getHeaderField("Content-Range"));
        assertEquals("video/mp4", conn.getContentType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), body.toByteArray());
    }
}
