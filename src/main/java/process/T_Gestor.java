/*
 * Listens on a TCP port and gives each accepted socket its own daemon thread. A first byte of '$'
 * marks a service client, and the rest of that line selects a mode number passed to C_Servicio
 * together with the shared container. Any other first byte marks a device: its id is read from its
 * opening bytes, and its output stream stays registered in the container until the device
 * disconnects. The static S_OFF flag, polled by the accept loop, stops the server.
 */
package process;

import connections.C_Contenedor;

import iop.C_Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HexFormat;

import org.slf4j.Logger;

public final class T_Gestor extends Thread {

    public static volatile int S_OFF = 0;//0 activo, 1 reboot, -1 apagado

    /**
     * Static, so every T_Gestor created by the restart loop in Iop shares one container.
     */
    private static final C_Contenedor CONTE = new C_Contenedor();

    private final Logger LOG = C_Logger.getLogger(T_Gestor.class);

    private final ServerSocket SERV;

    public T_Gestor(final int _puerto) throws IOException{
        SERV = new ServerSocket(_puerto);
        SERV.setSoTimeout(1000);//revisar S_OFF cada segundo
    }
    //---------------------------------------------------------------------------------------------------------
    @Override
    public void run(){
        LOG.info("Gestor en el puerto "+SERV.getLocalPort());
        try(SERV){
            // Any value other than 0 ends the loop within about a second, because accept times out
            // after 1000 ms and that timeout is swallowed.
            while(S_OFF == 0){
                try{
                    final Socket y_soc = SERV.accept();
                    final Thread y_hilo = new Thread(() -> Atender(y_soc));
                    y_hilo.setDaemon(true);
                    y_hilo.start();
                }catch(SocketTimeoutException y_t){}
            }
        }catch(IOException y_e){
            LOG.error("Gestor detenido: "+y_e.getMessage());
        }
        LOG.info("Gestor terminado, S_OFF: "+S_OFF);
    }
    //---------------------------------------------------------------------------------------------------------
    private void Atender(final Socket _soc){
        try{
            final BufferedInputStream y_entt = new BufferedInputStream(_soc.getInputStream());
            final BufferedOutputStream y_salt = new BufferedOutputStream(_soc.getOutputStream());
            final int y_primero = y_entt.read();
            if(y_primero == '$'){//Servicio remoto, el resto de la linea es el modo; C_Servicio cierra el socket
                final StringBuilder y_modo = new StringBuilder();
                for(int y_b = y_entt.read(); y_b >= 0 && y_b != 10; y_b = y_entt.read())
                    y_modo.append((char) y_b);
                // The modes map to fixed negative numbers: alta is -1, baja is -2 and output is
                // -3. Any other line, such as servicio, gets a random number from 1 to 4.
                new C_Servicio(_soc, y_entt, y_salt, CONTE).Servicio(switch(y_modo.toString().trim()){
                    case "alta" -> -1;
                    case "baja" -> -2;
                    case "output" -> -3;
                    default -> (int) (Math.random()*4) + 1;//token de 1 a 4
                });
            }else{//Movil: 7 bytes de cabecera, luego el VID en 8 bytes BCD
                try(_soc){
                    final byte[] y_trama = y_entt.readNBytes(14);
                    // Bytes 6 to 13 become 16 hex digits, which are parsed as a decimal long. A
                    // nibble above 9 therefore throws NumberFormatException, which the catch below
                    // handles.
                    final long y_vid = Long.parseLong(HexFormat.of().formatHex(y_trama, 6, 14));
                    CONTE.Agregar(y_vid, y_salt);
                    try{
                        while(y_entt.read() >= 0);
                    }finally{
                        CONTE.Quitar(y_vid, y_salt);
                    }
                }
            }
        }catch(IOException | RuntimeException y_e){
            LOG.error("Conexion terminada: "+y_e.getMessage());
        }
    }
}
