package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

abstract class BaseKey extends TxOperation
{
	/**
	 * Blocks the owner holds in the store file; allocBlock and freeBlock keep it, and the catalog
	 * keeps it as the stream's Length (or BlobLength) in bytes.
	 */
	int sourceOrdinal;
	int targetOrdinal;

	boolean isReadable()
	{
		return false;
	}

	@Override
	TxOperation resolve(final BaseKey baseKey, final PageBuffer pageBuffer)
			throws DataSetException
	{
		// Each call resolves through a new TxChain wrapped around this key.
		return new TxChain(this).resolve(baseKey, pageBuffer);
	}

	@Override
	boolean supportsLevel(final int level)
	{
		// Only the level equal to targetOrdinal is supported.
		return level == this.targetOrdinal;
	}
}
