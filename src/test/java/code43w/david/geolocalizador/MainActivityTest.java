/*
 * Robolectric tests for the main screen: launch routing by stored token, the toolbar menu, GPS
 * updates and the permission request, form checks, and the two inserts sent to the stub server.
 * Location fixes come from the shadow LocationManager, and background requests wait in a paused
 * executor until a test calls runAll, after which idling the main looper applies their results.
 * The stub server is a class rule, so it starts once and its printed objects are read in order
 * with nextStored.
 */
package code43w.david.geolocalizador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.code43w.common.Api.IDEApi;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @ClassRule
    public static StubServer server = new StubServer();
    PausedExecutorService requests = new PausedExecutorService();
    Application app;
    SharedPreferences tokenFile;
    ShadowLocationManager gps;

    @Before
    public void setUp() {
        // Set before any activity is launched so every AsyncTask it starts waits in requests; app,
        // the token file and the location shadow are fetched again for each test.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        app = RuntimeEnvironment.getApplication();
        tokenFile = app.getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Idling after setup runs the main-looper work posted during creation before the test inspects
     * the activity.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fixes use GPS_PROVIDER, the provider the tests seed with last known locations and disable.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Both fine and coarse are granted; without this, launch asks for them with request code 1000,
     * as the permission test shows.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void launchWithoutTokenOpensLogin() {
        grantLocation(); // no permission request on top
        assertEquals(LoginActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchWithTokenShowsSplashThatFinishes() {
        tokenFile.edit().putString("token", "abc").commit();
        grantLocation();
        assertEquals(SplashActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // Three seconds is past SplashActivity's 2000 ms delay, so its posted finish() has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void menuLogoutRemovesTokenAndOpensLoginExitKeepsIt() {
        tokenFile.edit().putString("token", "abc").commit();
        MainActivity activity = launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Consumes the splash intent started at launch, so the later read returns only what logout
        // starts.
        shadowOf(activity).getNextStartedActivity();

        // Exit finishes the activity but leaves the token; logout then clears it and opens login.
        toolbar.getMenu().performIdentifierAction(R.id.exit, 0);
        assertTrue(activity.isFinishing());
        assertEquals("abc", tokenFile.getString("token", null));

        toolbar.getMenu().performIdentifierAction(R.id.logout, 0);
        assertNull(tokenFile.getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsUpdatesFillTheCoordinatesUntilDestroyed() {
        grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The simulated fix reaches the registered listener once the looper idles; coordinates are
        // kept as the double's string form, so 20.5 gives "20.5".
        gps.simulateLocation(fix(20.5, -75.25));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20.5", activity.latitude);
        assertEquals("-75.25", activity.longitude);

        // Going through pause, stop and destroy must leave no listener registered with the
        // location manager.
        controller.pause().stop().destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionItIsAskedGrantStartsUpdatesDenialWarns() {
        MainActivity activity = launch();
        // Nothing was granted at launch, so permissions are requested with code 1000.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1000, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Lo sentimos, se han denegado los permisos para obtener la ubicacion.", ShadowToast.getTextOfLatestToast());

        grantLocation();
        // Setting the last known fix before the grant lets the result handler read it at once:
        // latitude is "21.0" with no looper idle, and later updates still arrive.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(21.0, -79.5));
        activity.onRequestPermissionsResult(1000, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("21.0", activity.latitude);
        gps.simulateLocation(fix(22.5, -79.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22.5", activity.latitude);
    }

    @Test
    public void sendWithoutNameOrGpsShowsItsErrorAndSendsNothing() throws Exception {
        grantLocation();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Este campo es requerido.", activity.name.getError().toString());

        // With GPS off and a name typed, the tap stops at the snackbar and its retry action: no
        // progress dialog is shown and the stub server prints nothing, so nextStored is null.
        type(activity, R.id.name, "Pivote 1");
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Debe encender su GPS.", snackbar.getText().toString());
        assertEquals("Reitentar", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.nextStored());
    }

    @Test
    public void everyProvinceInTheSpinnerCanBeSent() {
        grantLocation();
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1234567, -82.3666667));
        MainActivity activity = launch();
        type(activity, R.id.name, "Pivote 1");
        Spinner prov = (Spinner) activity.findViewById(R.id.prov);
        // Each position is taken only as far as the progress dialog; requests stay queued because
        // runAll is never called, so this checks that no spinner position makes the tap fail.
        for (int i = 0; i < prov.getCount(); i++) {
            prov.setSelection(i);
            activity.findViewById(R.id.fab).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void sendInsertsTheLocationThenTheMachineRecord() throws Exception {
        // IDEApi reads ideapi.url when constructed, which the class rule has already set, so this
        // token comes from the stub server; a null token sends no Authorization header.
        String token = new IDEApi(null, null).generateAccessToken(new JSONObject().put("user", "ana").put("pass", "secreta"));
        tokenFile.edit().putString("token", token).commit();
        grantLocation();
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1234567, -82.3666667));
        MainActivity activity = launch();

        type(activity, R.id.name, "Pivote 1");
        type(activity, R.id.torres, "12");
        type(activity, R.id.area, "3.5");
        type(activity, R.id.val, "1500.50");
        ((Switch) activity.findViewById(R.id.granos)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.prov)).setSelection(8); // LA HABANA
        activity.findViewById(R.id.fab).performClick();
        // runAll runs the queued request and idle applies its result on the main thread.
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // Shown coordinates keep five decimals by cutting, not rounding: 23.1234567 becomes
        // 23.12345, and -82.3666667 shows as 82.36666 after "O: " without its sign.
        assertEquals("N: 23.12345", activity.lat.getText().toString());
        assertEquals("O: 82.36666", activity.lng.getText().toString());
        JSONObject location = server.nextStored();
        assertEquals("Pivote 1", location.getString("name"));
        // The stored values keep full precision as strings.
        assertEquals("23.1234567", location.getString("latitude"));
        assertEquals("-82.3666667", location.getString("longitude"));
        // Compared as a literal string for the selected province, independent of the stub server's
        // address.
        assertEquals("http://geo.example/endpoints/common/location/25/", location.getString("parent"));
        JSONObject machine = server.nextStored();
        // The machine record points to the location's server-assigned url, so the location insert
        // must have succeeded first; the server prints them in that order.
        assertEquals(location.getString("url"), machine.getString("location"));
        assertTrue(machine.getString("url").contains("/endpoints/maquinaria/maquina_riego/"));
        assertEquals("Pivote 1", machine.getString("nombre"));
        // Field types differ: towers as an int, area as a double, while the initial value stays
        // the string "1500.50" with its trailing zero.
        assertEquals(12, machine.getInt("nro_torres"));
        assertEquals(3.5, machine.getDouble("area_cultivable"), 0);
        assertEquals("1500.50", machine.getString("valor_inicial"));
        assertTrue(machine.getBoolean("programa_granos"));
        // activa is sent as false and no modelo key is sent.
        assertFalse(machine.getBoolean("activa"));
        assertFalse(machine.has("modelo"));
        // The progress dialog is closed once the result is applied.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
