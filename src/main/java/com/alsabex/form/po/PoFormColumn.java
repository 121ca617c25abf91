/*
 * Persists one column definition of a form table as a row of T_FORM_COLUMN, with its name, display
 * name, type, size, scale, nullability, primary-key flag and remark all held as strings. Mapping
 * annotations sit on the getters, so Hibernate reads and writes state through these accessors.
 * Each column links back to its owning PoFormTable through the TABLE_NAME foreign key.
 */
package com.alsabex.form.po;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 功能描述：字段实体类
 */
@Entity
@Table(name = "T_FORM_COLUMN")
public class PoFormColumn implements Serializable {
	private String columnId;
	private PoFormTable formTable;
	private String columnName;
	private String columnDisplay;
	private String columnType;
	private String columnSize;
	private String columnScale;
	private String columnNullable;
	private String columnPrimaryKey;
	private String columnRemark;
	
	/**
	 * Hibernate's uuid strategy generates the key when the entity is first saved, so callers leave
	 * it unset, as the service does when it creates columns.
	 */
	@Id
	@GeneratedValue(generator="uuidGenerator")
	@GenericGenerator(name="uuidGenerator",strategy="uuid")
	@Column(name = "COLUMN_ID", unique = true, nullable = false)
	public String getColumnId() {
		return columnId;
	}
	/**
	 * This side owns the relation: the TABLE_NAME value stored for a column comes from the table
	 * set here, so a new column must get its table before saving. The table is fetched lazily on
	 * first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TABLE_NAME")
	public PoFormTable getFormTable() {
		return formTable;
	}
	@Column(name = "COLUMN_NAME")
	public String getColumnName() {
		return columnName;
	}
	@Column(name = "COLUMN_DISPLAY")
	public String getColumnDisplay() {
		return columnDisplay;
	}
	/**
	 * Holds the text from toString() on the template's nullability flag, written by the service's
	 * save path; the primary-key value is filled the same way.
	 */
	@Column(name = "COLUMN_NULLABLE")
	public String getColumnNullable() {
		return columnNullable;
	}
	@Column(name = "COLUMN_PRIMARYKEY")
	public String getColumnPrimaryKey() {
		return columnPrimaryKey;
	}
	@Column(name = "COLUMN_SCALE")
	public String getColumnScale() {
		return columnScale;
	}
	@Column(name = "COLUMN_SIZE")
	public String getColumnSize() {
		return columnSize;
	}
	@Column(name = "COLUMN_TYPE")
	public String getColumnType() {
		return columnType;
	}
	@Column(name = "COLUMN_REMARK")
	public String getColumnRemark() {
		return columnRemark;
	}
	
	
	
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
	public void setFormTable(PoFormTable formTable) {
		this.formTable = formTable;
	}
	public void setColumnRemark(String columnRemark) {
		this.columnRemark = columnRemark;
	}
	public void setColumnDisplay(String columnDisplay) {
		this.columnDisplay = columnDisplay;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public void setColumnNullable(String columnNullable) {
		this.columnNullable = columnNullable;
	}
	public void setColumnPrimaryKey(String columnPrimaryKey) {
		this.columnPrimaryKey = columnPrimaryKey;
	}
	public void setColumnScale(String columnScale) {
		this.columnScale = columnScale;
	}
	public void setColumnSize(String columnSize) {
		this.columnSize = columnSize;
	}
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
}
