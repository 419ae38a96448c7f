package inform.general;

import java.util.ArrayList;

/**
 * The list of tables and table spaces that a statement touches.
 */
public class CSVArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
}
