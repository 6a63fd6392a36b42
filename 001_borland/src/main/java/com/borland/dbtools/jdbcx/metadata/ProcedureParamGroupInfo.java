/*
 * Labels the Parameters folder that MetaDataTreeNode adds under a procedure with at least one
 * parameter, and finds the database through that procedure.
 */
package com.borland.dbtools.jdbcx.metadata;

public class ProcedureParamGroupInfo implements GetDatabase {

    ProcedureInfo procedure;

    public ProcedureInfo getProcedure() {
        return procedure;
    }

    public String toString() {
        return Res.bundle.getString(Res.PARAMETERS);
    }

    public DatabaseInfo getDatabaseInfo() {
        return procedure.getDatabaseInfo();
    }

    public ProcedureParamGroupInfo(ProcedureInfo procedure) {
        this.procedure = procedure;
    }

}
