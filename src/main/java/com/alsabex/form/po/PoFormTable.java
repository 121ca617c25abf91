/*
 * Persists a form table definition in T_FORM_TABLE, keyed by the table name itself, with its
 * display name, remark and the set of PoFormColumn rows that point back at it.
 */
package com.alsabex.form.po;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 功能描述：表实体类
 */
@Entity
@Table(name = "T_FORM_TABLE")
public class PoFormTable implements Serializable {

	private String tableName;
	private String tableDisplay;
	private String tableRemark;
	private Set<PoFormColumn> tableColumns;

	/**
	 * The assigned strategy generates no key, so the table name must be set before saving; the
	 * same value is what columns store in TABLE_NAME.
	 */
	@Id
	@GeneratedValue(generator="generator")
	@GenericGenerator(name="generator",strategy="assigned")
	@Column(name = "TABLE_NAME", unique = true, nullable = false)
	public String getTableName() {
		return tableName;
	}
	@Column(name = "TABLE_DISPLAY")
	public String getTableDisplay() {
		return tableDisplay;
	}
	@Column(name = "TABLE_REMARK")
	public String getTableRemark() {
		return tableRemark;
	}

	/**
	 * Inverse side of the column link: cascade ALL lets saving a new table save its columns too,
	 * but each column still needs setFormTable for its foreign key. The set loads lazily when
	 * first read.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.LAZY, mappedBy = "formTable")
	public Set<PoFormColumn> getTableColumns() {
		return tableColumns;
	}
	
	
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public void setTableDisplay(String tableDisplay) {
		this.tableDisplay = tableDisplay;
	}
	public void setTableRemark(String tableRemark) {
		this.tableRemark = tableRemark;
	}
	public void setTableColumns(Set<PoFormColumn> tableColumns) {
		this.tableColumns = tableColumns;
	}
	
}
