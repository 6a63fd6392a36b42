/*
 * Implements UrlBuilder by reading database names from ReadTnsNames.getOracleDatabases on every
 * show and offering them in an OracleUrlDialog, opened over the parent dialog or, failing that,
 * the parent frame. An accepted choice becomes the url and a cancel gives an empty string. The
 * names are read even when no parent is set; in that case nothing opens, ok is false and url is
 * unchanged.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.jdbcx.common.ReadTnsNames;

import java.awt.Dialog;
import java.awt.Frame;

public class OracleDatabasesDialog implements UrlBuilder{
    String url;
    boolean ok;
    OracleUrlDialog chooser;
    Frame parentFrame=null;
    Dialog parentDialog=null;
    public boolean isAvailable() {
        return true;
    }

    public void show() {
        ok=true;
        String oracleDatabases[]=ReadTnsNames.getOracleDatabases();
        if (parentDialog!=null) {
            chooser=new OracleUrlDialog(parentDialog, Res.bundle.getString(25), oracleDatabases);
            chooser.setLocationRelativeTo(parentDialog);
        } else if (parentFrame!=null) {
            chooser=new OracleUrlDialog(parentFrame, Res.bundle.getString(25), oracleDatabases);
            chooser.setLocationRelativeTo(parentFrame);
        } else {
            ok=false;
        }
        if (ok) {
            chooser.show();
            ok=chooser.isOK();
            url=ok? chooser.getURL() : "";
        }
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
    public OracleDatabasesDialog() {
        parentFrame=null;
        ok=false;
        url="";
    }
}
