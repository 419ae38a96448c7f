package inform.analysis;

/**
 * The Class OverallDecision takes care of the final decision on table space level.
 *
 */
public class OverallDecision {
	
	/** The cost change of the table space against the initial costs from the sql statements that are included */
	private double costChange;
	
	/** The factor change of the table space against the initial costs from the sql statements that are included. */
	private double factorChange;
	
	/** The absolute decision and aggregation of the decisions from single DSC_DECISION_EXPLN entries. 
	 * Absolute decision as it is in terms of an aggregated weight that is not relative to the number of rules. */
	private int absDecision;
	
	/**
	 * Instantiates a new overall decision.
	 *
	 * @param costDec the cost dec
	 * @param factorDec the factor dec
	 * @param absDecision the abs decision
	 */
	public OverallDecision(double costDec, double factorDec, int absDecision){
		// Values are fixed at construction; there are no setters. DecisionInfoRM passes (0, 0, 0)
		// when no statement contributed.
		this.costChange = costDec;
		this.factorChange = factorDec;
		this.absDecision = absDecision;
	}

	/**
	 * Gets the cost change.
	 *
	 * @return the costDec
	 */
	public double getCostChange() {
		return costChange;
	}

	/**
	 * Gets the factor change.
	 *
	 * @return the factorDec
	 */
	public double getFactorChange() {
		return factorChange;
	}

	/**
	 * Gets the abs decision.
	 *
	 * @return the absDecision
	 */
	public int getAbsDecision() {
		// Positive when valid rules with positive factors outweigh the others, since each weight
		// is signed by its factor.
		return absDecision;
	}
	
	/** 
	 * Creates a human and machine readable String representation of the class.
	 *
	 * @return the overall decision in form of a String
	 */
	@Override
	public String toString() {
		return "OverallDecision [costChange=" + costChange + ", factorChange=" + factorChange + ", absDecision="
				+ absDecision + "]";
	}
	
	
	
}
