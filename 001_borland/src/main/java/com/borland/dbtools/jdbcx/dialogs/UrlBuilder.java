package com.borland.dbtools.jdbcx.dialogs;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * A tool that helps the user build a URL for one driver. Implementations are named in the
 * registry's "urlTool" entries and loaded by class name, so each needs a public no-arg
 * constructor. The owner is set with setDialog or setFrame before show.
 */
public interface UrlBuilder {
    /**
     * False when the tool cannot work here; the Browse button stays disabled.
     */
    public boolean isAvailable();

    /**
     * Shows the tool modally, starting from the URL given to setUrl.
     */
    public void show();

    public boolean isOK();

    public String getUrl();

    public void setUrl(String url);

    public void setFrame(Frame frame);

    public void setDialog(Dialog dialog);
}
