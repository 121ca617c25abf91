/*
 * Translates stored form table and column names into display aliases, and keeps those alias
 * records in step with a FormTemplate table definition, all through the injected FormDAO. Readers
 * load PoFormTable rows, plus the lazily loaded column set for column aliases, and return
 * name-to-display maps or a single display. SaveTableAlias either creates a table with all
 * template columns, or updates an existing one: it can drop columns the template no longer lists,
 * then upserts each template column by name. setFormDAO must run before any other method.
 */
package com.alsabex.form.services;

import com.alsabex.form.dao.FormDAO;
import com.alsabex.form.po.PoFormColumn;
import com.alsabex.form.po.PoFormTable;
import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 功能描述：表单翻译接口实现类
 */
@Repository
public class FormTranslateServiceImpl implements FormTranslateService {
	private static Log logger = LogFactory.getLog(FormTranslateServiceImpl.class);
	
	private FormDAO formDAO = null;
	
	@Autowired
	public void setFormDAO(FormDAO formDAO) {
		this.formDAO = formDAO;
	}
	
	/**
	 * Returns null when there are no table rows, but an empty map when rows exist and none pass
	 * the filter. Rows with a null or empty name or display are skipped, so rows (T_A, "Orders")
	 * and (T_B, "") give {T_A=Orders}.
	 */
	public Map<String, String> GetTableAlias()
			throws DAOException, SystemException, ServiceException {
		Map<String,String> tables = null;
		List<PoFormTable> lst = formDAO.loadAll(PoFormTable.class);
		if(lst != null && lst.size() > 0) {
			tables = new HashMap<String,String>(lst.size());
			Iterator<PoFormTable> iter = lst.iterator();
			while(iter.hasNext()) {
				PoFormTable formTable = iter.next();
				if(formTable.getTableName() != null && formTable.getTableName().length() > 0 && formTable.getTableDisplay() != null && formTable.getTableDisplay().length() > 0) {
					tables.put(formTable.getTableName(), formTable.getTableDisplay());
				}
			}
		}
		return tables;
	}

	public String GetTableAlias(String tableName)
			throws SystemException, DAOException, ServiceException {
		String tableAlias = null;
		// Returns null both when no table has this name and when the table found has no display.
		PoFormTable formTable = (PoFormTable)formDAO.load(PoFormTable.class, tableName);
		if(formTable != null) {
			tableAlias = formTable.getTableDisplay();
		}
		return tableAlias;
	}

	public Map<String, String> GetColumnAlias(String tableName)
			throws DAOException, SystemException, ServiceException {
		Map<String,String> columns = null;
		PoFormTable formTable = (PoFormTable)formDAO.load(PoFormTable.class, tableName);
		if(formTable != null) {
			// Reading the column set triggers its lazy load. Null comes back when the table is
			// missing or has no columns, and columns with a blank name or display are left out.
			Set<PoFormColumn> setFormColumn = formTable.getTableColumns();
			if(setFormColumn != null && setFormColumn.size() > 0) {
				columns = new HashMap<String,String>(setFormColumn.size());
				Iterator<PoFormColumn> iter = setFormColumn.iterator();
				while(iter.hasNext()) {
					PoFormColumn formColumn = iter.next();
					if(formColumn.getColumnName() != null && formColumn.getColumnName().length() > 0 && formColumn.getColumnDisplay() != null && formColumn.getColumnDisplay().length() > 0) {
						columns.put(formColumn.getColumnName(), formColumn.getColumnDisplay());
					}
				}
			}
		}
		return columns;
	}

	public Map<String, String> GetSequenceAlias()
			throws DAOException, SystemException, ServiceException {
		return null;
	}

