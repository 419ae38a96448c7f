/*
 * Implemented by option beans; CLIParser calls printOptions on missing required switches, bad
 * arguments and after parsing.
 */
package inform.general.cliparser;

public interface IParameterSwitch {
  void printOptions(final CLIParser parser);
}
