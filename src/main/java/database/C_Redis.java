/*
 * Adds, removes and lists ids in one Redis set, whose key is given at construction. Each instance
 * has its own Jedis connection, built from the redis.host and redis.puerto settings of Iop.CONF,
 * so CONF must be loaded before construction.
 */
package database;

import iop.Iop;

import org.json.JSONArray;

import redis.clients.jedis.Jedis;

public final class C_Redis implements I_RedisAB {

    private final Jedis RED;
    private final String KEY;

    public C_Redis(final String _key){
        RED = new Jedis(Iop.CONF.getProperty("redis.host"), Integer.parseInt(Iop.CONF.getProperty("redis.puerto")));
        KEY = _key;
    }
    //---------------------------------------------------------------------------------------------------------
    @Override
    public String setVIdAB(final String _vid){
        // A leading ! means removal, so "!123" removes "123". srem and sadd return how many
        // members changed, and 0 selects the "no existe" or "ya existe" message.
        if(_vid.startsWith("!")){//Baja
            final String y_vid = _vid.substring(1);
            return RED.srem(KEY, y_vid) > 0 ? y_vid+" dado de baja" : y_vid+" no existe";
        }
        return RED.sadd(KEY, _vid) > 0 ? _vid+" dado de alta" : _vid+" ya existe";
    }
    //---------------------------------------------------------------------------------------------------------
    @Override
    public JSONArray ListVIds(){
        return new JSONArray(RED.smembers(KEY));
    }
    //---------------------------------------------------------------------------------------------------------
    @Override
    public void close(){
        RED.close();
    }
}
