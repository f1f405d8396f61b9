/*
 * Resolves a resource id for the lite package by scanning the nested classes of its R class for
 * one named RDecoder.mRClassName + "$" + className and reading its static int field fieldName,
 * returning -1 when nothing matches or reflection fails.
 */
package com.syrorel.android.lmb;

import com.syrorel.android.lmb.lite.R;

import java.lang.reflect.Field;

public class RDecoder_Lite extends RDecoder {

    public int decode(String className, String fieldName){
	int result = -1;
	try{
	    // Look for the class
	    Class<?>[] classNames = R.class.getClasses();
	    for(Class<?> className_i : classNames){
		String temp = className_i.getName();
		if(temp.equals(RDecoder.mRClassName+"$"+className)){
		    Field temp_f =className_i.getDeclaredField(fieldName);
		    result = temp_f.getInt(null);
		    break;
		}
	    }
	}catch(Exception e){
	    e.printStackTrace();
	}
	return result;
    }

}
