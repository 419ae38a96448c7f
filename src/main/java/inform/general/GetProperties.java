package inform.general;

import inform.database.access.DB2Connector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class loads the .ini file and enables the access to it.<br>
 * <br>
 * Some constants for settings, which are queried from the admin_ds_browse table, are defined as constants at the
 * beginning of this class.
 */
public class GetProperties
{
  /**
   * Special Properties: IDADMRM (the installation prefix where the RM tables are located )
   */
  private static final String IDADMRM   = "IDADMRM";
  /**
   * Special Property: IDADMDB: the database component IDADMDB, which contains the INFOMAT tables.
   */
  private static final String IDADMDB   = "IDADMDB";
  /**
   * Special Property: IDCREATE
   */
  private static final String IDCREATE  = "IDCREATE";
  /**
   * Warning has already been displayed (of admin_ds_browse could'nt be used). Prevents displaying the warning multiple
   * times.
   */
  private static boolean      adminDsWarning;
  /**
   * The Properties
   */
  private static Properties   properties;
  /**
   * Contains the standard values for several properties.
   */
  private static HashMap<String, String> standardProperties = new HashMap<>();
  /**
   * Defaults used by get only when the file has no such key. Because exists() sees them too,
   * synchronizeWithClass writes them to matching fields even when the file leaves them out.
   */
  static
  {
    standardProperties.put("ARCHIVE_DSC_AGGR_AFTER_WEEKS", "4");
    standardProperties.put("LogEveryNRows", "2500");
    standardProperties.put("ALIVE_CHECK", "N");
    standardProperties.put("CALC_TREND", "N");
    standardProperties.put("SYSIBM_SCHEMA", "SYSIBM");
    standardProperties.put("ProcessHistoryTime", "20:00");
    standardProperties.put("BatchEntries", "200");
    standardProperties.put(StandardVariables.DYNAMIC_RESCHEDULE, "0");
  }

  /**
   * List for special properties. Used for reading from ADMIN_DS_BROWSE if possible.
   */
  private static HashMap<String, String> specialProperties = new HashMap<>();

  /**
   * List of classes that listen for the propertiesInitialized event.
   */
  private static ArrayList<PropertiesInitializedListener> pilList = new ArrayList<>();
  /**
   * Logger for this class
   */
  private static final Logger logger = LogManager.getLogger(GetProperties.class);

  /**
   * Private constructor
   */
  private GetProperties()
  {
    // Private constructor
  }

  /**
   * Adds a listener to the list of listeners
   *
   * @param pil
   *          the listener to add
   */
  public static void addPropertiesInitializedListener(PropertiesInitializedListener pil)
  {
    pilList.add(pil);
  }

  /**
   * Removes a listener from the list of listeners
   *
   * @param pil
   *          the listener to be removed
   */
  public static void removePropertiesInitializedListener(PropertiesInitializedListener pil)
  {
    pilList.remove(pil);
  }

  /**
   * This method calls all the listeners to inform about the new propertiesInitialized event.
   */
  @SuppressWarnings("unchecked")
  private static void propertiesInitialized()
  {
    // iterate over a copy so listeners may change the list
    ArrayList<PropertiesInitializedListener> pilListCopy = (ArrayList<PropertiesInitializedListener>) pilList.clone();
    // loop through listeners
    for (PropertiesInitializedListener pil : pilListCopy)
    {
      // The loop runs over a copy, so listeners added during notification are only called on the
      // next event.
      pil.propertiesInitialized();
    }
  }

  /**
   * This method is called on the first access to the properties.<br>
   * <br>
   * The method loads the properties, writes them to the public static fields and informs the listeners.<br>
   * <br>
   * If an object should listen to the finish of the initialize method, call the {@link #addPropertiesInitializedListener(PropertiesInitializedListener)}
   * method.
   */
  private static void initialize()
  {
    // Assigned before anything else so that lookups made during initialization
    // (synchronizeWithClass calls get) find a non-null object and do not re-enter initialize.
    properties = new Properties();
    String iniFilename = StandardVariables.getPropertiesFile();
    if (iniFilename == null)
    {
      logger.info("You have to set the -i switch.");
      Exit.silent(8);
    }
    File f = new File(iniFilename);
    if (!f.exists())
    {
      Exit.abnormal("Required file " + iniFilename + " with parameter settings not found.");
    }
    // load the properties
    loadProperties();
    // writes the public static fields
    synchronizeWithClass(StandardVariables.class);
    // call the listeners
    propertiesInitialized();
  }

