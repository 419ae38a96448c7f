package inform.database.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A key and its value, kept in a HashSet, so two pairs with the same key and value are one.
 */
@Getter
@EqualsAndHashCode
@ToString
public class KeyValuePair {
	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
