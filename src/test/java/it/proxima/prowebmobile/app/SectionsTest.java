/*
 * Each test logs in, opens one section from the drawer and waits for content that loads after the
 * fragment appears. It then reads, clicks and types through the section's views and dialogs.
 * Intents the screens start are taken from Robolectric's shadow of MainActivity, and mail intents
 * are unwrapped from EXTRA_INTENT. The expected texts, counts and addresses are fixed values for
 * the login codes used, so they move together with the data behind those accounts.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.Test;

/** Contract data, contacts and bills, each opened from the drawer as the user does. */
public class SectionsTest extends AppTest {

    /**
     * Picks the drawer row, then finds the fragment by tag. If the row opened a different section,
     * the lookup gives null and the assertion fails, so the position and tag passed in must match:
     * 1 is contractinformation, 2 is bollette, 4 is contacts.
     */
    private Fragment open(MainActivity main, int drawerPosition, String tag) {
        pick(main.findViewById(R.id.left_drawer_list), drawerPosition);
        Fragment section = main.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(section);
        return section;
    }

    private View openContract(MainActivity main) {
        View contract = open(main, 1, "contractinformation").getView();
        // The contract data arrives after the fragment is shown, so the test waits until its
        // linear layout turns visible instead of reading half-filled views.
        waitFor("contract", () -> contract.findViewById(R.id.contract_infolinear).getVisibility() == View.VISIBLE);
        return contract;
    }

    @Test
    public void contractShowsItsDataAndSendsTheMissingOnesByMail() {
        MainActivity main = login("U1001", "101");
        View contract = openContract(main);
        assertEquals("U1001", text(contract, R.id.contract_usercode_textview));
        assertEquals("mario.rossi@example.it", text(contract, R.id.contract_email_textview));
        // A missing required field reads "Dato obbligatorio mancante", while a field this account
        // does not need, the VAT number, reads "N/A".
        assertEquals("Si", text(contract, R.id.contract_fognaallontanamento_textview));
        assertEquals("Dato obbligatorio mancante", text(contract, R.id.contract_birthcity_textview));
        assertEquals("N/A", text(contract, R.id.contract_partitaiva_textview));

        click(contract, R.id.contract_calloffice_textview);
        View missing = main.getFragmentManager().findFragmentByTag("Invio informazioni").getView();
        // The VAT number is not required for this account, so the missing-data dialog hides that
        // input.
        assertEquals(View.GONE, missing.findViewById(R.id.dialog_askmissinginformation_piva_edittext).getVisibility());
        // Confirming with nothing filled in stops first at the birth date. Only after the date is
        // set does the next confirm complain about the birth town, which shows the order of the
        // checks.
        click(missing, R.id.dialog_askmissinginformation_confirm);
        assertEquals("Si prega di selezionare la data di nascita", toast());

        click(missing, R.id.dialog_askmissinginformation_birthday_button);
        // DatePicker months are zero-based, so updateDate(1970, 2, 12) below picks 12 March 1970,
        // which the button shows as 12-03-1970.
        Fragment picker = main.getFragmentManager().findFragmentByTag("Scegli la data");
        ((DatePicker) picker.getView().findViewById(R.id.datepicker_dialog_datepicker)).updateDate(1970, 2, 12);
        click(picker.getView(), R.id.datepicker_dialog_confirm);
        assertEquals("12-03-1970", text(missing, R.id.dialog_askmissinginformation_birthday_button));
        click(missing, R.id.dialog_askmissinginformation_confirm);
        assertEquals("Si prega di inserire il comune di nascita", toast());

        type(missing, R.id.dialog_askmissinginformation_comune_edittext, "Roma");
        click(missing, R.id.dialog_askmissinginformation_confirm);
        // The started activity carries the mail under EXTRA_INTENT, as a chooser does, so the test
        // unwraps it. The scheme-specific part of its mailto data is the bare recipient address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("commerciale@acquedotto.example.it", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Comune di nascita: Roma") && body.contains("Data di nascita: 12-03-1970"));
    }

    @Test
    public void companyWithoutVatNumberMustSendElevenDigits() {
        MainActivity main = login("U5001", "501");
        View contract = openContract(main);
        // Unlike the birth town text in the test above, this text ends with a period, and
        // assertEquals compares the exact string.
        assertEquals("Dato obbligatorio mancante.", text(contract, R.id.contract_partitaiva_textview));
        click(contract, R.id.contract_calloffice_textview);
        View missing = main.getFragmentManager().findFragmentByTag("Invio informazioni").getView();
        // For this company account the dialog hides the birth town and asks for the VAT number
        // instead.
        assertEquals(View.GONE, missing.findViewById(R.id.dialog_askmissinginformation_comune_edittext).getVisibility());
        // Four digits are refused with a length toast, and exactly eleven digits let the mail go
        // out with the number in its body.
        type(missing, R.id.dialog_askmissinginformation_piva_edittext, "0123");
        click(missing, R.id.dialog_askmissinginformation_confirm);
        assertEquals("La partita iva deve essere di 11 caratteri", toast());
        type(missing, R.id.dialog_askmissinginformation_piva_edittext, "01234567890");
        click(missing, R.id.dialog_askmissinginformation_confirm);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Partita iva: 01234567890"));
    }

