/*
 * Turns bare file extensions into *.ext glob patterns, either as one display string or as a list.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

public class FxFileTools {
	
	/**
	 * Example: {png, jpg} gives "*.png, *.jpg" once the trailing ", " is cut; an empty array gives
	 * "".
	 */
	public static String getExtensionFilterDisplay(String[] extensions){
		String filter = "";
		for(String ext : extensions){
			filter += "*." + ext + ", ";
		}
		if (filter.length()>2){
			filter = filter.substring(0, filter.length()-2);
		}
		return filter;
	}

	public static List<String> getExtensionFilterList(String[] extensions){
		final List<String>  filters = new ArrayList<String>();
		for(String ext : extensions){
			// Each extension is added in lower and upper case, so Png yields *.png and *.PNG but
			// not the mixed form.
			filters.add("*." + ext.toLowerCase());
			filters.add("*." + ext.toUpperCase());
		}
		return filters;
	}

}
