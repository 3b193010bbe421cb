package com.code43w.common.Api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente del servidor REST. La direccion base es la propiedad del sistema "ideapi.url", por
 * defecto http://geo.example.
 */
public class IDEApi {

    /**
     * Read when each instance is created, so a test can set the property before building an
     * IDEApi.
     */
    private final String base = System.getProperty("ideapi.url", "http://geo.example");
    private String token;
    private String endpoint;                   // Direccion de insercion, null si no hay endpoint

    /**
     * @param token    Token de acceso, o null.
     * @param endpoint Json {"app": ..., "end": ...}, o null.
     */
    public IDEApi(String token, String endpoint) throws JSONException {
        this.token = token;
        setEndpoint(endpoint);
    }

    public void setEndpoint(String endpoint) throws JSONException {
        if (endpoint == null) {
            this.endpoint = null;
        } else {
            JSONObject json = new JSONObject(endpoint);
            // Example: {"app":"common","end":"location"} gives base +
            // "/endpoints/common/location/". A missing key throws JSONException.
            this.endpoint = base + "/endpoints/" + json.getString("app") + "/" + json.getString("end") + "/";
        }
    }

    /**
     * @return El token de acceso para las credenciales, o null si el servidor las rechaza.
     */
    public String generateAccessToken(JSONObject credentials) throws IOException, JSONException {
        JSONObject result = post(base + "/api-token-auth/", credentials);
        return result == null ? null : result.getString("token");
    }

    /**
     * @return El objeto almacenado por el servidor (con su "url"), o null si lo rechaza.
     */
    public JSONObject insert(JSONObject data) throws IOException, JSONException {
        // Needs an endpoint set through the constructor or setEndpoint().
        return post(endpoint, data);
    }

    public void logJson(JSONObject json) {
        Log.i("IDEApi", json.toString());
    }

    private JSONObject post(String address, JSONObject data) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Without a token the request carries no Authorization header, as when asking for a
            // token.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            OutputStream out = connection.getOutputStream();
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status outside 200-299 counts as a rejection; e.g. 201 / 100 is 2 and passes,
            // 400 / 100 is 4 and returns null without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            // Lines are joined without separators; the JSON parser does not need the newlines.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                body.append(line);
            }
            in.close();
            return new JSONObject(body.toString());
        } finally {
            // Runs on every path, including the early null return and thrown exceptions.
            connection.disconnect();
        }
    }
}
