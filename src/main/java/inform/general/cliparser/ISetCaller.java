/*
 * Applies a value to a bean member and reports how many tokens that member consumes.
 */
package inform.general.cliparser;

public interface ISetCaller {
  void doChanges(final Object value) throws IllegalAccessException;

  int howManyParameter();
}
