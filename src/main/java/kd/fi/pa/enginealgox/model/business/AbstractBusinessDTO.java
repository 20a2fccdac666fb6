package kd.fi.pa.enginealgox.model.business;

import java.io.Serializable;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * What one kind of rule run reads from its configuration; initBusiness picks its parts from the
 * manager.
 */
public abstract class AbstractBusinessDTO implements Serializable {

    private static final long serialVersionUID = -1874602733157736468L;

    private final ConfigDTOManager configDTOManager;

    protected AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    public abstract void initBusiness();

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }
}
