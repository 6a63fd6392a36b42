/*
 * Presents a row cursor as a data view. Reads move the shared rows cursor and fill the cursor's
 * variants, and writes pass variants through the same cursor into the rows. A single
 * SequentialIndex is created lazily, reused for every createIndex call, and closed by closeRows
 * before the base class closes the rows.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

class RowStore extends BaseDataView
{
	/**
	 * Built by the first createIndex call; closeRows closes it and sets it back to null.
	 */
	private SequentialIndex cachedIndex;
	/**
	 * loadRow compares this with rows.modCount.
	 */
	private int cachedGeneration = -1;
	private int cachedRow;
	Column[] columns;
	int variantCount;


	@Override
	void closeRows() throws DataSetException
	{
		if (this.cachedIndex != null)
		{
			this.cachedIndex.close();
			this.cachedIndex = null;
		}
		super.closeRows();
	}

	@Override
	public boolean openPersistentIndexes() throws DataSetException
	{
		return false;
	}

	@Override
	final RowVariant[] fetchRow(final long row) throws DataSetException
	{
		super.rows.moveTo((int) row);
		super.cursor.readRow(super.cursor.variants);
		// Recording the row lets a later loadRow for the same row skip reloadOffsets.
		this.cachedRow = (int) row;
		return super.cursor.variants;
	}

	@Override
	final void loadRow(final long row) throws DataSetException
	{
		// Offsets are reloaded only when the row differs from the last one read or loaded, or when
		// cachedGeneration no longer matches modCount; otherwise the cursor is only moved.
		if (row != this.cachedRow
				|| this.cachedGeneration != super.rows.modCount)
		{
			super.rows.moveToRow((int) row);
			this.reloadOffsets();
			this.cachedRow = (int) row;
		}
		else
		{
			super.rows.moveTo((int) row);
		}
	}

	@Override
	public final void restoreStoreRow(final long row)
	{
	}

	@Override
	public void updateStoreRow(final long row, final RowVariant[] rowVariants, final Column[] changedColumns)
			throws DataSetException
	{
		// Writes only the first variantCount variants and inserts them, then adds the full row
		// again through insertRow with mode 2.
		super.cursor.writeVariants(rowVariants, 0, this.variantCount);
		super.rows.insertRow();
		this.insertRow(null, rowVariants, 2);
	}

	@Override
	public void emptyStoreRow(final long row) throws DataSetException
	{
	}

	@Override
	public void deleteStoreRow(final long row) throws DataSetException
	{
		super.rows.insertAt((int) row);
	}

	@Override
	public long insertRow(final ReadRow readRow, final RowVariant[] rowVariants,
			final int mode) throws DataSetException
	{
		super.cursor.writeVariants(rowVariants, 0, rowVariants.length);
		// A successful beginRowAdd returns -1; otherwise throwUpdateFailed is called.
		if (super.rows.beginRowAdd(super.cursor, false))
		{
			return -1L;
		}
		else
		{
			DataStoreException.throwUpdateFailed();
			return 0L;
		}
	}

	@Override
	public DirectIndex createIndex(final StorageDataSet parentDataset, final SortDescriptor descriptor,
			final RowFilterListener rowFilter, final DataRow rowProtoType,
			final RowVariant[] rowVariants, final int startRow, final int endRow)
			throws DataSetException
	{
		// Only the first call's startRow and endRow take effect; the descriptor, filter and
		// prototype are ignored.
		if (this.cachedIndex == null)
		{
			this.cachedIndex = new SequentialIndex(this, startRow, endRow);
		}
		return this.cachedIndex;
	}

	@Override
	public void openData(final StorageDataSet storageDataset, final boolean flag)
			throws DataSetException
	{
	}

	RowStore(final StoreFile file, final Object owner, final Column[] columns,
			final int variantCount, final String name, final RowCursor table)
			throws DataSetException
	{
		super(file, name, owner);
		this.variantCount = variantCount;
		this.columns = columns;
		// The rows are attached before initColumns runs.
		super.attachRows(table);
		super.initColumns(columns);
	}
}
