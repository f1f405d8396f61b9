/*
 * Marks the app as the lite build when this activity is created, then launches LMB_ViewMgr each
 * time it becomes visible.
 */
package com.syrorel.android.lmb.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrorel.android.lmb.LMB_ViewMgr;
import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.android.lmb.utils.DebugMsg;

public class LMB_MainActivityLite extends Activity {
	
	boolean isInitialized = false;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	DebugMsg.print("LMB On Create");
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onStart, so the static flag is already true when
        // LMB_ViewMgr is launched.
        LMB_CompileTimeCondition.LITE_VERSION = true;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	DebugMsg.print("LMBLite On Start");
    	// Runs on every start, so returning to this activity requests LMB_ViewMgr again.
    	startActivity(new Intent(this,LMB_ViewMgr.class));
    }
    
    
}
