/*
 * Collects table names with optional WHERE conditions plus extra files, and execute() queries each
 * table through DB2Connector, writes the result to a semicolon-separated CSV with a header row,
 * and streams it line by line as UTF-8 into one zip archive named by
 * StandardVariables.DUMP_FILENAME. Create-table scripts requested per table are appended to the
 * file list during the table loop, so they are zipped after the tables. replayDump reads the
 * archive back, extracts each CSV entry into the working directory, runs the DDL import once
 * before the first CSV, truncates the target table and batch-inserts the rows. The static
 * columnTypes and typeMap are shared by all replay calls, and columnTypes is refreshed per table
 * before the first row is bound.
 */
package inform.database.access;

import inform.database.model.DBTSName;
import inform.general.Exit;
import inform.general.GL;
import inform.general.StandardVariables;
import inform.general.Util;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.ResultSetHelperService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The DB2DatabaseDump is a utility class to dump txp database tables ( also 
 * single records) into compressed csv files and replays them into tables. 
 * The WHERE clause allows a selective dump of tables. The class also allows to 
 * attach script files (e.g ddl and other small utility scripts) for portability.
 * <br><hr width=200 align=left><br> 
 * <u>Example / Usage </u>
 * <pre>
 * 
 * DB2DatabaseDump d = new DB2DatabaseDump();
 *
 * //create the dump with:
 * d.addTable("txp.pos_root", "position_class = 10");    // only the specified records are dumped  
 * d.addTable("txp.structure_element", "element_class = 4 and description like '%WASHING M%' ");
 * d.execute();
 * 
 * //to replay into a target schema:
 * DB2DatabaseDump.replayDump("dump.zip", "UDBATST");
 *
 * </pre>
 */
public class DB2DatabaseDump {
 
    /**
     * Tables in dump order; add does no duplicate check, so the same table can be listed twice.
     */
    private ArrayList<TableWhere> arrayTableList = new ArrayList<>();
    /**
     * Files zipped after all tables, including CS- scripts appended by createTableScript while the
     * tables are written.
     */
    private ArrayList<String> arrayFileList = new ArrayList<>();
    
    // Column index to DB2 type name
    private static Map<Integer, String> columnTypes;
    
    /**
     * Filled once, on the first getParameterType call, and shared by all instances.
     */
    private static Map<String,Integer> typeMap = new HashMap<>(); // DB2 type to sql.Types map
    
    private static final Logger logger = LogManager.getLogger(DB2DatabaseDump.class);       
    
    /**
     * An empty condition makes writeOutTable select the whole table.
     */
    public void addTable(String table) {
        addTable(table, "", false);
    }    

    /**
     * Matching uses only the table name, so the condition given here is irrelevant;
     * ArrayList.remove drops just the first matching entry.
     */
    public void removeTable(String table) {
        TableWhere t = new TableWhere(table, "");
        arrayTableList.remove(t);
    }
    
    public void addTable(String table, String whereCond) {
        addTable(table, whereCond, false);
    }      
    
    /**
     * With createTableScript set, a CS-<tablespace>.sql script is generated after the table's CSV
     * is zipped.
     */
    public void addTable(String table, String whereCond, boolean createTableScript) {
        arrayTableList.add(new TableWhere(table, whereCond, createTableScript));
    }     
    
    public void addFile(String file) {
        arrayFileList.add(file);
    }    
    
