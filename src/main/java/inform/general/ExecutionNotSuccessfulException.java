package inform.general;

/**
 * This Exception is to indicate that an execution was not successful.
 */
public class ExecutionNotSuccessfulException extends Exception {
  private static final long serialVersionUID = 1L;

  /** 
   * {@inheritDoc}
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Returns only the class name; no message or cause is included.
    return "ExecutionNotSuccessfulException";  
  }
}
