package inform.analysis;

import lombok.Getter;
import lombok.Setter;

/**
 * A range of logical day ids between two reorgs, with the reason of the reorg that ends it.
 */
@Getter
public class Intervall {
	private final int min;
	private final int max;
	@Setter private String reason;

	public Intervall(int min, int max, String reason) {
		this.min = min;
		this.max = max;
		this.reason = reason;
	}

	/**
	 * @return true when the interval spans at least one full week of day ids.
	 */
	public boolean isFullWeek() {
		return max - min >= 7;
	}

	@Override
	public String toString() {
		return "Intervall [min=" + min + ", max=" + max + ", reason=" + reason + "]";
	}
}
