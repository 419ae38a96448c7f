/*
 * Marks a field or method of an option bean as a command-line switch; ClassParser keys it by the
 * upper-cased option, while CLIParser reads the other elements.
 */
package inform.general.cliparser;

import inform.database.access.DB2Connector;
import inform.general.InstallationStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface OptionAnnotation {
  String option();

  String[] aliases() default {};

  String usage() default "";

  boolean required() default false;

  InstallationStatus.InstStatus instStatus() default InstallationStatus.InstStatus.INSTANCE_DEFINED;

  // With EXIT_AFTER_CALL, CLIParser stops parsing right after this method runs.
  DB2Connector.ExitBehavior exitBehavior() default DB2Connector.ExitBehavior.EXIT_AFTER_CALL;

  boolean hidden() default false;

  boolean newParamBlock() default false;

  // Help lists options in ascending order of this value; the default places them last.
  int sorting() default Integer.MAX_VALUE;
}
