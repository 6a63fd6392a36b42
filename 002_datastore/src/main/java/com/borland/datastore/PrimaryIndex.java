/*
 * Locates rows in a primary store, where a row's position is its internal row id, using the
 * store's key cursor as the search key. locate first searches on the leading search columns that
 * are already in key order, and only if more locate columns remain does it run a full resolveRow
 * from the cursor position that was found. Options 0x2 and 0x4 skip the prefix search and go
 * straight to resolveRow.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class PrimaryIndex extends SortedIndex
{
	int compareRow(final RecordBuffer recordBuffer)
			throws DataSetException
	{
		// Compares the record's gathered bytes against the key loaded in the key cursor, up to the
		// row buffer's start.
		return super.sortIndex.validateRow(recordBuffer.gatherBytes(), 0,
				((RowBuffer) recordBuffer).start);
	}

	private final int searchRange(final int startRow, final int options,
			final int matchedColumns) throws DataSetException
	{
		// Loads every search column into the key cursor before resolveRow, which calls back into
		// compareRow through this index.
		super.sortIndex.resetCompare();
		super.sortIndex.setColumnsWithCount(super.sortedOrdinals,
				super.sortedRows, super.sortedOrdinals.length, false);
		return super.rowStore.resolveRow(super.sortIndex, startRow, options,
				this);
	}

	public int locate(final int startRow, final int options)
			throws DataSetException
	{
		boolean reverseFlag = (options & 0x8) != 0x0 ? true : false;
		boolean partialIndex = false;
		int matchedColumns = -1;
		// matchedColumns becomes the last position before the first search column whose ordinal
		// differs from its position, so ordinals {0,1,3} give 1. If every position matches, it
		// stays -1.
		for (int i = 0; i < super.sortedOrdinals.length; ++i)
		{
			if (i != super.sortedOrdinals[i])
			{
				matchedColumns = i - 1;
				break;
			}
		}
		final int lastSearchOrdinal = super.sortedOrdinals[super.sortedOrdinals.length - 1];
		int partialOrdinal = -1;
		if (super.locatePartialIndex > -1)
		{
			partialOrdinal = super.locateColumns[super.locatePartialIndex].getOrdinal();
		}
		// When a partial-match column is set and the prefix does not cover exactly the locate
		// columns, the prefix search is turned off.
		if (super.locatePartialIndex != -1
				&& super.locateColumnCount != matchedColumns + 1)
		{
			matchedColumns = -1;
		}
		super.sortIndex.setBlobFlag(options, partialOrdinal);
		int searchRange = -1;
		if ((options & 0x2) != 0x0)
		{
			searchRange = this.searchRange(startRow, options, matchedColumns);
		}
		else if ((options & 0x4) != 0x0)
		{
			searchRange = this.searchRange(startRow, options, matchedColumns);
		}
		else
		{
			// The direct search is the default, unless 0x40 is set without 0x20.
			partialIndex = ((options & 0x40) == 0x0 ? true : false);
			if ((options & 0x20) != 0x0)
			{
				partialIndex = true;
			}
			if (matchedColumns == -1)
			{
				searchRange = this.searchRange(startRow, options,
						matchedColumns);
			}
			else
			{
				super.sortIndex.setColumnsWithCount(super.sortedOrdinals,
						super.sortedRows, matchedColumns + 1, false);
				int searchWithFlag;
				if (partialIndex == true)
				{
					searchWithFlag = super.rowStore.findRow(false);
				}
				else
				{
					try
					{
						// closed is set only for this findRow and is cleared in finally, even if
						// findRow throws.
						super.sortIndex.closed = true;
						searchWithFlag = super.rowStore.findRow(false);
					}
					finally
					{
						super.sortIndex.closed = false;
					}
				}
				// If the prefix covers every locate column, the prefix hit is the answer;
				// otherwise the hit only gives the start of the full search.
				if (super.locateColumnCount == matchedColumns + 1)
				{
					// A result of 513, or one with both 0x300 bits set, counts as a match.
					if (searchWithFlag == 513
							|| (searchWithFlag & 0x300) == 0x300)
					{
						searchRange = super.rowStore.cursorPos;
					}
				}
				else if (searchWithFlag == 513
						|| (searchWithFlag & 0x300) == 0x300)
				{
					searchRange = this.searchRange(super.rowStore.cursorPos,
							options, matchedColumns);
				}
			}
		}
		return searchRange;
	}

	@Override
	public final int findClosest(final long internalRow)
	{
		// Positions and internal rows are the same number here; the cast drops the high bits.
		final int row = (int) internalRow;
		this.internalRow = internalRow;
		return row;
	}

	@Override
	public final int findClosest(final long internalRow, final int row)
	{
		return this.findClosest(row);
	}

	@Override
	public final long internalRow(final int row)
	{
		return row;
	}

	PrimaryIndex(final ReadOnlyStore readOnlyStore)
	{
		super(readOnlyStore, 0, 0);
		// The search key is the store's own key cursor, so the search values and the stored
		// records share one layout.
		super.sortIndex = super.rowStore.getKeyCursor();
	}
	
	

	/**
	 * The rows are the catalog's, which stays open after the directory closes.
	 */
	public void close() throws DataSetException
	{
	}
}
