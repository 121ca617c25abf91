/*
 * Mutable string bean naming one table, one field and the value to match; the service test fills
 * it by setters and passes it in a list to LoadFormData to select master rows by ID.
 */
package com.alsabex.form.vo;

/**
 * 动态加载表单数据时的过滤参数：表名、字段名与字段值
 */
public class FormDataFilterParameter {
	private String tableName;
	private String fieldName;
	private String fieldValue;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
