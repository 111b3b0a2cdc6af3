/*
 * Contract for changing and listing ids, closable with try-with-resources.
 */
package database;

import org.json.JSONArray;

public interface I_RedisAB extends AutoCloseable {
    String setVIdAB(String _vid);
    JSONArray ListVIds();
}
