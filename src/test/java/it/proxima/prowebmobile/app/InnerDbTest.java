/*
 * Exercises InnerDb, the account store on the phone, in one scenario. A fresh store holds a single
 * placeholder row, and only one account is active at a time. Removing the active account leaves
 * none active, and clearing the store brings the placeholder back.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The accounts kept on the phone. */
public class InnerDbTest extends AppTest {

    @Test
    public void oneAccountIsActiveAndAnEmptyListIsMarked() {
        InnerDb db = new InnerDb(app);
        assertEquals("nouser", db.getUserList().get(0).getUtutent());
        assertNull(db.getActiveUser());
        db.addUser("101", "U1001", "ACQ", "Mario Rossi");
        db.addUser("102", "U1002", "ACQ", "Negozio Rossi Srl");
        // Same app code as the first account but another user code, so both accounts are kept side
        // by side under 101.
        db.addUser("101", "U1003", "ACQ", "Rossi Anna");
        db.activateUser("101", "U1001");
        db.activateUser("101", "U1003");
        assertEquals("U1003", db.getActiveUser().getUserCode());
        db.activateUser("102", "U1002");
        assertEquals("U1002", db.getActiveUser().getUserCode());
        db.removeUser("102", "U1002");
        assertFalse(db.userExist("102", "U1002"));
        assertNull(db.getActiveUser());
        db.clearDb();
        assertEquals(1, db.getUserList().size());
        assertEquals("nouser", db.getUserList().get(0).getAppCode());
    }
}
