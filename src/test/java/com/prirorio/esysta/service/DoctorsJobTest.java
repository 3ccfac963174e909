/*
 * Walks the doctor directory through SyncService in four steps: a search, a grant, a reload of the
 * access list and a revoke. Each step is queued through SyncRequests, and its work item is then
 * passed to onHandleWork. The Screen subscriber is registered on the app repository's bus and
 * records every event, so each step waits for its event type before checking results. The test
 * checks both the local doctors table and the portal's access list, read with the same bearer
 * token, so the app and the portal must agree after every step. The portal is started, settled and
 * stopped through PortalTestSupport.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirorio.esysta.Application;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Doctor;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;

import app.events.DoctorHolder;
import app.events.DoctorList;
import app.events.DoctorListLoadedEvent;
import app.sync.SyncRequests;

/**
 * Job G (doctors): a signed-in user searches the directory by surname, grants a found doctor access,
 * the access list then holds that doctor, and revoking removes it again, in the app and on the portal.
 * Each request goes SyncRequests → the JobScheduler work item → SyncService.onHandleWork.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class DoctorsJobTest {

    /** Stands for the screens' subscribers (MyDoctorsActivity, DoctorGrantDialog, DoctorDetailsDialog). */
    public static class Screen extends PortalTestSupport.Events {
        @Subscribe public void onDoctorsFound(DoctorList event) { events.add(event); }
        @Subscribe public void onDoctor(DoctorHolder event) { events.add(event); }
        @Subscribe public void onDoctorListLoaded(DoctorListLoadedEvent event) { events.add(event); }
    }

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
    public void searchGrantListAndRevokeADoctor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("doctors@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        String token = oauth.get("access_token").getAsString();
        Screen screen = new Screen();
        Application.getInstance().getRepository().register(screen);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();

        SyncRequests.searchAvailableDoctors(app, "Becker", null, null);
        // work supplies the item queued for this action, and the service runs it directly, without
        // waiting for the scheduler.
        service.onHandleWork(work("SEARCH_AVAILABLE_DOCTORS"));
        List<Doctor> found = screen.await(DoctorList.class).getDoctors();
        assertEquals(2, found.size());
        // The surname matches two doctors; the one named Jonas is picked, and get() throws if he
        // is absent.
        Doctor jonas = found.stream().filter(d -> "Jonas".equals(d.getFirstname())).findFirst().get();
        assertEquals("Becker", jonas.getSurname());
        // The portal's access list starts empty, so the later size of 1 shows that this grant
        // alone added him.
        assertEquals(0, accessList(token).size());

        SyncRequests.grantDoctorAccess(app, jonas.getDoctor_id());
        service.onHandleWork(work("GRANT_DOCTOR_ACCESS"));
        Doctor granted = screen.await(DoctorHolder.class).getDoctor();
        assertEquals(jonas.getDoctor_id(), granted.getDoctor_id());
        // A granted doctor comes back with an access timestamp, which the stored row must repeat
        // later.
        assertNotNull(granted.getAccess_timestamp());
        JsonArray access = accessList(token);
        assertEquals(1, access.size());
        // The cast compares the ids as int values, matching getAsInt on the portal's doctor_id.
        assertEquals((int) jonas.getDoctor_id(), access.get(0).getAsJsonObject().get("doctor_id").getAsInt());

        SyncRequests.requestDoctorList(app);
        service.onHandleWork(work("REQUEST_DOCTOR_LIST"));
        // The load event is awaited before the query so that the refreshed table is in place; the
        // table must then hold only Jonas, with his surname, city and the grant's timestamp.
        screen.await(DoctorListLoadedEvent.class);
        try (Cursor c = app.getContentResolver().query(EsystaContract.DoctorsContract.CONTENT_URI,
                new String[]{"doctor_id", "surname", "city", "access_timestamp"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals((int) jonas.getDoctor_id(), c.getInt(0));
            assertEquals("Becker", c.getString(1));
            assertEquals("Hamburg", c.getString(2));
            assertEquals(granted.getAccess_timestamp(), c.getString(3));
        }

        SyncRequests.deleteDoctorAccess(app, jonas.getDoctor_id());
        service.onHandleWork(work("DELETE_DOCTOR_ACCESS"));
        // Revoking answers with a DoctorHolder whose doctor is null; afterwards the local table
        // and the portal's list must both be empty.
        assertNull(screen.await(DoctorHolder.class).getDoctor());
        try (Cursor c = app.getContentResolver().query(EsystaContract.DoctorsContract.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, accessList(token).size());
    }

    /** The stand-in's record of the doctors the user granted access. */
    private static JsonArray accessList(String token) throws IOException {
        // Returns the portal's raw JSON array of granted doctors, read with the user's token
        // rather than through the app.
        return call("GET", "/api/v2/doctors/access_list", "Bearer " + token, null).getAsJsonArray();
    }
}
