package com.norletix.database;

/**
 * The regions table, filled from the web service by DatabaseHelper.updateRegions.
 */
public class Regions {

	public static String getTableName() {
		return "regions";
	}

	public static String[] getColumns() {
		return new String[] { "regions_id", "regions_description" };
	}
}
