package sk.norbenex.collector;

/**
 * This interface is intended for execution of background actions
 */
@FunctionalInterface
public interface ActionBackground {

    /**
     * Declared to throw Exception, so lambdas may throw checked exceptions; callers must handle
     * them.
     */
    public void action() throws Exception;
}
