package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static com.prirorio.esysta.PortalTestSupport.storeMeter;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.log.AppPreferences;

/**
 * The Dashboard's pull-to-refresh sends the device changes waiting on the phone: a new meter
 * is registered at the portal (its cloud id comes back), a changed one is updated there, a deleted
 * one is removed there and then on the phone. (The way back, a device known only to the portal,
 * comes with the sign-in: SignInJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class DeviceRegistryJobTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
    }

    @Test
    public void pendingDeviceChangesReachThePortalsRegistry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("registry@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        long changed = register(bearer, "00:11:22:AA:BB:0B");
        long deleted = register(bearer, "00:11:22:AA:BB:0C");
        storeMeter("00:11:22:AA:BB:0A", 3, "POST", "PENDING", null);
        storeMeter("00:11:22:AA:BB:0B", 5, "PUT", "PENDING", changed);
        storeMeter("00:11:22:AA:BB:0C", 2, "DELETE", "PENDING", deleted);

        Robolectric.buildActivity(DashboardActivity.class).setup().get().onRefresh();
        List<String> synced = await(() -> { // JobScheduler's part
            PortalTestSupport.runQueuedWork();
            List<String> rows = rows(DevicesContract.CONTENT_URI, "serial_number, rest_method, transfer_state, cloud_id");
            return rows.size() == 2 && rows.stream().allMatch(r -> r.contains("COMPLETE")) ? rows : null;
        });

        String added = synced.get(0).substring(synced.get(0).lastIndexOf(' ') + 1);
        assertEquals(List.of("00:11:22:AA:BB:0A POST COMPLETE " + added, "00:11:22:AA:BB:0B PUT COMPLETE " + changed), synced);
        List<String> registry = new ArrayList<>();
        // the app's session may be refreshing its token (the portal revokes the old one before the app stores the new one)
        PortalTestSupport.settle();
        bearer = "Bearer " + AppPreferences.getAccessToken(app);
        for (JsonElement device : call("GET", "/api/v2/app/devices/", bearer, null).getAsJsonArray()) {
            JsonObject d = device.getAsJsonObject();
            registry.add(d.get("id") + " " + d.get("serial_number").getAsString() + " " + d.get("last_sequence_number"));
        }
        assertEquals(List.of(changed + " 00:11:22:AA:BB:0B 5", added + " 00:11:22:AA:BB:0A 3"), registry);
    }

    /** A meter the phone has already sent to the portal: its cloud id. */
    private static long register(String bearer, String serial) throws Exception {
        return call("POST", "/api/v2/app/devices/", bearer, "{\"product\":\"GENERIC_BGM\",\"kind\":\"BGM\",\"type\":\"ble\",\"serial_number\":\""
                + serial + "\",\"last_sequence_number\":1}").getAsJsonObject().get("cloud_id").getAsLong();
    }
}