    @Test
    public void changingTheEmailLogsOut() {
        MainActivity main = login("U1001", "101");
        View contract = openContract(main);
        click(contract, R.id.contract_email_change_imageview);
        View ask = waitForDialog(R.id.dialog_askforemail_confirm).getWindow().getDecorView();
        type(ask, R.id.dialog_askforemail_email_edittext, "mario@example.it");
        type(ask, R.id.dialog_askforemail_repeatemail_edittext, "mario@example.it");
        click(ask, R.id.dialog_askforemail_confirm);
        // Confirming a new address ends the session, so the app falls back to
        // SplashScreenActivity.
        follow(main, SplashScreenActivity.class);
        // userExist takes the appcode first and the user code second, the reverse of the order
        // passed to login.
        assertFalse(new InnerDb(app).userExist("101", "U1001"));
    }

    @Test
    public void contactsOpenMailAndDialer() {
        MainActivity main = login("U1001", "101");
        View contacts = open(main, 4, "contacts").getView();
        waitFor("contacts", () -> contacts.findViewById(R.id.contacts_mainlinear_linearlayout).getVisibility() == View.VISIBLE);
        assertEquals("0612345673", text(contacts, R.id.contacts_tecnico_phone_textview));
        click(contacts, R.id.contacts_amministrativo_email_imageview);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:amministrazione@acquedotto.example.it", mail.getDataString());
        click(contacts, R.id.contacts_numeroverde_imageview);
        // The dialer intent is started directly, not wrapped like the mail intents, so it is read
        // without unwrapping.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:800123456", dial.getDataString());
    }

    @Test
    public void billsAreListedFilteredAndTheirPdfOpens() throws Exception {
        MainActivity main = login("U1001", "101");
        View bills = open(main, 2, "bollette").getView();
        ListView list = bills.findViewById(R.id.bollette_listview);
        // The list fills asynchronously, so the test waits for all three rows before building any
        // of them.
        waitFor("bills", () -> list.getAdapter().getCount() == 3);
        // Passing null as convertView makes the adapter inflate a fresh row for position 2,
        // independent of what the ListView has laid out.
        View domiciled = list.getAdapter().getView(2, null, list);
        // The amount uses the Italian decimal comma and the euro sign. Only this row shows the
        // to-be-paid checkbox, and row 0 hides it.
        assertEquals("60,10 €", text(domiciled, R.id.bolletta_dapagare_textview));
        assertEquals(View.VISIBLE, domiciled.findViewById(R.id.bolletta_tobepayed_checkbox).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.bolletta_tobepayed_checkbox).getVisibility());

        // Checking the filter drops one of the three bills, and unchecking it brings back all
        // three. Each step is awaited because the list is rebuilt asynchronously.
        click(bills, R.id.bollette_showonlytobepayed_checkbox);
        waitFor("only to be paid", () -> list.getAdapter().getCount() == 2);
        click(bills, R.id.bollette_showonlytobepayed_checkbox);
        waitFor("all again", () -> list.getAdapter().getCount() == 3);

        click(list.getAdapter().getView(1, null, list), R.id.bolletta_getpdf_imageview);
        // Row 1 has no PDF available, so a popup opens instead of a viewer, headed "File non
        // disponibile".
        waitFor("no pdf popup", () -> popup() != null && popup().isShowing());
        assertEquals("File non disponibile", text(popup().getContentView(), R.id.pop_it_header_textview));

        click(list.getAdapter().getView(0, null, list), R.id.bolletta_getpdf_imageview);
        // peekNextStartedActivity does not consume the intent, so the wait can poll it, and
        // getNextStartedActivity then takes it.
        waitFor("pdf viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().endsWith("bolletta_evi_000000000123.pdf"));
        // The PDF is saved under the app's external Downloads folder with the same name as the
        // viewer's URI. Its content must begin with the %PDF signature.
        java.io.File pdf = new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "bolletta_evi_000000000123.pdf");
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }

    @Test
    public void accountWithoutBillsSaysSo() {
        MainActivity main = login("U5001", "501");
        View bills = open(main, 2, "bollette").getView();
        waitFor("no bills", () -> bills.findViewById(R.id.bollette_nobollette_textview).getVisibility() == View.VISIBLE);
        // With no bills, the no-bills text shows and the only-to-be-paid filter is hidden, since
        // there is nothing to filter.
        assertEquals(View.GONE, bills.findViewById(R.id.bollette_showonlytobepayed_checkbox).getVisibility());
    }
}
