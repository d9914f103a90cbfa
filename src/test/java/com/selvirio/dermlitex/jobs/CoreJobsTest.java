/*
 * Checks two core steps without the chat server: that MainActivity's encryptIt and decryptIt
 * round-trip text, and that CasesDataConversionTask fills AppManager's decrypted patient list and
 * its active and archived case maps from rows written directly into DatabaseManager.
 */
package com.selvirio.dermlitex.jobs;

import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.database.tasks.CasesDataConversionTask;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    @Test
    public void encryptedTextComesBackAsItWas() {
        // Covers a plain name, the empty string, and non-ASCII text with punctuation and digits.
        for (String text : new String[]{"Rita", "", "Zoë 北 – a history of moles, 12 words long or so."}) {
            String sealed = MainActivity.encryptIt(text);
            assertNotEquals(text, sealed);
            assertTrue("cipher text is told apart by '='", sealed.contains("="));
            assertEquals(text, MainActivity.decryptIt(sealed));
        }
        // Text that is not cipher text, or cipher text that does not open, says so
        assertTrue(MainActivity.decryptIt("Rita").contains("error decrypting"));
        // A string shaped like cipher text that still does not decrypt.
        assertTrue(MainActivity.decryptIt("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").contains("error decrypting"));
    }

    @Test
    public void conversionPutsTheDatabaseIntoTheLists() {
        useDevice("core");
        // The user ID matches the user_id of the patient stored below.
        AppManager.getInstance().setMyUserID(7);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Patient patient = new Patient();
        patient.setPatient_id(11);
        patient.setUser_id(7);
        patient.setFirst_name("Rita");
        patient.setLast_name("Roe");
        db.updatePatient(patient);
        // The third argument sets is_archived: case 21 stays active and case 22 is archived.
        db.addNewCaseWithEncryptedDataMembers(savedCase(21, "Left mole", 0));
        db.addNewCaseWithEncryptedDataMembers(savedCase(22, "Old scar", 1));

        // The task runs in the background, so the test polls until the decrypted patient list is
        // no longer empty.
        new CasesDataConversionTask().execute();
        waitFor("the lists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppManager.getInstance().getPatientsListDecrypted().isEmpty();
            }
        });

        PatientDecrypted listed = AppManager.getInstance().getPatientsListDecrypted().get(0);
        assertEquals(11, listed.getPatient_id());
        assertEquals("Rita", listed.getFirst_name());
        // Each count holds one case: the active count excludes archived case 22, and the archived
        // count holds only that case.
        assertEquals(1, listed.getCaseCount());
        assertEquals(1, listed.getArchivedCasesCount());
        // Both case maps are keyed by patient ID, here 11.
        List<CaseModel> cases = AppManager.getInstance().getListDataChildCases().get(11);
        assertEquals(1, cases.size());
        assertEquals(21, cases.get(0).getCase_id());
        assertEquals("Left mole", cases.get(0).getNickname());
        assertEquals("Old scar", AppManager.getInstance().getListDataChildCasesArchive().get(11).get(0).getNickname());
    }

    /**
     * Every case made here belongs to patient 11, the patient stored in the test.
     */
    private static CaseModel savedCase(int id, String nickname, int archived) {
        CaseModel c = new CaseModel();
        c.setCase_id(id);
        c.setPatient_id_case(11);
        c.setIs_archived(archived);
        c.setNicknameEncrypted(nickname);
        return c;
    }
}
