/*
 * Properties loaded once from a file path and kept tied to that path, so that Actualizar can
 * answer a query or change one key and then write every property back to the same file.
 */
package iop;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

public final class C_Config extends Properties {

    private final String ARCHIVO;

    public C_Config(final String _archivo) throws IOException{
        ARCHIVO = _archivo;
        try(final FileInputStream y_entt = new FileInputStream(ARCHIVO)){
            load(y_entt);
        }
    }
    //---------------------------------------------------------------------------------------------------------
    public synchronized JSONObject Actualizar(final String _param, final String _val){
        final JSONObject y_res = new JSONObject();
        // "query" returns every property, with ok false only when the file held none.
        if(_param.equals("query")){
            stringPropertyNames().forEach(K -> y_res.put(K, getProperty(K)));
            return y_res.put("ok", !y_res.isEmpty());
        }
        // Only keys already present can be set. The value changes in memory before the save, so a
        // failed save leaves it changed but still reports ok false.
        if(!containsKey(_param))
            return y_res.put("ok", false);
        setProperty(_param, _val);
        try(final FileOutputStream y_salt = new FileOutputStream(ARCHIVO)){
            store(y_salt, null);
        }catch(IOException y_e){
            return y_res.put("ok", false);
        }
        return y_res.put("ok", true).put(_param, _val);
    }
}
