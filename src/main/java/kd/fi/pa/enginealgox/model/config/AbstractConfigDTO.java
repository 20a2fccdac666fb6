package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * One part of a rule run's configuration, kept by a ConfigDTOManager under its ConfigDTOEnum.
 */
public abstract class AbstractConfigDTO implements Serializable {

    private static final long serialVersionUID = -6148437342560251904L;

    /**
     * Works out what the configuration derives from its source; nothing by default.
     */
    public void initConfig() {
    }
}
