package inform.general;

import java.util.HashMap;

/**
 * Maps property keys to the property names used in the code.
 */
public class PropertiesMapping {
    // we want to keep this class from beeing instanced
    private PropertiesMapping() {
    }

    private static HashMap<String, String> hMap;

    static {
        // Filled once when the class loads.
        hMap = new HashMap<>();
        hMap.put("Schema", "IDADMRM");
        hMap.put("InfohistSchema", "IDADMDB");
        hMap.put("SysibmSchema", "SYSIBM_SCHEMA");
        hMap.put("AnalyzeDay", "ANALYZE_DAY");
        hMap.put("DbSchemaVersion", "DB_SCHEMA_VERSION");
    }

    /**
     * Maps the given key to the mapped value. If not mapped or an unknown key,
     * the key will be given back without a null return.
     *
     * @param key the key you want to have a mapping from.
     * @return the mapped key or the original key if no mapping exists
     */
    public static String map(String key) {
        // Unknown keys pass through unchanged. A null key returns null.
        if (hMap.containsKey(key))
            return hMap.get(key);
        return key;
    }
}