	public void SaveTableAlias(FormTemplate.FormTemplateTable formTemplateTable,String synchronizeMode)
			throws DAOException, SystemException, ServiceException {
		try
		{
			// The template name is the table's primary key, so this load decides between creating
			// and updating.
			PoFormTable formTable = (PoFormTable)formDAO.load(PoFormTable.class, formTemplateTable.Name);
			// 如果表不存在，则新加表，同时将字段也插入数据库中
			if(formTable == null) {
				formTable = new PoFormTable();
				formTable.setTableName(formTemplateTable.Name);
				formTable.setTableDisplay(formTemplateTable.Display);
				if(formTemplateTable.Columns != null && formTemplateTable.Columns.size() > 0) {
					Set<PoFormColumn> tableColumns = new HashSet<PoFormColumn>(formTemplateTable.Columns.size());
					Iterator<FormTemplate.FormTemplateColumn> iter = formTemplateTable.Columns.iterator();
					while(iter.hasNext()) {
						FormTemplate.FormTemplateColumn formTemplateColumn = iter.next();
						PoFormColumn formColumn = new PoFormColumn();
						// This back-reference writes TABLE_NAME, because the table's column set is
						// the inverse side; the cascade on that set makes the save below persist
						// these columns too.
						formColumn.setFormTable(formTable);
						formColumn.setColumnName(formTemplateColumn.Name);
						formColumn.setColumnDisplay(formTemplateColumn.Display);
						formColumn.setColumnType(formTemplateColumn.Type);
						formColumn.setColumnSize(formTemplateColumn.Size);
						formColumn.setColumnScale(formTemplateColumn.Scale);
						// toString() needs both flags to be non-null; a NullPointerException here
						// is wrapped into SystemException by the last catch.
						formColumn.setColumnNullable(formTemplateColumn.IsNullable.toString());
						formColumn.setColumnPrimaryKey(formTemplateColumn.IsPrimaryKey.toString());
						tableColumns.add(formColumn);
					}
					formTable.setTableColumns(tableColumns);
				}
				formDAO.save(formTable);
			} else {
				formTable.setTableDisplay(formTemplateTable.Display);
				Set<PoFormColumn> tableColumns = formTable.getTableColumns();
				//如果采取了同步模式，则删除不存在的字段
				if("same".equalsIgnoreCase(synchronizeMode) && tableColumns != null && tableColumns.size() > 0) {
					if(formTemplateTable.Columns != null && formTemplateTable.Columns.size() > 0) {
						Iterator<PoFormColumn> iter = tableColumns.iterator();
						while(iter.hasNext()) {
							PoFormColumn poFormColumn = iter.next();
							boolean isExist = false;
							Iterator<FormTemplate.FormTemplateColumn> it = formTemplateTable.Columns.iterator();
							while(it.hasNext()) {
								FormTemplate.FormTemplateColumn formTemplateColumn = it.next();
								if(poFormColumn != null && poFormColumn.getColumnName() != null && formTemplateColumn != null && poFormColumn.getColumnName().equals(formTemplateColumn.Name)) {
									isExist = true;
									break;
								}
							}
							if(isExist == false) {
								// Removing through the iterator keeps the in-memory set in line
								// with the deleted rows and avoids a
								// ConcurrentModificationException.
								iter.remove();
								formDAO.delete(poFormColumn);
							}
						}
					} else {
						// In same mode, a template with no columns deletes every stored column and
						// empties the set.
						formDAO.deleteAll(tableColumns);
						formTable.getTableColumns().clear();
					}
				}
				
				if(formTemplateTable.Columns != null && formTemplateTable.Columns.size() > 0) {
					Iterator<FormTemplate.FormTemplateColumn> iter = formTemplateTable.Columns.iterator();
					while(iter.hasNext()) {
						FormTemplate.FormTemplateColumn formTemplateColumn = iter.next();
						PoFormColumn poFormColumn = null;
						// Each template column is matched to a stored one by exact name through a
						// linear scan, so the cost grows with template columns times stored
						// columns.
						if(tableColumns != null && tableColumns.size() > 0) {
							Iterator<PoFormColumn> it = tableColumns.iterator();
							while(it.hasNext()) {
								PoFormColumn po = it.next();
								if(formTemplateColumn != null && formTemplateColumn.Name != null && formTemplateColumn.Name.equals(po.getColumnName())) {
									poFormColumn = po;
									break;
								}
							}
						}
						if(poFormColumn == null) {
							poFormColumn = new PoFormColumn();
							poFormColumn.setFormTable(formTable);
							// When the loaded set is null the new column is not added to it, but
							// it is still saved on its own below with its table set.
							if(tableColumns != null) tableColumns.add(poFormColumn);
						}
						poFormColumn.setColumnName(formTemplateColumn.Name);
						poFormColumn.setColumnDisplay(formTemplateColumn.Display);
						poFormColumn.setColumnType(formTemplateColumn.Type);
						poFormColumn.setColumnSize(formTemplateColumn.Size);
						poFormColumn.setColumnScale(formTemplateColumn.Scale);
						poFormColumn.setColumnNullable(formTemplateColumn.IsNullable.toString());
						poFormColumn.setColumnPrimaryKey(formTemplateColumn.IsPrimaryKey.toString());
						
						formDAO.save(poFormColumn);
					}
				}
				// The table itself is updated last, after its columns have been saved.
				formDAO.update(formTable);
			}
		}
		catch (SystemException ex) {
			throw ex;
		}
		catch (DAOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new SystemException(ex);
		}
	}
}
