/*
 * Holds one procedure parameter: its name, kind, native type and size figures. The procedure is
 * fixed by the constructor, and each other value is set afterwards through its setter, so a value
 * never set stays null or 0. The database is reached through the owning procedure.
 */
package com.borland.dbtools.jdbcx.metadata;

/**
 * One parameter (or result column) of a stored procedure, as DatabaseMetaData.getProcedureColumns
 * describes it.
 */
public class ProcedureParameterInfo implements GetDatabase {

  ProcedureInfo procedure;
  String name;
  String parameterType;
  String nativeType;
  int precision;
  int length;
  short scale;

  /**
   * Gives null until setName has been called, since the name has no default.
   */
  public String toString() {
    return getName();
  }

  public ProcedureInfo getProcedureInfo() {
    return procedure;
  }

  /**
   * Needs a non-null procedure, since it delegates to the owner.
   */
  public DatabaseInfo getDatabaseInfo() {
    return procedure.getDatabaseInfo();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The localized kind of parameter, e.g. "Column In".
   */
  public void setParameterType(String parameterType) {
    this.parameterType = parameterType;
  }

  public String getParameterType() {
    return parameterType;
  }

  public void setNativeType(String nativeType) {
    this.nativeType = nativeType;
  }

  public String getNativeType() {
    return nativeType;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getPrecision() {
    return precision;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public int getLength() {
    return length;
  }

  public void setScale(short scale) {
    this.scale = scale;
  }

  /**
   * Only the owning procedure is fixed here. The loader fills in the other values afterwards
   * through the setters.
   */
  public ProcedureParameterInfo(ProcedureInfo procedure) {
    this.procedure = procedure;
  }
}
