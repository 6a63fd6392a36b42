/*
 * Shows the inserted, updated or deleted rows of a stored table in a grid with a navigation field
 * and a status label. A QueryDataSet is pointed at the selected node's store and table name and
 * opened. It then fills the shared DataSetView rowView with the kind of rows that the node's type
 * code selects. buildLayout binds the grid, the navigation field and the status label to rowView
 * once, and close closes both data sets.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbswing.JdbNavField;
import com.borland.dbswing.JdbStatusLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DataSetSubTreeNode;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.sql.dataset.QueryDataSet;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HiddenTableViewer extends JPanel implements Viewer
{
	BorderLayout topLayout;
	JLabel titleLabel;
	JPanel topPanel;
	DataSetView rowView;
	/**
	 * Node shown by the last open; when the same node is opened again, the store and store name
	 * are left as they are.
	 */
	protected DirectoryTreeNode lastNode;
	JdbStatusLabel statusLabel;
	JdbNavField navField;
	JdbTable table;
	TableScrollPane tableScrollPane;
	QueryDataSet queryDataSet;

	BorderLayout mainLayout = new BorderLayout();

	//Viewer implementation
	public void close()
	{
		try
		{
			queryDataSet.close();
			rowView.close();
		}
		catch (DataSetException dse)
		{
			dse.printStackTrace();
		}
	}

	public void open(DirectoryTreeNode n, DataStore ds)
	{
		try
		{
			if (lastNode != n)
			{
				String storeName = ((DataSetTreeNode) n).getDataStoreName();

				// The store and the store name are each set only when they differ from the current
				// ones.
				if (queryDataSet.getStore() != ds)
				{
					queryDataSet.setStore(ds);
				}

				if (!storeName.equals(queryDataSet.getStoreName()))
				{
					queryDataSet.setStoreName(storeName);
				}
				lastNode = n;
			}
			queryDataSet.open();
			// The three type codes are the ones isTypeSupported accepts; any other code opens the
			// query data set but leaves rowView as it was.
			switch (((DataSetTreeNode) n).getDataStoreType())
			{
				case -16381:
					queryDataSet.getInsertedRows(rowView);
					break;
				case -16380:
					queryDataSet.getUpdatedRows(rowView);
					break;
				case -16382:
					queryDataSet.getDeletedRows(rowView);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isTypeSupported(DirectoryTreeNode n)
	{
		boolean result = false;
		if (n instanceof DataSetSubTreeNode)
		{
			// Accepts only DataSetSubTreeNode instances carrying one of the three type codes that
			// open knows how to load.
			if (((DataSetTreeNode) n).getDataStoreType() == -16382 ||
			    ((DataSetTreeNode) n).getDataStoreType() == -16381 ||
			    ((DataSetTreeNode) n).getDataStoreType() == -16380)
			{
				result = true;
			}
		}
		return result;
	}

	public String getTabName()
	{
		return Res.bundle.getString(20);
	}

	private void buildLayout() throws Exception
	{
		this.setLayout(mainLayout);
		navField.setDataSet(rowView);
		table.setDataSet(rowView);
		statusLabel.setDataSet(rowView);
		topPanel.setLayout(topLayout);
		titleLabel.setText(Res.bundle.getString(23));
		this.add(tableScrollPane, BorderLayout.CENTER);
		tableScrollPane.getViewport().add(table, null);
		this.add(statusLabel, java.awt.BorderLayout.SOUTH);
		this.add(topPanel, BorderLayout.NORTH);
		topPanel.add(navField, BorderLayout.CENTER);
		topPanel.add(titleLabel, BorderLayout.WEST);
	}

	public void addNotify()
	{
		super.addNotify();
	}

	public HiddenTableViewer()
	{
		queryDataSet = new QueryDataSet();
		tableScrollPane = new TableScrollPane();
		table = new JdbTable();
		navField = new JdbNavField();
		statusLabel = new JdbStatusLabel();
		rowView = new DataSetView();
		topPanel = new JPanel();
		titleLabel = new JLabel();
		topLayout = new BorderLayout();
		try
		{
			buildLayout();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
