package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dbtools.jdbcx.common.SqlTableInfo;
import com.borland.dbtools.jdbcx.common.SqlTree;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;
import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;
import com.borland.sql.SQLAdapter;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Copies tables from an open Database into a DataStore. It can give each copy the sort orders of
 * the server table's indexes. It records the query in the queries dataset when a stored connection
 * matches the live one.
 */
public class DataStorePump {
    SqlTree  sqlTree;

    //The data store to work with
    private DataStore           dataStore      = null;

    //The database that we will exporting the tables from
    private Database            database       = null;

    //make sure the datastore connection and the database connection can be used
    private void ensureConnected() throws Exception{
        // Database is checked for null before isOpen is called on it; dataStore must also be set
        // before any copy.
        if(database == null)
            throw new Exception(Res.bundle.getString(120));
        if(!database.isOpen())
            throw new Exception(Res.bundle.getString(121));
        if(dataStore == null)
            throw new Exception(Res.bundle.getString(122));
    }//ensureConnected


    /**
     * columns and sortTypes are parallel: entry i of sortTypes is "D" or "A" for column i. Empty
     * columns applies no sort.
     */
    private void applySortOrder(String indexName, Vector columns, Vector sortTypes, boolean unique, QueryDataSet ds) throws DataSetException{
        if(columns.size() > 0){
            //take the columnNames off the top of the vector and store in an array
            String[] names = new String[columns.size()];
            columns.copyInto(names);
            //Create a sort order based on this array of columnNames
            boolean[] desc = new boolean[sortTypes.size()];
            // Only "D" gives descending; anything else, including the "A" put in for a null value,
            // sorts ascending.
            for(int c = 0; c < desc.length; c++)
                desc[c] = ((String)sortTypes.elementAt(c)).equals("D") ? true : false;


            // The dataset is opened only to set the sort and closed again, so it stays closed as
            // the caller left it.
            ds.open();
            //Set the sort order on the QueryDataSet

            ds.setSort(new SortDescriptor(
                indexName,  //index name,
                names,     //column names
                desc,       //Ascending/Descending
                false,      //Case Insensitive
                unique,     //unique
                null));     //locale
            ds.close();

        }//if
    }//applySortOrder

    //Sorts the previously created datastore table so that it mimics the
    //index sort orders of the table in the server database
    void addIndexSorts(TableDesc table, QueryDataSet ds) throws Exception{
        ensureConnected();

        DatabaseMetaData meta = database.getMetaData();

        //Get the index information of this table so that we can create the same sort
        //order in the datastore table
        ResultSet indexInfo = null;
        try{
            // Per JDBC, a null catalog or schema does not narrow the search, while "" would match
            // only unnamed ones. unique=false returns every index, not just unique ones.
            indexInfo = meta.getIndexInfo(
                (table.getCatalog().length() > 0) ? table.getCatalog() : null,
                (table.getSchema().length() > 0) ? table.getSchema() : null,
                table.getTable(),
                false,
                true);
            if (indexInfo instanceof SQLAdapter)
                    ((SQLAdapter)indexInfo).adapt(1, null);

            Vector columnNames = new Vector();
            Vector sortTypes = new Vector();

            String firstIndex = null, indexName=null;
            boolean firstUnique = false, currentUnique = false;
            // JDBC orders these rows by NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION, so one
            // index's columns arrive together. For example, rows (PK,ID), (IX,LAST), (IX,FIRST)
            // give sort PK[ID], then IX[LAST,FIRST].
            while(indexInfo.next()){
                //Get the current index row info
                currentUnique = !indexInfo.getBoolean(4);
                indexName = indexInfo.getString(6);

                //If this is the first index we have ever seen record it
                if(firstIndex == null){
                    firstIndex = indexName;
                    firstUnique = currentUnique;
                }
                short indexType = indexInfo.getShort(7);
                String columnName = indexInfo.getString(9);
                String ordinalPos = indexInfo.getString(10);
                if(ordinalPos == null)
                    ordinalPos = "A";

                // Statistic rows describe the whole table rather than an index and carry no
                // columns to sort on.
                if(indexType != DatabaseMetaData.tableIndexStatistic){
                    //Then this is the start of a new sort order, set the previous one up on the query
                    //dataset
                    if(!indexName.equals(firstIndex)){
                        applySortOrder(firstIndex, columnNames, sortTypes, firstUnique, ds);

                        //Clear them out to allow for the next sort
                        columnNames.removeAllElements();
                        sortTypes.removeAllElements();

                        //Start recording the new index and its unique flag
                        firstIndex = indexName;
                        firstUnique = currentUnique;
                    }
                    //Add the current columnName and ascending or descending
                    columnNames.addElement(columnName);
                    sortTypes.addElement(ordinalPos);
                }//if
            }//while
            //add the sort order for the last index
            applySortOrder(firstIndex, columnNames, sortTypes, firstUnique, ds);

        }//try
        catch(Exception ex){
        }//catch
        finally{
            if(indexInfo != null)
                try{ indexInfo.close(); } catch(Exception ex){}
        }//finally
    }//addIndexSorts

