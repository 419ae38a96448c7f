/*
 * Builds DB2 SQL text from templates. {SCHEMA} and {SYSIBM} are replaced with the configured
 * schemas and the text is upper-cased. Values are then either bound to a PreparedStatement or
 * pasted in as literals at {1}, {2} and so on.
 */
package inform.database.access;

import inform.general.GL;
import inform.general.StandardVariables;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public class StatementHelper {
   private StatementHelper(){}

   public static PreparedStatement prepareStatement(String stmt, Object... argList) throws SQLException {
      stmt = GL.replace(stmt, "{SCHEMA}", StandardVariables.getSchema());
      stmt = GL.replace(stmt, "{SYSIBM}", StandardVariables.getSysibmSchema());
      // Upper-casing happens before any value is bound or pasted in, so argument values keep their
      // case while literals written in the template do not.
      stmt = stmt.toUpperCase();
      PreparedStatement result = DB2Connector.prepareStatement(stmt);

      if(argList != null && argList.length > 0) {
         setParameters(result, argList);
      }

      return result;
   }

   public static String prepareString(String stmt, Object... argList) {
      stmt = GL.replace(stmt, "{SCHEMA}", StandardVariables.getSchema());
      stmt = GL.replace(stmt, "{SYSIBM}", StandardVariables.getSysibmSchema());
      stmt = stmt.toUpperCase();

      if(argList != null && argList.length > 0) {
         stmt = replaceStaticParameters(stmt, argList);
      }

      return stmt;
   }

   /**
    * Binds argList[0] to index 1, and so on. A null or an unlisted type such as Long stops with an
    * SQLException wrapping OperationNotSupportedException, and the earlier indexes stay bound.
    */
   public static PreparedStatement setParameters(PreparedStatement ps, Object... argList) throws SQLException {
      for(int i = 1; i <= argList.length; i++) {
         Object arg = argList[i-1];
         if(arg instanceof String) {
            ps.setString(i, (String) arg);
         } else if(arg instanceof Integer) {
            ps.setInt(i, (Integer) arg);
         } else if(arg instanceof Double) {
            ps.setDouble(i, (Double) arg);
         } else if(arg instanceof Timestamp) {
            ps.setTimestamp(i, (Timestamp) arg);
         } else if(arg instanceof Date) {
            ps.setDate(i, (Date) arg);
         } else if(arg instanceof Time) {
            ps.setTime(i, (Time) arg);
         } else if(arg instanceof Float) {
            ps.setFloat(i, (Float)arg);
         } else {
            throw new SQLException(new OperationNotSupportedException());
         }
      }

      return ps;
   }

   /**
    * Strings are quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'; other values are
    * inserted through toString() without quotes. Matching includes the braces, so {1} does not
    * touch {10}.
    */
   public static String replaceStaticParameters(String statement, Object... argList) {
      for(int i = 1; i <= argList.length; i++) {
         String rplWithStr;
         if(argList[i-1] instanceof String) {
            rplWithStr = String.format("'%s'", argList[i-1].toString().replace("'", "''"));
         } else {
            rplWithStr = String.format("%s", argList[i-1].toString());
         }

         statement = GL.replace(statement, String.format("{%d}", i), rplWithStr);
      }

      return statement;
   }
}