    /**
     * Any exception closes the archive if it was opened and ends through Exit.abnormal, so a
     * partial dump is never reported as success.
     */
    public void execute() {
        
        Iterator<TableWhere> i = arrayTableList.iterator();
           
        ZipOutputStream zipOut = null;
        try ( FileOutputStream fos = new FileOutputStream(StandardVariables.DUMP_FILENAME);) { 
          
            zipOut =new ZipOutputStream(fos);
            while (i.hasNext()) {
                TableWhere table = i.next();
                writeOutTable(zipOut, table);
            }

            // Runs after the table loop so that scripts generated for tables are included in the
            // same archive.
            Iterator<String> i2 = arrayFileList.iterator();
            while (i2.hasNext()) {
                String file = i2.next();
                compressFile(zipOut, file);
            }

            // Closing the zip stream writes the archive directory; it has to happen before the
            // try-with-resources closes the underlying file stream.
            zipOut.close(); 
        }        
        catch(Exception ex)   {

            // zipOut is still null when the failure came from opening the file, so there is
            // nothing to close then.
            if (zipOut != null) { 
                try {
                    zipOut.close();
                } catch (IOException e) {
                    Util.logException(logger, e);
                }
            }
            Exit.abnormal("Problem with dump utility", "execute", ex);        
        }
    }    

  /**
   * The condition is appended verbatim after WHERE, so it must be valid SQL for that table.
   */
  private void writeOutTable(ZipOutputStream zipOut, TableWhere table) throws IOException, SQLException {
    
        logger.info("Writing out table {}", table.tableName);
        
        String query = null;        
        if ( "".equals(table.whereCond)) {
            query = "SELECT * FROM " + table.tableName;   
        }
        else {
            query = "SELECT * FROM " + table.tableName + " WHERE " + table.whereCond;             
        }        

        // The file name is the table name plus .csv, for example txp.pos_root.csv; the replay
        // later takes the part between the first and second dot as the table name, so this naming
        // must stay in step with importCSVFile.
        try ( CSVWriter writer = new CSVWriter(new FileWriter(table.tableName + ".csv", StandardVariables.IS_ZOS ? Charset.defaultCharset() : StandardCharsets.UTF_8), ';', '"', '"', "\r\n");
              ResSetStmt s = DB2Connector.executeSQLQuery(query);) {   
                   
            // A null result means the query could not run; the dump stops here instead of writing
            // an empty entry.
            if ( s == null ) {
                Exit.abnormal("Please check tables. One might not exist.");
            }
            else {
                // dates and timestamps in the dump's own date format, which the replay reads
                ResultSetHelperService dates = new ResultSetHelperService();
                dates.setDateFormat(GL.DATE_FORMAT);
                dates.setDateTimeFormat(GL.DATE_FORMAT);
                writer.setResultService(dates);
                // The second argument writes the column names as the first line; the replay's
                // CSVReader skips exactly one line for it.
                writer.writeAll(s.getResultSet(), true);
                writer.flush();
                compressFile(zipOut, table.tableName + ".csv");
                if ( table.createTableScript ) {
                    createTableScript(table);
                }
            }
        }     
    }

    /**
     * A failure is only logged, so the dump continues without the script and the file is not added
     * to the list.
     */
    private void createTableScript(TableWhere table) {
    
        DBTSName temp = new DBTSName(table.tableName);
        //Generate CreateTable String
        String createScript = CreateTable.getScript(temp);
        String filename = "CS-" + temp.getTSName() + ".sql";
        
        // Write out
        try (   FileOutputStream outFile = new FileOutputStream(filename);
                OutputStreamWriter outStream = new OutputStreamWriter(outFile, Charset.defaultCharset());
                PrintWriter out = new PrintWriter(outStream)) {
            out.println(createScript);
            arrayFileList.add(filename);
        } catch (Exception e) {
            Util.logException(logger, e);
        }
    }

