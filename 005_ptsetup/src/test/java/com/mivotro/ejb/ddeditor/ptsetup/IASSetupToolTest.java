package com.mivotro.ejb.ddeditor.ptsetup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.jbuilder.JBuilderMenu;

import org.junit.Test;

public class IASSetupToolTest {

    // J98: the IDE's start-up call puts the action in the Tools group. The stand-in host is no
    // enterprise edition, so update() leaves the item disabled.
    @Test
    public void initOpenToolAddsTheToolsActionWhichStaysDisabledHere() {
        IASSetupTool.initOpenTool((byte) 0, (byte) 0);
        assertTrue(JBuilderMenu.GROUP_ToolsList.contains(IASSetupTool.ACTION_IASSetupTool));
        IASSetupTool.ACTION_IASSetupTool.update(null);
        assertFalse(IASSetupTool.ACTION_IASSetupTool.isEnabled());
    }
}
