package com.syrorel.android.lmb;

import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;

public abstract class RDecoder{
    private static RDecoder instance;
    abstract public int decode(String className, String fieldName);
    protected static String mRClassName;

    public static RDecoder instance(){
	if(instance == null){
	    try{
		// Check the compile time conditional to see what level we are compiling for 
                if( LMB_CompileTimeCondition.LITE_VERSION ) {
		    // compiling for lite
		    mRClassName = "com.syrorel.android.lmb.lite.R";
		    instance = (RDecoder)Class.forName("com.syrorel.android.lmb.RDecoder_Lite").newInstance();
		}else{
		    // first try to load the full class, if it fails, try the lite 
		    try{
			mRClassName = "com.syrorel.android.lmb.R";
			instance = (RDecoder)Class.forName("com.syrorel.android.lmb.RDecoder_Full").newInstance();
		    }catch(ClassNotFoundException e){
			e.printStackTrace();
			mRClassName = "com.syrorel.android.lmb.lite.R";
			instance = (RDecoder)Class.forName("com.syrorel.android.lmb.RDecoder_Lite").newInstance();
		    }
		}
	    }catch(Exception e){
		e.printStackTrace();
	    }
	}
	return instance;
    }

}
