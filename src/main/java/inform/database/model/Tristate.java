package inform.database.model;

/**
 * A simple enumeration that represents a Tristate.
 * The states here mean
 * - FALSE: value is definitely bad: e.g. no index
 * - TRUE: value is definitely good: e.g. has predicate
 * - UNDEFINED: value is not examined yet
 *
 */
public enum Tristate {
    /**
     * Declaration order fixes the ordinals: FALSE 0, TRUE 1, UNDEFINED 2.
     */
    FALSE,
    TRUE,
    UNDEFINED
}
