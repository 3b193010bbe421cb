package com.code43w.common.IoC;

import android.content.Context;
import android.widget.Toast;

/**
 * Proveedor de servicios comunes.
 */
public class IoC {

    /**
     * @param context Contexto donde se muestran los mensajes.
     * @return Servicio de mensajes al usuario.
     */
    public static MessageService getMessageService(Context context) {
        // Returns a new service on each call, bound to the given context.
        return new MessageService(context);
    }

    /**
     * Servicio de mensajes al usuario.
     */
    public static class MessageService {

        private final Context context;

        MessageService(Context context) {
            this.context = context;
        }

        /**
         * Muestra un aviso al usuario.
         */
        public void showWarning(String message) {
            // Tests read this text back with ShadowToast.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