    /**
     * A missing file is silently skipped; the zip entry name is the path as given, and any error
     * is logged and rethrown as IOException so execute aborts.
     */
    private static void compressFile(ZipOutputStream zipOut, String file) throws IOException {
        try {
            File f = new File(file);
            
            if ( f.exists() ) {
                logger.info("Compressing file {}", file);
                ZipEntry ze = new ZipEntry(file);
                zipOut.putNextEntry(ze);

                // EBCDIC input on z/OS, UTF-8 elsewhere; entries are always written as UTF-8
                String charset = StandardVariables.IS_ZOS ? "Cp1047" : "UTF-8"; 
                 
                try (   FileInputStream fis = new FileInputStream( file);
                        InputStreamReader isr = new InputStreamReader(fis, charset);
                        BufferedReader brin = new BufferedReader(isr)) {

                    String line;
                    // readLine strips the line terminators, so every line, including a last one
                    // without a newline, ends with CRLF in the archive.
                    while ( (line = brin.readLine()) != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(line);
                        stringBuilder.append("\r\n");                        
                        zipOut.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }                
                
                zipOut.closeEntry();
         
                // Cleanup 
                if ( file.endsWith(".csv") || file.startsWith("CS-") ) {
                    GL.deleteFile(file);        
                }                
                    
            }
        }
        catch(Exception e)   {
            Util.logException(logger, e);   
            throw new IOException(e);
        }    
    }
    
    /**
     * Only .csv entries are imported; scripts in the archive are ignored. The flag is threaded
     * through each CSV so the DDL import runs once, and any exception ends through Exit.abnormal.
     */
    public static void replayDump(String filename, String schema) {
    
        boolean ddlCreated = false;
           
        // read a zip file
        try ( FileInputStream fis = new FileInputStream(filename);
              ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));) {

            ZipEntry entry;
            while( (entry = zis.getNextEntry()) != null) {
                if ( entry.getName().endsWith(".csv") ) {

                    ddlCreated = handleCsvFile(schema, ddlCreated, zis, entry.getName());
                }
            }
        }
        catch(Exception e) {
            Exit.abnormal("", "replayDump", e);
        }
    }

    /**
     * Returns the updated DDL flag so the caller can pass it to the next entry.
     */
    private static boolean handleCsvFile(String schema, boolean ddlCreated, ZipInputStream zis, String entryName) throws IOException, SQLException {
        
        FileOutputStream fos;
        int size;

        logger.info("Importing filename {} ", entryName);                  
        boolean ddlCreatedResult = ddlCreated;

        // Entries are written relative to the working directory; a name such as ../x.csv resolves
        // outside it and is rejected before any file is created.
        File baseDir = new File("").getCanonicalFile();
        File target = new File(entryName).getCanonicalFile();
        if ( !target.toPath().startsWith(baseDir.toPath()) ) {
            throw new IOException("Entry is outside of the working directory: " + entryName);
        }

        byte[] buffer = new byte[2048];
        // Wrapped by bos below, so closing bos also closes this stream.
        fos = new FileOutputStream( entryName);
        try ( BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);) { 
            
            // read returns -1 at the end of the current entry, not of the archive, so only this
            // entry's bytes are copied.
            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, size);
            }
            bos.flush();
        } 

        // The tables are created after the first CSV has been extracted but before any row is
        // inserted.
        if ( !ddlCreated ) {
            importDDLScriptForReplay(schema);
            ddlCreatedResult = true;
        }  

        importCSVFile(entryName, schema);
        return ddlCreatedResult;
    }

    /**
     * Both DDL scripts are imported with table creation only, both target schemas set to the
     * replay schema and hash comparison off.
     */
    private static void importDDLScriptForReplay(String schema) {
        DB2ImportDDL d = new DB2ImportDDL(false);
        d.addScript(StandardVariables.DDL_SCRIPT_DSC);
        d.addScript(StandardVariables.DDL_SCRIPT_INFOHIST);
        d.setImportJustTables(true);
        d.setTargetSchema(schema);
        d.setInfoHistTargetSchema(schema);
        d.setCompareHashCodes(false);
        d.executeScripts();
    }

    private static void importCSVFile(String filename, String schema) throws IOException, SQLException {

        // Splitting txp.pos_root.csv on dots gives txp, pos_root and csv; the dumped schema is
        // dropped and the replay schema used instead. A name without a dot throws
        // ArrayIndexOutOfBoundsException.
        String table = filename.split("\\.")[1];
        // The table is emptied before inserting, so the replay replaces its contents rather than
        // adding to them.
        boolean truncated = DB2Connector.truncateTable(schema,table);
        ExecuteBatchHelper ebh = new ExecuteBatchHelper();
        
        // The trailing 1 skips the header line written by writeAll.
        try (FileReader f = new FileReader(filename, StandardCharsets.UTF_8); CSVReader reader = new CSVReader(f, ';', '"', 1);) {   
           
            boolean columnTypesSet=false;
            // The first data row fixes the number of parameter markers, so every row must have the
            // same field count.
            String[] row = reader.readNext();            
            
            // Create empty PreparedStatement which will be used for setting column values and batch operations later;
            // an empty table has no row to build it from, and nothing to insert
            try ( PreparedStatement ps = row == null ? null : DB2Connector.prepareStatement(getSqlInsStmtString(schema, table, row))) {

                while(row != null) {
                    
                    // Described once per file and stored in the static map that
                    // setSqlInsStmtValues reads for every row.
                    if ( !columnTypesSet ) {
                        columnTypes = DB2Connector.describeTable(new DBTSName(schema, table));
                        columnTypesSet = true;
                    }

                    setSqlInsStmtValues(ps, row);
                    executeBatchHelper(ebh, ps);
                    
                    row = reader.readNext();
                }                 
                // Finish all open batch operations, before the statement is closed
                ebh.executeBatchAll();        
            }                
            catch (SQLException e) {
                // SQL errors from preparing, binding or batching land here; NumberFormatException
                // from parsing is not an SQLException and reaches replayDump instead.
                Util.logException(logger, e);               
                // a table of the dump that the target schema lacks is skipped, but one that was
                // emptied and is not filled again ends the replay
                if ( truncated ) {
                    throw e;
                }
            }  
        }
        // Reached only when no exception escaped, so a failed import leaves the extracted CSV on
        // disk.
        GL.deleteFile(filename);
    }

    /**
     * On failure the statement is logged at debug level and the exception rethrown to abort this
     * table's import.
     */
    private static void executeBatchHelper(ExecuteBatchHelper ebh, PreparedStatement ps) throws SQLException {
        try {

            ebh.execute(ps, false);
        } catch (SQLException e) {
            Util.logException(logger, e);
            if ( ps != null ) {
                logger.debug(ps);
            }
            throw e;
        }
    }

    /**
     * JDBC parameters are 1-based while row fields are 0-based, hence row[i-1]. An empty field is
     * bound as NULL, so an empty VARCHAR in the source comes back as NULL.
     */
    private static void setSqlInsStmtValues(PreparedStatement ps, String[] row) throws SQLException {
        try {            
            ps.clearParameters();   
            
            for ( int i = 1; i <= row.length; i++) {

                boolean valNull = false;
                String type = columnTypes.get(i);

                if ( ("".equals(row[i-1])) || row [i-1] == null ) {
                    valNull = true;
                }                                 
                setParameterValue(row, ps, i, valNull, type); 
            }
        } 
        catch (SQLException e) {      
            Util.logException(logger, e);
            throw e;
        }
    }

    /**
     * No column list is given, so fields bind in the target table's column order, which must match
     * the dumped column order.
     */
    private static String getSqlInsStmtString(String schema, String table, String[] row) {
          
        String marks = GL.getRep("?, ", row.length);
        marks = GL.subStringByLength(marks, 0, 2);
        
        return String.format("INSERT INTO %s.%s VALUES ( %s )", schema, table, marks);
    }

    /**
     * An unmapped type is only logged and its parameter left unbound after clearParameters. A row
     * with more fields than described columns gives a null type, and getParameterType then throws
     * NullPointerException.
     */
    private static void setParameterValue(String[] row, PreparedStatement ps, int i, boolean valNull, String type) throws SQLException  {

        Integer parameterType = getParameterType(type);
        
        if ( parameterType == null ) {
            logger.info("{} not implemented.", type); 
        }
        else {
            if ( valNull ) {
                ps.setNull(i, parameterType);   
            }
            else {
       
                // Numeric fields are parsed from text; a malformed value throws
                // NumberFormatException out of the replay.
                switch( parameterType ) {
                    case Types.VARCHAR: ps.setString(i, row[i-1]);     break;
                    case Types.INTEGER: ps.setInt(i, Integer.parseInt(row[i-1]));     break;   
                    case Types.BIGINT: ps.setLong(i, Long.parseLong(row[i-1]));     break;   
                    case Types.DOUBLE: ps.setDouble(i, Double.parseDouble(row[i-1]));   break;   
                    case Types.REAL: ps.setFloat(i, Float.parseFloat(row[i-1]));    break;   
                    // Dates and timestamps are stored in the dump's own date format
                    case Types.TIMESTAMP:  ps.setTimestamp(i, GL.parseSpecialImportDumpDateToTS(row[i-1])); break;
                    // DATE columns reuse the timestamp parser and keep only its millisecond value.
                    case Types.DATE: ps.setDate(i, new Date(GL.parseSpecialImportDumpDateToTS(row[i-1]).getTime()));    break;   
                    default:    
                        logger.info("Unexpected parameter type {} ", parameterType);
                        break;
                }
            }
        }
    }

    /**
     * SMALLINT is bound through setInt and FLOAT as a double; types such as DECIMAL are absent and
     * return null.
     */
    private static Integer getParameterType(String type) {

        // Create type Map
        if ( typeMap.isEmpty() ) {
            typeMap.put("INTEGER", Types.INTEGER);
            typeMap.put("BIGINT", Types.BIGINT);
            typeMap.put("SMALLINT", Types.INTEGER);           
            typeMap.put("VARCHAR", Types.VARCHAR);
            typeMap.put("REAL", Types.REAL);
            typeMap.put("FLOAT", Types.DOUBLE);
            typeMap.put("TIMESTAMP", Types.TIMESTAMP);      
            typeMap.put("DATE", Types.DATE);    
            typeMap.put("DOUBLE", Types.DOUBLE);               
        }
               
        Integer parameterType = typeMap.get(type);
        
        // Any type starting with CHAR, for example CHAR or CHARACTER, is bound as a string.
        if ( parameterType == null && type.startsWith("CHAR") ) {
            parameterType = Types.VARCHAR;
        } 
        return parameterType;
    }  

    @Override
    public String toString() {
        // Lists each entry as [table,condition].
        return arrayTableList.toString();
    }
    
    /**
     * Resets both lists for a new dump; the static type maps are left as they are.
     */
    public void clear() {
        arrayTableList.clear();  
        arrayFileList.clear();
    }
    
    /**
     * Inner class, so each instance belongs to a DB2DatabaseDump; equality and hash use only
     * tableName, which lets removeTable match regardless of condition.
     */
    class TableWhere {
        String tableName;
        String whereCond; 
        boolean createTableScript = false;
        
        public TableWhere(String tableName, String whereCond) {
            this.tableName = tableName;
            this.whereCond = whereCond;        
        }

        public TableWhere(String tableName, String whereCond, boolean createTableScript) {
            this.tableName = tableName;
            this.whereCond = whereCond;  
            this.createTableScript = createTableScript;
        }        
        
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof TableWhere) && this.tableName.equals(((TableWhere) obj).tableName) ;
        }

        @Override
        public int hashCode() {
            // Built from tableName alone to stay consistent with equals.
            return Arrays.hashCode(new Object[]{tableName});
        }
        
        @Override
        public String toString() {
            return String.format("[%s,%s]", tableName, whereCond);
        }        
    }
}
