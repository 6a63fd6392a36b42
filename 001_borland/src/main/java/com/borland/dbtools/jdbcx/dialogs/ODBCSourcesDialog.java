/*
 * Implements UrlBuilder by letting the user pick a URL in a UrlSelectionDialog, opened over the
 * parent dialog or, failing that, the parent frame. isAvailable is true only when MetaData.getURLs
 * has at least one element; updateUrlFromDriver uses that to enable browsing. After show, an
 * accepted choice becomes the url and a cancel gives an empty string. With no parent set, ok is
 * false and url is unchanged.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dx.sql.metadata.MetaData;

import java.awt.Dialog;
import java.awt.Frame;

public class ODBCSourcesDialog implements UrlBuilder {
    String url;
    boolean ok;
    UrlSelectionDialog chooser;
    Frame parentFrame=null;
    Dialog parentDialog=null;
    public boolean isAvailable() {
        return MetaData.getURLs().hasMoreElements();
    }

    public void show() {
        ok=true;
        if (parentDialog!=null) {
            chooser=new UrlSelectionDialog(parentDialog, Res.bundle.getString(14));
            chooser.setLocationRelativeTo(parentDialog);
        } else if (parentFrame!=null) {
            chooser=new UrlSelectionDialog(parentFrame, Res.bundle.getString(14));
            chooser.setLocationRelativeTo(parentFrame);
        } else {
            ok=false;
        }
        if (ok) {
            chooser.show();
            ok=chooser.isOK();
            url=ok? chooser.getURL() : "";
        }
        // The chooser is dropped after each show, so every call builds a fresh one.
        chooser=null;
    }
    public boolean isOK() {
        return ok;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url=url;
    }
    public void setFrame(Frame frame) {
        parentFrame=frame;
    }
    public void setDialog(Dialog dialog) {
        parentDialog=dialog;
    }
    public ODBCSourcesDialog() {
        parentFrame=null;
        ok=false;
        url="";
    }
}
