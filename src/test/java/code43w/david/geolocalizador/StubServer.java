package code43w.david.geolocalizador;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Runs stubs/api_server.py on a free port with the user ana:secreta, and points IDEApi at it.
 */
class StubServer extends ExternalResource {

    Process process;
    BufferedReader printed;

    @Override
    protected void before() throws IOException {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port), "ana:secreta")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        printed = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the server prints its first line, so no test connects before it listens.
        printed.readLine(); // "listening on ...": the server is up
        // Must be set before any IDEApi is built, since the base address is read at construction.
        System.setProperty("ideapi.url", "http://127.0.0.1:" + port);
    }

    @Override
    protected void after() {
        process.destroy();
    }

    /** The next object the server stored and printed, or null when it printed none. */
    JSONObject nextStored() throws IOException, JSONException {
        // Never blocks: returns null if no line is waiting at this moment.
        return printed.ready() ? new JSONObject(printed.readLine()) : null;
    }
}
