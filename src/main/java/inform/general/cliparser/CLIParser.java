package inform.general.cliparser;

import inform.database.access.DB2Connector;
import inform.general.GL;
import inform.general.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class CLIParser {
  /**
   * Cursor over the raw arguments. pos indexes the current token, and options are tokens starting
   * with "-".
   */
  private class CmdLineImpl {
    private static final String OPTION_IDENTIFIER = "-";
    private final String[] args;
    private int pos;

    CmdLineImpl(final String[] args) {
      this.args = args;
      pos = 0;
    }

    protected boolean hasMore() {
      return pos < args.length;
    }

    protected String getCurrentToken() {
      return args[pos];
    }

    private void proceed(int n) {
      pos += n;
    }

    /**
     * Get the token at an offset from the current position.
     *
     * @param idx - offset from the current position, 1 for the next token
     * @return the token, or null if the offset is past the end of the arguments
     */
    public String getParameter(int idx) {
      if (pos + idx >= args.length) return null;
      return args[pos + idx];
    }

    /**
     * Takes the n tokens after the current option and fails if one is missing or starts with "-".
     * At "-x a b" with n=2 this yields {"a","b"}, but a value like "-5" is refused.
     */
    public Object[] getNextNParameter(final int n) {
      if (n == 0) return new Object[0];
      Object[] obj = new Object[n];
      for (int i = 1; i < n + 1; i++) {
        if (getParameter(i) == null || getParameter(i).startsWith(OPTION_IDENTIFIER)) {
          throw new IllegalArgumentException(
              "Error: Bad call of parameter switch " + getCurrentToken() + ". Takes " + n + " parameter.");
        } else {
          obj[i - 1] = getParameter(i);
        }
      }
      return obj;
    }

    public boolean isCurrentOption() {
      return args[pos].startsWith(OPTION_IDENTIFIER);
    }

    /**
     * Joins every token with a trailing space, so {"-i","X"} gives "-i X ". The cursor is restored
     * afterwards so the caller keeps its position.
     */
    public String toFlatString() {
      int tempPos = pos;
      StringBuilder stringBuilder = new StringBuilder();
      first();
      while (hasMore()) {
        stringBuilder.append(getCurrentToken());
        stringBuilder.append(" ");
        proceed(1);
      }
      pos = tempPos;
      return stringBuilder.toString();
    }

    public void first() {
      pos = 0;
    }
  }

  private class SortedParsedOptions {
    private int sorting;
    private OptionAnnotation poa;

    public SortedParsedOptions(int sorting, OptionAnnotation poa) {
      this.sorting = sorting;
      this.poa = poa;
    }
  }

  /**
   * Runs two passes over the arguments. Pass one sets annotated fields and pass two invokes
   * annotated methods, so methods see every field value wherever it appears on the command line.
   */
  public CLIParser(IParameterSwitch bean, String[] args) throws IllegalAccessException {
    boolean secondRun = true;
    // parse ParameterSwitch POJO
    Map<String, ParsedOptionAnnotation> parsedOptionList =
        (new ClassParser().parse(bean));
    // put arguments in an easy manageable class
    final CmdLineImpl cli = new CmdLineImpl(args);
    // check if required parameter are set; only run once
    checkOptions(bean, parsedOptionList, cli);
    // part 1: for all options except methods
    // part 2: for all methods
    do {
      // secondRun starts true and is flipped here. The first pass therefore runs with false, and
      // the loop ends after the pass run with true.
      secondRun = !secondRun;
      while (cli.hasMore()) {
        // current CLI token
        String current = cli.getCurrentToken().toUpperCase();
        // initialize
        int proceedValue = 0;
        boolean immediateReturn = false;
        // Map keys are upper-cased, so matching ignores case. The token must still start with "-"
        // to count as an option.
        if (parsedOptionList.containsKey(current) && cli.isCurrentOption()) {
          // Get the number of parameter the setter Method needs or a Field needs to be read
          proceedValue = (parsedOptionList.get(current).getiSetCaller().howManyParameter());
          // retrieve option annotation plus setter method or field
          ParsedOptionAnnotation currentAnnotation = parsedOptionList.get(current);
          // handle the annotation, true if immediate process loop break is needed
          immediateReturn =
              handleAnnotation(cli, proceedValue, currentAnnotation, bean, secondRun);
        } else if (cli.isCurrentOption() && secondRun) {
          // Unknown options are reported only once, in the method pass.
          log.info("Parameter {} is not a valid option.\n", cli.getCurrentToken());
        }
        // An early return skips the remaining arguments and the final printOptions.
        if (immediateReturn) {
          return;
        }
        // proceed cli counter, correct offset plus one for option index
        cli.proceed(proceedValue + 1);
      }
      cli.first(); // reset position of the command line
    } while (!secondRun);
    bean.printOptions(this);
  }

  private boolean handleAnnotation(
      final CmdLineImpl cli,
      final int proceedValue,
      final ParsedOptionAnnotation currentAnnotation,
      final IParameterSwitch bean,
      final boolean secondRun)
      throws IllegalAccessException {
    ISetCaller iSetCaller = currentAnnotation.getiSetCaller();
    boolean immediateReturn = false;
    // Fields are handled only in pass one and methods only in pass two. In the other pass the
    // option is skipped, but the cursor still moves past its parameters.
    if (!secondRun && iSetCaller instanceof FieldSetter) {
      // part 1: direct fields only
      setField(cli, proceedValue, iSetCaller);
    } else if (secondRun && iSetCaller instanceof MethodCaller) {
      // part 2: methods
      callMethod(cli, proceedValue, iSetCaller, bean);
      if (currentAnnotation.getOptionAnnotation().exitBehavior()
          == DB2Connector.ExitBehavior.EXIT_AFTER_CALL) {
        immediateReturn = true;
      }
    }
    return immediateReturn;
  }

  private void callMethod(
      final CmdLineImpl cli,
      final int proceedValue,
      final ISetCaller iSetCaller,
      final IParameterSwitch bean)
      throws IllegalAccessException {
    Object[] obj = null;
    try {
      obj = cli.getNextNParameter(proceedValue);
    } catch (Exception e) {
      // Missing or option-like parameters are logged and the usage is printed.
      Util.logException(log, e);
      bean.printOptions(this);
    }
    iSetCaller.doChanges(obj);
  }

  private void setField(
      final CmdLineImpl cli, final int proceedValue, final ISetCaller iSetCaller)
      throws IllegalAccessException {
    // Only field parameters with at most one argument are supported
    if (proceedValue == 1) {
      // The value is the next token as a raw String, or null at the end of the arguments. Flag
      // fields get Boolean true instead.
      iSetCaller.doChanges(cli.getParameter(1));
    } else {
      iSetCaller.doChanges(true);
    }
  }

  private void checkOptions(
      final IParameterSwitch bean,
      final Map<String, ParsedOptionAnnotation> parsedOptionList,
      final CmdLineImpl cli) {
    Iterator<ParsedOptionAnnotation> iter = parsedOptionList.values().iterator();
    // put all cli into one string
    String flatArgs = cli.toFlatString();
    // Nothing is checked when no arguments are given. The test is a case-sensitive substring match
    // on the joined line, so "-i" is also satisfied by "-info" or by a value containing it.
    while (iter.hasNext() && flatArgs.length() > 0) {
      OptionAnnotation o = iter.next().getOptionAnnotation();
      if (o.required() && !flatArgs.contains(o.option())) {
        log.info("Error: Parameter switch {} required but not set.\n", o.option());
        bean.printOptions(this);
      }
    }
  }

  public String getFormattedOptions(IParameterSwitch parameterSwitch) {
    ArrayList<SortedParsedOptions> sortedPOList = new ArrayList<>();
    Map<String, ParsedOptionAnnotation> parsedOptionList =
        (new ClassParser().parse(parameterSwitch));
    Iterator<ParsedOptionAnnotation> iter = parsedOptionList.values().iterator();
    while (iter.hasNext()) {
      ParsedOptionAnnotation poa = iter.next();
      SortedParsedOptions spo = new SortedParsedOptions(poa.getSorting(), poa.getOptionAnnotation());
    sortedPOList.add(spo);
    }

    // Ascending by sorting. The sort is stable, so ties keep the HashMap's iteration order, which
    // is unspecified.
    Collections.sort(sortedPOList, (o1, o2) -> {
      if(o1.sorting < o2.sorting) {
        return -1;
      }
      if(o1.sorting > o2.sorting) {
        return 1;
      }
      return 0;
    });

    StringBuilder stringBuilder = new StringBuilder();
    for (SortedParsedOptions tmp : sortedPOList) {
      OptionAnnotation o = tmp.poa;
      // Options that are hidden or have no usage text are left out of the listing.
      if (o.hidden() || "".equals(o.usage())) {
        continue;
      }
      if(o.newParamBlock()) {
        stringBuilder.append("\n");
      }
      stringBuilder.append(GL.padLeft(" ", 13));
      stringBuilder.append(o.option());
      stringBuilder.append(GL.padLeft(" ", 22 - o.option().length()));
      stringBuilder.append(o.usage());
      stringBuilder.append("\n");
    }
    return stringBuilder.toString();
  }

}
