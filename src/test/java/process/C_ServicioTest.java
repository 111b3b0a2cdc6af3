/*
 * End-to-end tests that start Iop.main on a free port in a background thread, using a copy of
 * config.properties and a live Redis on localhost:6379. The tests talk to the server over sockets,
 * both as service clients and as a device. Each test starts and ends with the test ids removed
 * from the Redis set vid, and ends by setting S_OFF to -1 and waiting for the main thread.
 */
package process;

import static org.junit.jupiter.api.Assertions.*;

import iop.C_Config;
import iop.Iop;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class C_ServicioTest {

    private static final long VID = 862462030000001L;
    /**
     * The expected version reply is built from Iop.S_Version, so it follows that constant.
     */
    private static final String VERSION = "$>{\"ver\":\""+Iop.S_Version+"\"}";

    @TempDir Path DIR;
    private Path CONFIG;
    private int PUERTO;
    private Thread PRINCIPAL;
    private final Jedis RED = new Jedis("localhost", 6379);

    /** Cliente de servicio: "$servicio" rota cada byte con el token, los otros modos envian texto plano. */
    private final class C_Cliente {
        final Socket SOC;
        final BufferedReader ENTT;
        final OutputStream SALT;
        final int NUM, ROT;

        C_Cliente(final String _modo) throws Exception{
            SOC = Conectar();
            SOC.setSoTimeout(5000);
            ENTT = new BufferedReader(new InputStreamReader(SOC.getInputStream()));
            SALT = SOC.getOutputStream();
            SALT.write(("$"+_modo+"\n").getBytes());
            // The digits of the server's first line become NUM, the token. Only servicio mode
            // rotates bytes by it; the other modes keep ROT at 0.
            NUM = Integer.parseInt(ENTT.readLine().replaceAll("\\D", ""));
            ROT = _modo.equals("servicio") ? NUM : 0;
        }
        /* Envia una linea y responde la primera linea "$>..." o "$<bye" */
        String Enviar(final String _linea) throws Exception{
            SALT.write(Rotar(_linea+"\n"));
            String y_l = ENTT.readLine();
            // Lines starting with $< other than $<bye are skipped. A null result means the server
            // closed the stream first.
            while(y_l != null && y_l.startsWith("$<") && !y_l.equals("$<bye"))
                y_l = ENTT.readLine();
            return y_l;
        }
        /* Envia la linea en dos paquetes, el primero sin fin de linea */
        String Partido(final String _inicio, final String _resto) throws Exception{
            SALT.write(Rotar(_inicio));
            SALT.flush();
            // The pause makes the two halves likely to arrive as separate reads, which tests that
            // the server joins a line split across packets.
            Thread.sleep(300);
            return Enviar(_resto);
        }
        byte[] Rotar(final String _texto){
            final byte[] y_b = _texto.getBytes();
            for(int y_i=0; y_i<y_b.length; y_i++)
                y_b[y_i] = (byte) (((y_b[y_i] & 0xff) << ROT) | ((y_b[y_i] & 0xff) >>> (8-ROT)));
            return y_b;
        }
        /* Cierra la escritura y lee hasta que el servidor cierra */
        String Resto() throws Exception{
            // Shutting down output signals end of input to the server, so the lines collected are
            // whatever the server sends before it closes.
            SOC.shutdownOutput();
            final StringBuilder y_r = new StringBuilder();
            for(String y_l = ENTT.readLine(); y_l != null; y_l = ENTT.readLine())
                y_r.append(y_l).append("\n");
            return y_r.toString();
        }
    }

    private Socket Conectar() throws Exception{
        // Retries while the server thread is still starting. Attempts are 100 ms apart, and the
        // refusal at index 51, the 52nd, is rethrown, which makes about five seconds in all.
        for(int y_i=0; ; y_i++){
            try{
                return new Socket("localhost", PUERTO);
            }catch(ConnectException y_e){
                if(y_i > 50) throw y_e;
                Thread.sleep(100);
            }
        }
    }

    private static int Libre() throws Exception{
        // Port 0 lets the system choose a free port, which is read and then released for the
        // server to bind.
        try(final ServerSocket y_s = new ServerSocket(0)){
            return y_s.getLocalPort();
        }
    }

    /* Movil: 7 bytes de cabecera y el VID en BCD, como la trama SAL */
    private Socket Movil() throws Exception{
        final Socket y_m = Conectar();
        y_m.setSoTimeout(5000);
        // Writes a fixed header hex string followed by the digits of VID, parsed together as hex
        // bytes. It then waits so the server has registered the stream before any OTA is sent.
        y_m.getOutputStream().write(java.util.HexFormat.of().parseHex("272781001000010"+VID));
        Thread.sleep(300);
        return y_m;
    }

    @BeforeEach
    void Iniciar() throws Exception{
        PUERTO = Libre();
        CONFIG = DIR.resolve("config.properties");
        // Only the puerto line is replaced, in multiline mode, so the Redis settings come from the
        // project's config.properties.
        Files.writeString(CONFIG, Files.readString(Path.of("config.properties")).replaceAll("(?m)^puerto=.*", "puerto="+PUERTO));
        RED.srem("vid", ""+VID, ""+(VID+1), ""+(VID+2));
        PRINCIPAL = new Thread(() -> {
            try{ Iop.main(new String[]{CONFIG.toString()}); }catch(Exception y_e){ throw new RuntimeException(y_e); }
        });
        PRINCIPAL.start();
    }

    @AfterEach
    void Detener() throws Exception{
        // The value -1 ends the accept loop without a restart, because Iop loops again only on 1.
        // The join waits at most 5 s.
        T_Gestor.S_OFF = -1;
        PRINCIPAL.join(5000);
        RED.srem("vid", ""+VID, ""+(VID+1), ""+(VID+2));
        RED.close();
    }

    @Test
    void Version() throws Exception{
        final C_Cliente y_c = new C_Cliente("servicio");
        assertTrue(y_c.NUM >= 1 && y_c.NUM <= 4);
        assertEquals(VERSION, y_c.Enviar("{accion:\"version\"}"));
        assertEquals(VERSION, y_c.Partido("{accion:\"ver", "sion\"}"));
    }

    @Test
    void ConfigYReboot() throws Exception{
        final C_Cliente y_c = new C_Cliente("servicio");
        // The reply is compared exactly, so the copied file must hold just these three keys.
        assertEquals("$>{\"acc\":\"query\",\"puerto\":\""+PUERTO+"\",\"redis.host\":\"localhost\",\"redis.puerto\":\"6379\"}",
                y_c.Enviar("{accion:\"config\"}"));
        // Setting a key that is absent from the file must fail and leave the file untouched, since
        // C_Config saves only existing keys.
        assertTrue(y_c.Enviar("{accion:\"config\",mov:\"update\",param:\"falta\",val:1}").contains("\"err\""));
        assertFalse(Files.readString(CONFIG).contains("falta"));

        final int y_nuevo = Libre();
        assertEquals("$>{\"acc\":\"conf\",\"puerto\":\""+y_nuevo+"\"}",
                y_c.Enviar("{accion:\"config\",mov:\"update\",param:\"puerto\",val:"+y_nuevo+"}"));
        assertTrue(Files.readString(CONFIG).contains("puerto="+y_nuevo));

        final C_Config y_anterior = Iop.CONF;
        // After reboot the main loop rereads the updated file. The next client must therefore
        // connect on the new port, find a new C_Config instance and see the main thread still
        // running.
        assertEquals("$<bye", y_c.Enviar("{accion:\"reboot\"}"));
        PUERTO = y_nuevo;//el reboot relee la configuracion
        assertEquals(VERSION, new C_Cliente("servicio").Enviar("{accion:\"version\"}"));
        assertNotSame(y_anterior, Iop.CONF);
        assertTrue(PRINCIPAL.isAlive());
    }

    @Test
    void Shutdown() throws Exception{
        assertEquals("$<bye", new C_Cliente("servicio").Enviar("{accion:\"shutdown\"}"));
        PRINCIPAL.join(5000);
        assertFalse(PRINCIPAL.isAlive());
    }

    @Test
    void ErroresDeSesion() throws Exception{
        final C_Cliente y_c = new C_Cliente("servicio");
        assertTrue(y_c.Enviar("{vid:1}").startsWith("$>{\"err\":\"Corrija falta de <accion>"));
        assertTrue(y_c.Enviar("{accion:\"nada\"}").startsWith("$>{\"err\":\"<accion>"));
        assertTrue(y_c.Enviar("{roto").startsWith("$>{\"err\":\"Comando Sintaxis JSON"));
        // The errors leave the session open, and closing output then yields only $<bye.
        assertEquals("$<bye\n", y_c.Resto());
    }

    @Test
    void AltaListaBaja() throws Exception{
        final C_Cliente y_c = new C_Cliente("servicio");
        // The id is sent as a number here and as a string next, and both must reach the same set
        // member.
        assertEquals("$>{\"acc\":\"alta\",\"msg\":\""+VID+" dado de alta\"}", y_c.Enviar("{accion:\"alta\",vid:"+VID+"}"));
        assertTrue(y_c.Enviar("{accion:\"alta\",vid:\""+VID+"\"}").contains("ya existe"));
        assertTrue(RED.sismember("vid", ""+VID));
        assertTrue(y_c.Enviar("{accion:\"lista\"}").contains("\""+VID+"\""));
        assertEquals("$>{\"acc\":\"baja\",\"msg\":\""+VID+" dado de baja\"}", y_c.Enviar("{accion:\"baja\",vid:\""+VID+"\"}"));
        assertTrue(y_c.Enviar("{accion:\"baja\",vid:"+VID+"}").contains("no existe"));
        assertFalse(RED.sismember("vid", ""+VID));
        assertFalse(y_c.Enviar("{accion:\"lista\"}").contains("\""+VID+"\""));
    }

    @Test
    void ModosAltaBaja() throws Exception{
        final C_Cliente y_alta = new C_Cliente("alta");
        // Alta mode takes the token as code and accepts one vid plus a vids array that mixes
        // numbers and strings. All three ids must be added.
        y_alta.Partido("{code:"+y_alta.NUM+",vid:"+VID, ",vids:["+(VID+1)+",\""+(VID+2)+"\"]}");
        assertTrue(y_alta.Resto().endsWith("$bye\n"));
        assertEquals(3, RED.smismember("vid", ""+VID, ""+(VID+1), ""+(VID+2)).stream().filter(B -> B).count());

        final C_Cliente y_mal = new C_Cliente("baja");
        // A wrong code ends the session with $bye and changes nothing.
        assertEquals("$bye", y_mal.Enviar("{code:"+(y_mal.NUM+1)+",vid:"+VID+"}"));
        assertTrue(RED.sismember("vid", ""+VID));

        final C_Cliente y_baja = new C_Cliente("baja");
        y_baja.Enviar("{code:"+y_baja.NUM+",vids:["+VID+","+(VID+1)+","+(VID+2)+"]}");
        assertTrue(y_baja.Resto().endsWith("$bye\n"));
        assertEquals(0, RED.smismember("vid", ""+VID, ""+(VID+1), ""+(VID+2)).stream().filter(B -> B).count());
    }

    @Test
    void OtaAlMovil() throws Exception{
        final Socket y_m = Movil();
        final C_Cliente y_c = new C_Cliente("servicio");
        // An id with no connected device must fail.
        assertTrue(y_c.Enviar("{accion:\"ota\",vid:"+(VID+1)+",ota:\"RESET\"}").contains("OTA No pudo ser enviado"));
        assertEquals("$>{\"acc\":\"ota\",\"msg\":\"RESET Enviado\"}", y_c.Enviar("{accion:\"ota\",vid:"+VID+",ota:\"RESET\",tag:\"t1\"}"));
        assertEquals("RESET", new String(y_m.getInputStream().readNBytes(5)));

        y_m.close();
        // Once the device closes, the server's read loop ends and Quitar removes the stream. The
        // pause gives that time before the next send, which must fail.
        Thread.sleep(300);
        assertTrue(y_c.Enviar("{accion:\"ota\",vid:"+VID+",ota:\"RESET\"}").contains("OTA No pudo ser enviado"));
    }

    @Test
    void ModoOutput() throws Exception{
        final Socket y_m = Movil();
        final C_Cliente y_c = new C_Cliente("output");
        // [X] becomes the output number and [Y] becomes 1 or 0 from activar. Each three-character
        // marker turns into one character, so the length minus 4 is the expected frame length.
        final String y_trama = "272781001000010"+VID+"01444F55542C[X]2C[Y]31";
        assertTrue(y_c.Enviar("{code:"+y_c.NUM+",vid:"+VID+",output:1,activar:true}").startsWith("$>{\"acc\":\"ota\""));
        assertEquals(y_trama.replace("[X]", "1").replace("[Y]", "1"), new String(y_m.getInputStream().readNBytes(y_trama.length() - 4)));
        y_c.Partido("{code:"+y_c.NUM+",vid:"+VID, ",output:2,activar:false}");
        assertEquals(y_trama.replace("[X]", "2").replace("[Y]", "0"), new String(y_m.getInputStream().readNBytes(y_trama.length() - 4)));
        assertTrue(y_c.Enviar("{code:"+y_c.NUM+",vid:"+VID+",output:1}").startsWith("$>{\"err\":\"Corrija <ota>"));
        assertEquals("$bye\n", y_c.Resto());//el servidor cierra la conexion
        y_m.close();
    }
}
