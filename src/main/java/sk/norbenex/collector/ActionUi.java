package sk.norbenex.collector;

/**
 * This interface is intended for execution of UI actions
 */
@FunctionalInterface
public interface ActionUi {

    /**
     * Declared to throw Exception, so the invoking code, not the lambda, must handle checked
     * failures.
     */
    public void action() throws Exception;
}
