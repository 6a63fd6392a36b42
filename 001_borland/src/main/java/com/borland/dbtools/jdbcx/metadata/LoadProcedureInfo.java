package com.borland.dbtools.jdbcx.metadata;

/**
 * Reads a procedure's parameters and source text; the loader marks the procedure loaded.
 */
public class LoadProcedureInfo extends Thread {
  ProcedureInfo procedure;

  public void run() {
    procedure.getDatabaseInfo().getJDBCExplorerMetaData().loadProcedureParameters(procedure);
  }

  public LoadProcedureInfo(ProcedureInfo procedure) {
    this.procedure = procedure;
  }
}
