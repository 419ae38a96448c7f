/*
 * Writes a parsed option into a bean field by reflection. Only a primitive boolean field reports 0
 * parameters, so CLIParser sets it to true; any other field gets the next token as a String.
 */
package inform.general.cliparser;

import java.lang.reflect.Field;

public class FieldSetter implements ISetCaller {
  private Object bean;
  private Field f;

  public FieldSetter(Object bean, Field f) {
    this.bean = bean;
    this.f = f;
  }

  @Override
  public void doChanges(final Object value) throws IllegalAccessException {
    f.set(bean, value);
  }

  @Override
  public int howManyParameter() {
    if (f.getType().isAssignableFrom(boolean.class)) {
      return 0;
    }
    return 1;
  }
}
