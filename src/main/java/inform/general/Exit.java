package inform.general;

import inform.database.access.DB2Connector;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for terminating the program
 */
public class Exit {
  
  /**
   * Starts below any real code so Math.max always takes the first code passed.
   */
  private static int exitCode = -255;
  private static ArrayList<String> exitMsgList = new ArrayList<>();
  private static final Logger logger = LogManager.getLogger(Exit.class);

  // utility class
  private Exit() {}
  
  public static void increaseExitCode(int code) {
    // Only raises the code, never lowers it. For example, after increaseExitCode(4), silent(0)
    // still ends with 4.
    exitCode = Math.max(code, exitCode);
  }
  
  /**
   * Raises the exit code and registers a specific exit message that is printed on exit.
   */
  public static void increaseExitCode(int code, String msg) {
    increaseExitCode(code);
    // Equal messages are registered once.
    if (!exitMsgList.contains(msg)) {
      exitMsgList.add(msg);
    }
  }
  
  /**
   *  Exit if a serious failure occurred.
   */
  public static void abnormal(String message) {
    // Registered messages are printed before the termination line.
    printExitMsgs(); 

    // Log message and exit with code 8
    logger.info(message);
    logger.info("Module terminated abnormally.");
    
    silent(8);
  }

  public static void abnormal(String message, Exception e) {
    printExitMsgs();
   
    // Log message and exit with code 8
    logger.info(message);
    logger.info("Module terminated abnormally.");

    Util.logException(logger, e);
    
    silent(8);
  }
  
  public static void abnormal(final String message, final String identifier, final Exception e) {
    printExitMsgs();
    
    if (logger.isInfoEnabled()) {
      logger.info(String.format("Module terminated abnormally. Stack trace following: %n"));
      logger.info("{} ( {} ) ", message, identifier);
    }
    // Try to log full exception stack trace
    logger.warn("{} \n  \n {}  ", identifier, message, e);
        
    silent(8);
  }

  /**
   * Exit gracefully.
   */
  public static void normal() {
    printExitMsgs();
    
    logger.info("Module terminated normally.");
    silent(0);
  }

  private static void printExitMsgs() {
    for (String str : exitMsgList) {
      logger.info(str);
    }
    // Cleared so a later exit path does not print them again.
    exitMsgList.clear();
  }
  
  private static void checkToMail(int code) {
    // Mails on the larger of the passed code and the accumulated one.
    int finalCode = Math.max(code, exitCode);
    
    try {
      // Mail is sent only for a nonzero code, once installation status is calculated with
      // PROPERTIES_COMPLETE and MAILTO is set.
      if ((finalCode > 0) && InstallationStatus.isStatusCalculated() 
          && InstallationStatus.containsStatus(InstallationStatus.InstStatus.PROPERTIES_COMPLETE) && GetProperties.exists("MAILTO")) {
        String mailAddress = GetProperties.get("MAILTO");
          
        //Set the host smtp address
        Properties props = new Properties();
        props.put("mail.smtp.host", GetProperties.get("SMTP_HOST"));
         
        // create some properties and get the default Session
        Session session = Session.getDefaultInstance(props, null);
         
        // create a message
        Message msg = new MimeMessage(session);
         
        // set the from and to address
        msg.setFrom(new InternetAddress(mailAddress, mailAddress));
        // The same address is used as sender and recipient.
        msg.addRecipient(Message.RecipientType.TO, new InternetAddress(mailAddress, mailAddress));
        msg.setSubject("Notification to possible not successful run");
         
        // Create and fill text portion of message
        final String body = String.format("Dear valued customer, %n"
            + "%n%s returned with a not successful exit code: %d%n%nPlease check the installation with the attached files."
            + "%n%nThank you and best regards,%n"
            + "Examplesoft support team", StandardVariables.getReplayModus(), finalCode); 
  
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setContent(body, "text/html");
        mbp1.setText(body);
  
        // Create multiple message parts
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);
         
        // add the multipart object to the message
        msg.setContent(mp);
        
        Transport.send(msg);
      }
    } catch (Exception e) {
      // Any mail failure is only logged so the exit still proceeds.
      Util.logException(logger, e);
    }
  }
  
  /**
   * Exit gracefully with a given code.
   */
  public static void silent(int code) {
    // We need to COMMIT or ROLLBACK the current transaction
    if (Math.max(code, exitCode) < 8) {
      // The larger of code and the accumulated exitCode decides: below 8 commits, 8 or higher
      // rolls back.
      DB2Connector.free(DB2Connector.FreeOptions.COMMIT);
    } else {
      DB2Connector.free(DB2Connector.FreeOptions.ROLLBACK);
    }

    checkToMail(code);

    // Never returns normally. It always throws SystemExitNotification with the larger of code and
    // exitCode, after commit/rollback and mail.
    throw new SystemExitNotification(Math.max(code, exitCode));
  }

  /**
   * Exit, but one desired step could not be executed.
   */
  public static void withWarnings(String message) {
    printExitMsgs();

    if (message != null) {
      logger.info(message);
    }
    logger.info("Module terminated with warnings to follow up.");
    // Warning exits use code 4.
    silent(4);
  }

  /**
   * Exit, but one desired step could not be executed.
   */
  public static void withWarnings() {
    withWarnings(null);
  }
}
