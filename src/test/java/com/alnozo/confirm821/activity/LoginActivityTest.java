/*
 * Drives the sign-in screen through its form under Robolectric. Each test starts from a fresh app
 * state, fills the domain, user and password fields, presses the sign-in button, and checks the
 * outcome. A successful sign-in finishes the screen, starts the work-order list, and stores a
 * station with its user, domain and a device token. Field errors are read back from each
 * EditText's error text, and a refused attempt must leave no station or domain stored.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;

import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // setup() takes the activity through create, start and resume, so its views exist before
        // signIn looks them up.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String domain, String user, String password) {
        ((EditText) activity.findViewById(R.id.domain)).setText(domain);
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click comes after all three fields are set, so the screen validates the complete
        // form.
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    private CharSequence error(int id) {
        // getError returns null while the field has no error, and the waits below rely on that.
        return ((TextView) activity.findViewById(id)).getError();
    }

    @Test
    public void loginStoresTheStationAndOpensTheWorkOrderList() throws Exception {
        signIn("alnozo", "tecnico", "senha123");
        // Sign-in completes off the main thread, so the test polls until the activity is finishing
        // before it reads the started activity.
        TestSupport.waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WOSListActivity.class.getName(), next.getComponent().getClassName());
        Station station = DBManager.getInstance().getTasksDbAdapter(activity).getStation();
        assertEquals("tecnico", station.mUserName);
        assertEquals("alnozo", station.mDomain);
        assertNotNull(station.mDeviceToken);
    }

    @Test
    public void userIsCheckedBeforeAnyRequest() {
        signIn("alnozo", "", "senha123");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.user));

        // The second submit reuses the same screen, so the user field's error is replaced. A name
        // with a space must be rejected as invalid rather than as missing.
        signIn("alnozo", "tec nico", "senha123");
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.user));
        // No domain is stored, so neither attempt got past the local check.
        assertNull(DBManager.getInstance().getTasksDbAdapter(activity).getDomain());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signIn("alnozo", "tecnico", "errada1");
        // The password error appears only after the backend answers, so the test waits for it
        // instead of asserting at once.
        TestSupport.waitFor(() -> error(R.id.password) != null);

        assertEquals(activity.getString(R.string.error_incorrect_password), error(R.id.password));
        assertNull(DBManager.getInstance().getTasksDbAdapter(activity).getStation());
    }

    @Test
    public void unknownDomainIsRefused() throws Exception {
        signIn("desconhecido", "tecnico", "senha123");
        TestSupport.waitFor(() -> error(R.id.domain) != null);

        assertEquals(activity.getString(R.string.error_incorrect_domain), error(R.id.domain));
    }
}
