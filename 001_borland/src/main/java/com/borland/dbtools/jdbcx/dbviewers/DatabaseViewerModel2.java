/*
 * Maps the fields of one DatabaseInfo onto fixed table rows, with label text from the resource
 * bundle in column 0 and the current value in column 1. A closed database gets five rows (URL,
 * driver, user name, extended-properties flag, extended properties), all editable in column 1. An
 * open one gets eight rows, adding the product name, product version and driver version, and none
 * of them can be edited. Each write goes through beginEdit and, unless batch mode is on,
 * commitEdit on the DatabaseInfo.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class DatabaseViewerModel2
	extends AbstractTableModel
{
	boolean batchMode;
    DatabaseInfo databaseInfo;
    /**
     * Every column header is the empty string.
     */
    public String getColumnName(int col)
    {
        String retVal="";

        return retVal;
    }
	/**
	 * Example: a value at row 1 becomes the driver through setDriver and fires an update for that
	 * one cell. Row 4 stores nothing here and fires no event, yet it still commits unless batch
	 * mode is on. Row 3 expects a Boolean, while rows 0 to 2 take the toString of any value.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		boolean nonExtProps=true;
		databaseInfo.beginEdit();
		switch (rowIndex)
		{
		case 0: 
			databaseInfo.setURL(aValue.toString());
			break;
		case 1: 
			databaseInfo.setDriver(aValue.toString());
			break;
		case 2: 
			databaseInfo.setUserName(aValue.toString());
			break;
		case 3:
			databaseInfo.setUseExtendedProperties(((Boolean)aValue).booleanValue());
			break;
		case 4:
			nonExtProps=false;
			break;
		}
		if (nonExtProps)
			fireTableChanged(new TableModelEvent(this,rowIndex,rowIndex,columnIndex));
		if (!batchMode)
			databaseInfo.commitEdit();
	}
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object retVal=null;
        if (databaseInfo!=null)
        {
        	switch (rowIndex)
        	{
        	case 0:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(1);
        			break;
        		case 1:
        			retVal=databaseInfo.getURL();
        			break;
        		}
        		break;
        	case 1:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(2);
        			break;
        		case 1:
        			retVal=databaseInfo.getDriver();
        			break;
        		}
        		break;
        	case 2:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(3);
        			break;
        		case 1:
        			// While the database is open the user name comes from its live connection
        			// rather than the stored setting.
        			if (databaseInfo.isOpen())
        				retVal=databaseInfo.getDatabase().getConnection().getUserName();
        			else
        				retVal=databaseInfo.getUserName();
        			break;
        		}
        		break;
        	case 3:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(4);
        			break;
        		case 1:
					retVal=new Boolean(databaseInfo.getUseExtendedProperties());
        			break;
        		}
        		break;
        	case 4:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(5);
        			break;
        		case 1:
        			retVal=databaseInfo.getStringifiedExtendedProperties();
        			break;
        		}
        		break;
        	case 5:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(6);
        			break;
        		case 1:
        			retVal=databaseInfo.getDatabaseProductName();
        			break;
        		}
        		break;
        	case 6:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(7);
        			break;
        		case 1:
        			retVal=databaseInfo.getDatabaseProductVersion();
        			break;
        		}
        		break;
        	case 7:
        		switch (columnIndex)
        		{
        		case 0:
        			retVal=Res.bundle.getString(8);
        			break;
        		case 1:
        			retVal=databaseInfo.getDriverVersion();
        			break;
        		}
        		break;
        	}
        }
        return retVal;
    }
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only column 1 of rows 0 to 4 is editable, and only while the database is closed; rows 5
		// to 7 appear only once it is open, so they can never be edited.
		return !databaseInfo.isOpen()&&(columnIndex!=0)&&(rowIndex<5);
	}
    public int getColumnCount()
    {
        return 2;
    }
    public int getRowCount()
    {
	    	return databaseInfo.isOpen()?8:5;
    }
    public void setDatabase(DatabaseInfo db)
    {
        databaseInfo=db;
    }
	public DatabaseViewerModel2(DatabaseInfo db,boolean batchMode)
	{
		super();
		databaseInfo=db;
		this.batchMode=batchMode;
	}
}
