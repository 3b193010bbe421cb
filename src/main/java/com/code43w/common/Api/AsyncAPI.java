package com.code43w.common.Api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peticion al servidor en segundo plano, con un dialogo de progreso mientras dura. Cada uso
 * escribe la peticion en customRequest(), que lee sus argumentos de params.
 */
public abstract class AsyncAPI extends AsyncTask<JSONObject, Void, JSONObject> {

    protected WeakReference<Activity> weakActivity;
    protected ProgressDialog dialog = null;
    protected String accessToken;              // Token almacenado en "TOKEN"/"token", "" si no hay
    protected JSONObject[] params;             // Argumentos de execute()

    public AsyncAPI(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
        // The token is read once, here, so a token stored after the task is built is not seen by
        // it.
        accessToken = activity.getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("token", "");
    }

    /**
     * Peticion al servidor.
     *
     * @return La respuesta, o null si el servidor la rechaza.
     */
    public abstract JSONObject customRequest() throws JSONException, IOException;

    @Override
    protected void onPreExecute() {
        // Only a weak reference is held, so the activity may be gone; then no dialog is shown and
        // dialog stays null.
        Activity activity = weakActivity.get();
        if (activity != null && !activity.isFinishing()) {
            dialog = ProgressDialog.show(activity, "", "Conectando con el servidor...", true);
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        // Kept in a field because customRequest() takes no arguments and reads them from here on
        // the background thread.
        this.params = params;
        try {
            return customRequest();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Activity activity = weakActivity.get();
        // dialog is null when onPreExecute found no live activity.
        if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
