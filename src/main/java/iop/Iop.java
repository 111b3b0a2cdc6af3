/*
 * Reads the configuration file (the first argument, or else config.properties) and runs a new
 * T_Gestor on its puerto, waiting for it to end. The loop starts again only while T_Gestor.S_OFF
 * is 1.
 */
package iop;

import process.T_Gestor;

public final class Iop {

    public static final String S_Version = "1.0";
    public static volatile C_Config CONF;

    //---------------------------------------------------------------------------------------------------------
    public static void main(final String[] _args) throws Exception{
        final String y_archivo = _args.length > 0 ? _args[0] : "config.properties";
        do{
            CONF = new C_Config(y_archivo);
            T_Gestor.S_OFF = 0;
            final T_Gestor y_gestor = new T_Gestor(Integer.parseInt(CONF.getProperty("puerto")));
            y_gestor.start();
            y_gestor.join();
        }while(T_Gestor.S_OFF == 1);
    }
}
