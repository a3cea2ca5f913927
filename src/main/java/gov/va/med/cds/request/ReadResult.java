package gov.va.med.cds.request;

/**
 * Holds the states a read result passes through.
 */
public class ReadResult {
    /**
     * Stages a read result can be in; the enum carries no behavior of its own.
     */
    public enum ResultState {
        BEFORE_READ, AFTER_READ, AFTER_OUTGOING_RULES, AFTER_FILTER, AFTER_MAPPING, AFTER_MAPPING_BEFORE_FILTERING
    };
}
