/*
 * Holds a text label and the list of DatabaseInfo entries under it, either set through
 * setDatabases or taken from DatabaseRegistry. Once setDatabases has run, databasesLoaded is true,
 * and neither loadDatabases nor refresh changes the list again.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dx.sql.dataset.Database;

public class UrlInfo
   implements RefreshMetaData {
   String text;

   DatabaseInfo[] databases = new DatabaseInfo[0];
   boolean databasesLoaded = false;

   public void setDatabases(Database[] databases, String[] descs) {
      // descs is matched to databases by index and needs at least as many entries; each Database
      // is wrapped in a new DatabaseInfo.
      this.databases = new DatabaseInfo[databases.length];
      for (int i = 0; i < databases.length; i++)
         this.databases[i] =
            new DatabaseInfo(databases[i], descs[i]);
      databasesLoaded = true;
   }

   void replaceDatabases(DatabaseInfo[] databaseInfos) {
      databases = databaseInfos;
   }

   public DatabaseInfo[] getDatabases() {
      return databases;
   }

   public void setText(String text) {
      this.text = text;
   }

   public String toString() {
      return text;
   }

   public void loadDatabases() {
      if (!databasesLoaded)
         replaceDatabases(DatabaseRegistry.getDatabases());
   }

   public boolean isOKToRefresh() {
      return true;
   }

   public void refresh() {
      if (!databasesLoaded) {
         DatabaseInfo[] updatedDatabaseList = DatabaseRegistry.getDatabases();

         // Takes a fresh registry list. For each currently open entry that equals one in that
         // list, the existing object is put in its slot and refreshed, so open connections are
         // kept. Closed or unmatched entries are dropped in favor of the registry's list.
         for (int di = 0; di < getDatabases().length; di++) {
            DatabaseInfo dbInfo = getDatabases()[di];
            if (dbInfo.isOpen()) {
               int pairIndex = 0;
               for (; pairIndex < updatedDatabaseList.length; pairIndex++) {
                  if (dbInfo.equals(updatedDatabaseList[pairIndex])) {
                     updatedDatabaseList[pairIndex] = dbInfo; // keep this one
                     dbInfo.refresh();
                     break;
                  }
               }
            }
         }
         replaceDatabases(updatedDatabaseList);
      }
   }

   public UrlInfo() {
      // The label comes from a bundle message, and the registry list is loaded at once because
      // databasesLoaded starts false.
      text = Res.bundle.getString(43);
      loadDatabases();
   }

}
