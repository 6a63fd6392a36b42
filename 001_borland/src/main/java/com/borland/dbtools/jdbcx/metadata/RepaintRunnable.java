/*
 * Repaints the given provider's database viewer each time the runnable is run.
 */
package com.borland.dbtools.jdbcx.metadata;

class RepaintRunnable implements Runnable {
    final MetaDataProvider provider;

    RepaintRunnable(MetaDataProvider provider) {
        this.provider = provider;
    }

    public void run() {
        provider.databaseViewer.repaint();
    }
}
