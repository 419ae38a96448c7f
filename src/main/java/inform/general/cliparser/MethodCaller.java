/*
 * Invokes an annotated option method on the bean with the tokens CLIParser collected, after
 * checking the installation status the option requires. howManyParameter returns the method's
 * parameter count, which CLIParser uses both to take that many following tokens and to step past
 * them.
 */
package inform.general.cliparser;

import inform.general.Exit;
import inform.general.InstallationStatus;
import inform.general.SystemExitNotification;
import inform.general.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class MethodCaller implements ISetCaller {
  private Object bean;
  private Method m;
  private InstallationStatus.InstStatus instStatus;

  public MethodCaller(
      final Object bean, final Method m, final InstallationStatus.InstStatus instStatus) {
    this.bean = bean;
    this.m = m;
    this.instStatus = instStatus;
  }

  @Override
  public void doChanges(final Object value) throws IllegalAccessException {
    // NOTHING waives the check; any other status must be reported present by InstallationStatus.
    boolean isRequired =
        (instStatus == InstallationStatus.InstStatus.NOTHING)
            || (InstallationStatus.containsStatus(instStatus));
    if (!isRequired) {
      // A missing INSTANCE_DEFINED status is reported as the absent -i switch.
      if (!InstallationStatus.containsStatus(InstallationStatus.InstStatus.INSTANCE_DEFINED)) {
        log.info("The -i parameter switch is not set.");
      } else {
        log.info("Required installation status ({}) not met.", instStatus);
        log.info("Having installation status: {}", InstallationStatus.getResults());
        log.info("Please re-check the INFO-RM installation.");
      }
      Exit.silent(8);
    }

    try {
      // CLIParser passes an Object[] of String tokens, one per parameter in order; a
      // zero-parameter method receives an empty array.
      m.invoke(bean, (Object[]) value);
    } catch (InvocationTargetException i) {
      // Rethrown unwrapped so the carried return code reaches the caller instead of being logged
      // as an error.
      if (i.getCause() instanceof SystemExitNotification) {
        throw (SystemExitNotification) i.getCause();
      }
      Util.logException(log, i.getCause());
      Exit.abnormal("Invocation error near root level.");
    } catch (Exception e) {
      Util.logException(log, e);
      Exit.abnormal("Unexcpected error during reflective method invocation.");
    }
  }

  @Override
  public int howManyParameter() {
    return m.getGenericParameterTypes().length;
  }
}
