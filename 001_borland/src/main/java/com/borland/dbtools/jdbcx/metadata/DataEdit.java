package com.borland.dbtools.jdbcx.metadata;

/**
 * Metadata the user can edit; pending edits are applied or cancelled together (File|Apply,
 * File|Cancel).
 */
public interface DataEdit {

  public boolean isDirty();

  /**
   * True for an entry created by the pending edit; cancelling removes it.
   */
  public boolean isNew();

  public void commitEdit();

  public void rollbackEdit();
}
