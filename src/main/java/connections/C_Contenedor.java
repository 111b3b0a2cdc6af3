/*
 * Keeps a thread-safe map from a numeric id to the output stream of that id's open socket. A
 * connection handler registers the stream with Agregar when a device connects and removes it with
 * Quitar when the connection ends. Other threads look up a stream with EnviarOTA in between and
 * write text to it.
 */
package connections;

import iop.C_Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class C_Contenedor {

    private final Logger LOG = C_Logger.getLogger(C_Contenedor.class);

    private final Map<Long, OutputStream> MOVILES = new ConcurrentHashMap<>();

    //---------------------------------------------------------------------------------------------------------
    public void Agregar(final long _vid, final OutputStream _salt){
        // A second connection with the same id replaces the earlier stream in the map.
        MOVILES.put(_vid, _salt);
        LOG.info("Movil conectado: "+_vid);
    }
    //---------------------------------------------------------------------------------------------------------
    public void Quitar(final long _vid, final OutputStream _salt){
        // The two-argument remove drops the entry only while it still maps to this exact stream,
        // so a newer stream added for the same id stays in place.
        MOVILES.remove(_vid, _salt);//solo si no se reconecto
        LOG.info("Movil desconectado: "+_vid);
    }
    //---------------------------------------------------------------------------------------------------------
    public boolean EnviarOTA(final long _vid, final String _ota, final String _tag){
        final OutputStream y_salt = MOVILES.get(_vid);
        if(y_salt == null)
            return false;
        try{
            // The text is encoded with the platform default charset. A failed write or flush
            // returns false, and an unknown id returns false without logging anything.
            y_salt.write(_ota.getBytes());
            y_salt.flush();
        }catch(IOException y_e){
            LOG.error("OTA no enviado a "+_vid+": "+y_e.getMessage());
            return false;
        }
        LOG.info("OTA ["+_tag+"] enviado a "+_vid+": "+_ota);
        return true;
    }
}