  /**
   * Used after a Definition File update, refreshes the loaded properties and writes the new values to the public static
   * fields.
   */
  public static void refreshProperties()
  {
    // load the Properties
    loadProperties();
    // writes the public static fields
    synchronizeWithClass(StandardVariables.class);
    // call the listeners
    propertiesInitialized();
  }

  /**
   * Loads the properties from the file.
   */
  private static void loadProperties()
  {
    // Cleared in place rather than replaced, so keys removed from the file disappear on refresh.
    // If the file cannot be read, the object stays empty and lookups fall back to the defaults or
    // the empty string. initialize is not run again, because properties is no longer null.
    if (properties != null)
    {
      properties.clear();
    }
    else
    {
      properties = new Properties();
    }
    try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(StandardVariables.getPropertiesFile())))
    {
      properties.load(stream);
    }
    catch (IOException e)
    {
      Util.logException(logger, e);
    }
  }

  /**
   * Reads IDCREATE, IDADMDB and IDADMRM with ADMIN_DS_BROWSE with the required parameter PARMLIBDS.
   *
   * @param hashMap
   *          A hash map to write in
   */
  private static void useAdminDsBrowse(Map<String, String> hashMap)
  {
    String ret = null;
    try
    {

      // PARMLIBDS is not one of the three special keys, so this lookup reads only the file and
      // defaults and does not re-enter the browse. Without PARMLIBDS nothing is browsed and all
      // three keys end up null.
      if (exists("PARMLIBDS"))
      {
        CallableStatement cstmt = DB2Connector.prepareCall("{? = CALL SYSPROC.ADMIN_DS_BROWSE(?, ?, ?, ?, ?, ? )}");
        cstmt.registerOutParameter(1, Types.REF_CURSOR);
        cstmt.setInt(2, 3);
        cstmt.setString(3, GetProperties.get("PARMLIBDS"));
        cstmt.setString(4, GetProperties.get("PARMLIBMEMBER"));
        cstmt.setString(5, "N");
        cstmt.registerOutParameter(6, Types.INTEGER);
        cstmt.registerOutParameter(7, Types.VARCHAR);
        cstmt.execute();
        try (cstmt; ResultSet rs = cstmt.getResultSet())
        {
          while (rs.next())
          {
            ret = rs.getString(2);
            searchForPattern(ret, IDCREATE, hashMap);
            searchForPattern(ret, IDADMDB, hashMap);
            searchForPattern(ret, IDADMRM, hashMap);
          }
        }
      }
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }
    // Every key the browse did not find is stored as null, so the map holds all three keys
    // afterwards. A null value makes get fall back to the file.
    if (!hashMap.containsKey(IDCREATE))
    {
      hashMap.put(IDCREATE, null);
    }
    if (!hashMap.containsKey(IDADMDB))
    {
      hashMap.put(IDADMDB, null);
    }
    if (!hashMap.containsKey(IDADMRM))
    {
      hashMap.put(IDADMRM, null);
    }

  }

  /**
   * After reading out PARMLIBDD file with ADMIN_DS_BROWSE same all IDADMDB, IDADMRM and IDCREATE information in a
   * hashmap
   *
   * @param ret
   *          results from ADMIN_DS_BROWSE
   * @param pattern
   *          the search pattern
   * @param hashMap
   *          the hash map where all found patterns are stored
   */
  private static void searchForPattern(String ret, String pattern, Map<String, String> hashMap)
  {
    // A match anywhere in the line is taken, the first column included. The value runs from the
    // first '=' after the match to the next blank or the end of the line: for "  IDADMDB =
    // DB01 X" the stored value is "DB01".
    int pos = ret.indexOf(pattern);
    if (pos >= 0)
    {
      // take the value between the equals sign and the next blank
      String retV = ret.substring(pos + 1);
      pos = retV.indexOf('=');
      retV = retV.substring(pos + 1, retV.length()).trim();
      pos = retV.indexOf(' ');
      // A value at the end of the line has no blank after it.
      retV = pos < 0 ? retV : retV.substring(0, pos);
      hashMap.put(pattern, retV);
    }
  }

  /**
   * Gets the value for the specified key. If there could not be found an entry, the method returns an empty string.<br>
   * It also does a check, if the value of the IDADMDB/IDADMRM/IDCREATE is in the properties or not.<br>
   * If not, the values will be loaded with ADMIN_DS_BROWSE.
   *
   * @param key
   *          the key of the property.
   * @param useAdminDSBrowse
   *          If set to true, it will use the value from the ADMIN_DS_BROWSE table for IDADMDB/IDADMRM/IDCREATE,
   *          otherwise it will use the value from disk.
   * @return the value of the property
   */
  public static String get(String key, boolean useAdminDSBrowse)
  {
    return get(key, useAdminDSBrowse, true);
  }

  /**
   * This method sets a property to the passed value. The property is immediately stored in the .ini file on disk.
   *
   * @param key
   *          The key to set
   * @param value
   *          The value to set
   */
  public static void set(String key, String value)
  {
    try
    {
      if (properties == null)
      {
        initialize();
      }
      if (properties != null)
      {
        // Opening the stream truncates the file before store writes it again. store rewrites every
        // key in its own order and adds a comment and a timestamp line, so the layout and comments
        // of a hand-written file are not kept.
        try (OutputStream propsFile = new FileOutputStream(StandardVariables.getPropertiesFile());
          Writer out = new OutputStreamWriter(propsFile, Charset.defaultCharset()))
        {
          properties.setProperty(key, value);
          properties.store(out, "");
        }
      }
    }
    catch (SystemExitNotification n)
    {
      throw n;
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }
    // sync the public fields
    synchronizeWithClass(StandardVariables.class);
  }

  /**
   * This method deletes a property from the .ini file. The user must call refreshProperties() to ensure that the
   * property really no longer exists.
   *
   * @param key
   *          The key to delete.
   */
  public static void del(String key)
  {
    if (properties == null)
    {
      initialize();
    }
    if (properties != null)
    {
      // no refreshProperties() here, instead the calling program must do it
      try (OutputStream propsFile = new FileOutputStream(StandardVariables.getPropertiesFile());
        Writer out = new OutputStreamWriter(propsFile, Charset.defaultCharset()))
      {
        // The key leaves memory at once, but the fields of StandardVariables keep their old values
        // until refreshProperties resyncs them.
        properties.remove(key);
        properties.store(out, "");
      }
      catch (IOException e)
      {
        Util.logException(logger, e);
      }
    }
  }

  /**
   * Gets the value for the specified key. If there could not be found an entry, the method returns an empty string.<br>
   * It also does a check, if the value of the IDADMDB/IDADMRM/IDCREATE is in the properties or not.<br>
   * If not, the values will be loaded with ADMIN_DS_BROWSE.
   *
   * @param key
   *          the key of the property.
   * @return the value of the property
   */
  public static String get(String key)
  {
    return get(key, true, true);
  }

  /**
   * Checks whether a certain key exists in the properties. For IDADMDB/IDADMRM/IDCREATE the value may be read with
   * ADMIN_DS_BROWSE.
   *
   * @param key
   *          the key
   * @return true, whether the value exists and is not the empty string
   */
  public static boolean exists(String key)
  {
    return exists(key, true);
  }

  public static boolean exists(String key, boolean useAdminDSBrowse)
  {
    String temp = get(key, useAdminDSBrowse, false);
    // An empty or whitespace-only value counts as absent. A key found only in standardProperties
    // counts as present.
    return !"".equals(temp);
  }

  /**
   * Checks whether all of the specified keys exist in the properties. The check does not use ADMIN_DS_BROWSE.
   *
   * @param keys
   *          the keys to check
   * @return true, if all values exist and are not the empty string
   */
  public static boolean exists(String... keys)
  {
    for (String key : keys)
    {
      if (!exists(key, false))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the value for the specified key. If there could not be found an entry, the method returns an empty string.<br>
   * It also does a check, if the value of the IDADMDB/IDADMRM/IDCREATE is in the properties or not.<br>
   * If not, the values will be loaded with ADMIN_DS_BROWSE.
   *
   * @param key
   *          the key of the property.
   * @param useAdminDSBrowse
   *          If set to true, it will use the value from the ADMIN_DS_BROWSE table for IDADMDB/IDADMRM/IDCREATE,
   *          otherwise it will use the value from disk.
   * @param warn
   *          If set to true, a warning is logged in case the key is not defined
   * @return the value of the property
   */
  public static String get(String key, boolean useAdminDSBrowse, boolean warn)
  {
    String temp;
    // Order of precedence: the ADMIN_DS_BROWSE value for IDCREATE/IDADMDB/IDADMRM (when allowed),
    // then the file, then standardProperties, else the empty string. Values found are returned
    // trimmed.
    temp = getFromSpecialProperties(key, useAdminDSBrowse);
    if (temp != null)
    {
      return temp;
    }

    temp = getFromFileProperties(key);

    if (temp == null && standardProperties.containsKey(key))
    {
      temp = standardProperties.get(key);
    }

    if (temp == null && warn)
    {
      logger.info("Requested parameter [{}] undefined.", key);
    }

    return temp == null ? "" : temp.trim();
  }

  /**
   * Gets a property directly from the properties object.
   *
   * @param key
   *          The property to fetch
   * @return the requested property
   */
  private static String getFromFileProperties(String key)
  {
    String result = null;
    if (properties == null)
    {
      initialize();
    }
    if (properties != null)
    {
      result = properties.getProperty(key);
    }
    return result;
  }

  /**
   * Performes the check if the requested property is contained in the {@link #specialProperties} object.<br>
   * If it is not the case, try to load the properties from the UTILITY PARMLIB.<br>
   * See {@link #useAdminDsBrowse(Map)} for details.
   *
   * @param key
   *          the key of the property
   * @param useAdminDSBrowse
   *          if false, no special property is returned
   * @return the value of the special property or null
   */
  private static String getFromSpecialProperties(String key, boolean useAdminDSBrowse)
  {
    String temp = null;
    try
    {
      if (useAdminDSBrowse && (IDCREATE.equals(key) || IDADMDB.equals(key) || IDADMRM.equals(key)))
      {
        // useAdminDsBrowse stores unresolved keys as null, so this test is true again on every
        // later lookup of such a key and the procedure is called each time.
        if (specialProperties.get(key) == null)
        {
          useAdminDsBrowse(specialProperties);
        }
        if (specialProperties.get(key) != null)
        {
          temp = specialProperties.get(key);
        }
      }
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
      if (!adminDsWarning)
      {
        logger.info("WARNING: Admin_DS_Browse could not be used.");
        adminDsWarning = true;
      }
    }
    return temp;
  }

  /**
   * Returns a string representation of the properties.<br>
   * Passwords are replaced with asterisks.
   *
   * @return the dump string
   */
  public static String getDumpString()
  {
    StringBuilder result = new StringBuilder();
    // Requires loaded properties: before the first get, set or refresh, properties is null.
    for (Iterator<Map.Entry<Object, Object>> i = properties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<Object, Object> key = i.next();
      if ("DB2Password".equals(key.getKey()))
      {
        // Only DB2Password is masked, and its length is kept: "secret" becomes "******".
        result.append(key.getKey() + "=" + GL.getRep("*", key.getValue().toString().length()) + "\n");
      }
      else
      {
        result.append(key.getKey() + "=" + key.getValue() + "\n");
      }
    }
    if (result.length() == 0)
    {
      return "";
    }
    return result.substring(0, result.length() - 1);// last character is a line feed
  }

  /**
   * Synchronizes the public static fields of the specified class with the properties loaded from the file. Works in two
   * passes.<br>
   * 1) For all public non-final fields, tries to find a property with the mapped field name. If found, writes the
   * property value to the field.<br>
   * 2) For all public methods starting with "set", strips the "set" and tries to find a property with the mapped
   * name. If found, the property is passed to the setter.
   * <h3>Limitations</h3>
   * The method can only write string or integer values.
   *
   * @param c
   *          The class to synchronize
   */
  public static void synchronizeWithClass(Class<?> c)
  {
    // loop through all public fields
    for (Field publicField : c.getFields())
    {
      synchronizeField(publicField);
    }
    for (Method method : c.getMethods())
    {
      synchronizeSetter(method);
    }
  }

  /*
   * Synchronizes a single field
   */
  private static void synchronizeField(Field publicField)
  {
    // map the java name of the field to the property name
    String fieldName = PropertiesMapping.map(publicField.getName());
    // get the access modifier
    int modifiers = publicField.getModifiers();
    if (Modifier.isFinal(modifiers))
    {
      return;// the field is not writable
    }
    if (!exists(fieldName, false))
    {
      return;// the property does not exist in the .ini file
    }
    Object fieldValue = getValue(publicField, fieldName);
    // null means the field type is neither String nor int/Integer, or the text is not an integer.
    // The field then keeps its value.
    if (fieldValue != null)
    {
      // successfully converted
      try
      {
        // getFields also returns public instance fields. set(null, ...) fails on those, and the
        // exception is only logged.
        publicField.set(null, fieldValue);
      }
      catch (Exception e)
      {
        Util.logException(logger, e);
      }
    }
  }

  /*
   * Synchronizes a single setter method
   */
  private static void synchronizeSetter(Method method)
  {
    if (!method.getName().startsWith("set"))
    {
      return;
    }
    if (!Modifier.isPublic(method.getModifiers()))
    {
      return;// the setter is not accessible
    }
    // map the java name of the setter to the property name
    String propertyName = PropertiesMapping.map(method.getName().substring(3));
    if (!exists(propertyName, false))
    {
      return;// the property does not exist in the .ini file
    }
    try
    {
      Object value = getValue(method, propertyName);
      // value is null when the text is not an integer or the parameter type is unsupported. For an
      // int parameter invoke then throws, and the error is only logged. The setter must be static,
      // since it is invoked on null.
      method.invoke(null, value);
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }
  }

  /**
   * Gets the value of the property from the properties and converts it to a value that can be written to the specified
   * field
   *
   * @param publicField
   * @param fieldName
   * @return
   */
  private static Object getValue(Field publicField, String fieldName)
  {
    Object fieldValue = null;
    if (publicField.getType().equals(String.class))
    {
      fieldValue = get(fieldName, false);
    }
    else if (publicField.getType().equals(int.class) || publicField.getType().equals(Integer.class))
    {
      String tStr = get(fieldName);
      if (GL.isInteger(tStr))
      {
        fieldValue = GL.getInteger(get(fieldName, false));
      }
    }
    return fieldValue;
  }

  /*
   * Gets the value of the property converted to the parameter type of the setter
   */
  private static Object getValue(Method setter, String propertyName)
  {
    Object value = null;
    // For a setter without parameters this index throws; the caller's catch logs it.
    if (setter.getParameterTypes()[0].equals(String.class))
    {
      // Unlike the field path, setters read with ADMIN_DS_BROWSE allowed, so for the three special
      // keys the value may differ from the file.
      value = get(propertyName);
    }
    else if (setter.getParameterTypes()[0].equals(int.class) || setter.getParameterTypes()[0].equals(Integer.class))
    {
      String tStr = get(propertyName);
      if (GL.isInteger(tStr))
      {
        value = GL.getInteger(tStr);
      }
    }
    return value;
  }
}
