package code43w.david.geolocalizador;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs stubs/api_server.py on a free port with the user ana:secreta, and points IDEApi at it.
 */
class StubServer {

    final Process process;
    final BufferedReader printed;

    StubServer() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port), "ana:secreta")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        printed = new BufferedReader(new InputStreamReader(process.getInputStream()));
        printed.readLine(); // "listening on ...": the server is up
        System.setProperty("ideapi.url", "http://127.0.0.1:" + port);
    }

    /** The next object the server stored and printed, or null when it printed none. */
    JSONObject nextStored() throws IOException, JSONException {
        return printed.ready() ? new JSONObject(printed.readLine()) : null;
    }
}
