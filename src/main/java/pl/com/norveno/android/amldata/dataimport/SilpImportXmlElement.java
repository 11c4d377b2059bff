/*
 * Holds only public string constants naming the elements and attributes of an XML import
 * description. Each value is its field name with the _tag or _attribute suffix removed.
 */
package pl.com.norveno.android.amldata.dataimport;

public final class SilpImportXmlElement {

	/**
	 * Element tag names, nine in all, each field ending in _tag.
	 */
	public final static String silp_table_import_tag = "silp_table_import";
	public final static String copy_non_existent_tag = "copy_non_existent";
	public final static String partial_copy_with_int_num_columns_tag = "partial_copy_with_int_num_columns";
	public final static String full_copy_with_int_num_columns_tag = "full_copy_with_int_num_columns";
	public final static String int_num_column_tag = "int_num_column";
	public final static String full_copy_geometry_wkt_tag = "full_copy_geometry_wkt";
	public final static String full_copy_tag = "full_copy";
	public final static String copy_if_not_exists_tag = "copy_if_not_exists";
	public final static String copy_with_int_num_columns_if_not_exists_tag = "copy_with_int_num_columns_if_not_exists";


	/**
	 * Attribute names; geometry_column belongs to this group even though its field has no
	 * _attribute suffix, so its value is the field name unchanged.
	 */
	public final static String table_name_attribute = "table_name";
	public final static String arodes_field_attribute = "arodes_field";
	public final static String geometry_column = "geometry_column";
	public final static String common_field_attribute = "common_field";
	public final static String distinct_column_attribute = "distinct_column";
	public final static String based_on_attribute = "based_on";
	public final static String another_columns_attribute = "another_columns";
	public final static String int_num_columns_attribute = "int_num_columns";
	public final static String name_attribute = "name";
	public final static String children_count_attribute = "children_count";
	public final static String group_by_columns_attribute = "group_by_columns";
	public final static String first_column_name_attribute = "first_column_name";
	public final static String second_column_name_attribute = "second_column_name";
}
