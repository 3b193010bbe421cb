/*
 * Robolectric tests drive the login form: they fill the fields, tap send, then run the queued
 * background request against the stub server and drain the main looper so the reply is applied.
 * The stub server starts once for the class and knows the user ana with password secreta, while
 * each test builds a fresh activity and paused executor. The token is read from the same "TOKEN"
 * preferences file and "token" key that AsyncAPI reads.
 */
package code43w.david.geolocalizador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.code43w.common.Api.IDEApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @ClassRule
    public static StubServer server = new StubServer();
    PausedExecutorService requests = new PausedExecutorService();
    LoginActivity activity;

    @Before
    public void setUp() {
        // Must come before the activity is built so any AsyncTask it starts is queued here instead
        // of running at once.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Order matters: the dialog check sees onPreExecute before the request, runAll runs
     * doInBackground on the test thread, and idle runs onPostExecute; without idle the activity
     * would still be in its pre-reply state.
     */
    private void logIn(String user, String pass) {
        activity.user.setText(user);
        activity.pass.setText(pass);
        activity.cond.setChecked(true);
        activity.send.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedToken() {
        return activity.getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * Each tap reports only the first missing field, checked as user, password, then conditions;
     * no dialog means no request was started.
     */
    @Test
    public void eachMissingFieldShowsItsErrorOnePerTapAndBackStays() {
        EditText user = activity.user;
        EditText pass = activity.pass;
        CheckBox cond = activity.cond;
        activity.send.performClick();
        assertEquals("Este campo es obligatorio.", user.getError().toString());
        assertNull(pass.getError());

        user.setText("ana");
        activity.send.performClick();
        assertEquals("Este campo es obligatorio.", pass.getError().toString());
        assertNull(cond.getError());

        pass.setText("secreta");
        activity.send.performClick();
        assertEquals("Debe aceptar las condicoines de uso.", cond.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rightCredentialsStoreTheServersTokenAndClose() throws Exception {
        logIn("ana", "secreta");
        // The server takes the stored token for an insert.
        assertNotNull(new IDEApi(storedToken(), "{\"app\":\"common\", \"end\":\"location\"}").insert(new JSONObject()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCredentialsStoreNothingAndLeaveTheFormUsable() {
        // The stub server rejects the wrong password, so no token is stored and the form stays
        // open with its dialog closed.
        logIn("ana", "otra");
        assertNull(storedToken());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.send.isEnabled());
    }
}
