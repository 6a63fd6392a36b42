/*
 * Shows summary facts about an open DataStore (file name, version, block size, transaction mode,
 * access mode and license) and a pie chart with a legend that splits the file into used, deleted
 * and free blocks. The constructor creates every component and buildLayout arranges them. open
 * fills them from the store, walking its directory to count blocks, and close blanks the per-file
 * values. Passing a null store clears everything and hides the content panel. Any
 * DataStoreTreeNode is accepted.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.datastore.JDataStoreInfo;
import com.borland.datastore.TxManager;
import com.borland.dbswing.JdbTextField;
import com.borland.dbtools.datastoreexplorer.DataStoreTreeNode;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.DataSetView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DataStoreStatViewer extends JPanel implements Viewer
{
	/**
	 * Read-only flag of the last store passed to open; it picks the access-mode text.
	 */
	boolean readOnly;

	JLabel licenseValue;
	JLabel licenseTitle;

	JLabel accessValue;
	JLabel accessTitle;

	JLabel versionValue;
	JLabel versionTitle;

	JLabel txModeValue;
	JLabel txModeTitle;

	GridBagLayout panelLayout;
	GridBagLayout infoLayout;
	GridBagLayout chartLayout;
	JPanel legendRow;

	JPanel deletedSwatchPanel;
	JPanel swatchPanel;
	JPanel statsPanel;
	JLabel freeTitle;
	ColorSwatch greenSwatch;
	JLabel deletedTitle;
	ColorSwatch magentaSwatch;
	JLabel usedTitle;
	ColorSwatch blueSwatch;
	JLabel freeValue;
	JLabel deletedValue;
	JLabel usedValue;
	JLabel blockSizeValue;
	com.borland.dbswing.JdbTextField fileNameField;
	JLabel blockSizeTitle;
	JLabel fileNameTitle;
	JPanel infoPanel;
	PieChart pieChart;
	BorderLayout mainLayout;
	/**
	 * Holds every visible part of the viewer; open hides it when no store is given.
	 */
	JPanel contentPanel = new JPanel();

	//Viewer implementaion
	public boolean isTypeSupported(DirectoryTreeNode n)
	{
		boolean result = false;
		if (n instanceof DataStoreTreeNode)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Clears only the file name, block size, block counts and chart; the version, transaction,
	 * access and license labels keep their text until the next open.
	 */
	public void close()
	{
		fileNameField.setText("");
		blockSizeValue.setText("");
		deletedValue.setText("");
		usedValue.setText("");
		freeValue.setText("");
		pieChart.resetSlices();
		pieChart.repaint();
	}

	public void open(DirectoryTreeNode n, DataStore ds)
	{
		// A null store blanks every value and hides contentPanel, then returns before any store
		// call is made.
		if (ds == null)
		{
			fileNameField.setText("");
			blockSizeValue.setText("");
			deletedValue.setText("");
			usedValue.setText("");
			freeValue.setText("");
			txModeValue.setText("");
			accessValue.setText("");
			licenseValue.setText("");
			versionValue.setText("");
			pieChart.resetSlices();
			pieChart.repaint();
			contentPanel.setVisible(false);
			return;
		}
		contentPanel.setVisible(true);

		TxManager txman = ds.getTxManager();
		readOnly = ds.isReadOnly();

		// The transaction mode text depends only on whether the store returns a TxManager; the
		// access text follows isReadOnly.
		txModeValue.setText(Res.bundle.getString(txman == null ? 17 : 16));
		accessValue.setText(Res.bundle.getString(readOnly ? 18 : 19));
		licenseValue.setText(JDataStoreInfo.getLicenseDescription());

		String ver = "";
		try
		{
			// Major and minor come from bits 16 to 23 and bits 8 to 15 of the version, and the
			// byte casts keep those eight bits as signed values; for example 0x050200 gives "5.2".
			// If getVersion throws, the empty catch leaves the label blank.
			int version = ds.getVersion();
			int major = (byte) (version >> 16);
			int minor = (byte) (version >> 8);
			ver = major + "." + minor;
		}
		catch (Exception e)
		{
		}
		versionValue.setText(ver);

		fileNameField.setText(ds.getFileName());
		blockSizeValue.setText(Res.bundle.format(21, ds.getBlockSize() + ""));

		// Sizes are counted in units of blockSize * 1024 and always rounded up: with blockSize 4
		// and a file length of 10000, 10000 / 4096 is 2 with a remainder, so totalSize is 3.
		DataSetView dsv = null;
		try
		{
			dsv = new DataSetView();
			dsv.setStorageDataSet(ds.openDirectory());
			int blockSize = ds.getBlockSize();
			long i = ds.fileLength();
			int totalSize = (int) (i / (blockSize * 1024));
			if (i % (blockSize * 1024) != 0)
			{
				totalSize++;
			}
			int totalDeleted = 0;
			int totalUsed = 0;
			dsv.open();
			dsv.first();
			// Each directory row counts its Length plus BlobLength, rounded up to whole units the
			// same way. Rows whose State column is 4 add to the deleted total and all other rows
			// add to the used total.
			for (; dsv.inBounds(); dsv.next())
			{
				long l = dsv.getLong("Length") + dsv.getLong("BlobLength");
				int rs = (int) (l / (blockSize * 1024));
				if (l % (blockSize * 1024) != 0)
				{
					rs++;
				}
				if (dsv.getShort("State") == 4)
				{
					totalDeleted += rs;
				}
				else
				{
					totalUsed += rs;
				}
			}

			int[] sliceBoundaries = new int[3];

			// If the directory entries add up to more than the file size, totalSize is raised to
			// their sum so that free space cannot go negative and the angles stay within 360.
			if ((totalDeleted + totalUsed) > totalSize)
			{
				totalSize = totalDeleted + totalUsed;
			}
			// Slice boundaries are cumulative angles in degrees: used ends at boundary 0, deleted
			// ends at boundary 1 and free fills up to 360. With used 30, deleted 10 and totalSize
			// 120, the boundaries are 90, 120 and 360, and free shows 80. The zero checks skip the
			// division when a count is 0, which also covers a totalSize of 0.
			if (totalUsed == 0)
			{
				sliceBoundaries[0] = 0;
			}
			else
			{
				sliceBoundaries[0] = (360 * totalUsed) / totalSize;
			}
			if (totalDeleted == 0)
			{
				sliceBoundaries[1] = sliceBoundaries[0];
			}
			else
			{
				sliceBoundaries[1] = sliceBoundaries[0] + (360 * totalDeleted) / totalSize;
			}
			sliceBoundaries[2] = 360;

			Color[] sliceColors = new Color[3];
			sliceColors[0] = Color.blue;
			sliceColors[1] = Color.magenta;
			sliceColors[2] = Color.green;

			// With nothing to show, the chart is reset rather than drawing an empty pie.
			if ((totalUsed + totalDeleted + totalSize) == 0)
			{
				pieChart.resetSlices();
			}
			else
			{
				pieChart.setSlices(sliceBoundaries, sliceColors);
			}

			deletedValue.setText(totalDeleted + "");
			usedValue.setText(totalUsed + "");
			freeValue.setText((totalSize - totalDeleted - totalUsed) + "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The directory view is closed in finally, whether or not the walk succeeded.
			try
			{
				if (dsv != null)
				{
					dsv.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public String getTabName()
	{
		return Res.bundle.getString(20);
	}

	/**
	 * Three GridBag areas are stacked in contentPanel. The first is the two-column info panel,
	 * with right-aligned titles and stretching values. The second is the pie chart, which alone
	 * has weights of 1.0 both ways and so takes any extra room. The third is the three-column
	 * legend of swatch, title and value.
	 */
	private void buildLayout() throws Exception
	{
		this.setLayout(mainLayout);
		contentPanel.setLayout(panelLayout);
		fileNameTitle.setText(Res.bundle.getString(7));
		fileNameField.setEditable(false);
		blockSizeTitle.setText(Res.bundle.getString(8));
		versionTitle.setText(Res.bundle.getString(9));
		blueSwatch.setForeground(java.awt.Color.blue);
		blueSwatch.setBackground(java.awt.Color.blue);
		usedTitle.setText(Res.bundle.getString(10));
		magentaSwatch.setBackground(java.awt.Color.magenta);
		deletedTitle.setText(Res.bundle.getString(11));
		greenSwatch.setBackground(java.awt.Color.green);
		freeTitle.setText(Res.bundle.getString(12));
		statsPanel.setLayout(chartLayout);
		txModeTitle.setText(Res.bundle.getString(13));
		accessTitle.setText(Res.bundle.getString(14));
		licenseTitle.setText(Res.bundle.getString(15));
		infoPanel.setLayout(infoLayout);

		infoPanel.add(fileNameTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		                                                    , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(fileNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
		                                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(versionTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
		                                                   , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(versionValue, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
		                                                   , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(blockSizeTitle, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
		                                                     , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(blockSizeValue, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
		                                                     , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(txModeTitle, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
		                                                  , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(txModeValue, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
		                                                  , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(accessTitle, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
		                                                  , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(accessValue, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
		                                                  , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(licenseTitle, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
		                                                   , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		infoPanel.add(licenseValue, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
		                                                   , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

		// Each swatch is wrapped in its own panel, whose default FlowLayout shows it at its
		// preferred size.
		statsPanel.add(swatchPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		                                                   , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		swatchPanel.add(blueSwatch, null);
		statsPanel.add(usedTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		                                                 , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		statsPanel.add(usedValue, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
		                                                 , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		statsPanel.add(deletedSwatchPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
		                                                    , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		deletedSwatchPanel.add(magentaSwatch, null);
		statsPanel.add(deletedTitle, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		                                                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		statsPanel.add(deletedValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		                                                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		statsPanel.add(legendRow, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
		                                                 , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		legendRow.add(greenSwatch, null);
		statsPanel.add(freeTitle, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
		                                                 , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		statsPanel.add(freeValue, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
		                                                 , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		contentPanel.add(infoPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		                                                   , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), 0, 0));
		contentPanel.add(pieChart, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
		                                                  , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
		contentPanel.add(statsPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
		                                                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));
		this.add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Every component is created before buildLayout, which uses them all; a failure there is only
	 * printed and leaves a partly built panel.
	 */
	public DataStoreStatViewer()
	{
		mainLayout = new BorderLayout();
		pieChart = new PieChart();
		infoPanel = new JPanel();
		fileNameTitle = new JLabel();
		blockSizeTitle = new JLabel();
		fileNameField = new JdbTextField();
		blockSizeValue = new JLabel();
		usedValue = new JLabel();
		deletedValue = new JLabel();
		freeValue = new JLabel();
		blueSwatch = new ColorSwatch(null);
		usedTitle = new JLabel();
		magentaSwatch = new ColorSwatch(null);
		deletedTitle = new JLabel();
		greenSwatch = new ColorSwatch(null);
		freeTitle = new JLabel();
		statsPanel = new JPanel();
		swatchPanel = new JPanel();
		deletedSwatchPanel = new JPanel();
		legendRow = new JPanel();
		chartLayout = new GridBagLayout();
		infoLayout = new GridBagLayout();
		panelLayout = new GridBagLayout();
		txModeTitle = new JLabel();
		txModeValue = new JLabel();
		versionTitle = new JLabel();
		versionValue = new JLabel();
		accessTitle = new JLabel();
		accessValue = new JLabel();
		licenseTitle = new JLabel();
		licenseValue = new JLabel();

		readOnly = false;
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
