package kd.fi.pa.engine.model;

import java.io.Serializable;

/**
 * Base of the rule models; they travel with the engine's job configs, so they are serializable.
 */
public abstract class AbstractRule implements IRule, Serializable {

    private static final long serialVersionUID = -2431870263716154508L;
}
