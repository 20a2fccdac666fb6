package kd.fi.pa.engine.model;

/**
 * A rule the engine runs, built from its stored record.
 */
public interface IRule {

    /**
     * Loads the rule with this id and returns it as a new model object.
     */
    IRule createModel(Long id);
}
