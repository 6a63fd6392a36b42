/*
 * Placeholder panel that accepts any tree node and shows one fixed message from the resource
 * bundle; open and close do nothing, so the panel keeps the same content whatever node or store is
 * passed.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeletedViewer extends JPanel implements Viewer
{
	JLabel messageLabel = new JLabel();

	BorderLayout mainLayout;

	//Viewer implementation
	public boolean isTypeSupported(DirectoryTreeNode n)
	{
		// Returns true for every node, so this viewer matches any selection.
		return true;
	}

	public void close()
	{
		// Do nothing.
	}

	public void open(DirectoryTreeNode n, DataStore ds)
	{
	// Do nothing.
	}

	public String getTabName()
	{
		return Res.bundle.getString(20);
	}

	private void buildLayout() throws Exception
	{
		this.setLayout(mainLayout);
		messageLabel.setText(Res.bundle.getString(22));
		this.add(messageLabel, BorderLayout.CENTER);
	}

	public DeletedViewer()
	{
		mainLayout = new BorderLayout();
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
