package com.altarel.rpplayer.sync;

import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import pc.PcServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PCDeviceSyncHandlerPingTest {

    private static DeviceEntity device(String id, String ip) {
        return GsonUtil.fromJson("{\"id\":\"" + id + "\",\"device_type\":\"pc\",\"interfaces\":[\"" + ip + "\"]}",
                DeviceEntity.class);
    }

    @Test
    public void interruptedPingLeavesLaterPingsWorking() throws Exception {
        UserEntity user = GsonUtil.fromJson("{\"id\":\"u1001\",\"token\":\"t1001\"}", UserEntity.class);
        UserManager.getInstance().loginSuccess(user, UserManager.UserType.SIGNIN_USER);
        PCDeviceSyncHandler handler = PCDeviceSyncHandler.getInstance(RuntimeEnvironment.getApplication());
        Method pingDevice = PCDeviceSyncHandler.class.getDeclaredMethod("pingDevice", DeviceEntity.class);
        pingDevice.setAccessible(true);

        PcServer pc = new PcServer("pc-ping", "Ping PC", "2.5", "u1001", null);
        pc.start();
        // accepts connections but never answers, so the ping waits its full 6 s
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread waiting = new Thread(() -> {
                try {
                    pingDevice.invoke(handler, device("pc-silent", "127.0.0.1:" + silent.getLocalPort()));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            waiting.start();
            Thread.sleep(500);
            waiting.interrupt();
            waiting.join();

            DevicePingEntity answer = (DevicePingEntity) pingDevice.invoke(handler, device("pc-ping", pc.getInterface()));
            assertEquals(pc.getInterface(), answer.getInstanceIp());
        } finally {
            pc.shutdown();
        }
    }
}
