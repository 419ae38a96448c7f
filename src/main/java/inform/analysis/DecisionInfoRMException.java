package inform.analysis;

/**
 * The Class DecisionInfoRMException indicates major problems with the execution 
 * of DecisionInfoRM.java.
 */
public class DecisionInfoRMException extends Exception{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8210963962952505044L;

	/**
	 * Instantiates a new DecisionInfoRMException.
	 */
	public DecisionInfoRMException() {
	}

	/**
	 * Instantiates a new DecisionInfoRMException.
	 *
	 * @param message the message
	 */
	public DecisionInfoRMException(String message) {
		// Thrown when more than 100 decision entries fail.
		super(message);
	}

	/**
	 * Instantiates a new DecisionInfoRMException.
	 *
	 * @param cause the cause
	 */
	public DecisionInfoRMException(Throwable cause) {
		// Wraps SQL errors raised while preparing or closing the shared statements.
		super(cause);
	}

	/**
	 * Instantiates a new DecisionInfoRMException.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public DecisionInfoRMException(String message, Throwable cause) {
		super(message, cause);
	}

}
