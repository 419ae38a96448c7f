package inform.general;

import inform.database.model.DBTSName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class contains helper methods for all kind of usages.
 */
public class GL
{
	/**
	 * The dump's own date format: HH reads a 24-hour clock field and MMM a month name, so month
	 * text must match the locale the formatter is built with.
	 */
	public final static String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";
	private final static String OS_NAME = "os.name";
	
	private static Set<String> unixLikeOs = new HashSet<>();	
		
	private static final Logger logger = LogManager.getLogger(GL.class);
	
	private GL()
	{
		//hidden constructor for util classes
	}
	
		
	/**
	 * Simple method to replace all occurrences of a particular sequence in the
	 * line with another sequence. <P>
	 *
	 * @param aInput String to perform the replace on (the maintext)
	 * @param aOldPattern String to be replaced
	 * @param aNewPattern String to replace with
	 * @return String
	 */
	public static String replace(String aInput, String aOldPattern, String aNewPattern)
	{
	    if (aInput == null)
	    {
	      return null;
	    }

	    // An empty pattern would match at the same index forever, so it is rejected before the
	    // loop.
	    if ("".equals(aOldPattern))
	    {
	        throw new IllegalArgumentException("Old pattern must have content.");
	    }

	    StringBuilder result = new StringBuilder();
	    // startIdx and idxOld delimit various chunks of aInput; these
	    // chunks always end where aOldPattern begins
	    int startIdx = 0;
	    int idxOld = 0;
	    while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0)
	    {
	      // grab a part of aInput which does not include aOldPattern
	      result.append(aInput.substring(startIdx, idxOld));
	      // add aNewPattern to take place of aOldPattern
	      result.append(aNewPattern);

	      // reset the startIdx to just after the current match, to see
	      // if there are any further matches
	      startIdx = idxOld + aOldPattern.length();
	    }
	    // the final chunk will go to the end of aInput
	    result.append(aInput.substring(startIdx));
	    return result.toString();
	}
	
	
	/**
	 * Returns a sub string beginning at the left from offset leftOffset and beginning from the right of the string.
	 * For example, the String "Hello" can be truncated
	 * <ul>
	 * <li> from the left by offset 2 => "ello"
	 * <li> and from the right by offset 2 => "Hel"
	 * </ul>
	 * 
	 * @param src The input String
	 * @param leftOffset The offset to a initialized return value beginning from the left side.
	 * @param rightOffset The offset to a initialized return value beginning from the right side.
	 * @return The return value is a sub string, truncated on both sides.
	 */	
	public static String subStringByLength(String src,int leftOffset, int rightOffset)
	{
		String ret = null;
		try
		{
			// Both offsets count characters removed from each end, e.g. "[a,b]" with 1 and 1 gives
			// "a,b". Offsets that do not fit the string are logged and yield null.
			ret = src.substring(leftOffset, (src.length()-rightOffset ));
		}
		catch(Exception e)
		{
			Util.logException(logger, e);
		}
		return ret;
	}
	
	/**
     * Converts a String dbTablesCSV into a List of DBTSNames and prepends any element that doesn't yet contain
     * a '.' by the given schema.
     *
     * @param schema The schema for which the list is to be created.
     * @param dbTablesCSV A CSV list of db tables, with or without a schema included.
     * @return A List of all dbTables, WITH a standard schema prepended, where needed.
     */
    public static CSVArrayList<DBTSName> addSchemaToTableName(String schema, String dbTablesCSV)
    {
        CSVArrayList<DBTSName> arrList = new CSVArrayList<>();

        // A null CSV gives an empty list.
        String modifiedDBTablesCSV = dbTablesCSV == null ? "" : dbTablesCSV.trim();

        if (modifiedDBTablesCSV.startsWith("["))
        {
            // Strips the surrounding brackets, e.g. "[S.T1, T2]" becomes "S.T1, T2". A lone "["
            // makes subStringByLength return null, handled below.
            modifiedDBTablesCSV = subStringByLength(modifiedDBTablesCSV, 1, 1);
            
            if(modifiedDBTablesCSV == null)
            {
            	modifiedDBTablesCSV = "";
            }
            
            // Only the bracketed form is normalised here. Elements of an unbracketed list keep
            // their spaces.
            modifiedDBTablesCSV = modifiedDBTablesCSV.replace(", ", ",").trim();
        }

        if(modifiedDBTablesCSV.length() > 0)
        {
            // split drops trailing empty strings, but an inner empty element such as in "a,,b" is
            // kept and gets the schema prepended.
            String[] tables = modifiedDBTablesCSV.split(",");

            for(String s : tables)
            {
                // Any element containing a dot counts as already schema-qualified.
                if(s.matches(".*\\..*"))
                {
                    DBTSName dbtsTemp = new DBTSName(s);
                    arrList.add(dbtsTemp);
                }
                else
                {
                    // prepend schema
                    DBTSName dbtsTemp = new DBTSName(schema, s);
                    arrList.add(dbtsTemp);
                }
            }
        }

        return arrList;
    }
	
	
	/**
	 * Counts the occurences of a character in a String. E.g. counts the number of 'x' in a String. 
	 * 
	 * @param src The String which is checked for 'needle'.
	 * @param needle The character which is searched in the String.
	 * @return The number of occurences of needle in src. 
	 * 
	 */
	public static int countOccurences(String src, char needle)
	{
		int count = 0;
		for(char c : src.toCharArray())
		{
			if(c == needle)
			{
				count++;
			}
		}
		return count;
		
	}
	
	
	/**
	 * This method provides an easy way to extract substrings of a given String by regarding the occurance of a specifc substring. In particular, a String
	 * may consist of more than one occurance of the start substring firstExpr.
	 * Suppose the following input:
	 * <p>
	 * <code>tList = ("CREATE VIEW X AS SELECT a,b,c FROM XXX", "CREATE VIEW X AS SELECT a,b,c FROM XXX", firstExpr)</code> 
	 * <p>the result will look like the following:
	 * <ul>
	 * <li>a,b,c
	 * <li>a,b,c
	 * </ul>
	 */	
	public static List<String> getAllSubOccurences(String src, String firstExpr)
	{
		int lastIndex = 0;
		
		ArrayList<String> tList = new ArrayList<>();
		// Advancing lastIndex by one character finds every start of firstExpr, including
		// overlapping ones. Each hit yields the text between the first SELECT and the first FROM
		// that follow it; if FROM is missing, findBetween throws.
		while (lastIndex != -1)
		{
			lastIndex = src.indexOf(firstExpr, lastIndex);
			if (lastIndex != -1)
			{
				String tmp = src.substring(lastIndex);
				tmp = findBetween(tmp, "SELECT", "FROM");
				tList.add(tmp);
				lastIndex++;
			}
		}		
		return tList;
	}
	
	
	/**
	 * Truncates a String if necessary.
	 * 
	 * @param src The String that may exceed a maximum length.
	 * @param maxLength The maximum length. 
	 * @return The input string src of maximum length of 'length'.
	 */
	public static String substring(String src, int maxLength)
	{
        if(src.length() > maxLength)
        {
            return src.substring(0, maxLength);
        }
        return src;
    }

	
	
	public static String preProcessSqlStatement(String input)
	{
        // {SCHEMA} is replaced before {SYSIBM}.
        String modifiedInput = GL.replace(input, "{SCHEMA}", StandardVariables.getSchema());
        modifiedInput = GL.replace(modifiedInput, "{SYSIBM}", StandardVariables.getSysibmSchema());
        return modifiedInput;
	}	
	
	/**
	 * Creates a symbolic link.
	 *  
	 * @param fileName The source object to which the link is created.
	 * @param linkName The linking object
	 * @throws IOException Thrown if also the link cannot be created 
	 */		
    public static void makeSymbolicLink(String fileName, String linkName) throws IOException
    {     	
        File f = new File(linkName);
        if(!f.exists())
        {
            // Runtime.exec(String) splits the command on whitespace, so neither path may contain
            // spaces. exec does not wait, so the link may not exist yet when this method returns.
            String cmd = "ln -s "+fileName+" "+linkName;
            if(iszUXlike())
            {
            	Runtime.getRuntime().exec(cmd);
            }
            else
            {
            	logger.warn("Cannot create link using '{}' on non-Unix systems. Please create link manually.", cmd);
            }
        }
        else
        {
        	logger.warn("File or link named '{}' already exists. No link created.", linkName);
        }
    }
	
	
    
    /**
	 * Check if a file exists. Returns 'true', if it exists. 
	 *  
	 * @param filename The name of the file to be checked.
	 * @return Returns 'true', if the file exists, 'false' otherwise. 
	 */	    
    public static boolean fileExists(String filename)
    {
    	if (filename == null)
    	{
    		return false;
    	}
    	File f = new File(filename);
    	return f.exists(); 		
    }
    
    
    public static boolean iszOS()
    {
    	String system = System.getProperty(OS_NAME);    	
    	
    	// Only an exact os.name of "z/OS" counts.
    	if("z/OS".equals(system))
    	{
    		return true;
    	}    	
    	return false;
    }
    
    
    public static boolean iszUXlike()
    {
    	String system = System.getProperty(OS_NAME);

    	
    	// The set is filled on the first call only. Names must match os.name exactly, except Mac
    	// OS and Solaris, which are matched by prefix.
    	if(unixLikeOs.isEmpty())
    	{
	    	unixLikeOs.add("z/OS");
	    	unixLikeOs.add("AIX");
	    	unixLikeOs.add("Digital Unix");
	    	unixLikeOs.add("FreeBSD");
	    	unixLikeOs.add("HP UX");
	    	unixLikeOs.add("Irix");
	    	unixLikeOs.add("Linux");
    	}
    	
    	return (unixLikeOs.contains(system) || (system.startsWith("Mac OS")) || (system.startsWith("Solaris")));
    	
    }
       
    /**
     * Returns a timestamp from a date and time.
     * 
     * @param t_date The reference on which a time is added.
     * @param t_time The time to be added. In case the time equals "", then 8 pm will be set. 
     * @return The resulting timestamp is the computation of date + time
     * 
     */      
    public static Timestamp getSpecialTimestamp(Date t_date, String t_time)
    {
    	Timestamp t = null;
    	// An empty time means 20:00. The date part comes from java.sql.Date.toString(), which is
    	// yyyy-MM-dd and matches the 24-hour pattern below. A parse failure is logged and null is
    	// returned.
    	String checkedTime = "".equals(t_time) ? "20:00" : t_time;
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	try
    	{
    		String parseDate = t_date.toString() +" " + checkedTime;
			java.util.Date dt  = df.parse(parseDate);
			t = new Timestamp(dt.getTime());    		
    	}
		catch (ParseException e)
		{
			Util.logException(logger, e);
		}
    	

    	return t;
    }    
    
    public static java.util.Date setTimeToMidnight(java.util.Date date) 
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    public static java.util.Date getCurrentDate()
    {
    	java.util.Date current = new java.util.Date();
    	
    	return setTimeToMidnight(current);
    }
    
    public static java.util.Date getCurrentDateTime()
    {
    	return new java.util.Date();
    }
    
    public static Timestamp getCurrentTimestamp()
    {
    	return new Timestamp(getCurrentDateTime().getTime());
    }

    public static String readLine(String input)
    {
        logger.info("{} \n", input);
        return readLine(true);
    }
    
    public static String readLine(String input, String standard, String allowedChars)
    {
    	String tmp;
    	String defaultValue;
    	while(true )
    	{
	    	// The prompt repeats until an input is accepted. An empty line returns the default
	    	// when one exists, and "Q" in any case exits.
	    	defaultValue = (standard == null) ? "" : standard;
	    	
	    	if(!"".equals(defaultValue))
	    	{
	    		logger.info("\n {} [{}]",input,defaultValue);
	    	}
	    	else
	    	{
	    		logger.info("\n {}", input); 		
	    	}
	    	
	        tmp = readLine(false);
	        if("".equals(tmp) && !"".equals(defaultValue))
	        {
	        	//empty input accepts the default value
	        	return defaultValue;
	        }
	        
	        if("Q".equalsIgnoreCase(tmp))
	        {
	        	Exit.silent(0);
	        }
	        else
	        {
	        	//no notEmpty-check

	        	if( !"".equals(tmp) && ( ("".equals(allowedChars)) || (allowedChars.toUpperCase().contains(tmp.toUpperCase())) ) )
	        	{
	        		break;
	        	}
	        }
    	}
        
    	return tmp;        
    }
    
    /** One reader for all prompts: a reader of its own per prompt would read ahead the answers to the next ones. */
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Reads a line from standard input. If notEmpty is true and a blank line
     * is entered, the user is asked once more.
     * 
     * @param notEmpty whether a blank line triggers a second prompt
     * @return the line read
     */
    public static String readLine(boolean notEmpty)
    {
        String line = "";

        try
        {
            line = STDIN.readLine();
            
            // Only one retry is made; a second blank line is returned as it is. At end of input
            // readLine returns null.
            if(notEmpty && "".equals(line))
            {
                String separator = System.lineSeparator();
                logger.info("{}Blank lines not valid. Please enter again.",separator);
                line = STDIN.readLine();
            }
        } 
        catch (IOException e)
        {
        	Util.logException(logger, e);
        	// A read failure ends the program rather than returning.
        	Exit.abnormal("");
        }

        return line;
    }
    
    
	/**
	 * Helper method to just omit try-catching the Thread-sleep method.
	 * 
	 * @param millis Timewindow in milliseconds to sleep 
	 */
	public static void sleep(long millis) 
	{
		try 
		{
			Thread.sleep(millis);
		} 
		catch (InterruptedException e) 
		{
			Util.logException(logger, e);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Parses a date string with the default Locale and, if that fails, with an EN Locale.
	 * 
	 * @param date the date string in the format "dd-MMM-yyyy HH:mm:ss"
	 * @return a Timestamp
	 */
	public static Timestamp parseSpecialImportDumpDateToTS(String date)
	{
		// The default Locale is tried first; a null result means that parse failed, and the same
		// text is then retried with month names read in English.
		Timestamp ret = parseSpecialImportDumpDateToTS(date, null);
		if(ret == null)
		{
			Locale locale = new Locale("EN", "EN");
			ret = parseSpecialImportDumpDateToTS(date, locale);
		}
		return ret;
	}
	
	/**
	 * Parses a date string with an arbitrary Locale.
	 * 
	 * @param date the date string in the format "dd-MMM-yyyy HH:mm:ss"
	 * @param locale the Locale (will format the month values correctly)
	 * @return a Timestamp, or null if the date cannot be parsed
	 */
	public static Timestamp parseSpecialImportDumpDateToTS(String date, Locale locale)
	{
		SimpleDateFormat dateFormat;
		if(locale == null)
		{
			dateFormat = new SimpleDateFormat(DATE_FORMAT); //default
		}
		else
		{
			dateFormat = new SimpleDateFormat(DATE_FORMAT, locale);
		}
		
	    try 
	    {
	        java.util.Date parsedDate = dateFormat.parse(date);
	     	        
	        return new Timestamp(parsedDate.getTime());        
	    }
	    catch(ParseException e1)
	    {
	    	return null;
	    }
	}
	
	 
	/**
	 * Removes a file from the filesystem.
	 * 
	 * @param filename the filename to remove
	 */
	public static void deleteFile(String filename)
	{
		File f = new File(filename);

		// Missing paths and directories are ignored. A failed delete is only logged at debug
		// level.
		if (f.exists() && f.isFile())
		{
			try
			{
				Files.delete(f.toPath());
				logger.debug("Deleted file {}", filename);
			}
			catch(IOException e)
			{
				logger.debug("Could not delete file {}", filename);
			}
		}
	}
	
	
	public static void truncateTime(Timestamp ts)
	{
	    Calendar c = new GregorianCalendar();
	    c.setTimeInMillis(ts.getTime());
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    // The passed Timestamp is changed in place to midnight in the default time zone; its nanos
	    // end as 0.
	    ts.setTime(c.getTimeInMillis());
	}

	
	public static String padRight(String s, int n)
	{
		// For n = 10 the pattern becomes "%1$-10s", so "ab" gets 8 trailing spaces. Longer strings
		// are returned uncut.
		String targetPattern = String.format("%%1$-%1$ds", n);
		
		return String.format(targetPattern, s);     
	}  


	public static String padLeft(String s, int n) 
	{
		// For n = 10 the pattern becomes "%1$10s", so "ab" gets 8 leading spaces. Longer strings
		// are returned uncut.
		String targetPattern = String.format("%%1$%1$ds", n);
	
		return String.format(targetPattern, s);  
	}
	
	
    /**
     * Repeats sym for a number of times.
     * @param sym The String that gets repeated.
     * @param times The number of times sym gets repeated.
     * @return A String containing sym exactly times times.
     * 
     */	
    public static String getRep(String sym, int times)
    {
		// For times = 3 the pattern is "%3s", which formats "" as three spaces. Each space is then
		// replaced by sym, giving sym three times.
		String targetPattern = String.format("%%%1$ds", times);
		
		return String.format(targetPattern, "").replace(" ", sym);  
    }
	
	
	/**
	 * Sends the command cmd using Java's Runtime.exec method and prints the output to the log channel. 
	 * @param cmd The command to be executed.
	 * 
	 */   	
	public static void executeAndPrintOutput(String cmd)
    {
        // The command itself is not logged: it may hold a password (--bind-jdbc-packages).
        try
        {            
	        // stderr is discarded, so that neither pipe can fill up and stop the command
	        Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	        // Only stdout is logged, as it comes; the process is waited for once it is read.
	
	        // stdout
	        BufferedReader reader =
	                new BufferedReader(new InputStreamReader(p.getInputStream()));
	
	        String line = reader.readLine();
	        while (line != null)
	        {
	            logger.info(line);
	            line = reader.readLine();
	        }
	        p.waitFor();
        }
        catch(Exception e)
        {
        	// Failures are logged and not rethrown.
        	logger.warn("executeAndPrintOutput ( {} ) ",cmd,e);
        	if (cmd != null)
        	{
        		logger.debug(cmd);
        	}
        }
    }
	
    
    /**
     * Copies a file from the classpath to the filesystem. In case the requested file exists,
     * the copy is given the suffix ".orig".
     * @param src The input file for the copy operation.
     * 
     */	  	
	public static void copyInternalFileToFilesystem(String src)
	{
		// If src already exists on disk it is kept, and the copy goes to src.orig, which is
		// overwritten if present.
		String destination = GL.fileExists(src) ? src + ".orig": src;
		InputStream is = GL.class.getClassLoader().getResourceAsStream(src);
		
		if(is != null)
		{
			logger.info("Writing file {} ", destination);
		
	        try (is;
	        	PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(destination), Charset.defaultCharset() ));	        		 
	        	) 
	        {	        	
	            String thisLine; 
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
	        	
	            // read line by line until the file ends        	
	            while ((thisLine = reader.readLine()) != null) 
	            {        	
	           
	                // Lines starting with "--HashCode" are left out of the written copy.
	                if (!thisLine.startsWith("--HashCode")) 
	                {
	                    out.println(thisLine); 	           	                   
	                }
	            }
			    reader.close(); 
			    is.close(); 	            
	        }
	        catch(Exception e)
	        {
	        	Util.logException(logger, e);
	        }	        
		}
		else
		{
			logger.warn("File not found: {}",src);
		}
	}
	
    /**
	 * Returns a date as joda-DateTime with the time set to 00:00 (same date / time-interval).
	 * @param d The input date
	 * @return A DateTime object which includes only date information. The time portion is set to 00:00.
	 */	
	public static DateTime convertFromDate(java.util.Date d)
	{
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.setTime(d);
    	
    	 DateTimeFormatter frm = DateTimeFormat.forPattern("yyyy-MM-dd");
    	 
    	 // Calendar.MONTH is zero-based, hence the +1. Rebuilding the date from text drops the
    	 // time, e.g. 2021-03-05 14:30 becomes 2021-03-05 00:00 in the default time zone.
    	 String staDate = String.format("%04d-%02d-%02d", gc.get(Calendar.YEAR), (gc.get(Calendar.MONTH)+1), gc.get(Calendar.DAY_OF_MONTH) );

    	return frm.parseDateTime(staDate);
	}

	
	/**
	 * Given a word, the next word after a particular String in a text.
	 * 
	 * @param text The input String.
	 * @param startExpr The particular String
	 * @return The return value is the next word after the particular String in the text.
	 */	
	public static String getNextWordAfter(String text, String startExpr)
	{
		// text must contain startExpr, and its first occurrence is used. Only a space ends the
		// word, e.g. "VIEW X AS SELECT" after "VIEW" gives "X".
		int pos = text.indexOf(startExpr) + startExpr.length();
		String result = text.substring(pos).trim();
		
		pos = result.indexOf(' ');
		return (pos == -1)? result : result.substring(0,pos);
	}
	
	
	/**
	 * Truncates text from the front up to word 'startExpr' and return the remainder of the text. 
	 * 
	 * @param text The input String.
	 * @param startExpr The particular String which is included in the return value as prefix.
	 * @return The return value is a String beginning at startExpr up to the end of text
	 */		
	public static String getFromWord(String text, String startExpr)
	{
		// startExpr must occur in text, or substring(-1) throws.
		int pos = text.indexOf(startExpr);
		return  text.substring(pos);
	}
	
	
	/**
	 * Truncates text from the front up to word 'from' and from the back up to word 'to'. The
	 * words 'from' and 'to' themselves are included in the return value.
	 * 
	 * @param text The input String.
	 * @param from The particular String which is included in the return value as prefix.
	 * @param to The particular String which is included in the return value as suffix (and is the endpoint of the return value).
	 * @return The return value is a String beginning at from and ending at to.
	 */	
	public static String getBetweenWords(String text, String from, String to)
	{
		String fromText = getFromWord(text, from);
		
		// to is searched only after from. If to is missing, pos is -1 and the result is empty or
		// cut short.
		int pos = fromText.indexOf(to);
		return fromText.substring(0,pos+to.length());
	}
	
	
	/**
	 * Truncates text from the front up to word 'from' and from the back up to word 'to'. The
	 * words 'from' and 'to' itself is not included in the return value.
	 * 
	 * @param text The input String.
	 * @param from The particular String which is not included in the return value as prefix.
	 * @param to The particular String which is not included in the return value as suffix (and is the endpoint of the return value).
	 * @return The return value is a String beginning at from and ending at to.
	 */	
	public static String getBetweenFirstandLastWord(String text, String from, String to)
	{
		// The text starts after the first from and ends before the last to. Without any to it runs
		// to the end of text.
		int b_pos = text.indexOf(from) + from.length();
		int e_pos = text.lastIndexOf(to); 
		return text.substring(b_pos,(e_pos == -1) ? text.length() : e_pos);
	}
	
	/**
	 * Removes [ and ] from a String.
	 * 
	 * @param text The input variable which removes all "[" an "]" from its content.
	 * @return A String without any [ or ] 
	 */	
	public static String removeBrackets(String text)
	{
		String result = GL.replace(text, "[", "");
		result = GL.replace(result, "]", "");
		
		return result;
	}
	
	/**
	 * Counts the appearance of 'toCount' in 'input".
	 * 
	 * @param input The String to check.
	 * @param toCount The character to be counted.
	 * @return The number of occurances of toCount in input. 
	 */	
	public static int countChar(String input, char toCount)
	{
		int counter = 0;
		for(char c : input.toCharArray())
		{
			if(c == toCount)
			{
				counter++;
			}
		}
		return counter;
	}	
	
	/**
	 * This method replaces a substring between (or within) two clauses in a given Strings. The clauses itself are not changed during the process. 
	 * The clauses itself are just used for the identification process. 
	 * 
	 * <p> Example (1):
	 * <p> <TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>
	 * <tr><td>Input:</td><td></td><td> text = "CREATE PRIMARY INDEX inform4t.titleprodplat ON inform4t.product_platform (pp_prd_id, pp_pla_id, pp_sys_id);".</td></TR>
	 * <tr><td></td><td></td><td> firstExpr = "ON"</tD></TR>
	 * <tr><td></td><td></td><td> lastExpr = "("</tD></TR>
	 * <tr><td></td><td></td><td><FONT COLOR="0x000000">replaceText = "REPLACED TEXT" </FONT></tD></TR>
	 * <tr><td>Output:</td><td></td><td> CREATE PRIMARY INDEX inform4t.titleprodplat <FONT COLOR="0x110000">REPLACED TEXT</FONT>(pp_prd_id, pp_pla_id, pp_sys_id);</td></TR></table>
	 * </ul>
	 * <p> Example (2):
	 * <p> <TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>
	 * <tr><td>Input:</td><td></td><td> text = "ON inform4t.product_platform (pp_prd_id, pp_pla_id, pp_sys_id);".</td></TR>
	 * <tr><td></td><td></td><td> firstExpr = "ON"</tD></TR>
	 * <tr><td></td><td></td><td> lastExpr = "("</tD></TR>
	 * <tr><td></td><td></td><td><FONT COLOR="0x000000">replaceText = "REPLACED TEXT" </FONT></tD></TR>
	 * <tr><td>Output:</td><td></td><td> ON<FONT COLOR="0x110000">REPLACED TEXT</FONT>(pp_prd_id, pp_pla_id, pp_sys_id);</td></TR></table>
	 * </ul>
	 * <p><FONT COLOR="0x110077">To sum up, 'this algorithm' basically does the following
	 * <ul>
	 * <li>it computes the sub text between firExpr and lastExpr
	 * <li>it replaces the sub text by replacementText </FONT>
	 * </ul>
	 * @param text Input text to be checked (String).
	 * @param firstExpr The first delimiter for the search of the sub text in the input text.
	 * @param lastExpr The last delimiter for the search of the sub text in the input text.	  
	 * @param replaceText The final output text. Note that the original sub word is replaced by this text.
	 * @return A String with replaced sub text.
	 */		
	public static String findAndReplaceBetween(String text, String firstExpr, String lastExpr, String replaceText)
	{
		// Only the first occurrence of each delimiter is used. lastExpr is searched from the start
		// of text, so it must appear after firstExpr or substring throws.
		int b_pos = text.indexOf(firstExpr) + firstExpr.length();
		int e_pos = text.indexOf(lastExpr);
				
		try
		{
			String toReplText = text.substring(b_pos, e_pos);			
			// Every occurrence of the between-text anywhere in text is replaced, not only the span
			// between the delimiters. An empty span, as with adjacent delimiters, makes replace
			// throw IllegalArgumentException.
			return GL.replace(text, toReplText, replaceText);			
		}
		catch(IndexOutOfBoundsException e)
		{
			logger.debug("Cannot compute String between '{}' and '{}' in '{}': {} ",firstExpr, lastExpr, text, e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * This method computes a sub text between two clauses of a given String. The clauses itself are not considered.
	 * The clauses itself are just used for the identification process in order to extract the desired
	 * substring in between this clauses. 
	 * 
	 * <p> Example:
	 * <p> <TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>
	 * <tr><td>Input:</td><td></td><td> text = "CREATE PRIMARY INDEX inform4t.titleprodplat ON inform4t.product_platform (pp_prd_id, pp_pla_id, pp_sys_id);".</td></TR>
	 * <tr><td></td><td></td><td> firstExpr = "INDEX"</tD></TR>
	 * <tr><td></td><td></td><td> lastExpr = "ON"</tD></TR>
	 * <tr><td>Output:</td><td></td><td> inform4t.titleprodplat</td></TR></table>
	 * </ul>
	 * <p><FONT COLOR="0x110077">To sum up, 'this algorithm' basically does the following
	 * <ul>
	 * <li>it computes the sub text between firExpr and lastExpr (the clauses are not included)
	 * <li>returns result 
	 * </ul>	  
	 * </FONT>
	 * 
	 * @param text Input text to be checked (String).
	 * @param firstExpr The first delimiter for the search of the sub text in the input text.
	 * @param lastExpr The last delimiter for the search of the sub text in the input text.
	 * @return A String between the two clauses.
	 */	
	public static String findBetween(String text, String firstExpr, String lastExpr)
	{
		// Both positions are searched from the start of text, so lastExpr must come after
		// firstExpr, as in the INDEX/ON example.
		int b_pos = text.indexOf(firstExpr) + firstExpr.length();
		int e_pos = text.indexOf(lastExpr);
		return text.substring(b_pos, e_pos);
	}	
	
	/**
	 * Substract number of days from a date and return a date object
	 * 
	 * @param dt The input date object
	 * @param days The number of days to subtract
	 * @return The resulting date
	 */
	public static java.util.Date minusDays(java.util.Date dt, int days)
	{
		return addDays(dt, days * -1);
	}
	
	
	/**
	 * Adds number of days from a date and return a date object. If days is negative, it will be substracted.
	 * 
	 * @param dt The input date object
	 * @param days The number of days to add
	 * @return The resulting date
	 */
	public static java.util.Date addDays(java.util.Date dt, int days)
	{
		DateTime d = GL.convertFromDate(dt);
		// Zero days takes the minusDays branch with 0 and keeps the date. The result always has
		// its time set to midnight, because convertFromDate drops it.
		if(days >  0)
		{
			d = d.plusDays(days);
		}
		else
		{
			d = d.minusDays(days * -1);
		}
		return d.toDate();
	}
	
	
	public static int calcDaysBetween(java.util.Date d1, java.util.Date d2)
	{
		DateTime dt1 = GL.convertFromDate(d1);
		DateTime dt2 = GL.convertFromDate(d2);
		
		// Both dates are cut to midnight first, so whole calendar days are counted regardless of
		// time of day. The result is negative when d2 lies before d1.
		return Days.daysBetween(dt1,dt2).getDays();
		
	}	
	
	
	
	public static String addSpaces(String tstr)
	{
		return  " " + tstr + " ";
	}
	
	
	/**
	 * Method checks if the string given as parameter
	 * can be parsed into an Integer value.
	 * 
	 * @param value String
	 * @return boolean.
	 */
	public static boolean isInteger(String value)
	{
	    try
	    {
	    	// null and non-numeric strings both give false, and each failure is logged.
	    	Integer.parseInt(value);
	    }
	    catch(NumberFormatException e)
	    {
	    	Util.logException(logger, e);
	    	return false;
	    }
	    return true;
	}	
	
	
	/**
	 * Method returns an integer value for a given inpput string.
	 * E.g. '2' will return 2.
	 * If the string value can not be parsed into an integer value
	 * the value -1 will be returned.
	 * 
	 * @param value String
	 * @return int
	 */
	public static int getInteger(String value)
	{
	    try
	    {
	    	return Integer.parseInt(value);
	    }
	    catch(NumberFormatException e)
	    {
	    	Util.logException(logger, e);
	    }
	    // -1 is returned both for unparsable input and for the input "-1".
	    return -1;
	}	
	
	/**
	 * Returns "int" as a dotted notation.
	 * <p> E.g.
	 * int == 123 => 1.2.3
	 * @param ver an absolute version informations as integer
	 * @return ver as dotted notation as String
	 */
	public static String getDottedNotation(int ver)
	{
		// Values are zero-padded to three digits, e.g. 5 becomes "005" and then "0.0.5". For 1234
		// only the first three characters are used, giving "1.2.3".
		String tstr = String.format("%03d" , ver);
		
		tstr = String.format("%c.%c.%c" , tstr.charAt(0), tstr.charAt(1), tstr.charAt(2));
		
		return tstr;		
	}
	
    /**
     * method throws an ExecutionNotSuccessfulException when called with
     * success-parameter set to false.
     * 
     * @param success the result to check
     * @throws ExecutionNotSuccessfulException if success is false
     */
    public static void throwExceptionOnFalse(boolean success) throws ExecutionNotSuccessfulException
    {
    	if(!success)
    	{
    		throw new ExecutionNotSuccessfulException();
    	}
    }	
}
