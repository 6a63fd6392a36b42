/*
 * Holds a database's procedures for the Procedures folder, labelled by Res.PROCEDURES;
 * MetaDataTreeNode reads getProcedureInfos to decide whether the folder appears and to create one
 * child per procedure.
 */
package com.borland.dbtools.jdbcx.metadata;

public class ProcedureGroupInfo implements GetDatabase {

    /**
     * Starts as an empty array rather than null, so the size and length checks see 0 until
     * setProcedureInfos is called.
     */
    ProcedureInfo[] procedureInfos = new ProcedureInfo[0];
    DatabaseInfo databaseInfo;

    public String toString() {
        return Res.bundle.getString(Res.PROCEDURES);
    }

    public ProcedureInfo getProcInfo(int i) {
        return procedureInfos[i];
    }

    public int getProcInfosSize() {
        return procedureInfos.length;
    }

    public void setProcedureInfos(ProcedureInfo[] procedureInfos) {
        this.procedureInfos = procedureInfos;
    }

    public ProcedureInfo[] getProcedureInfos() {
        return procedureInfos;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public ProcedureGroupInfo(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

}
