/*
 * Shows a form describing an irrigation machine, tracks the device's GPS position, and on the
 * floating button sends two records to a remote API: first a location, then the machine linked to
 * it. On each start it checks the "TOKEN" preferences written by LoginActivity and launches either
 * LoginActivity or SplashActivity over itself, then builds its own layout. The GPS listener and
 * loadLastLocation both write the shared latitude and longitude strings, which the button handler
 * needs non-empty before sending. getJsonData turns the form fields into the machine record, and
 * the logout menu item clears the token and reopens the login.
 */
package code43w.david.geolocalizador;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.code43w.common.Api.AsyncAPI;
import com.code43w.common.Api.IDEApi;
import com.code43w.common.IoC.IoC;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad principal
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Lets the anonymous click listener pass this activity to the AsyncAPI constructor.
     */
    MainActivity context = null;

    /**
     * Servicio de GPS
     */
    private final int REQUEST_PERMISSION_LOCATION = 1000;   // Requerimiento de permisos
    /**
     * Set by setGPS in onCreate, then used by loadLastLocation and onDestroy.
     */
    LocationManager gpsMan = null;                          // Manejador de GPS
    /**
     * Each fix overwrites latitude and longitude with the decimal text from String.valueOf; the
     * other three callbacks do nothing.
     */
    LocationListener gpsLis = new LocationListener() {      // Listener para identificar cambios en la ubicacion
        @Override
        public void onLocationChanged(Location location) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Componentes de la interfaz.
     */
    EditText name = null;
    EditText num = null;
    EditText marca = null;
    EditText model = null;
    EditText area = null;
    EditText ini = null;
    EditText depre = null;
    EditText valor = null;
    EditText pnom = null;
    EditText torres = null;
    EditText lconsola = null;
    EditText ltotal = null;
    EditText vmax = null;
    EditText dconduct = null;
    EditText lconduct = null;
    TextView lat = null;
    TextView lng = null;
    /**
     * An empty string means no position is known; the send handler treats either coordinate being
     * empty as a GPS failure.
     */
    String latitude = "";
    String longitude = "";
    Switch activa = null;
    Switch grano = null;
    Switch ferti = null;
    Switch anclaje = null;
    Spinner prov = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comprobando token de autentificacion almacenado.
        SharedPreferences token_file = getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
        // The empty default makes a missing key count the same as no token.
        String token = token_file.getString("token", "");
        if (token.equals("")) {
            // No hay token
            // Cargando LoginActivity
            Intent login = new Intent(this, LoginActivity.class);
            // startActivity does not stop this method; the rest of onCreate still runs, and this
            // form stays beneath the launched screen.
            startActivity(login);
        } else {
            // Cargando SplashActivity
            Intent splash = new Intent(this, SplashActivity.class);
            startActivity(splash);
        }

        // Construccion de la MainActivity
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        // Configurando el servicio de GPS y solicitando actualizaciones de ubicacion.
        setGPS();

        // Maps each province name shown in the spinner to the number appended to the location's
        // parent path. The keys must match the spinner strings exactly, since the lookup result is
        // unboxed to int.
        Map<String, Integer> provsc = new HashMap<String, Integer>();
        provsc.put("ARTEMISA", 13);
        provsc.put("CAMAGUEY", 110);
        provsc.put("CIEGO DE AVILA", 99);
        provsc.put("CIENFUEGOS", 81);
        provsc.put("GRANMA", 148);
        provsc.put("GUANTANAMO", 172);
        provsc.put("HOLGUIN", 133);
        provsc.put("ISLA DE LA JUVENTUD", 183);
        provsc.put("LA HABANA", 25);
        provsc.put("LAS TUNAS", 124);
        provsc.put("MATANZAS", 53);
        provsc.put("MAYABEQUE", 41);
        provsc.put("PINAR DEL RIO", 1);
        provsc.put("SANCTI SPIRITUS", 90);
        provsc.put("SANTIAGO DE CUBA", 162);
        provsc.put("VILLA CLARA", 67);

        // The same sixteen names as provsc; the spinner's selected string is the lookup key.
        ArrayAdapter<String> provs = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] {"ARTEMISA", "CAMAGUEY",
                "CIEGO DE AVILA", "CIENFUEGOS", "GRANMA","GUANTANAMO", "HOLGUIN", "ISLA DE LA JUVENTUD", "LA HABANA",
                "LAS TUNAS", "MATANZAS", "MAYABEQUE", "PINAR DEL RIO", "SANCTI SPIRITUS", "SANTIAGO DE CUBA", "VILLA CLARA"});

        prov = (Spinner) findViewById(R.id.prov);
        prov.setAdapter(provs);

        // Obteniendo datos de la interfaz grafica
        activa = (Switch) findViewById(R.id.activa);
        ferti = (Switch) findViewById(R.id.fertirriego);
        grano = (Switch) findViewById(R.id.granos);
        anclaje = (Switch) findViewById(R.id.anclajes);
        name = (EditText) findViewById(R.id.name);
        num = (EditText) findViewById(R.id.num);
        ini = (EditText) findViewById(R.id.expl);
        pnom = (EditText) findViewById(R.id.pnom);
        area = (EditText) findViewById(R.id.area);
        marca = (EditText) findViewById(R.id.marca);
        model = (EditText) findViewById(R.id.model);
        depre = (EditText) findViewById(R.id.deprec);
        valor = (EditText) findViewById(R.id.val);
        torres = (EditText) findViewById(R.id.torres);
        lconsola = (EditText) findViewById(R.id.lconsola);
        vmax = (EditText) findViewById(R.id.vmax);
        lconduct = (EditText) findViewById(R.id.lconductora);
        dconduct = (EditText) findViewById(R.id.dconductora);
        ltotal = (EditText) findViewById(R.id.ltotal);
        lat = (TextView) findViewById(R.id.lat);
        lng = (TextView) findViewById(R.id.lng);

        // Evento: Envio de los datos de la maquina de riego
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nameValue = name.getText().toString();
                // Only the name is required here. Every other text field is optional, and
                // getJsonData leaves it out of the record when blank.
                if (nameValue.isEmpty()) {
                    // Error: El nombre es un campo requerido
                    name.setError("Este campo es requerido.");
                } else {
                    // Refreshes the coordinates from the last known GPS fix and returns a message
                    // that is shown only if a coordinate ends up empty. On the permission branch,
                    // earlier coordinates are kept, so sending can still go ahead.
                    String message = loadLastLocation();
                    if (latitude.isEmpty() || longitude.isEmpty()) {
                        // Error: No se tiene acceso al GPS
                        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                                .setAction("Reitentar", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retry reruns the whole handler, including the name check
                                        // and a new location read.
                                        fab.callOnClick();
                                    }
                                }).show();
                    } else {
                        // Shows fixed slices of the coordinate strings: characters 0 to 7 of the
                        // latitude and 1 to 8 of the longitude, skipping a leading sign. For
                        // example, "22.987654321" shows "22.98765" and "-82.123456789" shows
                        // "82.12345".
                        lat.setText(String.format("N: %s", latitude.substring(0, 8)));
                        lng.setText(String.format("O: %s", longitude.substring(1, 9)));

                        JSONObject location = new JSONObject();
                        // The selected province name picks its number from provsc, and that number
                        // goes into the parent path of the location record.
                        String provid = prov.getSelectedItem().toString();
                        int sel = provsc.get(provid);
                        try {
                            location.put("name", nameValue);
                            location.put("latitude", latitude);
                            location.put("longitude", longitude);
                            location.put("parent", "http://geo.example/endpoints/common/location/" + sel  + "/");

                            // A non-numeric entry in a numeric field throws NumberFormatException
                            // here, before execute, so the catch below stops the send with no
                            // request made.
                            JSONObject post = getJsonData();
                            AsyncAPI asyncAPI = new AsyncAPI(context) {
                                @Override
                                public JSONObject customRequest() throws JSONException, IOException {
                                    // Two inserts run in order. The location goes first, then the
                                    // machine, whose "location" field is set to the "url" the
                                    // server returned for the new location. The same IDEApi object
                                    // is switched to the machine endpoint between the calls, and
                                    // if the first insert returns null the machine is never sent.
                                    IDEApi api = new IDEApi(accessToken, "{\"app\":\"common\", \"end\":\"location\"}");
                                    JSONObject result = api.insert(params[0]);
                                    if (result != null) {
                                        String url_location = result.getString("url");
                                        params[1].put("location", url_location);
                                        api.setEndpoint("{\"app\":\"maquinaria\", \"end\":\"maquina_riego\"}");
                                        result = api.insert(params[1]);
                                        if (result != null) {
                                            api.logJson(result);
                                        }
                                    }
                                    // Null when either insert returned null; otherwise it is the
                                    // machine insert result.
                                    return result;
                                }
                            };
                            // Argument order matters: customRequest reads the location as
                            // params[0] and the machine record as params[1].
                            asyncAPI.execute(location, post);
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cargando el menu
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Evento: Manejador del menu
        int id = item.getItemId();
        if (id == R.id.logout) {
            // Removing the key makes the next onCreate see the empty default and open the login.
            SharedPreferences token_file = getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = token_file.edit();
            editor.remove("token");
            editor.apply();
            // Cargando LoginActivity
            Intent login = new Intent(this, LoginActivity.class);
            // This activity is not finished, so it stays beneath the login.
            startActivity(login);
        } else if (id == R.id.exit) {
            // Exit finishes only this activity; onDestroy then removes the GPS updates.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*******************************************************************************************************************
     * Manejador de GPS
     ******************************************************************************************************************/

    @Override
    protected void onDestroy() {
        // Liberando el servicio de GPS
        gpsMan.removeUpdates(gpsLis);
        super.onDestroy();
    }

    /**
     * Configurar el servicio de GPS
     */
    private void setGPS() {
        gpsMan = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either fine or coarse permission is enough to register updates. Otherwise both are
        // requested, and onRequestPermissionsResult calls this method again if the first result is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registers gpsLis on the GPS provider with a minimum interval of 1000 ms and a
            // minimum distance of 1 m between updates.
            gpsMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsLis);
        } else {
            // Permisos insuficientes
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
    }

    /**
     * Manejador de GPS. Obtiene la ultima ubicacion de latitud y longitud disponible.
     *
     * @return Mensaje de error en caso de que no sepueda obtener la ubicacion. En otro caso, "".
     */
    @NonNull
    private String loadLastLocation() {
        String message;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A disabled provider gets its own message telling the user to switch GPS on.
            if (gpsMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    // getLastKnownLocation returns null when no fix exists; the resulting
                    // exception lands in the catch, which clears both coordinates.
                    Location location = gpsMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    message = "";
                } catch (Exception e) {
                    latitude = "";
                    longitude = "";
                    message = "No se ha podido cargar la ubicacion de su GPS, intentelo luego.";
                }
            } else {
                // Interfaz: Debe encender el GPS
                latitude = "";
                longitude = "";
                message = "Debe encender su GPS.";
            }
        } else {
            // Interfaz: Permisos insuficientes
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            // Coordinates are not cleared on this branch, so values from an earlier fix stay
            // available to the caller.
            message = "Error en los permisos.";
        }
        return message;
    }

    /*******************************************************************************************************************
     * Json de informacion suministrada
     ******************************************************************************************************************/

    /**
     * Metodo encargado de procesar la informacion de la interfaz grafica y encapsularla en
     * un JSONObject
     * @return El objeto Json para insertar.
     * @throws JSONException
     */
    private JSONObject getJsonData() throws JSONException {
        // Each text field is added only when non-empty, so blank fields are absent from the record
        // rather than sent as empty strings.
        JSONObject jsonObject = new JSONObject();

        // Nombre
        String value = name.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("nombre", value);
        }

        // Nro Inv
        value = num.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("nro_inv", value);
        }

        // Modelo
        value = model.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("modelo", value);
        }

        // Marca
        value = marca.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("marca", value);
        }

        // Area
        value = area.getText().toString();
        if (!value.isEmpty()) {
            // Area, the lengths, speed, diameter and power are parsed as float, and
            // fecha_inicio_explot and nro_torres as int; nro_inv, valor_inicial and depreciacion
            // stay strings. For example, "12.5" becomes 12.5, while "abc" throws
            // NumberFormatException to the caller.
            jsonObject.put("area_cultivable", Float.parseFloat(value));
        }

        // Fecha Inicio
        value = ini.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("fecha_inicio_explot", Integer.parseInt(value));
        }

        // Valor inicial
        value = valor.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("valor_inicial", value);
        }

        // Depreciacion
        value = depre.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("depreciacion", value);
        }

        // Num Torres
        value = torres.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("nro_torres", Integer.parseInt(value));
        }

        // Longitud Consola
        value = lconsola.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("longitud_consola", Float.parseFloat(value));
        }

        // Longitud total
        value = ltotal.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("longitud_total", Float.parseFloat(value));
        }

        // Velocidad Maxima
        value = vmax.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("velocidad_maxima", Float.parseFloat(value));
        }

        // Diametro conductora
        value = dconduct.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("diametro_conductora", Float.parseFloat(value));
        }

        // Longitud conductora
        value = lconduct.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("longitud_conductora", Float.parseFloat(value));
        }

        // Potencia nominal
        value = pnom.getText().toString();
        if (!value.isEmpty()) {
            jsonObject.put("potencia_nominal", Float.parseFloat(value));
        }

        // Switch states are sent as booleans, false when unchecked, so the server always receives
        // all four flags.
        // Funciona
        jsonObject.put("activa", activa.isChecked());

        // Grano
        jsonObject.put("programa_granos", grano.isChecked());

        // Fertirriego
        jsonObject.put("fertirriego", ferti.isChecked());

        // Anclaje
        jsonObject.put("anclajes", anclaje.isChecked());

        return jsonObject;
    }

    /*******************************************************************************************************************
     * Respuesta sobre los permisos
     ******************************************************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Only the first result is checked, which is coarse location as listed in the request.
            // Updates are requested now that they are allowed; the message of loadLastLocation is
            // discarded, and the call just fills the coordinates if a fix exists.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // setGPS registers the listener now that permission exists. loadLastLocation is
                // called only to fill the coordinates from any fix, and its message is discarded.
                setGPS();
                loadLastLocation();
            } else {
                // Interfaz: Usuario ha denegado los permisos
                IoC.getMessageService(this).showWarning("Lo sentimos, se han denegado los permisos para obtener la ubicacion.");
            }
        }
    }
}
