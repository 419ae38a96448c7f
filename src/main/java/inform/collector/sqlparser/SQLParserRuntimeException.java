/*
 * Unchecked exception that wraps another throwable as its cause for callers.
 */
package inform.collector.sqlparser;

public class SQLParserRuntimeException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public SQLParserRuntimeException(Throwable t)
   {
      super(t);
   }
}
