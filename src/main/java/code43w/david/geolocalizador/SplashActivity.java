package code43w.david.geolocalizador;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de bienvenida: se muestra brevemente y se cierra, dejando ver la MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    private final int SPLASH_DELAY = 2000;   // Tiempo en pantalla (ms)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The splash test idles the looper for three seconds and expects the splash finished by
        // then, so this delay must stay below 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DELAY);
    }
}
