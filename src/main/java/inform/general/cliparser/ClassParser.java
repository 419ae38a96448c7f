package inform.general.cliparser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects options declared on the bean's class and on all its superclasses.
 */
public class ClassParser {

  /**
   * This map is never cleared, so repeated parse calls on one instance accumulate entries.
   */
  HashMap<String, ParsedOptionAnnotation> parsedOptionList;

  public ClassParser() {
    parsedOptionList = new HashMap<>();
  }

  /**
   * Checks the object that is passed to parse. Puts all Annotations into a HashMap. The
   * (upperCase'd) Option is key, the Annotation plus the implementation to retrieve the
   * corresponding value is the value of the HashMap.
   *
   * @param bean the object to parse
   * @return get parameter switch list
   */
  public Map<String, ParsedOptionAnnotation> parse(final Object bean) {
    Class<?> c = bean.getClass();
    // Subclasses are visited first, so a superclass entry with the same upper-cased option
    // overwrites them. Within one class, fields are put after methods and win over them.
    do {
      // Put Methods in a Hashmap
      for (Method m : c.getDeclaredMethods()) {
        OptionAnnotation o = m.getAnnotation(OptionAnnotation.class);
        if (o != null) {
          MethodCaller mc = new MethodCaller(bean, m, o.instStatus());
          parsedOptionList.put(o.option().toUpperCase(), new ParsedOptionAnnotation(o, mc));
        }
      }

      // Put Fields in HashMap
      for (Field f : c.getDeclaredFields()) {
        OptionAnnotation o = f.getAnnotation(OptionAnnotation.class);
        if (o != null) {
          FieldSetter fs = new FieldSetter(bean, f);
          parsedOptionList.put(o.option().toUpperCase(), new ParsedOptionAnnotation(o, fs));
        }
      }
      c = c.getSuperclass();
    } while (c != null);
    return parsedOptionList;
  }
}
