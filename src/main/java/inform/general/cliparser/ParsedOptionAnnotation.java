/*
 * Pairs an option's annotation with the FieldSetter or MethodCaller that applies its value, as
 * ClassParser stores it under the upper-cased option name.
 */
package inform.general.cliparser;

public class ParsedOptionAnnotation {
  private OptionAnnotation optionAnnotation;
  private ISetCaller iSetCaller;

  public ParsedOptionAnnotation(
      final OptionAnnotation optionAnnotation, final ISetCaller iSetCaller) {
    this.optionAnnotation = optionAnnotation;
    this.iSetCaller = iSetCaller;
  }

  public OptionAnnotation getOptionAnnotation() {
    return optionAnnotation;
  }

  public ISetCaller getiSetCaller() {
    return iSetCaller;
  }

  public int getSorting() {
    return optionAnnotation.sorting();
  }
}
