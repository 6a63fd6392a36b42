/*
 * Shows the connections table of the shared query data module in an editable grid, with a
 * navigation toolbar, a status label and two buttons that refresh or resolve the queries of the
 * selected connection. The constructor creates the components, and buildUi wires them and fetches
 * the QueryDataModule; only after that is connectionsDataSet taken from the module. open binds the
 * grid to the data set, makes it read-only for read-only stores and sets up a button-based
 * properties editor. close settles any pending row edit before closing the data set, and
 * isTypeSupported limits the viewer to query nodes of the connections table.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.JdbStatusLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DSEMessageDialog;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerController;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeControl;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.QueryDataModule;
import com.borland.dbtools.datastoreexplorer.QueryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dbtools.jdbcx.dbviewers.ExtendedPropsCellEditor;
import com.borland.dbtools.jdbcx.dbviewers.ExtendedPropsEditor2;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ConnectionsViewer extends JPanel implements ActionListener, Viewer
{
	/**
	 * Created anew on every open around a flat white button; that same button gets the action
	 * listener that opens the properties editor.
	 */
	ExtendedPropsCellEditor cellEditor;
	PasswordCellRenderer renderer;

	JdbNavToolBar navToolBar;
	JPanel toolBarPanel;
	BorderLayout southLayout;
	JdbStatusLabel statusLabel;
	JPanel southPanel;

	TableDataSet connectionsDataSet;
	QueryDataModule dataModule;

	GridLayout buttonGridLayout;
	JPanel buttonGridPanel;
	FlowLayout buttonFlowLayout;
	JButton resolveButton;
	JButton refreshButton;
	JPanel buttonPanel;

	JdbTable connectionsTable;
	TableScrollPane tableScrollPane;

	BorderLayout mainLayout = new BorderLayout();

	/**
	 * Both buttons act on the connection whose id is in the current row of connectionsDataSet. The
	 * wait cursor is set before the data module call and restored after the try, so it is also
	 * reset when a DataSetException has been handled.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		Object o = ae.getSource();
		if (o == refreshButton)
		{
			int result = DataStoreExplorerController.displayMessage(Res.bundle.getString(5),
			                                                        Res.bundle.getString(6),
			                                                        DSEMessageDialog.QUESTION);
			// Refresh runs only when the answer returned by displayMessage is YES. Any other answer
			// leaves the connection's queries untouched.
			if (result == DSEMessageDialog.YES)
			{
				try
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					dataModule.refreshConnectionQueries(connectionsDataSet.getInt("id"));
				}
				catch (DataSetException dse)
				{
					DBExceptionHandler.handleException(connectionsDataSet, null, dse, true);
				}
				setCursor(Cursor.getDefaultCursor());
			}
		}
		else if (o == resolveButton)
		{
			try
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Resolve runs straight away, with no confirmation prompt as refresh has.
				dataModule.resolveConnectionQueries(connectionsDataSet.getInt("id"));
			}
			catch (DataSetException dse)
			{
				DBExceptionHandler.handleException(connectionsDataSet, null, dse, true);
			}
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Must run before the constructor reads connectionsDataSet, because dataModule is first
	 * assigned here; for the same reason the status label is bound straight to the module's
	 * connections data set.
	 */
	private void buildUi() throws Exception
	{
		connectionsTable = new ConnectionsTable(this);
		dataModule = QueryDataModule.getDataModule();

		this.setLayout(mainLayout);
		buttonPanel.setLayout(buttonFlowLayout);
		refreshButton.setText(Res.bundle.getString(3));
		refreshButton.addActionListener(this);
		resolveButton.setText(Res.bundle.getString(4));
		resolveButton.addActionListener(this);
		navToolBar.setFloatable(false);
		navToolBar.setButtonStateRefresh(4);
		navToolBar.setButtonStateSave(4);
		buttonGridLayout.setHgap(10);
		southPanel.setLayout(southLayout);
		statusLabel.setDataSet(dataModule.getConnectionsDataSet());
		buttonGridLayout.setColumns(2);
		buttonGridPanel.setLayout(buttonGridLayout);

		// scroll pane and control table
		tableScrollPane.getViewport().add(connectionsTable, null);
		this.add(tableScrollPane, BorderLayout.CENTER);

		// south panel
		this.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(statusLabel, BorderLayout.CENTER);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);

		// refresh and resolve controls
		buttonPanel.add(buttonGridPanel, null);
		buttonGridPanel.add(refreshButton, null);
		buttonGridPanel.add(resolveButton, null);

		// tool bar control
		this.add(toolBarPanel, BorderLayout.NORTH);
		toolBarPanel.add(navToolBar, null);

		// connectionsDataSet has not been assigned yet when the constructor calls this method, so
		// open binds the table again once the field is set.
		connectionsTable.setDataSet(connectionsDataSet);
	}

	/**
	 * A row being edited or inserted whose url, username, password and driver are all empty counts
	 * as blank and is deleted without asking. Any other pending row prompts the user: YES posts it
	 * and any other answer cancels it, so the data set is closed only after the edit is settled.
	 * DataSetExceptions go to DBExceptionHandler.
	 */
	public void close()
	{
		try
		{
			if (connectionsDataSet.isEditing() || connectionsDataSet.isEditingNewRow())
			{
				if (connectionsDataSet.getString("url").length() == 0 &&
				    connectionsDataSet.getString("username").length() == 0 &&
				    connectionsDataSet.getString("password").length() == 0 &&
				    connectionsDataSet.getString("driver").length() == 0)
				{
					connectionsDataSet.deleteRow();
				}
				else
				{
					int result = DataStoreExplorerController.displayMessage(Res.bundle.getString(1),
					                                                        Res.bundle.getString(2),
					                                                        DSEMessageDialog.QUESTION);
					if (result == DSEMessageDialog.YES)
					{
						connectionsDataSet.post();
					}
					else
					{
						connectionsDataSet.cancel();
					}
				}
			}
			connectionsDataSet.close();
		}
		catch (DataSetException dse)
		{
			DBExceptionHandler.handleException(connectionsDataSet, null, dse, true);
		}
	}

	public void open(DirectoryTreeNode n, DataStore ds)
	{
		try
		{
			connectionsTable.setDataSet(connectionsDataSet);
			// Editing follows the store, so a read-only DataStore gives a read-only grid.
			connectionsTable.setEditable(!ds.isReadOnly());
			connectionsDataSet.open();
			navToolBar.setDataSet(connectionsDataSet);
			FixedLabelButton b = new FixedLabelButton("");
			b.setBackground(Color.white);
			b.setBorderPainted(false);
			b.setMargin(new Insets(0, 0, 0, 0));
			cellEditor = new ExtendedPropsCellEditor(b);
			ExtendedPropsEditor2 editor = null;
			// Walks up the parent chain to the nearest Dialog or Frame, which becomes the owner of
			// the editor; the loop stops at the first one found. If the panel has no such
			// ancestor, editor stays null and is passed to PropsEditAction that way.
			Component c = this.getParent();
			Dialog dialog = null;
			Frame frame = null;
			while (c != null && dialog == null && frame == null)
			{
				if (c instanceof Dialog)
				{
					dialog = (Dialog) c;
				}
				else if (c instanceof Frame)
				{
					frame = (Frame) c;
				}
				else
				{
					c = c.getParent();
				}
			}
			if (dialog != null)
			{
				editor = new ExtendedPropsEditor2(dialog);
			}
			else if (frame != null)
			{
				editor = new ExtendedPropsEditor2(frame);
			}
			b.addActionListener(new PropsEditAction(this, editor, b));
		}
		catch (DataSetException dse)
		{
			DBExceptionHandler.handleException(connectionsDataSet, null, dse, true);
		}
	}

	public boolean isTypeSupported(DirectoryTreeNode n)
	{
		boolean result = false;
		// The node is cast to DataSetTreeNode after the QueryTreeNode check, and only a store name
		// equal to CONNECTIONS_TABLE is accepted.
		if (n instanceof QueryTreeNode)
		{
			DataSetTreeNode dstn = (DataSetTreeNode) n;
			if (dstn.getDataStoreName().equals(DirectoryTreeControl.CONNECTIONS_TABLE))
			{
				result = true;
			}
		}
		return result;
	}

	public String getTabName()
	{
		return Res.bundle.getString(0);
	}

	/**
	 * All components are created before buildUi, which configures and adds them. An exception from
	 * buildUi is only printed and skips the connectionsDataSet assignment.
	 */
	public ConnectionsViewer()
	{
		tableScrollPane = new TableScrollPane();
		buttonPanel = new JPanel();
		refreshButton = new JButton();
		resolveButton = new JButton();
		buttonFlowLayout = new FlowLayout();
		buttonGridPanel = new JPanel();
		buttonGridLayout = new GridLayout();
		southPanel = new JPanel();
		statusLabel = new JdbStatusLabel();
		southLayout = new BorderLayout();
		toolBarPanel = new JPanel();
		navToolBar = new JdbNavToolBar();
		renderer = new PasswordCellRenderer(null);
		try
		{
			this.buildUi();
			connectionsDataSet = dataModule.getConnectionsDataSet();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