    /**
     * Returns the id of the first stored connection whose URL, driver, user name and password all
     * equal the live connection's, or -1 if none does. The connections dataset is closed
     * afterwards even if it was already open.
     */
    int findConnectionId() throws Exception{
        int connectionId = -1;
        ensureConnected();

        TableDataSet tds = QueryDataModule.getDataModule().getConnectionsDataSet();
        if(tds.isOpen() == false)
            tds.open();
        tds.first();

        ConnectionDescriptor connectionDescriptor  = database.getConnection();

        ReadRow theRow;


        while(tds.inBounds()){
            // The TableDataSet itself is the row being read at its current position.
            theRow = tds;

            if(connectionDescriptor.getConnectionURL().equals
                    (theRow.getString(QueryDataModule.urlColumnString)) &&

                    connectionDescriptor.getDriver().equals
                    (theRow.getString(QueryDataModule.driverColumnString)) &&

                    connectionDescriptor.getUserName().equals
                    (theRow.getString(QueryDataModule.usernameColumnString)) &&

                    connectionDescriptor.getPassword().equals
                    (theRow.getString(QueryDataModule.passwordColumnString))){

                //We found the existing connectionDescription that matches the connection
                //for this live database connection
                connectionId = theRow.getInt(QueryDataModule.connectionIdColumnString);
                break;
            }
            tds.next();
        }//while

        tds.close();
        return connectionId;

    }//findConnectionId




    //----------- Member functions leading to the export of tables -------------------

    public void copyTable(String storeName,
                          String sql,
                          TableDesc table,
                          boolean mimicSortOrder,
                          boolean enableRefresh,
                          boolean enableSave)  throws Exception{
        // Order matters: the table is created by open/close before its sorts are added, and the
        // query is recorded only after the copy succeeds.
        ensureConnected();

        if(storeName == null || storeName.length() == 0)
            throw new Exception(Res.bundle.getString(118));

        if(sql == null || sql.length() == 0)
            throw new Exception(Res.bundle.getString(119));

        if(dataStore.fileExists(storeName)){
        }

        //Load this table into the datastore
        QueryDataSet ds = new QueryDataSet();

        //Set the MaxDesignRows property to -1
        ds.setMaxDesignRows(-1);

        //Set the store that we will import the table to
        ds.setStore(dataStore);
        ds.setStoreName(storeName);

        //Set the query that will populate the data
        ds.setQuery(new QueryDescriptor(database, sql));

        //enable all types of metadata updates on the new datastore table, or none
        ds.setMetaDataUpdate(enableSave ? 31 : 0);

        //Opening the dataset creates the table in the data store
        ds.open();

        // Closed before addIndexSorts, because applySortOrder opens the dataset itself.
        ds.close();

        //Put the sort and format into the copied table if specified
        if(mimicSortOrder)
            addIndexSorts(table, ds);

        //Record the query for this dataset
        TableDataSet tds = QueryDataModule.getDataModule().getQueriesDataSet();
        int connectionId = findConnectionId();

        //-1 indicates no connectionDescription was found that corresponds to the
        //current database connection, so don't record this query
        if(connectionId != -1){
            tds.open();

            tds.insertRow(false);

            tds.setString(QueryDataModule.storeNameColumnString, storeName);
            tds.setString(QueryDataModule.queryColumnString, sql);
            tds.setInt(QueryDataModule.loadOptionColumnString, 0);
            tds.setInt(QueryDataModule.connectionColumnString, connectionId);
            tds.setBoolean(QueryDataModule.enableRefreshColumnString, enableRefresh);
            tds.setBoolean(QueryDataModule.enableSaveColumnString, enableSave);

            tds.close();
        }//if

    }//copyTable

    //------------ Member functions that obtain the database information ----------------

    public TableDesc[] getTables() throws Exception{
        ensureConnected();
        //Get a list of all the tables put them into TableDesc's and return them
        Vector objects = new Vector();

        ResultSet rs = null;
        try{
            // "%" matches every table name, and the type filter leaves out views and system
            // tables. A metadata failure returns the tables read so far, possibly an empty array,
            // never null.
            rs = database.getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
            if ( rs instanceof SQLAdapter )
                ((SQLAdapter)rs).adapt(1, null);

            while ( rs.next() ){
                String catalog = rs.getString(1);
                String schema = rs.getString(2);
                String name = rs.getString(3);
                objects.addElement(new TableDesc(catalog, schema, name));
            }
        }//try
        catch(Exception ex){
        }//catch
        finally{
            if(rs != null)
                try{ rs.close(); } catch(Exception ex){}
        }//finally

        TableDesc[] tableDescs = new TableDesc[objects.size()];
        objects.copyInto(tableDescs);

        return tableDescs;

    }//getTables

    /**
     * Reuses the single SqlTree, so the database is set on every call. Unlike the other public
     * methods, this one does not check the connection first.
     */
    public String getSelectForTable(TableDesc table){
          sqlTree.setDatabase(database);

          SqlTableInfo tableInfo =
              new SqlTableInfo(table.getTable(), table.getSchema(), table.getCatalog(), null);
          sqlTree.makeSelectStar(tableInfo);

          String result = sqlTree.generateSql();

          return result;

    }//getSelectForTable

    /**
     * No check here; ensureConnected rejects a missing store when a copy starts.
     */
    public void setDataStore(DataStore ds){
        this.dataStore = ds;
    }//setDataStore

    public void setDatabase(Database db){
        this.database = db;
    }//setDatabase

    //-------------- Constructors ---------------------------------------------------------
    public DataStorePump() {
        this.dataStore   = null;

        sqlTree = new SqlTree();
    }//DataStorePump


}//DataStorePump
