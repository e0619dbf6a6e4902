package com.altarel.rpplayer.sync;

import android.content.Context;
import android.database.Cursor;

import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.action.cloud.LoginRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.provider.DBHelper;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.GsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import pc.PcServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PCDeviceSyncHandlerTest {

    private static JsonObject pc(String id, String portVariable) {
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        device.addProperty("device_type", "pc");
        JsonArray interfaces = new JsonArray();
        interfaces.add("127.0.0.1:${" + portVariable + "}");
        device.add("interfaces", interfaces);
        return device;
    }

    /** The stand-in's data with free@example.com owning the three PCs. */
    private static File dataFile() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(CloudServer.DEFAULT_DATA_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            if ("free@example.com".equals(user.getAsJsonObject().get("email").getAsString())) {
                JsonArray devices = new JsonArray();
                devices.add(pc("pc-current", "test.pc.current.port"));
                devices.add(pc("pc-old", "test.pc.old.port"));
                devices.add(pc("pc-other", "test.pc.other.port"));
                user.getAsJsonObject().add("devices", devices);
            }
        }
        File file = File.createTempFile("cloud-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static PcServer startPc(String id, String version, String userId, String portVariable) throws Exception {
        PcServer pc = new PcServer(id, id, version, userId, null);
        pc.start();
        System.setProperty(portVariable, String.valueOf(pc.getPort()));
        return pc;
    }

    private static boolean hasRow(Context context, String instanceId) {
        try (Cursor cursor = new DBHelper(context, null).getReadableDatabase().query(TableSchema.PCDEVICE.TABLE,
                null, TableSchema.PCDEVICE.INSTANCE_ID + " = ?", new String[]{instanceId}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    @Test
    public void refreshFindsTheSignedInPcsAndTellsOldAndForeignApart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PCDeviceSyncHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PCDeviceProvider.class, "mInstance", null);
        PcServer current = startPc("pc-current", "2.5", "u1001", "test.pc.current.port");
        PcServer old = startPc("pc-old", "2.0", "u1001", "test.pc.old.port");
        PcServer other = startPc("pc-other", "2.5", "u2002", "test.pc.other.port");
        CloudServer cloud = new CloudServer(dataFile(), null);
        cloud.start();
        try {
            // sign in as LoginActivity does
            CompletableFuture<String> login = new CompletableFuture<>();
            new LoginRequest("free@example.com", "secret123").fetchDataByPost(new RPCoreRequest.Executor() {
                @Override
                public void response(String result, int code) {
                    login.complete(result);
                }

                @Override
                public void error(String msg, int code) {
                    login.completeExceptionally(new AssertionError(msg + " " + code));
                }
            });
            UserManager.getInstance().loginSuccess(GsonUtil.fromJson(login.get(20, TimeUnit.SECONDS), UserEntity.class),
                    UserManager.UserType.SIGNIN_USER);
            // a row left from an earlier visit of the foreign PC
            PCDeviceProvider.getInstance(context).migration("pc-other", "pc-other", "2.5", "/rpc/media_info",
                    other.getInterface(), null);

            PCDeviceSyncHandler handler = PCDeviceSyncHandler.getInstance(context);
            handler.init();
            RecordingListener listener = new RecordingListener();
            handler.setOnSyncDateUpdateListener(listener);
            handler.refresh();

            Map<String, Object> found = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                Object data = listener.next("data");
                String id = data instanceof DevicePingEntity
                        ? ((DevicePingEntity) data).getInstanceId() : ((DeviceEntity) data).getId();
                found.put(id, data);
            }
            listener.next("done");

            DevicePingEntity reached = (DevicePingEntity) found.get("pc-current");
            assertEquals(current.getInterface(), reached.getInstanceIp());
            assertTrue(hasRow(context, "pc-current"));
            // below 2.1: connected, the PC screen shows it as incompatible
            DevicePingEntity tooOld = (DevicePingEntity) found.get("pc-old");
            assertTrue(Float.valueOf(tooOld.getVersion()) < Constants.MINIMUM_SUPPORT_PC_VERSION);
            // another account on that PC: not connected, and forgotten
            assertTrue(found.get("pc-other") instanceof DeviceEntity);
            assertFalse(hasRow(context, "pc-other"));
        } finally {
            cloud.shutdown();
            current.shutdown();
            old.shutdown();
            other.shutdown();
        }
    }
}
