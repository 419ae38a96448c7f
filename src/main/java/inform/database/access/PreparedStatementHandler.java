package inform.database.access;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy handler that records values passed to set* methods, so toString can show the SQL together
 * with its bound values.
 */
public class PreparedStatementHandler implements InvocationHandler {
   private PreparedStatement p;
   private String preparedStatement;
   private HashMap<Object, Object> boundValues;

   public PreparedStatementHandler(PreparedStatement ps, String preparedStatement) {
      this.p = ps;
      this.preparedStatement = preparedStatement;
      boundValues = new HashMap<>();
   }

   @Override
   public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      // Any method whose name starts with "set" and has a value is stored as first argument ->
      // second argument and still forwarded below; one-argument setters are only forwarded. A
      // repeated index overwrites the earlier value, and HashMap order means output is not sorted
      // by index.
      if (m.getName().startsWith("set") && args.length > 1) {
         boundValues.put(args[0], args[1]);
      } else if (m.getName().startsWith("clearParameters")) {
         boundValues.clear();
      } else if (m.getName().startsWith("toString")) {
         StringBuilder stringBuilder = new StringBuilder();
         for (Map.Entry<Object, Object> e: boundValues.entrySet()) {
            stringBuilder.append(stringBuilder.length() > 0 ? ", " : "");
            stringBuilder.append(e.getKey());
            stringBuilder.append(" -> ");
            stringBuilder.append(e.getValue());
         }
         stringBuilder.insert(0, "Prepared SQL-Statement: " + preparedStatement + "\n[");
         stringBuilder.append("]");
         return stringBuilder.toString();
      } else if("close".equals(m.getName())) {
         return null;
      }


      return m.invoke(p, args);
   }
}
