package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The configuration parts of one rule run, one per ConfigDTOEnum.
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = 8127752262367402813L;

    private final Map<ConfigDTOEnum, AbstractConfigDTO> configMap = new EnumMap<>(ConfigDTOEnum.class);

    /**
     * Replaces any part kept under the same type.
     */
    public ConfigDTOManager addConfig(ConfigDTOEnum type, AbstractConfigDTO config) {
        configMap.put(type, config);
        return this;
    }

    /** Null when the run has no part of that type. */
    public AbstractConfigDTO getConfig(ConfigDTOEnum type) {
        return configMap.get(type);
    }
}
