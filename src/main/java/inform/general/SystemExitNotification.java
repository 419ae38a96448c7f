/*
 * Unchecked exception carrying a process return code; MethodCaller rethrows it unwrapped so
 * callers can read getReturnCode.
 */
package inform.general;

public class SystemExitNotification extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private final int returnCode;

  public SystemExitNotification(int returnCode) {
    this.returnCode = returnCode;
  }

  public int getReturnCode() {
    return returnCode;
  }

  @Override
  public String toString() {
    return "SystemExitNotification [returnCode=" + returnCode + "]";
  }
}
