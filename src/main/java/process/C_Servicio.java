/*
 * Runs one remote-control session over an already accepted socket: Servicio picks a mode from its
 * code, reads client bytes into the shared ENTRADA buffer and hands each finished JSON command to
 * Accion, which writes the replies. Codes -1 and -2 run a registration or removal session and -3
 * an output session; each of these sends a random three-digit code that the client must echo. Any
 * other code opens a free command loop in which incoming bytes are decoded with that code. Modes
 * that build a command write it into ENTRADA before calling Accion, so ENTRADA and x_byte are
 * state shared by all methods. Each mode closes the streams and the socket when it ends, so an
 * instance serves one session.
 */
package process;

import connections.C_Contenedor;

import database.C_Redis;
import database.I_RedisAB;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class C_Servicio {
    
    private final Logger LOG = C_Logger.getLogger(C_Servicio.class);
    
    /**
     * Kept only as a Closeable: all reads and writes go through the two streams, and this is
     * closed last in CerrarSocket.
     */
    private final Closeable SOC;
    private final BufferedInputStream ENTT;
    private final BufferedOutputStream SALT;
    private final C_Contenedor CONTE;
    /**
     * Reused line buffer holding either the raw command or, in the code-guarded modes, a command
     * built from it; Accion parses it and WriteError echoes it, so it must hold the current
     * command whenever either runs.
     */
    private final StringBuilder ENTRADA = new StringBuilder();
    /**
     * Template for the output command built in Salidas; the bracketed placeholders are filled with
     * the padded vid, DOUT, the output number and 1 or 0.
     */
    private final String SAL = "27278100100001[ID]01[DOUT]2C[X]2C[Y]31";
    private final String DOUT = "444F5554";
    
    /**
     * Last byte read, shared by every reading loop; it is -1 at end of stream.
     */
    private int x_byte = 0;
    
    /**
     * Takes streams already opened on the socket; the instance reads and writes only through them
     * and closes all three when the session ends.
     */
    public C_Servicio(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, C_Contenedor _conte){
        SOC = _soc;
        ENTT = _entt;
        SALT = _salt;
        CONTE = _conte;
    }
    //---------------------------------------------------------------------------------------------------------
    public void Servicio(final int _code){
        LOG.info("Start Servicio Remoto");
        // Codes -1 to -3 select the guarded sessions; every other value, including 0 and positive
        // numbers, is used as the token for the decoding command loop.
        switch(_code){
            case -3:
                Salidas();
            break;
            case -2:
                AltaBaja(_code);
            break;
            case -1:
                AltaBaja(_code);
            break;
            default:
                Codigo(_code);
            break;
        }
    }
    //---------------------------------------------------------------------------------------------------------
    private void Codigo(final int _code){
        // Sends the token back, then reads one decoded line at a time and runs it through Accion
        // until Accion returns false; any exception ends the loop and is only logged before the
        // socket is closed.
        try{
            //Send mesage to client.
            WritePort("$>{token:"+_code+"}");

            final BiFunction<Integer, Integer, Integer> y_ascii = getASCII(); //lamda function para calcular las letras incluidas no vicibles

            main:
            while(true){
                // Cleared at the start of each line so a command never carries text from the
                // previous one.
                if(!ENTRADA.isEmpty())
                    ENTRADA.setLength(0);//Bufer de entrada
                while(true){
                    // At end of stream (-1) the inner loop stops and whatever was gathered still
                    // goes to Accion; an empty buffer fails to parse, Accion reports a syntax
                    // error and returns false, and the session ends.
                    x_byte = ENTT.read();
                    if(x_byte>=0){
                        // Decoding happens before the checks below, so the line break and the
                        // printable range are tested on the decoded byte; the client must send
                        // every byte, newline included, in encoded form.
                        x_byte = y_ascii.apply(x_byte, _code);//apply ( byte, token)

                        if(x_byte==10)
                            break;
                        // Decoded control characters and values above 126, such as a carriage
                        // return, are dropped rather than stored.
                        if(x_byte>=32 && x_byte<=126)//solo para caracteres Aski Visibles
                            ENTRADA.append((char)x_byte);
                      }else//Fin del flujo
                        break;
                    }
                // False comes from reboot or shutdown commands and from unparsable input; true
                // keeps the session open, even after an error has been reported.
                if(!Accion()){
                    WritePort("$<bye");
                    break main;
                }
            }
        }
        catch(Exception e){
            LOG.error("Servicio se desconecto involuntariamente: " + e.getMessage());
        }
        CerrarSocket();
        LOG.info("Servicio Desconectado");
    }
    //---------------------------------------------------------------------------------------------------------
    private BiFunction<Integer, Integer, Integer> getASCII(){
        // Returns a decoder that rotates byte B right by C bits: the low four bits move to the top
        // through the left shift by 8-C, and the rest slides down. Example with C=2 and B=41
        // (00101001): 1001 shifted left 6 and masked gives 01000000 (64), B>>>2 gives 00001010
        // (10), and the result is 74 (01001010). Only four low bits are carried over, so this is a
        // full rotation only for C from 0 to 4. With C=0 the left part is masked to 0 and B comes
        // back unchanged.
        return (B, C) -> {
            int y_ab = B & 0x0f;//4Bits, mask[0b00001111], solo 4Bits menos significativo
            y_ab <<= (8-C);//shift hacia la izquierda
            // Drops the bits pushed past bit 7 so the result stays within one byte.
            y_ab &= 0x0ff;//mask[0b11111111], solo 1Byte
            B >>>= C;//shift hacia la derecha
            return (y_ab | B);//junta el menos y mas significativos
        };
    }
    //---------------------------------------------------------------------------------------------------------
    private void AltaBaja(final int _ab){
        // Shared flow for registration (-1) and removal (-2): sends a challenge code, then reads
        // brace-delimited JSON messages that must carry that code, and turns their vid and vids
        // entries into alta or baja commands for Accion.
        try{
            // Math.random()*900 lies in [0, 900), so the cast gives 0 to 899 and the code is
            // always three digits, 100 to 999.
            final int y_code = (int) (Math.random()*900) + 100;

            final Function<JSONObject, Long> y_vid = getVid();

            if(_ab == -1)
                WritePort("$alta code: "+y_code+"\r");
            else
                WritePort("$baja code: "+y_code+"\r");

            main_json:
            while(true){
                x_byte = ENTT.read();

                // Line feeds between messages are skipped; any other byte outside a message,
                // including a carriage return or end of stream (-1), reaches the final else and
                // ends the session with $bye.
                if(x_byte==10)//\n
                    continue;

                // The opening brace was consumed by the read above, so it is put back by hand
                // before the rest is collected.
                if(x_byte == 123){// "{" JSON
                if(!ENTRADA.isEmpty())
                    ENTRADA.setLength(0);
                    ENTRADA.append("{");

                while(true){
                    x_byte = ENTT.read();

                    if(x_byte>=0){
                        if(x_byte>=32 && x_byte<=126)//solo para caracteres Aski Visibles
                            ENTRADA.append((char)x_byte);
                        // The closing brace is appended before this check, so the buffer holds a
                        // complete object; input stops at the first closing brace, so a nested
                        // object is cut short and answered with $JSON Error.
                        if(x_byte==125)//fin bloque JSON
                            break;
                    }else
                        break;
                    }//InBlock

                try{
                    final JSONObject y_ab = new JSONObject(ENTRADA.toString());

                    // A missing or different code ends the session with $bye; a code value that
                    // cannot be read as an int throws and is answered with $JSON Error instead.
                    if(!y_ab.has("code") || y_ab.getInt("code")!=y_code)
                        break main_json;

                    /* Busqueda VID simple */
                    Long y_imei = y_vid.apply(y_ab);
                    // getVid yields 0 for absent or unreadable vids, so only positive ids produce
                    // a command; a message may hold both vid and vids, and both are processed.
                    if(y_imei > 0L){
                        if(!ENTRADA.isEmpty())
                            ENTRADA.setLength(0);

                        // ENTRADA is overwritten with a built command because Accion reads its
                        // input only from that buffer.
                        if(_ab == -1)
                            ENTRADA.append("{accion:\"alta\",vid:").append(y_imei).append("}");
                        else
                            ENTRADA.append("{accion:\"baja\",vid:").append(y_imei).append("}");
                        if(!Accion())
                            break main_json;
                    }

                    /* Busqueda VIDs agrupadas */
                    if(y_ab.has("vids")){
                    final JSONArray y_avi = y_ab.getJSONArray("vids");

                        // Each element is wrapped in a one-key object so that getVid's
                        // string-or-number rules apply to it. Example: vids ["15", 0, "x"] yields
                        // one command, for vid 15, because 0 and the unparsable "x" give 0 and are
                        // skipped.
                        for(int y_i=0; y_i<y_avi.length(); y_i++){
                            /* Buscar por VID un elemento del arrayJSON*/
                            y_imei = y_vid.apply(new JSONObject().put("vid", y_avi.get(y_i)));
                            if(y_imei <= 0L)
                                continue;

                            if(!ENTRADA.isEmpty())
                                ENTRADA.setLength(0);

                            if(_ab == -1)
                                ENTRADA.append("{accion:\"alta\",vid:").append(y_imei).append("}");
                            else
                                ENTRADA.append("{accion:\"baja\",vid:").append(y_imei).append("}");

                            // A false from Accion stops only this array loop; the outer loop still
                            // waits for the next message.
                            if(!Accion())
                                break;
                            }//for
                        }
                    }catch(Exception y_p){ WritePort("$JSON Error"); break main_json;}
                }
                   else break main_json;

            }//MainMessage

            // Reached whenever the message loop exits; a read or write failure skips it and is
            // only logged, and the socket is closed either way.
            WritePort("$bye");
        }catch(IOException y_e){
            LOG.error("Servicio Alta/baja Desconectado: " + y_e.getMessage());
        }
        CerrarSocket();
        LOG.info("Servicio Desconectado");
    }
    //---------------------------------------------------------------------------------------------------------
    private Function<JSONObject, Long> getVid(){
        //lamda function para procesar VIDs
        return J -> {
            // Accepts the vid as a JSON number or a numeric string. A missing key, a non-numeric
            // string or a value getLong cannot convert all give 0. Negative numbers pass through
            // unchanged, so callers test for > 0.
            try{
                if(!J.has("vid"))
                    return 0L;
                if((J.get("vid") instanceof String))
                    return Long.valueOf(J.getString("vid"));
                else
                    return J.getLong("vid");
            }catch(NumberFormatException | JSONException e){}
            return 0L;
            };
    }
    //---------------------------------------------------------------------------------------------------------
    private void Salidas(){
        // Uses the same challenge and message framing as AltaBaja, but each accepted message
        // becomes one ota command for one vid, and the command string is built from SAL when
        // output and activar are given.
        try{
            final int y_code = (int) (Math.random()*900) + 100;

            final Function<JSONObject, Long> y_vid = getVid();

            WritePort("$output code: "+y_code+"\r");

             main_json:
            while(true){

                // As in AltaBaja, only line feeds are skipped between messages; any other byte
                // outside braces ends the session.
                x_byte = ENTT.read();

                if(x_byte == 10)//\n, LF
                    continue;
                 //JSON START
                if(x_byte == 123){// "{" 7B
                if(!ENTRADA.isEmpty())
                    ENTRADA.setLength(0);

                    ENTRADA.append("{");

                while(true){
                    x_byte = ENTT.read();
                    if(x_byte>=0){
                        if(x_byte>=32 && x_byte<=126)//solo para caracteres Aski Visibles
                            ENTRADA.append((char)x_byte);
                        if(x_byte==125)//"}" fin bloque JSON
                            break;
                    }else//Fin del flujo
                        break;
                    }//InBlock

                try{
                    final JSONObject y_ota = new JSONObject(ENTRADA.toString());

                    if(!y_ota.has("code") || y_ota.getInt("code")!=y_code)
                        break main_json;

                    /* Busqueda VID simple */
                    final Long y_imei = y_vid.apply(y_ota);
                    // A message without a positive vid gets no reply, and the loop waits for the
                    // next message.
                    if(y_imei > 0L){
                        if(!ENTRADA.isEmpty())
                            ENTRADA.setLength(0);

                        // The object is left open so the optional ota field can be appended before
                        // the closing brace.
                        ENTRADA.append("{accion:\"ota\",vid:").append(y_imei);

                        if(y_ota.has("output")){
                        // Pads the id to 16 digits by prefixing 18 zeros and keeping the last 16
                        // characters. Example: vid 123456789012345 (15 digits) gives
                        // 0123456789012345; ids longer than 16 digits keep only their last 16.
                        String y_o = "000000000000000000".concat(String.valueOf(y_imei));
                            y_o = y_o.substring(y_o.length() - 16);
                            y_o = SAL.replace("[ID]",y_o);
                            y_o = y_o.replace("[DOUT]", DOUT);
                            // output is inserted as a plain decimal number with no padding, so 2
                            // becomes 2.
                            y_o = y_o.replace("[X]", String.valueOf(y_ota.getInt("output")));

                        // ota is added only when both output and activar are present; otherwise
                        // Accion gets a command without ota and answers with its Corrija <ota>
                        // error.
                        if(y_ota.has("activar")){
                            y_o = y_o.replace("[Y]", y_ota.getBoolean("activar")?"1":"0");
                            ENTRADA.append(",ota:\"").append(y_o).append("\"");
                        }
                    }
                    ENTRADA.append("}");

                    if(!Accion())
                        break main_json;
                }
               }catch(Exception y_p){ WritePort("$JSON Error"); break main_json;}
                }
                else break main_json;

            }//MainMessage

             WritePort("$bye");

        }catch(IOException y_e){
            LOG.error("Servicio OTA Desconectado: " + y_e.getMessage());
        }
        CerrarSocket();
    }
    //---------------------------------------------------------------------------------------------------------
    private boolean Accion()throws Exception{
        // Parses ENTRADA and runs one command, writing progress lines with $< and results with $>.
        // It returns false only for reboot, the shutdown words, or parse, number and write
        // failures, and a false return tells callers to end the session.
        try{
            final JSONObject y_acc = new JSONObject(ENTRADA.toString());
            boolean y_ok = true;

            // A well-formed object without accion is reported, but the session stays open.
            if(!y_acc.has("accion")){
                WriteError("Corrija falta de <accion>: ");
                LOG.info("Error de Falta de ACCION: "+ENTRADA);
                return y_ok;
            }
            // Matching is case-insensitive, so "ALTA" and "alta" run the same branch.
            switch (y_acc.getString("accion").toLowerCase()){

                case "alta":
                    final JSONObject y_alta = new JSONObject().put("acc", "alta");

                    WritePort("$<Proceso de Alta... Espere Respuesta!");
                    // Each branch opens its own store handle for vid in try-with-resources, so the
                    // handle is closed after the reply; any failure inside is answered with
                    // WriteError and the session continues.
                    if(y_acc.has("vid")){
                        /* Aseptar VID String o Long */
                        try(final I_RedisAB y_red = new C_Redis("vid")){
                            // Only String and Long values fill msg; for any other vid type the
                            // reply still goes out, carrying just acc.
                            if((y_acc.get("vid") instanceof String))
                                y_alta.put("msg", y_red.setVIdAB(y_acc.getString("vid")));
                            else if((y_acc.get("vid") instanceof Long))
                                y_alta.put("msg", y_red.setVIdAB(String.valueOf(y_acc.getLong("vid"))));
                            WritePort("$>"+y_alta.toString());
                            LOG.info("Alta VId: "+ENTRADA);
                        } catch (final Exception y_em){
                            WriteError("Proceso de Alta <vid>:");
                            LOG.info("Error del proceso de Alta: "+ENTRADA);
                        }
                    }else WriteError("Alta, Corrija falta de <vid>:");
                break;

                case "baja":
                    final JSONObject y_baja = new JSONObject().put("acc", "baja");

                    WritePort("$<Proceso de Baja... Espere Respuesta!");
                    if(y_acc.has("vid")){
                        /* Aseptar VID String o Long */
                        try(final I_RedisAB y_red = new C_Redis("vid")){
                            // Removal uses the same setVIdAB call as alta, with the vid prefixed
                            // by "!".
                            if((y_acc.get("vid") instanceof String))
                                y_baja.put("msg", y_red.setVIdAB("!"+y_acc.getString("vid")));
                            else if((y_acc.get("vid") instanceof Long))
                                y_baja.put("msg", y_red.setVIdAB("!"+String.valueOf(y_acc.getLong("vid"))));
                            WritePort("$>"+y_baja.toString());
                            LOG.info("Baja VId: "+ENTRADA);
                        }catch(Exception y_em){
                            WriteError("Proceso de Baja <vid>:");
                            LOG.info("Error del proceso de Baja: "+ENTRADA);
                        }
                    }else WriteError("Baja, Corrija falta <vid>: ");
                break;

                case "version":
                    WritePort("$>{\"ver\":\""+Iop.S_Version+"\"}");
                break;

                case "lista":
                    WritePort("$<Proceso de Lista de moviles... Espere Respuesta!");
                    try(final I_RedisAB y_red = new C_Redis("vid")){
                        WritePort("$>"+y_red.ListVIds().toString());
                    }catch(Exception y_em){
                        WriteError("Proceso de Listado de Moviles");
                        LOG.info("Error del proceso de Lista de VIDs: "+ENTRADA);
                    }
                break;

                case "ota":
                    final JSONObject y_ota = new JSONObject().put("acc", "ota");

                    if(!y_acc.has("vid"))
                        WriteError("Corrija <vid> de OTA: ");
                    else if(!y_acc.has("ota"))
                        WriteError("Corrija <ota>: ");
                    else
                    {
                        boolean y_rota = false;
                        WritePort("$<Enviando OTA... Espere Respuesta!");
                        /* Aseptar VID String o Long */
                        long y_vid = 0L;
                        if((y_acc.get("vid") instanceof Long)){
                            y_vid = y_acc.getLong("vid");
                        }
                        else if((y_acc.get("vid") instanceof String)){
                            // A non-numeric string throws NumberFormatException here, which the
                            // outer catch turns into a syntax error that ends the session.
                            y_vid = Long.parseLong(y_acc.getString("vid"));
                        }
                        // A vid of any other type leaves y_vid at 0, so nothing is sent and the
                        // failure reply follows.
                        if(y_vid > 0){
                            // tag is optional and is passed as an empty string when absent; only
                            // the boolean result decides the reply.
                            y_rota = CONTE.EnviarOTA(y_vid, y_acc.getString("ota"), y_acc.has("tag")?y_acc.getString("tag"):"");
                        }
                        if(y_rota){
                            y_ota.put("msg", y_acc.getString("ota")+" Enviado");
                            WritePort("$>"+y_ota.toString());
                            LOG.info("OTA a sido Enviado: "+ENTRADA);
                        }
                        else{
                            WriteError("OTA No pudo ser enviado, Corrija o intente mas tarde");
                            LOG.info("OTA NO pudo ser Enviado: "+ENTRADA);
                        }
                    }
                break;

                case "config":

                    // mov defaults to query, so {accion:"config"} alone reads the configuration.
                    if(!y_acc.has("mov"))
                        y_acc.put("mov","query");

                    switch(y_acc.getString("mov")){
                        case "query":
                        {
                            WritePort("$<Query al Archivo [config.properties]... Espere Respuesta!");
                            // Actualizar is called with the parameter name query to read the
                            // settings; the ok flag is removed before the result is sent on.
                            final JSONObject y_con = Iop.CONF.Actualizar("query", "");
                            if(y_con.getBoolean("ok")){
                                y_con.remove("ok");
                                y_con.put("acc", "query");
                                WritePort("$>"+y_con.toString());
                            }else{
                                WriteError("No hay resultados de Configuracion");
                            }
                        }
                        break;

                        case "update":
                            // Every path of update returns, so control never falls through into
                            // default.
                            if(y_acc.has("param")){
                                if(y_acc.has("val")){
                                    WritePort("$<Modificacion del [config.properties]... Espere Respuesta!");
                                    // val may be any JSON type and is passed on as text, so 5
                                    // becomes "5".
                                    final JSONObject y_con = Iop.CONF.Actualizar(y_acc.getString("param"), y_acc.get("val").toString());//Modifica "val"
                                    if(y_con.getBoolean("ok")){
                                        y_con.remove("ok");
                                        y_con.put("acc", "conf");
                                        WritePort("$>"+y_con.toString());
                                        LOG.info("Se modifico [config.properties] "+ENTRADA);
                                        return y_ok;
                                    }else{
                                        WriteError("No fue posible modificae la Configuracion");
                                        LOG.info("No fue posible modificar [config.properties] "+ENTRADA);
                                        return y_ok;
                                    }
                                }
                                else{
                                    WriteError("[config.properties] <val:.> requerido: ");
                                    LOG.info("[config.properties] <val:.> no incluido"+ENTRADA);
                                    return y_ok;
                                }
                            }else{
                                WriteError("[config.properties] <param:.> requerido: ");
                                LOG.info("[config.properties] <param:.> no incluido"+ENTRADA);
                                return y_ok;
                            }
                        // Any other mov value gets the same error text as a missing val.
                        default:
                            WriteError("[config.properties] <val:.> requerido: ");
                            LOG.info("[config.properties] <val:.> no incluido"+ENTRADA);
                            return y_ok;
                    }
                break;

                case "reboot":
                    WritePort("$<Reboot now...");
                    LOG.info("REBOOT Aplicado...");
                    // Sets T_Gestor.S_OFF to 1 for reboot, while the shutdown words below set -1;
                    // returning false then ends this session.
                    T_Gestor.S_OFF = 1;
                    y_ok = false;
                break;

                case "exit": case "fin": case "salir": case "bye": case "off": case "apagar": case "shutdown":
                    WritePort("$<Apagando!");
                    LOG.info("APAGADO REMOTO...");
                    T_Gestor.S_OFF = -1;
                    y_ok = false;
                break;

                // Unknown actions are reported, but the session stays open.
                default:
                    WriteError("<accion> ");
                    LOG.info("Error en JSON del Servicio Remoto");
                break;

            }
            return y_ok;

        }catch(IOException | NumberFormatException | JSONException y_e){
            // WriteError may itself throw if the output is gone, and that exception then
            // propagates to the caller.
            WriteError("Comando Sintaxis JSON:  CORRIJA ");
            LOG.info("Error de sintaxis JSON en comando accion"+ENTRADA);
            return false;
        }
    }
    //---------------------------------------------------------------------------------------------------------
    private void WritePort(final String y_msg)throws IOException{
        // Each message ends with a line feed and is flushed at once, so the client receives it
        // before the next read blocks; getBytes uses the platform default charset.
        SALT.write(y_msg.concat("\n").getBytes());
        SALT.flush();
    }
    //---------------------------------------------------------------------------------------------------------
    private void WriteError(final String _err)throws IOException{
        // Embeds the current ENTRADA as a quoted JSON string under acc so the client sees the
        // failing command; _err is inserted unescaped, and every caller passes fixed text.
        WritePort("$>{\"err\":\""+_err+"\", \"acc\":"+JSONObject.quote(ENTRADA.toString())+"}");
    }
    //---------------------------------------------------------------------------------------------------------
    private void CerrarSocket(){
        /* Cierre de Flujo del Stream */
        try{//InputStream y OutputStream
            // Streams are closed before the socket, and the socket has its own try so its close is
            // still attempted if closing a stream fails.
            ENTT.close();
            SALT.close();
        }
        catch(IOException e)
        {LOG.error("Confusion en el cierre de Stream del SERVICIO...");}
        try{//Socket
            SOC.close();
        }
        catch(IOException e)
        {LOG.error("Confusion en el cierre de Socket del SERVICIO...");}
    }
}
