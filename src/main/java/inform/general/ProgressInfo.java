package inform.general;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to provide progress information in percent. You can keep a list of
 * messages that should be displayed when clearing this display.
 *
 */
public class ProgressInfo {
    private List<String> msgAfter;
    private int actStep = 0;
    private int maxSteps;
    private final static Logger logger = LogManager.getLogger(ProgressInfo.class);

    /**
     * Constructs a new progessinfo mechanism.
     *
     * @param initMsg The message you want to show at start
     * @param maxSteps How many steps you have to do.
     */
    public ProgressInfo(String initMsg, int maxSteps) {
        this.maxSteps = maxSteps;
        logger.info(initMsg);
    }

    /**
     * Advances one step and displays the progress
     */
    public void tick() {
        try {
            actStep++;
            // Integer percent: step 1 of 3 prints 33. If maxSteps is 0, the ArithmeticException is
            // logged below. Ticks past maxSteps print nothing.
            int outputVal = 100 * actStep / maxSteps;

            if (outputVal > 100)
                return;
            logger.printf(Level.INFO, " ....%d%%", outputVal);
        } catch (Exception e) {
            Util.logException(logger, e);
        }
    }

    /**
     * Clears the line after work is complete.
     */
    public void clear() {
        // overwrite progress line
        logger.info("\r {} \r", GL.getRep(" ", 79));

        // The list is not emptied, so each further clear() writes the messages again. A blank line
        // follows only when messages were added.
        if (msgAfter != null) {
            for (String t : msgAfter) {
                logger.info(t);
            }
            logger.info("");
        }
    }

    /**
     * Adds the strings to a list that is written on clear().
     *
     * @param msgList List of Strings to add to output
     */
    public void messageAfterClear(List<String> msgList) {
        for (String t : msgList) {
            messageAfterClear(t);
        }
    }

    /**
     * Adds the string to a list that is written on clear().
     *
     * @param msg String to add to output
     */
    public void messageAfterClear(String msg) {
        // The list is created on first use. clear() skips the messages while it is still null.
        if (msgAfter == null)
            msgAfter = new ArrayList<>();
        msgAfter.add(msg);
    }
}
