/*
 * Exercises sync between two simulated devices that share one account, and how sync behaves
 * offline, when asked twice, and when the server fails. useDevice names the device each part runs
 * on. Each step changes data through DatabaseManager the way the screens do, sets the doSync flag,
 * calls createSyncRequest, and waits with waitForSyncEnd before reading AppManager's decrypted
 * lists. The second test points the app at a local HttpServer by swapping the dermlitex.backend
 * system property and calling RetrofitUtils.setTimeoutsForNetworkCalls after each change; its
 * finally block restores both so that later tests use the usual backend.
 */
package com.selvirio.dermlitex.jobs;

import com.google.gson.JsonElement;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ShadowReactiveNetwork;
import com.selvirio.dermlitex.SymptomsActivity;
import com.selvirio.dermlitex.Utils.RetrofitUtils;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Test
    public void whatOneDeviceChangesReachesTheOther() {
        String name = uniqueName("sam");
        // Waiting after sign-in lets the sign-in sync finish, so it cannot overlap the sync this
        // test starts next.
        useDevice("phone-a");
        HomeActivity a = signIn(signUp(name, "secret1", "Sam"), name, "secret1");
        waitForSyncEnd();

        // A patient and a case saved as PatientsFragment and AddCasesActivity save them, then synced
        String localPatient = AppManager.getInstance().getUniqueID("patient");
        Patient_ patient = new Patient_();
        patient.setPatient_id(localPatient);
        patient.setFirst_name("Rita");
        patient.setLast_name("Roe");
        patient.setDate_of_birth("02 Mar 1970");
        patient.setGender("Female");
        patient.setUser_id(AppManager.getInstance().getMyUserID());
        patient.setCreated_time(AppManager.getInstance().getCurrentTime());
        patient.setUpdated_time(AppManager.getInstance().getCurrentTime());
        DatabaseManager.getInstance(a).saveNewPatient(patient);
        CaseModel newCase = new CaseModel();
        newCase.setCase_id_case(AppManager.getInstance().getUniqueID("Case"));
        newCase.setPatient_id_local(localPatient);
        newCase.setNickname("Left mole");
        newCase.setNicknameEncrypted("Left mole");
        newCase.setLocationEncrypted("Back");
        newCase.setCreated_time_case(AppManager.getInstance().getCurrentTime());
        newCase.setUpdated_time_case(AppManager.getInstance().getCurrentTime());
        DatabaseManager.getInstance(a).addNewCaseWithEncryptedDataMembers(newCase);
        // Every data change in this test is followed by setting the flag and then calling
        // createSyncRequest, in that order.
        AppManager.getInstance().setDoSync(true);
        a.createSyncRequest();
        waitForSyncEnd();
        // After the sync, the patient is found by first name in the decrypted list. A positive id
        // shows the server assigned one, and that id is the key for the patient's cases in
        // getListDataChildCases.
        PatientDecrypted onA = listed("Rita");
        assertTrue("A's patient got the server's id", onA != null && onA.getPatient_id() > 0);
        final int patientId = onA.getPatient_id();
        CaseModel caseOnA = AppManager.getInstance().getListDataChildCases().get(patientId).get(0);
        assertTrue("A's case got the server's id", caseOnA.getCase_id() > 0);

        // The server holds the names as ciphertext
        String stored = null;
        // Scans the server's stored patients for the synced id. The stored first_name must differ
        // from Rita yet decrypt to it with MainActivity.decryptIt, which shows the name is kept
        // encrypted on the server.
        for (JsonElement p : serverRecords("patients")) {
            if (p.getAsJsonObject().get("patient_id").getAsInt() == patientId) {
                stored = p.getAsJsonObject().get("first_name").getAsString();
            }
        }
        assertNotEquals("Rita", stored);
        assertEquals("Rita", MainActivity.decryptIt(stored));

        // A fresh device B signs in: both come down, decrypted, into its lists
        useDevice("phone-b");
        HomeActivity b = signIn(start(LoginActivity.class), name, "secret1");
        waitForSyncEnd();
        PatientDecrypted onB = listed("Rita");
        assertNotNull("A's patient on B", onB);
        assertEquals(patientId, onB.getPatient_id());
        assertEquals("Roe", onB.getLast_name());
        List<CaseModel> casesOnB = AppManager.getInstance().getListDataChildCases().get(patientId);
        assertEquals(1, casesOnB.size());
        assertEquals("Left mole", casesOnB.get(0).getNickname());
        assertEquals("Back", casesOnB.get(0).getLocation());

        // B edits the patient as EditPatientActivity saves it, a second or more after A added it
        final long added = patient.getUpdated_time();
        // Polls the clock until getCurrentTime exceeds the time A saved, so that B's updated_time
        // is strictly greater than A's.
        waitFor("a later second", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppManager.getInstance().getCurrentTime() > added;
            }
        });
        Patient edited = null;
        // Picks B's local copy of the patient by its server id. If no copy matches, edited stays
        // null and the next line throws.
        for (Patient p : DatabaseManager.getInstance(b).getAllPatients(AppManager.getInstance().getMyUserID())) {
            edited = p.getPatient_id() == patientId ? p : edited;
        }
        edited.setLast_name("Doe");
        edited.setUpdated_time(AppManager.getInstance().getCurrentTime());
        DatabaseManager.getInstance(b).updatePatient(edited);
        AppManager.getInstance().setDoSync(true);
        b.createSyncRequest();
        waitForSyncEnd();

        // A's next sync (its sign-in) brings the edit; A then deletes the case as AllCasesActivity does
        useDevice("phone-a");
        // On phone-a the sign-in itself syncs and so brings in B's edit. The case is then deleted
        // using both its server id and its local id.
        a = signIn(start(LoginActivity.class), name, "secret1");
        waitForSyncEnd();
        assertEquals("Doe", listed("Rita").getLast_name());
        DatabaseManager.getInstance(a).deleteCase(caseOnA.getCase_id(), caseOnA.getCase_id_case());
        AppManager.getInstance().setDoSync(true);
        a.createSyncRequest();
        waitForSyncEnd();

        // The case disappears from B
        useDevice("phone-b");
        // The last sign-in on phone-b must still list the patient but show an empty case list for
        // it, so only the case deletion has travelled.
        signIn(start(LoginActivity.class), name, "secret1");
        waitForSyncEnd();
        assertNotNull(listed("Rita"));
        assertTrue(AppManager.getInstance().getListDataChildCases().get(patientId).isEmpty());
    }

    /** Sync needs the network, runs one at a time, and retries an internal server error three times only. */
    @Test
    public void failedSyncsAreRetriedOnlyForServerErrorsAndFreeTheNextSync() throws Exception {
        String name = uniqueName("tom");
        useDevice("phone-t");
        HomeActivity home = signIn(signUp(name, "secret1", "Tom"), name, "secret1");
        waitForSyncEnd();

        // requests counts only calls to the sync endpoint. status is the HTTP code that every
        // request receives, and it changes between phases. Port 0 lets the system pick a free
        // port, and the response has no body (-1).
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger status = new AtomicInteger(500);
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestURI().getPath().endsWith("sync_data/sync")) {
                    requests.incrementAndGet();
                }
                exchange.sendResponseHeaders(status.get(), -1);
                exchange.close();
            }
        });
        failing.start();
        // The previous backend address is kept so the finally block can restore it.
        String backend = System.getProperty("dermlitex.backend");
        System.setProperty("dermlitex.backend", "http://127.0.0.1:" + failing.getAddress().getPort());
        RetrofitUtils.setTimeoutsForNetworkCalls();
        try {
            // Offline: nothing is sent
            network(false);
            AppManager.getInstance().setDoSync(true);
            home.createSyncRequest();
            assertFalse(BaseActivity.isSynchingAlreadyInProcess);
            settle();
            assertEquals(0, requests.get());

            // Online, asked twice: one sync, retried three times after "500 Internal Server Error"
            network(true);
            home.createSyncRequest();
            home.createSyncRequest();
            waitFor("four requests", atLeast(requests, 4));
            waitForSyncEnd();
            settle();
            assertEquals(4, requests.get());

            // Another failure is not retried, and the flag is cleared for the next sync
            status.set(404);
            requests.set(0);
            AppManager.getInstance().setDoSync(true);
            home.createSyncRequest();
            waitFor("one request", atLeast(requests, 1));
            waitForSyncEnd();
            settle();
            assertEquals(1, requests.get());
        } finally {
            // The online state is reset directly rather than through network(), so restoring it
            // needs no activity.
            ShadowReactiveNetwork.online = true;
            System.setProperty("dermlitex.backend", backend);
            RetrofitUtils.setTimeoutsForNetworkCalls();
            failing.stop(0);
        }
    }

    /** The device's network goes on or off; the next screen that opens finds out. */
    private static void network(final boolean online) {
        // The flag only changes a shadow. Starting SymptomsActivity gives a screen that reads the
        // state, and the wait holds until BaseActivity.isConnectedToInternet matches.
        ShadowReactiveNetwork.online = online;
        start(SymptomsActivity.class);
        waitFor("the network state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseActivity.isConnectedToInternet == online;
            }
        });
    }

    /**
     * Returns the first patient in AppManager's decrypted list whose first name matches exactly,
     * or null if there is none.
     */
    private static PatientDecrypted listed(String firstName) {
        for (PatientDecrypted p : AppManager.getInstance().getPatientsListDecrypted()) {
            if (firstName.equals(p.getFirst_name())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Gives a waitFor condition that holds once the counter reaches n. The callers then settle and
     * assert exact counts, because the wait stops at the first moment the bound is met.
     */
    private static Callable<Boolean> atLeast(final AtomicInteger count, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.get() >= n;
            }
        };
    }
}
