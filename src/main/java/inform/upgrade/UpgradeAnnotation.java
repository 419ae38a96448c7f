/*
 * Tags upgrade methods with their target schema version. Runtime retention lets Upgrade find them
 * by reflection.
 */
package inform.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface UpgradeAnnotation {
    int version();
    String upgradeExplainText() default "";
}
