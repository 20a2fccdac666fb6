package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;

/**
 * Makes the ids of the rows a rule run writes into an analysis model's data tables.
 */
public class PAIdCreator implements Serializable {

    private static final long serialVersionUID = 5018733104265522906L;

    private static final String ID_SEQUENCE = "t_pa_modeldata";

    public long getId() {
        return DB.genLongId(ID_SEQUENCE);
    }
}
