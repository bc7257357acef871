package com.symbol.software.multiusernotifier;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Class containing metric functions, most notably conversion to/from pixel, point, etc
 *
 */
public class MetricToolBox {
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	private Resources mResources = null;
	
	//---------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------
	public MetricToolBox(Resources r) {
		mResources = r;
	}
	
	//---------------------------------------------------------
	//	Class Methods
	//---------------------------------------------------------
	public static String getUnitFromValue(String value) {
		String retVal = null;
		char[] chars = value.toCharArray();
		int index = 0;
		// advance the index to the end of all digits/points
		for( ; ((index < chars.length) && (Character.isDigit(chars[index]) || (chars[index] == '.'))); index++ ) { }
		// extract the unit if it is present
		if( index != chars.length ) {
			retVal = value.substring(index);
		}
		return retVal;
	}
	
	/** 
	 * Get the corresponding pixel value for the specified amount and unit
	 * @param unitAmount the amount in the given unit
	 * @param unit the unit (sp, dp/dip, pt or px, case-insensitive)
	 * @return the pixel value, 10 is returned on invalid conversion string
	 */
	public int getPixelsFromUnit(float unitAmount, String unit) {
		float pxSize = 10.0f;
		
		if( unit.equalsIgnoreCase("sp") ) {
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, unitAmount, mResources.getDisplayMetrics());
		} else if( unit.equalsIgnoreCase("dp") || unit.equalsIgnoreCase("dip")) {
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unitAmount, mResources.getDisplayMetrics());
		} else if( unit.equalsIgnoreCase("pt") ) {
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, unitAmount, mResources.getDisplayMetrics());
		} else if( unit.equalsIgnoreCase("px") ) {
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, unitAmount, mResources.getDisplayMetrics());
		}
		return (int)pxSize;
	}
	
	public static float getUnitAmountFromValue(String value) {
		float retVal = 0;
		char[] chars = value.toCharArray();
		int index = 0;
		 // advance the index to the end of all digits/points
		for( ; ((index < chars.length) && (Character.isDigit(chars[index]) || (chars[index] == '.'))); index++ ) { }
		// extract the amount preceding the unit, if there is one
		if( index > 0 ) {
			retVal = Float.parseFloat(value.substring(0, index));
		}
		return retVal;
	}
}
