package com.borland.dbtools.jdbcx.metadata;

/**
 * One stored procedure. Its parameters and source text are read on a LoadProcedureInfo thread the
 * first time they are needed.
 */
public class ProcedureInfo implements GetDatabase, LateLoader {

  DatabaseInfo databaseInfo;
  String name;
  String schema;
  String catalog;
  String remarks;
  String procedureType = "";
  String text = "";
  ProcedureParameterInfo[] parameters = new ProcedureParameterInfo[0];
  Thread loader;
  boolean loaded;

  /**
   * The arguments are the PROCEDURE_NAME, PROCEDURE_SCHEM, PROCEDURE_CAT and REMARKS columns of
   * DatabaseMetaData.getProcedures.
   */
  public ProcedureInfo(String name, String schema, String catalog, String remarks, DatabaseInfo databaseInfo) {
    this.name = name;
    this.schema = schema;
    this.catalog = catalog;
    this.remarks = remarks;
    this.databaseInfo = databaseInfo;
  }

  public String toString() {
    return getName();
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return schema;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getRemarks() {
    return remarks;
  }

  public DatabaseInfo getDatabaseInfo() {
    return databaseInfo;
  }

  public void setProcedureType(String procedureType) {
    this.procedureType = procedureType;
  }

  public String getProcedureType() {
    return procedureType;
  }

  /**
   * Copies into an array one longer, with the new parameter last.
   */
  public void addParameter(ProcedureParameterInfo parameter) {
    ProcedureParameterInfo[] newArray = new ProcedureParameterInfo[parameters.length + 1];
    for (int i = 0; i < parameters.length; ++i)
      newArray[i] = parameters[i];
    newArray[parameters.length] = parameter;
    parameters = newArray;
  }

  /**
   * Never null; empty until loaded.
   */
  public ProcedureParameterInfo[] getParameters() {
    return parameters;
  }

  public void setText(String text) {
    this.text = (text == null) ? "" : text;
  }

  /**
   * "" when the source is unknown.
   */
  public String getText() {
    return text;
  }

  /**
   * True once the source text has been read; only some products give it.
   */
  public boolean isTextKnown() {
    return text.length() > 0;
  }

  /**
   * Called by the loader when parameters and text are read, even if reading failed.
   */
  public void setLoaded() {
    loaded = true;
    loader = null;
  }

  public void setLoader(Thread loader) {
    this.loader = loader;
  }

  public Thread getLoader() {
    return loader;
  }

  /**
   * As TableInfo.startLoading: a second call while loading is ignored.
   */
  public void startLoading() {
    if (!loaded) {
      if (loader == null) {
        loader = new LoadProcedureInfo(this);
      }
      try {
        loader.start();
      } catch (IllegalThreadStateException dup) {
      }
    }
  }

  /**
   * Starts loading if needed, then joins the loader thread.
   */
  public void waitUntilLoaded() {
    if (!loaded) {
      startLoading();
      try {
        loader.join();
      } catch (Exception ex) {; }
      loader = null;
    }
  }
}
