/*
 * Backs a dynamic proxy for a Connection. The first prepareStatement call for a given SQL text is
 * prepared on the real connection and wrapped in a PreparedStatementHandler proxy. Later calls
 * with that text get the cached proxy back with its parameters cleared. All other calls go
 * straight to the wrapped connection.
 */
package inform.database.access;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

public class ConnectionHandler implements InvocationHandler {

	private Connection c;
	private HashMap<Object, PreparedStatement> preparedStatementCache;
	
	public ConnectionHandler(Connection c) {
		this.c = c;
		this.preparedStatementCache = new HashMap<Object, PreparedStatement>();
	}
	
	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		if("prepareStatement".equals(m.getName())){
			// The method is matched by name alone and the cache key is only args[0], so a
			// prepareStatement overload with extra arguments but the same SQL returns whatever
			// statement was cached first.
			if(this.preparedStatementCache.containsKey(args[0])){
				PreparedStatement ps = this.preparedStatementCache.get(args[0]);
				ps.clearParameters();
				return ps;
			}else{
				PreparedStatement ps = (PreparedStatement)m.invoke(c, args);
				
				ClassLoader cl = PreparedStatement.class.getClassLoader();
				PreparedStatement retPs = (PreparedStatement)Proxy.newProxyInstance(
						cl,
						new Class[] { PreparedStatement.class},
						new PreparedStatementHandler(ps, (String)args[0]));
				this.preparedStatementCache.put(args[0], retPs);
				return retPs;
			}
		}else{
			return m.invoke(c, args);
		}
	}

}
