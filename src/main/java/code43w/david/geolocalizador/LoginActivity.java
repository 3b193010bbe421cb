/*
 * Collects a user name and password, checks that both are filled and that the conditions box is
 * ticked, then sends them as a JSON object through an AsyncAPI task that asks IDEApi for an access
 * token. When a token comes back, it is written under the key "token" in the private "TOKEN"
 * preferences file and the activity finishes. MainActivity reads that same file on start to decide
 * whether to open this screen.
 */
package code43w.david.geolocalizador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.code43w.common.Api.AsyncAPI;
import com.code43w.common.Api.IDEApi;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText user;
    EditText pass;
    CheckBox cond;
    Button send;

    /**
     * Lets the anonymous click listener hand this activity to the AsyncAPI constructor.
     */
    private LoginActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        cond = (CheckBox) findViewById(R.id.conditions);

        send = (Button) findViewById(R.id.login);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String usuario = user.getText().toString();
                // Checks run in the order user, password, conditions. Only the first failing field
                // gets an error, and no request is built until all three pass.
                if (usuario.isEmpty()) {
                    // Error: Usuario vacio
                    user.setError("Este campo es obligatorio.");
                } else {
                    final String password = pass.getText().toString();
                    if (password.isEmpty()) {
                        // Error: Contrasena vacia
                        pass.setError("Este campo es obligatorio.");
                    } else {
                        if (!cond.isChecked()) {
                            // Error: Debe aceptar al menos las condiciones de uso
                            cond.setError("Debe aceptar las condicoines de uso.");
                        } else {
                            // Carries the keys "user" and "pass"; customRequest reads it back as
                            // params[0].
                            JSONObject credentials = new JSONObject();
                            try {
                                credentials.put("user", usuario);
                                credentials.put("pass", password);

                                AsyncAPI api = new AsyncAPI(context) {
                                    @Override
                                    public JSONObject customRequest() throws JSONException, IOException {
                                        // IDEApi is built with both arguments null because no
                                        // token exists yet. The result gets a "token" key only
                                        // when generateAccessToken returns non-null, so an empty
                                        // object means no token was obtained.
                                        IDEApi api = new IDEApi(null, null);
                                        JSONObject result = new JSONObject();
                                        String token = api.generateAccessToken(params[0]);
                                        if (token != null) {
                                            result.put("token", token);
                                        }
                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(JSONObject result) {
                                        Activity activity = weakActivity.get();
                                        // The activity is used only if it still exists and is not
                                        // finishing; otherwise neither the token nor the dialog is
                                        // handled.
                                        if (activity != null && !activity.isFinishing()) {
                                            if (result != null && result.has("token")) {
                                                // Same file and key that MainActivity reads on start
                                                // and removes on logout.
                                                SharedPreferences token_file = activity.getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = token_file.edit();
                                                try {
                                                    editor.putString("token", result.getString("token"));
                                                    // finish runs only if the token string was read. The
                                                    // edit is applied after the try in either case.
                                                    activity.finish();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                editor.apply();
                                            }
                                            // The dialog is dismissed whether or not a token
                                            // arrived, so after a failed attempt the form is
                                            // usable again.
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                };
                                api.execute(credentials);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
   }

    /**
     * Back does nothing here; the only finish call in this class follows a saved token.
     */
    @Override
    public void onBackPressed() {
        // Deshabilitado: no se puede salir del login con el boton atras
    }
}
