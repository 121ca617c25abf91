/*
 * Reads and changes relational tables for a form service through plain JDBC on the connection
 * supplied by the base class. Schema methods read DatabaseMetaData into maps keyed "code", "type",
 * "size", "scale", "null" and "pk". SynchronizeTableStruct compares those maps with a
 * FormTemplateTable and runs the CREATE or ALTER statements needed to make the table match. Row
 * methods move string maps to and from typed columns, using result-set metadata to pick the
 * conversion, and GenerateTablePrimaryKeyValue turns key strings into typed bind values. Binary
 * columns travel either as ids into a side map of byte arrays or as Base64 text. Most methods wrap
 * SQLException in DAOException and other failures in SystemException.
 */
package com.alsabex.form.dao;

import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormData.FormDataField;
import com.alsabex.form.vo.FormData.FormDataFlag;
import com.alsabex.form.vo.FormData.FormDataType;
import com.alsabex.form.vo.FormKeyValue;
import com.alsabex.form.vo.FormTemplate.FormTemplateColumn;
import com.alsabex.form.vo.FormTemplate.FormTemplateTable;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;

/**
 * 表单数据服务数据层实现类
 */
@Repository
public class FormDAOImpl extends BaseDAOImpl implements FormDAO {
	/**
	 * One logger for the class: generated SQL and DDL go out at info level, and failures while
	 * closing statements or result sets go out at warn level.
	 */
	private static Log logger = LogFactory.getLog(FormDAOImpl.class);

	/**
	 * 注入Hibernate环境
	 * 
	 * @param sessionFactory
	 *            Hibernate环境
	 */
	@Autowired
	public void setSessionFactory(SessionFactory sessionFactory) {
		// Wraps the injected factory in a new HibernateTemplate and hands it to the base class.
		super.setHibernateTemplate(new HibernateTemplate(sessionFactory));

	}

	/**
	 * Asks DatabaseMetaData for the table's key columns in the current catalog and schema and
	 * keeps PK_NAME from the first row only. Every column of a composite key belongs to the same
	 * constraint, so one row is enough. Returns null when the table has no primary key or the name
	 * does not match the way the database stores it.
	 */
	public String GetPrimaryKeyConstraintName(String tableName)
			throws DAOException, SystemException {
		String primaryKeyConstraintName = null;
		ResultSet rs = null;
		try {
			Connection conn = getConnection();
			rs = conn.getMetaData().getPrimaryKeys(GetCurrentCatalog(),
					GetCurrentSchema(), tableName);
			if (rs.next()) {
				primaryKeyConstraintName = rs.getString("PK_NAME"); // 主键名称
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
		return primaryKeyConstraintName;
	}

	/**
	 * Returns one COLUMN_NAME per key column, in the order the driver reports them, or an empty
	 * list when the table has no key or is not found. GetTableColumns uses the result to flag key
	 * columns, GenerateAlterPrimaryKeyDDL compares a template against it, and DeleteFormDataForm
	 * uses it to build its WHERE clauses.
	 */
	public List<String> GetTablePrimaryKeys(String tableName)
			throws DAOException, SystemException {
		List<String> lst = new ArrayList<String>(1);
		ResultSet rs = null;
		try {
			Connection conn = getConnection();

			rs = conn.getMetaData().getPrimaryKeys(GetCurrentCatalog(),
					GetCurrentSchema(), tableName);
			while (rs.next()) {
				String columnName = rs.getString("COLUMN_NAME");
				lst.add(columnName);
			}
			return lst;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Lists only objects of type TABLE in the current catalog and schema, so views and synonyms
	 * are left out. The null name pattern matches every table, and each entry is a map whose only
	 * key is "code".
	 */
	public List<Map<String, String>> GetTables() throws DAOException,
			SystemException {
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		ResultSet rs = null;
		try {
			Connection conn = getConnection();
			rs = conn.getMetaData().getTables(GetCurrentCatalog(),
					GetCurrentSchema(), null, new String[] { "TABLE" });
			while (rs.next()) {
				String tn = rs.getString("TABLE_NAME");
				Map<String, String> row = new HashMap<String, String>(2);
				row.put("code", tn);
				lst.add(row);
			}
			return lst;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Describes each column as a string map in the shape the DDL generators compare against. For
	 * example, a NOT NULL key column of DECIMAL with COLUMN_SIZE 10 and DECIMAL_DIGITS 2 becomes
	 * {code, type=Number, size=10, scale=2, null=not, pk=yes}. A JDBC type not named in the switch
	 * leaves "type" null. The list is sorted by name, not by ordinal position.
	 */
	public List<Map<String, String>> GetTableColumns(String table)
			throws DAOException, SystemException {
		List lst = new ArrayList();
		ResultSet rs = null;
		try {

			List lstPrimaryKey = GetTablePrimaryKeys(table);

			Connection conn = getConnection();
			rs = conn.getMetaData().getColumns(GetCurrentCatalog(),
					GetCurrentSchema(), table, null);
			while (rs.next()) {
				// NULLABLE 0 is DatabaseMetaData.columnNoNulls. Both "nullable" and "unknown"
				// leave the "null" key out, so such columns count as nullable.
				String nullable = (rs.getInt("NULLABLE") == 0) ? "not" : null; // not null
				String size = null;
				String scale = null;
				String cn = rs.getString("COLUMN_NAME");
				Map row = new HashMap();
				row.put("code", cn);
				int type = rs.getInt("DATA_TYPE");
				String tn = null;
				switch (type) {
				case Types.BIT:
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.DECIMAL:
					tn = "Number";
					size = Integer.toString(rs.getInt("COLUMN_SIZE"));
					// Scale is stored only when positive, so an integer column has no "scale" key.
					// A template column whose Scale is null then matches it in
					// GenerateAlterColumnDDL.
					int _scale = rs.getInt("DECIMAL_DIGITS");
					if (_scale > 0)
						scale = Integer.toString(_scale);
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.BOOLEAN:
					tn = "String";
					size = Integer.toString(rs.getInt("COLUMN_SIZE"));
					break;
				case Types.NVARCHAR:
				case Types.DATE:
					tn = "Date";
					break;
				case Types.TIME:
					tn = "Date";
					break;
				case Types.TIMESTAMP:
					tn = "Date";
					break;
				case Types.LONGVARCHAR:
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.JAVA_OBJECT:
				case Types.DISTINCT:
				case Types.STRUCT:
				case Types.ARRAY:
				case Types.BLOB:
				case Types.CLOB:
				case Types.REF:
					tn = "Lob";
					break;
				}
				row.put("type", tn);
				if (nullable != null)
					row.put("null", nullable);
				if (size != null)
					row.put("size", size);
				if (scale != null)
					row.put("scale", scale);

				// Key membership is an exact, case-sensitive match of the column name against the
				// list from GetTablePrimaryKeys.
				if (lstPrimaryKey != null && lstPrimaryKey.contains(cn))
					row.put("pk", "yes");

				lst.add(row);
			}

			// 根据对象的属性排序
			Collections.sort(lst, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> o1,
						Map<String, String> o2) {
					return o1.get("code").compareTo(o2.get("code"));
				}
			});

			return lst;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Only Oracle (the user's own sequences) and Kingbase (sequence relations owned by the current
	 * user) are queried. On any other database neither branch runs, and the empty list is returned
	 * at the end.
	 */
	public List<Map<String, String>> GetSequences() throws DAOException,
			SystemException {
		List lst = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = null;
			if (isOracle()) {
				sql = "select SEQUENCE_NAME from USER_SEQUENCES";
				Connection conn = getConnection();
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				while (rs.next()) {
					String sn = rs.getString(1);
					Map row = new HashMap();
					row.put("code", sn);
					lst.add(row);
				}
				return lst;
			}

			if (isKingbase()) {
				sql = "select RELNAME from sys_class where RELKIND='S' and RELOWNER=(select USESYSID from sys_user where usename=CURRENT_USER)";
				Connection conn = getConnection();
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				while (rs.next()) {
					String sn = rs.getString(1);
					Map row = new HashMap();
					row.put("code", sn);
					lst.add(row);
				}
				return lst;
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
		return lst;
	}

	/**
	 * A SQL identifier: a Unicode letter or underscore, then letters, digits, underscore, dollar
	 * or hash. It checks table names before they are concatenated into SQL, and it is the only
	 * token kind captured in group 1 of SQL_TOKEN.
	 */
	private static final String SQL_NAME = "[\\p{L}_][\\p{L}\\p{N}_$#]*";
	/**
	 * Alternatives in order: whitespace, a single-quoted literal with '' as an escaped quote, an
	 * optionally negative decimal number, an identifier (group 1), two-character comparison
	 * operators, then single =, <, >, parentheses and comma. Text matching none of these, such as
	 * *, ;, + or a -- comment, stops tokenising, so GenerateParameterSql rejects the fragment.
	 */
	private static final Pattern SQL_TOKEN = Pattern.compile(
			"\\s+|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|(" + SQL_NAME + ")|<>|!=|<=|>=|[=<>(),]");
	/**
	 * Words accepted in a fragment besides the table's own columns. They are compared in lower
	 * case, so AND, And and and all pass.
	 */
	private static final List<String> SQL_WORDS = Arrays.asList("and", "or", "not", "like", "is", "null",
			"in", "between", "escape", "as", "distinct", "order", "by", "asc", "desc", "c", "n", "i", "p");

	/**
	 * 取表的列名（大写），表不存在时抛出异常
	 */
	private List<String> GetTableColumnNames(String table) throws DAOException, SystemException {
		// The table name must be a single SQL_NAME before any metadata lookup. An invalid name and
		// a table with no visible columns both end in the same "invalid parameter" exception.
		// Names are upper-cased so GenerateParameterSql can compare identifiers without regard to
		// case.
		List<String> lstColumn = new ArrayList<String>();
		if (table != null && table.matches(SQL_NAME)) {
			for (Map<String, String> column : GetTableColumns(table))
				lstColumn.add(column.get("code").toUpperCase());
		}
		if (lstColumn.isEmpty())
			throw new SystemException("无效的参数。");
		return lstColumn;
	}

	/**
	 * 查询语句片段中的名称只能是表的列或条件关键字，字符串常量改为参数
	 */
	private String GenerateParameterSql(String sqlText, List<String> lstColumn, List<String> lstParameter)
			throws SystemException {
		// Tokenises a caller fragment from left to right and rebuilds it token by token. Example:
		// filter STATUS = 'A' and AGE > 18 against a table with STATUS and AGE becomes STATUS = ?
		// and AGE > 18, with "A" appended to lstParameter. An empty fragment yields an empty
		// string.
		StringBuffer sbSQL = new StringBuffer();
		Matcher matcher = SQL_TOKEN.matcher(sqlText);
		// Each pass restricts the matcher to the rest of the text and uses lookingAt, so a token
		// must start exactly where the previous one ended. Unrecognised characters cannot be
		// skipped over.
		for (int pos = 0; pos < sqlText.length(); pos = matcher.end()) {
			matcher.region(pos, sqlText.length());
			if (!matcher.lookingAt())
				throw new SystemException("无效的参数。");
			String token = matcher.group();
			// A literal loses its outer quotes and has doubled quotes collapsed ('it''s' becomes
			// it's). It is replaced by ?, and its value is appended in order of appearance.
			// Callers pass one shared list for fields, filter and order so the placeholder numbers
			// follow the final SQL.
			if (token.startsWith("'")) {
				lstParameter.add(token.substring(1, token.length() - 1).replace("''", "'"));
				token = "?";
			} else if (matcher.group(1) != null
					&& !lstColumn.contains(token.toUpperCase()) && !SQL_WORDS.contains(token.toLowerCase())) {
				throw new SystemException("无效的参数。");
			}
			sbSQL.append(token);
		}
		return sbSQL.toString();
	}

	/**
	 * Builds select <fields> from <table> [where <filter>] [order by <order>] with every fragment
	 * checked against the table's columns. The first four result columns become code, name, input
	 * and parentcode, and further columns are ignored. Example: fields "ID, TITLE" gives rows
	 * {code, name}.
	 */
	public List<Map<String, String>> GetDictionary(String table, String fields,
			String filter, String order, int maxRows) throws DAOException,
			SystemException {
		List lst = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			List<String> lstColumn = GetTableColumnNames(table);
			List<String> lstParameter = new ArrayList<String>();
			StringBuffer sbSQL = new StringBuffer();
			// Fields, filter and order are tokenised in the order they appear in the SQL, so the
			// literals collected in lstParameter line up with the ? positions bound below.
			sbSQL.append("select ").append(GenerateParameterSql(fields, lstColumn, lstParameter)).append(" from ")
					.append(table);
			if (filter != null && filter.trim().length() > 0)
				sbSQL.append(" where ").append(GenerateParameterSql(filter, lstColumn, lstParameter));
			if (order != null && order.trim().length() > 0)
				sbSQL.append(" order by ").append(GenerateParameterSql(order, lstColumn, lstParameter));

			String sql = sbSQL.toString();
			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < lstParameter.size(); i++)
				ps.setString(i + 1, lstParameter.get(i));
			// Per JDBC, maxRows 0 means no limit. A positive value makes the driver drop any rows
			// beyond it.
			ps.setMaxRows(maxRows);
			rs = ps.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Map row = new HashMap();

				if (columnCount > 0)
					row.put("code", rs.getString(1));

				if (columnCount > 1)
					row.put("name", rs.getString(2));

				if (columnCount > 2)
					row.put("input", rs.getString(3));

				if (columnCount > 3)
					row.put("parentcode", rs.getString(4));

				lst.add(row);
			}
			return lst;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Uses the same checked SQL as GetDictionary but keeps every result column, keyed by the name
	 * getColumnName reports. No LOB map is passed, so binary columns come back as Base64 text and
	 * midnight timestamps as date-only strings.
	 */
	public List<Map<String, String>> GetGridData(String table, String fields,
			String filter, String order, int maxRows) throws DAOException,
			SystemException {
		List lst = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<String> lstColumn = GetTableColumnNames(table);
			List<String> lstParameter = new ArrayList<String>();
			StringBuffer sbSQL = new StringBuffer();
			sbSQL.append("select ").append(GenerateParameterSql(fields, lstColumn, lstParameter)).append(" from ")
					.append(table);
			if (filter != null && filter.trim().length() > 0)
				sbSQL.append(" where ").append(GenerateParameterSql(filter, lstColumn, lstParameter));
			if (order != null && order.trim().length() > 0)
				sbSQL.append(" order by ").append(GenerateParameterSql(order, lstColumn, lstParameter));

			String sql = sbSQL.toString();
			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < lstParameter.size(); i++)
				ps.setString(i + 1, lstParameter.get(i));
			ps.setMaxRows(maxRows);
			rs = ps.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Map<String, String> mapRow = new HashMap<String, String>();
				for (int i = 1; i <= columnCount; i++) {
					String fieldName = rs.getMetaData().getColumnName(i);

					String fieldValue = GetCurrentResultSetValueString(rs, i,
							null);
					mapRow.put(fieldName, fieldValue);
				}
				lst.add(mapRow);
			}
			return lst;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	public void DropTable(String tableName) throws DAOException,
			SystemException {
		// The table name goes into the DDL as given, and the statement is run through the base
		// class's execute.
		String ddl = new StringBuilder("DROP TABLE ").append(tableName)
				.toString();
		execute(ddl);
	}

	/**
	 * 转换表单表字段类型为数据库字段类型
	 * 
	 * @param formType
	 *            表单表字段类型
	 * @return 数据库字段类型
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统处理异常
	 */
	private String ConvertFormTypeDatabaseType(String formType)
			throws DAOException, SystemException {
		// Maps the four form types, compared without regard to case, to column types: Oracle and
		// Kingbase share one set, and SQL Server has its own. Any other form type passes through
		// unchanged, so a template may name a native type directly. DB2 and any other database
		// throw, which also stops every DDL generator that calls this.
		String databaseType = null;
		if (isOracle() || isKingbase()) {
			if ("String".equalsIgnoreCase(formType)) {
				databaseType = "VARCHAR2";
			} else if ("Date".equalsIgnoreCase(formType)) {
				databaseType = "DATE";
			} else if ("Number".equalsIgnoreCase(formType)) {
				databaseType = "NUMBER";
			} else if ("Lob".equalsIgnoreCase(formType)) {
				databaseType = "BLOB";
			} else {
				databaseType = formType;
			}
		} else {
			if (isSQLServer()) {
				if ("String".equalsIgnoreCase(formType)) {
					databaseType = "VARCHAR";
				} else if ("Date".equalsIgnoreCase(formType)) {
					databaseType = "DATETIME";
				} else if ("Number".equalsIgnoreCase(formType)) {
					databaseType = "NUMERIC";
				} else if ("Lob".equalsIgnoreCase(formType)) {
					databaseType = "IMAGE";
				} else {
					databaseType = formType;
				}
			} else if (isDB2()) {
				throw new SystemException("表单服务不支持该类型的数据库。");
			} else {
				throw new SystemException("表单服务不支持该类型的数据库。");
			}
		}
		return databaseType;
	}

	/**
	 * 生成修改表主键的DDL语句集合
	 * 
	 * @param formTemplateTable
	 *            表单表结构
	 * @return 修改表主键的DDL语句集合
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统处理异常
	 */
	private List<String> GenerateAlterPrimaryKeyDDL(
			FormTemplateTable formTemplateTable) throws DAOException,
			SystemException {
		// Returns null when the live key already matches the template's IsPrimaryKey columns.
		// Otherwise it returns an optional drop statement followed by an ADD PRIMARY KEY. The
		// comparison is by name only and ignores column order.
		List<String> lstDDL = null;

		boolean bPrimaryKeyChanged = false;
		List<String> lstPrimaryKey = GetTablePrimaryKeys(formTemplateTable.Name);
		// The loop stops at the first template key column not present in the live key. Otherwise
		// it counts the template key columns so removals can be caught below.
		if (lstPrimaryKey != null && lstPrimaryKey.size() > 0) {
			int count = 0;
			Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
					.iterator();
			while (iter.hasNext()) {
				FormTemplateColumn formTemplateColumn = iter.next();
				if (!formTemplateColumn.IsPrimaryKey)
					continue;

				count++;
				if (!lstPrimaryKey.contains(formTemplateColumn.Name)) {
					bPrimaryKeyChanged = true;
					break;
				}
			}

			// Catches keys that shrank or grew. Example: live key [ID, CODE] and template key only
			// ID: ID is found, count is 1, 1 differs from 2, so the key is rebuilt.
			if (count != lstPrimaryKey.size()) {
				bPrimaryKeyChanged = true;
			}
		} else {
			// A table with no key at all always gets ADD PRIMARY KEY.
			bPrimaryKeyChanged = true;
		}

		if (bPrimaryKeyChanged) {
			lstDDL = new ArrayList<String>(2);

			String primaryKeys = null;
			Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
					.iterator();
			while (iter.hasNext()) {
				FormTemplateColumn formTemplateColumn = iter.next();
				if (formTemplateColumn.IsPrimaryKey) {
					if (primaryKeys == null) {
						primaryKeys = formTemplateColumn.Name; // 多个主键字段间用逗号隔开
					} else {
						primaryKeys = new StringBuilder(primaryKeys)
								.append(",").append(formTemplateColumn.Name)
								.toString(); // 组成多个主键字段列表
					}
				}
			}
			// A template with no IsPrimaryKey column is refused before any DDL is produced.
			if (primaryKeys == null) {
				throw new SystemException("表单系统不支持创建没有主键的表。");
			}

			// The old key is dropped only when one existed. Oracle drops it without naming it. For
			// SQL Server, the constraint name is read from sysobjects/sysindexes through
			// GetFieldValue and then dropped by that name.
			if (lstPrimaryKey != null && lstPrimaryKey.size() > 0) {
				String dropPrimaryKey = "";
				if (isOracle()) {
					dropPrimaryKey = new StringBuilder("ALTER TABLE ")
							.append(formTemplateTable.Name)
							.append(" DROP PRIMARY KEY").toString();
				} else if (isSQLServer()) {
					String sql = new StringBuilder(
							"select i.name from sysobjects o,sysindexes i where  i.id=object_id('")
							.append(formTemplateTable.Name)
							.append("') and i.name=o.name and o.xtype = 'PK'")
							.toString();
					Object pkconstraint = GetFieldValue(sql);
					if (pkconstraint != null) {
						dropPrimaryKey = new StringBuilder("ALTER TABLE ")
								.append(formTemplateTable.Name)
								.append(" DROP constraint ")
								.append((String) pkconstraint).toString();
					}
				}

				lstDDL.add(dropPrimaryKey);
			}

			// Key columns are listed in template order. Example: ID and CODE give ALTER TABLE T
			// ADD PRIMARY KEY (ID,CODE).
			String addPrimaryKey = new StringBuilder("ALTER TABLE ")
					.append(formTemplateTable.Name).append(" ADD PRIMARY KEY (")
					.append(primaryKeys).append(")").toString();
			lstDDL.add(addPrimaryKey);

			return lstDDL;
		}

		return lstDDL;
	}

	/**
	 * 创建表字段
	 * 
	 * @param lstColumn
	 *            表字段名称集合
	 * @param formTemplateTable
	 *            表单表结构
	 * @return 添加表字段DDL语句集合
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统处理异常
	 */
	private List<String> GenerateAlterAddColumnDDL(
			List<Map<String, String>> lstColumn,
			FormTemplateTable formTemplateTable) throws DAOException,
			SystemException {
		// Emits one ADD per template column whose name has no exact, case-sensitive match among
		// the live columns. Example on Oracle: AMOUNT, Number, Size 10, Scale 2, not nullable
		// gives ALTER TABLE T ADD AMOUNT NUMBER(10,2) NOT NULL. Scale is written only inside a
		// non-empty Size, and nullable columns get no clause.
		List<String> lstDDL = new ArrayList<String>();

		Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
				.iterator();
		while (iter.hasNext()) {
			FormTemplateColumn formTemplateColumn = iter.next();

			boolean bContain = false;
			Iterator<Map<String, String>> it = lstColumn.iterator();
			while (it.hasNext()) {
				Map<String, String> row = it.next();
				String columnName = row.get("code");
				if (columnName.equals(formTemplateColumn.Name)) {
					bContain = true;
					break;
				}
			}

			if (!bContain) {
				StringBuffer sb = new StringBuffer();
				sb.append("ALTER TABLE ").append(formTemplateTable.Name)
						.append(" ADD ").append(formTemplateColumn.Name)
						.append(" ")
						.append(ConvertFormTypeDatabaseType(formTemplateColumn.Type));

				if (formTemplateColumn.Size != null
						&& formTemplateColumn.Size.length() > 0) {
					sb.append("(").append(formTemplateColumn.Size);
					if (formTemplateColumn.Scale != null
							&& formTemplateColumn.Scale.length() > 0) {
						sb.append(",").append(formTemplateColumn.Scale);
					}
					sb.append(")");
				}

				if (!formTemplateColumn.IsNullable) {
					sb.append(" NOT NULL");
				}

				String ddl = sb.toString();
				lstDDL.add(ddl);
			}
		}

		return lstDDL;
	}

	/**
	 * 删除表字段
	 * 
	 * @param lstColumn
	 *            表字段名称集合
	 * @param formTemplateTable
	 *            表单表结构
	 * @param synchronizeMode
	 *            表字段同步方式，same为当前表字段必须与表单表结构的字段完全一样
	 * @return 删除表字段DDL语句集合
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统处理异常
	 */
	private List<String> GenerateAlterDropColumnDDL(
			List<Map<String, String>> lstColumn,
			FormTemplateTable formTemplateTable, String synchronizeMode)
			throws DAOException, SystemException {
		// Drops columns only in "same" mode, compared without regard to case. Any other mode,
		// including null, returns an empty list and leaves extra live columns in place. With a
		// null or empty template column list, every live column is dropped.
		List<String> lstDDL = new ArrayList<String>();

		if ("same".equalsIgnoreCase(synchronizeMode)) {
			Iterator<Map<String, String>> iter = lstColumn.iterator();
			while (iter.hasNext()) {
				Map<String, String> row = iter.next();
				String columnName = row.get("code");

				boolean bContain = false;
				if (formTemplateTable.Columns != null
						&& formTemplateTable.Columns.size() > 0) {
					Iterator<FormTemplateColumn> it = formTemplateTable.Columns
							.iterator();
					while (it.hasNext()) {
						FormTemplateColumn formTemplateColumn = it.next();
						if (columnName.equals(formTemplateColumn.Name)) {
							bContain = true;
							break;
						}
					}
				}

				if (!bContain) {
					String ddl = new StringBuilder("ALTER TABLE ")
							.append(formTemplateTable.Name).append(" DROP COLUMN ")
							.append(columnName).toString();
					lstDDL.add(ddl);
				}
			}

		} else {
			return lstDDL;
		}

		return lstDDL;
	}

	/**
	 * 修改表字段
	 * 
	 * @param lstColumn
	 *            表字段名称集合
	 * @param formTemplateTable
	 *            表单表结构
	 * @return 修改表字段DDL语句集合
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统处理异常
	 */
	private List<String> GenerateAlterColumnDDL(
			List<Map<String, String>> lstColumn,
			FormTemplateTable formTemplateTable) throws DAOException,
			SystemException {
		// For each template column that already exists, emits at most one statement, and only when
		// type, nullability, size or scale differ. Template columns with no live match produce
		// nothing here because GenerateAlterAddColumnDDL handles them. IsNullable is unboxed, so
		// it must not be null.
		List<String> lstDDL = new ArrayList<String>();

		Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
				.iterator();
		while (iter.hasNext()) {
			FormTemplateColumn formTemplateColumn = iter.next();

			Iterator<Map<String, String>> it = lstColumn.iterator();
			while (it.hasNext()) {
				Map<String, String> row = it.next();
				String columnName = row.get("code");

				if (formTemplateColumn.Name.equals(columnName)) {

					String columnType = row.get("type");
					String columnSize = row.get("size");
					String columnScale = row.get("scale");
					String columnNull = row.get("null");

					// Live "null"=not means NOT NULL, so the nullability test holds when that
					// equals !IsNullable. Size and Scale match when they are equal strings or both
					// null; an empty template string does not match a missing live value. Example:
					// live Number/10/2/not against template Number/"10"/"2"/false is skipped.
					if (formTemplateColumn.Type.equals(columnType)
							&& ("not".equalsIgnoreCase(columnNull) != formTemplateColumn.IsNullable.booleanValue())
							&& (columnSize != null && columnSize
									.equals(formTemplateColumn.Size) || columnSize == formTemplateColumn.Size)
							&& (columnScale != null && columnScale
									.equals(formTemplateColumn.Scale) || columnScale == formTemplateColumn.Scale)) {
						continue;
					}

					StringBuffer sb = new StringBuffer();
					// Oracle MODIFY restates the type, size and scale.
					if (isOracle()) {
						sb.append("ALTER TABLE ")
								.append(formTemplateTable.Name)
								.append(" MODIFY ").append(formTemplateColumn.Name)
								.append(" ")
								.append(ConvertFormTypeDatabaseType(formTemplateColumn.Type));

						if (formTemplateColumn.Size != null
								&& formTemplateColumn.Size.length() > 0) {
							sb.append("(").append(formTemplateColumn.Size);
							if (formTemplateColumn.Scale != null
									&& formTemplateColumn.Scale.length() > 0) {
								sb.append(",").append(formTemplateColumn.Scale);
							}
							sb.append(")");
						}

						// 仅在可空性变化时追加可空约束
						if ("not".equalsIgnoreCase(columnNull) == formTemplateColumn.IsNullable
								.booleanValue()) {
							if (!formTemplateColumn.IsNullable) {
								sb.append(" NOT NULL");
							} else {
								sb.append(" NULL");
							}
						}
					} else if (isKingbase()) {
						// Kingbase form: ALTER COLUMN ... TYPE, with a nullability clause always
						// appended.
						sb.append("ALTER TABLE ")
								.append(formTemplateTable.Name)
								.append(" ALTER COLUMN ")
								.append(formTemplateColumn.Name)
								.append(" TYPE ")
								.append(ConvertFormTypeDatabaseType(formTemplateColumn.Type));

						if (formTemplateColumn.Size != null
								&& formTemplateColumn.Size.length() > 0) {
							sb.append("(").append(formTemplateColumn.Size);
							if (formTemplateColumn.Scale != null
									&& formTemplateColumn.Scale.length() > 0) {
								sb.append(",").append(formTemplateColumn.Scale);
							}
							sb.append(")");
						}

						if (!formTemplateColumn.IsNullable) {
							sb.append(" SET NOT NULL");
						} else {
							sb.append(" SET NULL");
						}

					} else {
						// Reached only on SQL Server, because the type conversion throws for the
						// remaining databases. ALTER COLUMN must restate NULL or NOT NULL every
						// time.
						sb.append("ALTER TABLE ")
								.append(formTemplateTable.Name)
								.append(" ALTER COLUMN ")
								.append(formTemplateColumn.Name)
								.append(" ")
								.append(ConvertFormTypeDatabaseType(formTemplateColumn.Type));

						if (formTemplateColumn.Size != null
								&& formTemplateColumn.Size.length() > 0) {
							sb.append("(").append(formTemplateColumn.Size);
							if (formTemplateColumn.Scale != null
									&& formTemplateColumn.Scale.length() > 0) {
								sb.append(",").append(formTemplateColumn.Scale);
							}
							sb.append(")");
						}

						if (!formTemplateColumn.IsNullable) {
							sb.append(" NOT NULL");
						} else {
							sb.append(" NULL");
						}
					}

					String ddl = sb.toString();
					lstDDL.add(ddl);
					// Column names are unique in the live list, so the search for this template
					// column stops at the first match.
					break;
				}
			}
		}

		return lstDDL;
	}

	/**
	 * 根据数据库类型转换大小写
	 * 
	 * @param formTemplateTable
	 *            表单表结构
	 * @exception SystemException
	 *                系统处理异常
	 */
	private void ConverTableOrColumnNameLetterCase(
			FormTemplateTable formTemplateTable) throws SystemException {
		// Mutates the caller's template in place, and only on Oracle. Upper-cased table and column
		// names then compare equal to the names Oracle's metadata reports for unquoted identifiers
		// in every exact comparison that follows.
		if (isOracle()) {
			formTemplateTable.Name = formTemplateTable.Name.toUpperCase();
			if (formTemplateTable.Columns == null) {
				return;
			}

			Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
					.iterator();
			while (iter.hasNext()) {
				FormTemplateColumn formTemplateColumn = iter.next();
				formTemplateColumn.Name = formTemplateColumn.Name.toUpperCase();
			}
		}
	}

	public void SynchronizeTableStruct(FormTemplateTable formTemplateTable,
			String synchronizeMode) throws DAOException, SystemException {
		// Names are normalised first because every later step compares them exactly. The live
		// columns are then read once and shared by all four generators.
		List<String> lstDDL = new ArrayList<String>();

		ConverTableOrColumnNameLetterCase(formTemplateTable);

		List<Map<String, String>> lstColumn = GetTableColumns(formTemplateTable.Name);
		// A table with no columns in metadata is treated as absent and created from scratch.
		if (lstColumn == null || lstColumn.size() <= 0) {
			// create table
			StringBuffer sb = new StringBuffer();
			String primaryKeys = null;
			// Example output: CREATE TABLE T (\n\tID\tNUMBER(10) NOT NULL,\n\tNAME\tVARCHAR2(50)
			// NULL,\n\tPRIMARY KEY (ID)\n). The trailing comma after each column is valid because
			// the PRIMARY KEY clause always follows.
			sb.append("CREATE TABLE ").append(formTemplateTable.Name)
					.append(" (\n");
			Iterator<FormTemplateColumn> iter = formTemplateTable.Columns
					.iterator();
			while (iter.hasNext()) {
				FormTemplateColumn formTemplateColumn = iter.next();
				sb.append("\t").append(formTemplateColumn.Name).append("\t")
						.append(ConvertFormTypeDatabaseType(formTemplateColumn.Type));
				if (formTemplateColumn.Size != null
						&& formTemplateColumn.Size.length() > 0) {
					sb.append("(").append(formTemplateColumn.Size);
					if (formTemplateColumn.Scale != null
							&& formTemplateColumn.Scale.length() > 0) {
						sb.append(",").append(formTemplateColumn.Scale);
					}
					sb.append(")");
				}
				if (!formTemplateColumn.IsNullable) {
					sb.append(" NOT NULL");
				} else {
					sb.append(" NULL");
				}
				sb.append(",\n");

				if (formTemplateColumn.IsPrimaryKey) {
					if (primaryKeys == null) {
						primaryKeys = formTemplateColumn.Name; // 多个主键字段间用逗号隔开
					} else {
						primaryKeys = new StringBuilder(primaryKeys)
								.append(",").append(formTemplateColumn.Name)
								.toString(); // 组成多个主键字段列表
					}
				}

			}

			// The check comes after the whole column loop, so a keyless template fails before any
			// statement runs.
			if (primaryKeys == null) {
				throw new SystemException("表单系统不支持创建没有主键的表。");
			}

			sb.append("\tPRIMARY KEY (").append(primaryKeys).append(")\n)");

			String ddl = sb.toString();
			lstDDL.add(ddl);
		} else {
			// alter table
			List<String> lst = GenerateAlterAddColumnDDL(lstColumn,
					formTemplateTable);
			if (lst != null && lst.size() > 0) {
				lstDDL.addAll(lst);
			}
			lst = GenerateAlterColumnDDL(lstColumn, formTemplateTable);
			if (lst != null && lst.size() > 0) {
				lstDDL.addAll(lst);
			}
			lst = GenerateAlterPrimaryKeyDDL(formTemplateTable);
			if (lst != null && lst.size() > 0) {
				lstDDL.addAll(lst);
			}
			lst = GenerateAlterDropColumnDDL(lstColumn, formTemplateTable,
					synchronizeMode);
			if (lst != null && lst.size() > 0) {
				lstDDL.addAll(lst);
			}
		}

		// Statements run one at a time in list order. An exception from execute skips the
		// remaining statements, while those already run stay applied.
		if (lstDDL != null && lstDDL.size() > 0) {
			Iterator<String> iter = lstDDL.iterator();
			while (iter.hasNext()) {
				String ddl = iter.next();
				logger.info(ddl);
				System.out.println(ddl);
				execute(ddl);
			}
		}
	}

	/**
	 * 转换表字段字符串到对象值
	 * 
	 * @param columnIndex
	 *            列索引
	 * @param columnType
	 *            列类型
	 * @param strValue
	 *            字段字符串
	 * @return 对象值
	 * @exception SystemException
	 *                系统异常
	 */
	private Object ConvertResultSetValueToObject(int columnIndex,
			int columnType, String strValue) throws SystemException {
		// Starts from the input string, so unlisted JDBC types return the string unchanged. A null
		// input passes through for those types, but for typed cases the parse fails and comes back
		// as SystemException.
		Object objValue = strValue;
		try {
			switch (columnType) {
			case Types.NVARCHAR:
			case Types.TIMESTAMP: // Timestamp，午夜时间读出时只有日期部分
				// GetCurrentResultSetValueString shortens midnight timestamps to 10-character
				// dates. Appending " 00:00:00" restores the yyyy-MM-dd HH:mm:ss form
				// Timestamp.valueOf requires.
				objValue = Timestamp.valueOf(strValue.length() == 10 ? strValue + " 00:00:00" : strValue);
				break;
			case Types.BIT: // Boolean
			case Types.BOOLEAN:
				// Matching ignores case. Text that is neither TRUE nor FALSE stays a String.
				if ("TRUE".equals(strValue.toUpperCase())) {
					objValue = new Boolean(true);
				} else if ("FALSE".equals(strValue.toUpperCase())) {
					objValue = new Boolean(false);
				}
				break;
			case Types.CHAR: // String
			case Types.VARCHAR:
				objValue = strValue;				
				break;
			case Types.DECIMAL: // BigDecimal
				objValue = new BigDecimal(strValue);
				break;
			case Types.TINYINT: // Byte
				objValue = new Byte(strValue);
				break;
			case Types.SMALLINT: // Short
				objValue = new Short(strValue);
				break;
			case Types.INTEGER: // Integer
				objValue = new Integer(strValue);
				break;
			case Types.BIGINT: // Long
				objValue = new Long(strValue);
				break;
			case Types.REAL: // Float
				objValue = new Float(strValue);
				break;
			case Types.FLOAT: // Double
			case Types.DOUBLE:
			case Types.NUMERIC:
				objValue = new Double(strValue);
				break;
			case Types.TIME:
			case Types.DATE: // Date
				// 处理格式为：yyyyMMdd, yyyy-MM-dd, yyyy/MM/dd, yyyyMMddHHmmss,
				// yyyy/MM/dd HH:mm:ss, yyyy-MM-dd HH:mm:ss的日期时间字符串
				SimpleDateFormat sdFormat = null;
				// The format is chosen by length and separator: 8 yyyyMMdd, 10 with - or /, 14
				// yyyyMMddHHmmss, 19 with /. Everything else falls back to yyyy-MM-dd HH:mm:ss, so
				// unexpected lengths fail in parse. The result is a java.sql.Date carrying the
				// parsed milliseconds, time included, for TIME columns too.
				if (strValue.length() == 8) {
					sdFormat = new SimpleDateFormat("yyyyMMdd");
				} else if (strValue.length() == 10
						&& strValue.indexOf("-") >= 0) {
					sdFormat = new SimpleDateFormat("yyyy-MM-dd");
				} else if (strValue.length() == 10
						&& strValue.indexOf("/") >= 0) {
					sdFormat = new SimpleDateFormat("yyyy/MM/dd");
				} else if (strValue.length() == 14) {
					sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				} else if (strValue.length() == 19
						&& strValue.indexOf("/") >= 0) {
					sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				} else {
					sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				objValue = new Date(sdFormat.parse(strValue).getTime());
				break;
			}
			return objValue;
		} catch (Exception ex) {
			throw new SystemException(ex);
		}
	}

	/**
	 * 获取字段对应的表单数据类型
	 * 
	 * @param type
	 *            字段类型
	 * @return 表单数据类型
	 */
	private FormDataType GetColumnFormDataType(int type) {
		// Used by the ad-hoc GetRows to type its fields. BIT, BOOLEAN and any code not listed fall
		// to String.
		FormDataType value = FormDataType.String;
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			value = FormDataType.Number;
			break;
		case Types.CHAR:
		case Types.VARCHAR:
			value = FormDataType.String;
			break;
		case Types.NVARCHAR:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			value = FormDataType.Date;
			break;
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
		case Types.CLOB:
			value = FormDataType.Lob;
			break;
		default:
			value = FormDataType.String;
			break;
		}
		return value;
	}

	/**
	 * 获取字段字符串
	 * 
	 * @param rs
	 *            数据记录集
	 * @param columnIndex
	 *            列索引，从1开始
	 * @param mapLob
	 *            二进制数据集合
	 * @return 字段字符串
	 * @exception SystemException
	 *                系统异常
	 * @exception DAOException
	 *                数据处理异常
	 */
	private String GetCurrentResultSetValueString(ResultSet rs, int columnIndex,
			Map<String, byte[]> mapLob) throws DAOException, SystemException {
		// Turns one column of the current row into text, and the setters and converters read that
		// text back. Structured types, NULL, DATALINK and OTHER give null. Any SQLException
		// becomes DAOException; IO and other failures become SystemException.
		String value = null;
		try {

			int type = rs.getMetaData().getColumnType(columnIndex);
			switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
				// getBoolean returns false for SQL NULL, so wasNull tells a stored false from a
				// missing value.
				value = (rs.getBoolean(columnIndex) == true) ? "TRUE" : (rs.wasNull() ? null : "FALSE");
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				value = rs.getString(columnIndex);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				value = rs.getString(columnIndex);
				break;
			case Types.NVARCHAR:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// Date-like columns are all read as Timestamp and formatted to 19 characters.
				Timestamp ts = rs.getTimestamp(columnIndex);
				if (ts != null) {
					SimpleDateFormat sdFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					value = sdFormat.format(ts);
					// Only an exact midnight suffix is removed. yyyy-MM-dd 00:00:00 becomes the
					// 10-character date, and any other time keeps all 19 characters, matching the
					// length rules used when values are written back.
					int index = value.indexOf(" 00:00:00");
					if (index > 0) {
						value = value.substring(0, index);
					}
				}
				break;
			case Types.LONGVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
				// Reads the whole stream into memory in 64 KiB chunks. A null stream, meaning SQL
				// NULL, leaves the value null.
				InputStream is = rs.getBinaryStream(columnIndex);
				if (is != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[65536];
					while (true) {
						int len = is.read(buff);
						if (len > 0) {
							baos.write(buff, 0, len);
						} else if (len < 0) {
							buff = null;
							break; // 读取结束
						}
					}
					is.close();
					is = null;

					byte[] binaryBuffer = baos.toByteArray();
					baos.close();
					baos = null;

					// With a map, the bytes are stored under a fresh id from getGUIDNextValue and
					// the id becomes the cell text. SetCurrentResultSetValues reverses this
					// lookup.
					if (mapLob != null) { // 分离存放二进制字段数据
						Serializable id = getGUIDNextValue(); // 产生唯一的BLOB编号
						value = id.toString();
						mapLob.put(value, binaryBuffer); // 将二进制字段数据的BLOB编号存放到数据集合中
					} else {
						// 无二进制数据集合时以base64编码文本返回
						byte[] enbuff = Base64.encodeBase64(binaryBuffer);
						binaryBuffer = null;

						value = new String(enbuff);
						enbuff = null;
					}
				}
				break;
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.REF:
				break;
			case Types.NULL:
				break;
			case Types.DATALINK:
			case Types.OTHER:
				break;
			default:
				value = rs.getString(columnIndex);
				break;
			}
			return value;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		}
	}

	/**
	 * 设置当前数据记录集中的字段值
	 * 
	 * @param rs
	 *            可更新数据记录集
	 * @param mapRow
	 *            字段名称与值的映射表
	 * @param mapLob
	 *            二进制数据集合
	 * @param lstField
	 *            表单字段集合
	 * @exception SystemException
	 *                系统异常
	 * @exception DAOException
	 *                数据处理异常
	 */
	private void SetCurrentResultSetValues(ResultSet rs,
			Map<String, String> mapRow, Map<String, byte[]> mapLob, List<FormData.FormDataField> lstField)
			throws DAOException, SystemException {
		try {
			// Writes every column of the caller's result set from mapRow, matched by the exact
			// name getColumnName reports. A column missing from the map is set to NULL, not left
			// unchanged, so callers must supply every selected column.
			int columnCount = rs.getMetaData().getColumnCount();
			for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
				int columnType = rs.getMetaData().getColumnType(columnIndex);
				String columnName = rs.getMetaData().getColumnName(columnIndex);
				String mapValue = mapRow.get(columnName);
				if (mapValue == null) { // 更新为空值
					rs.updateNull(columnIndex);
				} else {
					FormData.FormDataField formDataField = FormDataField.getField(lstField, columnName);
					switch (columnType) {
					case Types.BIT:
					case Types.BOOLEAN:
						// Text other than TRUE or FALSE leaves a boolean column untouched.
						if ("TRUE".equals(mapValue.toUpperCase())) {
							rs.updateBoolean(columnIndex, true);
						} else if ("FALSE".equals(mapValue.toUpperCase())) {
							rs.updateBoolean(columnIndex, false);
						}
						break;
					case Types.TINYINT:
						// For numeric columns, an empty string is stored as NULL instead of being
						// parsed. Non-numeric text fails and becomes SystemException.
						if (mapValue.length() > 0) {
							Byte bvalue = new Byte(mapValue);
							rs.updateByte(columnIndex, bvalue.byteValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.SMALLINT:
						if (mapValue.length() > 0) {
							Short svalue = new Short(mapValue);
							rs.updateShort(columnIndex, svalue.shortValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.INTEGER:
						if (mapValue.length() > 0) {
							Integer ivalue = new Integer(mapValue);
							rs.updateInt(columnIndex, ivalue.intValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.BIGINT:
						if (mapValue.length() > 0) {
							Long lvalue = new Long(mapValue);
							rs.updateLong(columnIndex, lvalue.longValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.FLOAT:
						if (mapValue.length() > 0) {
							Double dvalue = new Double(mapValue);
							rs.updateDouble(columnIndex, dvalue.doubleValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.REAL:
						if (mapValue.length() > 0) {
							Float fvalue = new Float(mapValue);
							rs.updateFloat(columnIndex, fvalue.floatValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.DOUBLE:
						if (mapValue.length() > 0) {
							Double dvalue = new Double(mapValue);
							rs.updateDouble(columnIndex, dvalue.doubleValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.NUMERIC:
						if (mapValue.length() > 0) {
							Double dvalue = new Double(mapValue);
							rs.updateDouble(columnIndex, dvalue.doubleValue());
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.DECIMAL:
						if (mapValue.length() > 0) {
							BigDecimal bdvalue = new BigDecimal(mapValue);
							rs.updateBigDecimal(columnIndex, bdvalue);
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.CHAR:
						rs.updateString(columnIndex, mapValue);
						break;
					case Types.VARCHAR:
						rs.updateString(columnIndex, mapValue);
						break;
					case Types.NVARCHAR:
					case Types.DATE:
					case Types.TIMESTAMP:
						// Lengths 8 and 10 go through updateDate, with 10 parsed only as
						// yyyy-MM-dd. Lengths 14 and 19 go through updateTimestamp. Any other
						// length throws with the column name and value in the message.
						if (mapValue.length() == 0) {
							rs.updateNull(columnIndex);
						} else {
							if (mapValue.length() == 8) {
								SimpleDateFormat sdFormat = new SimpleDateFormat(
										"yyyyMMdd");
								Date date = new Date(
										sdFormat.parse(mapValue).getTime());
								rs.updateDate(columnIndex, date);
							} else if (mapValue.length() == 10) {
								SimpleDateFormat sdFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date date = new Date(
										sdFormat.parse(mapValue).getTime());
								rs.updateDate(columnIndex, date);
							} else if (mapValue.length() == 14) {
								SimpleDateFormat sdFormat = new SimpleDateFormat(
										"yyyyMMddHHmmss");
								Timestamp date = new Timestamp(
										sdFormat.parse(mapValue).getTime());
								rs.updateTimestamp(columnIndex, date);
							} else if (mapValue.length() == 19) {
								SimpleDateFormat sdFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								Timestamp date = new Timestamp(
										sdFormat.parse(mapValue).getTime());
								rs.updateTimestamp(columnIndex, date);
							} else {
								String errMsg = new StringBuilder("列 ").append(
										columnName).append(" 的值 ").append(mapValue)
										.append(" 为不可认识的日期时间格式。").toString();
								throw new SystemException(errMsg);
							}
						}
						break;
					case Types.TIME:
						// A TIME value must be a full 19-character yyyy-MM-dd HH:mm:ss string.
						if (mapValue.length() > 0) {
							SimpleDateFormat tsdFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Time tdate = new Time(tsdFormat
									.parse(mapValue).getTime());
							rs.updateTime(columnIndex, tdate);
						} else {
							rs.updateNull(columnIndex);
						}
						break;
					case Types.LONGVARCHAR:
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB:
					case Types.CLOB:
						// For a Lob-typed form field, a non-empty mapLob means the cell holds an
						// id from GetCurrentResultSetValueString. An unknown id or empty bytes
						// leaves the column as it was. With no map the cell is Base64 text and is
						// decoded.
						if (formDataField != null && FormDataType.Lob.equals(formDataField.Type)) {
							if (mapLob != null && mapLob.size() > 0) {
								byte[] binaryLob = mapLob.get(mapValue);
								if (binaryLob != null && binaryLob.length > 0) {
									ByteArrayInputStream bais = new ByteArrayInputStream(
											binaryLob);
									rs.updateBinaryStream(columnIndex, bais,
											binaryLob.length);
								}
							} else { // 如果无二进制字段数据集合，则字符串为base64编码内容
								byte[] binaryBlob = org.apache.commons.codec.binary.Base64.decodeBase64(mapValue.getBytes());
								ByteArrayInputStream bais = new ByteArrayInputStream(
										binaryBlob);
								rs.updateBinaryStream(columnIndex, bais,
										binaryBlob.length);
							}
						} else {
							// A binary or long-text column not declared Lob receives the cell text
							// as UTF-8 bytes.
							byte[] binaryLob = mapValue.getBytes("utf-8");
							ByteArrayInputStream bais = new ByteArrayInputStream(
									binaryLob);
							rs.updateBinaryStream(columnIndex, bais,
									binaryLob.length);
						}

						break;
					}
				}
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		}
	}

	/**
	 * 生成表的主键字段值对象
	 * 
	 * @param tableName
	 *            行记录所在数据表名称
	 * @param mapRow
	 *            行记录
	 * @param lstPrimaryKey
	 *            数据表的主键字段名称集合
	 * @return 表的主键字段值对象集合
	 * @exception DAOException
	 *                数据处理异常
	 * @exception SystemException
	 *                系统异常
	 */
	private Map<String, Object> GenerateTablePrimaryKeyValue(String tableName,
			Map<String, String> mapRow, List<String> lstPrimaryKey)
			throws DAOException, SystemException {
		// Returns key name to typed value, ready for setObject. It throws unless mapRow holds a
		// non-null value for every key column under the exact metadata name.
		Map<String, Object> mapPrimaryKeyValue = new HashMap<String, Object>(
				lstPrimaryKey.size());

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sbSQL = new StringBuffer(512);
			sbSQL.append("select ");

			boolean bFieldAppend = false;
			Iterator<String> iter = lstPrimaryKey.iterator();
			while (iter.hasNext()) {
				String fieldName = iter.next();

				if (bFieldAppend) {
					sbSQL.append(",");
				}

				sbSQL.append(fieldName);
				bFieldAppend = true;
			}

			// The always-false filter returns no rows but still yields metadata, which supplies
			// each key column's JDBC type for conversion.
			sbSQL.append(" from ").append(tableName).append(" where 1=0");

			String sql = sbSQL.toString();
			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			int columnIndex = 1;
			while (columnIndex <= rs.getMetaData().getColumnCount()) {
				int columnType = rs.getMetaData().getColumnType(columnIndex);
				String fieldName = rs.getMetaData().getColumnName(columnIndex);
				String fieldValue = mapRow.get(fieldName);
				if (fieldValue != null) {
					Object objValue = ConvertResultSetValueToObject(
							columnIndex, columnType, fieldValue);
					mapPrimaryKeyValue.put(fieldName, objValue);
				}
				columnIndex++;
			}

			// Example: keys [ID, SEQ] with only ID in mapRow gives map size 1 against 2, so the
			// call is refused before any row is touched.
			if (lstPrimaryKey.size() != mapPrimaryKeyValue.size()) {
				throw new SystemException("数据项与数据库表的主键字段不一致。");
			}

			return mapPrimaryKeyValue;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Inserts through an updatable result set, so column conversion is shared with UpdateRow.
	 * Returns the key values read back as strings. Exceptions other than SQLException,
	 * SystemException and DAOException pass through unwrapped.
	 */
	public Map<String, String> InsertRow(String tableName, List<FormData.FormDataField> lstField,
			Map<String, String> mapRow, Map<String, byte[]> mapLob,
			List<String> lstPrimaryKey) throws DAOException, SystemException {
		Map<String, String> mapPrimaryKeyValue = new HashMap<String, String>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sbSQL = new StringBuffer();
			sbSQL.append("select ");

			boolean bAppendField = false; // 指示是否字段串已追加字段名称
			Iterator<FormData.FormDataField> iter = lstField.iterator();
			while (iter.hasNext()) {
				FormData.FormDataField formDataField = iter.next();

				if (bAppendField) {
					sbSQL.append(",");
				}

				sbSQL.append(formDataField.Name);
				bAppendField = true;
			}

			// The always-false filter opens an empty updatable result set whose columns are
			// exactly the form fields, which the insert row needs.
			sbSQL.append(" from ").append(tableName).append(" where 1=0");

			String sql = sbSQL.toString();

			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			rs = ps.executeQuery();
			rs.moveToInsertRow();
			SetCurrentResultSetValues(rs, mapRow, mapLob, lstField);
			rs.insertRow();
			// Only for drivers whose name contains "SQL Server", the cursor is moved to the last
			// row before the key values are read back.
			if (conn.getMetaData().getDriverName().contains("SQL Server")) {
				rs.last();
			}
			
			// findColumn fails if a key column is not among lstField, so key columns must be
			// included in the fields list.
			Iterator<String> iter1 = lstPrimaryKey.iterator();
			while (iter1.hasNext()) {
				String fieldName = iter1.next();
				int columnIndex = rs.findColumn(fieldName);
				String fieldValue = GetCurrentResultSetValueString(rs,
						columnIndex, null);
				mapPrimaryKeyValue.put(fieldName, fieldValue);
			}

			return mapPrimaryKeyValue;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Finds the row by key, then updates it through an updatable result set. Non-key fields are
	 * selected, then key columns are appended. SetCurrentResultSetValues writes key columns too,
	 * taking them from mapRow.
	 */
	public void UpdateRow(String tableName, List<FormData.FormDataField> lstField,
			Map<String, String> mapRow, Map<String, byte[]> mapLob,
			List<String> lstPrimaryKey) throws DAOException, SystemException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			// Converting the key first fails fast when mapRow lacks a key value, before the update
			// query is built.
			Map mapPrimaryKeyValueObject = GenerateTablePrimaryKeyValue(
					tableName, mapRow, lstPrimaryKey);

			StringBuffer sbSQL = new StringBuffer();
			sbSQL.append("select ");

			boolean bFieldAppend = false;
			Iterator<FormData.FormDataField> iter = lstField.iterator();
			while (iter.hasNext()) {
				FormData.FormDataField formDataField = iter.next();
				// 排除主键项
				if (lstPrimaryKey.contains(formDataField.Name))
					continue;

				if (bFieldAppend) {
					sbSQL.append(",");
				}

				sbSQL.append(formDataField.Name);
				bFieldAppend = true;
			}

			// A form made only of key columns cannot be updated this way. ExistRow selects the
			// constant 1 for that case instead.
			if (!bFieldAppend) {
				throw new SystemException("没有可更新的非主键字段。");
			}
			// 可更新结果集须含主键列，驱动据此定位行
			for (String fieldName : lstPrimaryKey) {
				sbSQL.append(",").append(fieldName);
			}

			sbSQL.append(" from ").append(tableName).append(" where ");

			bFieldAppend = false;
			Iterator iter1 = lstPrimaryKey.iterator();
			while (iter1.hasNext()) {
				String fieldName = (String) iter1.next();

				if (bFieldAppend) {
					sbSQL.append(" and ");
				}

				sbSQL.append(fieldName).append("=?");
				bFieldAppend = true;
			}

			String sql = sbSQL.toString();

			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_UPDATABLE);
			int indexPrimaryKey = 1;
			Iterator<String> iter2 = lstPrimaryKey.iterator();
			while (iter2.hasNext()) {
				String fieldName = iter2.next();

				Object primaryKeyValue = mapPrimaryKeyValueObject.get(fieldName);

				// Values are bound in lstPrimaryKey order, the same order in which the "=?" terms
				// were appended.
				ps.setObject(indexPrimaryKey, primaryKeyValue);
				indexPrimaryKey++;
			}

			rs = ps.executeQuery();
			// Only the first matching row is changed. No match raises "record not found" instead
			// of falling back to an insert, which SaveRow handles.
			if (rs.next()) {
				SetCurrentResultSetValues(rs, mapRow, mapLob, lstField);
				rs.updateRow();
			} else {
				throw new SystemException("对应的记录不存在，更新失败。");
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Reads the key list once per form and sums the counts reported by DeleteRow. A null form or
	 * one with no rows deletes nothing and returns 0.
	 */
	public int DeleteFormDataForm(FormData.FormDataForm formDataForm) throws DAOException,
			SystemException {
		int count = 0;
		if (formDataForm != null && formDataForm.Rows != null
				&& formDataForm.Rows.size() > 0) {
			List<String> lstPrimaryKey = GetTablePrimaryKeys(formDataForm.Name);

			for (FormData.FormDataRow formDataRow:formDataForm.Rows) {
				count += DeleteRow(formDataForm.Name, formDataRow.Row, lstPrimaryKey);
			}
		}
		return count;
	}

	/**
	 * Deletes by key equality and returns the driver's update count, which is 0 when no row
	 * matches. A missing key value in mapRow throws before the DELETE runs.
	 */
	public int DeleteRow(String tableName, Map<String, String> mapRow,
			List<String> lstPrimaryKey) throws DAOException, SystemException {
		int count = 0;

		PreparedStatement ps = null;
		try {

			StringBuffer sbSQL = new StringBuffer();
			sbSQL.append("delete from ").append(tableName).append(" where ");

			boolean bAppend = false;
			Iterator iter = lstPrimaryKey.iterator();
			while (iter.hasNext()) {
				String fieldName = (String) iter.next();

				if (bAppend) {
					sbSQL.append(" and ");
				}

				sbSQL.append(fieldName).append("=?");
				bAppend = true;
			}

			Map mapPrimaryKeyValue = GenerateTablePrimaryKeyValue(tableName,
					mapRow, lstPrimaryKey);

			String sql = sbSQL.toString();

			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_UPDATABLE);
			int indexPrimaryKey = 1;
			Iterator iter1 = lstPrimaryKey.iterator();
			while (iter1.hasNext()) {
				String fieldName = (String) iter1.next();
				Object primaryKeyValue = mapPrimaryKeyValue.get(fieldName);
				ps.setObject(indexPrimaryKey, primaryKeyValue);

				indexPrimaryKey++;
			}
			count = ps.executeUpdate();

			return count;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Runs a select over lstField, or * when empty, with the caller's filter and order appended as
	 * given. Each parameter is converted to its key column's type and bound in list order. LOB
	 * bytes are collected into the returned form's Lobs map, keyed by id.
	 */
	public FormData.FormDataForm GetRows(String tableName,
			List<FormData.FormDataField> lstField, String filter,
			List<FormKeyValue<String, String>> parameter, String order)
			throws DAOException, SystemException {
		List<FormData.FormDataRow> lstRow = new ArrayList<FormData.FormDataRow>();
		Map<String, byte[]> mapLob = new HashMap<String, byte[]>();
		List<Object> lstParameter = null;
		StringBuffer sb = null;
		String sql = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			Connection conn = getConnection();

			// A probe query over the parameter keys with an always-false filter gives each key's
			// JDBC type, so values such as dates and numbers are bound as typed objects.
			if (parameter != null && parameter.size() > 0) {
				sb = new StringBuffer();
				sb.append("select ");
				boolean bAppend = false;
				Iterator<FormKeyValue<String, String>> iter = parameter.iterator();
				while (iter.hasNext()) {
					FormKeyValue<String, String> entry = iter.next();
					if (bAppend) {
						sb.append(",");
					}
					sb.append(entry.Key);
					bAppend = true;
				}
				sb.append(" from ").append(tableName).append(" where 1=0");
				sql = sb.toString();
				logger.info(sql);
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				lstParameter = new ArrayList<Object>(parameter.size());

				Iterator<FormKeyValue<String, String>> iter1 = parameter.iterator();
				while (iter1.hasNext()) {
					FormKeyValue<String, String> entry = iter1.next();
					int columnIndex = rs.findColumn(entry.Key);
					int columnType = rs.getMetaData().getColumnType(columnIndex);
					Object objValue = ConvertResultSetValueToObject(columnIndex,
							columnType, entry.Value);
					lstParameter.add(objValue);
				}

				// The probe statement and result set are closed here because the same variables
				// are reused for the main query. The finally block only sees the second pair.
				rs.close();
				ps.close();
			}

			sb = new StringBuffer();
			sb.append("select ");

			if (lstField != null && lstField.size() > 0) {
				boolean bAppend = false;
				Iterator<FormData.FormDataField> iter = lstField.iterator();
				while (iter.hasNext()) {
					FormData.FormDataField formDataField = iter.next();
					if (bAppend) {
						sb.append(",");
					}
					sb.append(formDataField.Name);
					bAppend = true;
				}
			} else {
				sb.append("*");
			}

			sb.append(" from ").append(tableName);

			// The filter must contain one ? per parameter entry, in the same order as the list.
			if (filter != null && filter.length() > 0) {
				sb.append(" where ").append(filter);
			}

			if (order != null && order.length() > 0) {
				sb.append(" order by ").append(order);
			}

			sql = sb.toString();
			logger.info(sql);

			ps = conn.prepareStatement(sql);

			if (lstParameter != null && lstParameter.size() > 0) {
				int index = 1;
				Iterator<Object> iter = lstParameter.iterator();
				while (iter.hasNext()) {
					ps.setObject(index, iter.next());
					index++;
				}
			}

			rs = ps.executeQuery();
			int count = 0;
			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				count = count + 1;
				Map<String, String> mapRow = new HashMap<String, String>();
				for (int i = 1; i <= columnCount; i++) {
					String fieldName = rs.getMetaData().getColumnName(i);
					String fieldValue = GetCurrentResultSetValueString(rs, i, mapLob);
					mapRow.put(fieldName, fieldValue);
				}
				// Rows are marked unchanged, and their IDs are 1-based positions in the result
				// ("1", "2", …), not database keys.
				FormData.FormDataRow formDataRow = new FormData.FormDataRow();
				formDataRow.Flag = FormDataFlag.None;
				formDataRow.ID = Integer.toString(count);
				formDataRow.Row = mapRow;
				lstRow.add(formDataRow);
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}

		FormData.FormDataForm formDataForm = new FormData.FormDataForm(tableName);
		formDataForm.Fields = lstField;
		formDataForm.Rows = lstRow;
		formDataForm.Lobs = mapLob;

		return formDataForm;
	}

	/**
	 * Runs the caller's SQL as given and describes its columns from result-set metadata, mapping
	 * types through GetColumnFormDataType. keyName becomes only the form name. Rows and LOB ids
	 * are built as in the other GetRows.
	 */
	public FormData.FormDataForm GetRows(String keyName, String sqlString)
			throws DAOException, SystemException {
		List<FormData.FormDataRow> lstRow = new ArrayList<FormData.FormDataRow>();
		List<FormDataField> lstFormDataField = new ArrayList<FormDataField>();
		Map<String, byte[]> mapLob = new HashMap<String, byte[]>();

		String sql = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			Connection conn = getConnection();

			sql = sqlString;
			logger.info(sql);
			ps = conn.prepareStatement(sql);

			rs = ps.executeQuery();
			int count = 0;
			int columnCount = rs.getMetaData().getColumnCount();

			for (int i = 1; i <= columnCount; i++) {
				String fieldName = rs.getMetaData().getColumnName(i);
				FormDataField formDataField = new FormDataField(fieldName);
				int columnType = rs.getMetaData().getColumnType(i);
				formDataField.Type = GetColumnFormDataType(columnType);
				lstFormDataField.add(formDataField);
			}

			while (rs.next()) {
				count = count + 1;
				Map<String, String> mapRow = new HashMap<String, String>();

				for (int i = 1; i <= columnCount; i++) {
					String fieldName = rs.getMetaData().getColumnName(i);
					String fieldValue = GetCurrentResultSetValueString(rs, i, mapLob);
					mapRow.put(fieldName, fieldValue);
				}

				FormData.FormDataRow formDataRow = new FormData.FormDataRow();
				formDataRow.Flag = FormDataFlag.None;
				formDataRow.ID = Integer.toString(count);
				formDataRow.Row = mapRow;

				lstRow.add(formDataRow);
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}

		FormData.FormDataForm formDataForm = new FormData.FormDataForm(keyName);
		formDataForm.Fields = lstFormDataField;
		formDataForm.Rows = lstRow;
		formDataForm.Lobs = mapLob;

		return formDataForm;
	}

	/**
	 * Selects one column from the table with an optional WHERE clause. The stream is fully
	 * buffered, so it stays readable after the result set is closed.
	 */
	public InputStream GetBlob(String tableName, String blobFieldName,
			String whereSql) throws DAOException, SystemException {
		InputStream is = null;
		String sql = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Connection conn = getConnection();
			sql = new StringBuilder().append("select ")
					.append(blobFieldName).append(" from ")
					.append(tableName)
					.append(whereSql != null && !"".equals(whereSql.trim()) ?
							new StringBuilder(" where ").append(whereSql).toString()
							: "").toString();
			logger.info(sql);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// Every row overwrites is, so only the last row counts. A SQL NULL gives null, and a
			// zero-length value gives an empty stream.
			while (rs.next()) {
				InputStream stream = rs.getBinaryStream(1);
				is = null;
				if (stream != null) {
					// getByteStream gives null for an empty blob
					ByteArrayOutputStream baos = getByteStream(stream);
					is = new ByteArrayInputStream(baos == null ? new byte[0] : baos.toByteArray());
				}
			}
			return is;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * 将输入流读取为字节数组输出流
	 * 
	 * @param stream
	 *            非空流
	 * @return 字节数组输出流，流中无数据时返回null
	 * @throws IOException
	 */
	public ByteArrayOutputStream getByteStream(InputStream stream)
			throws IOException {
		// Reads to end of stream in 1024-byte chunks. The output buffer is created only when a
		// byte arrives, so an empty stream returns null. Closing a ByteArrayOutputStream does not
		// discard its bytes.
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		ByteArrayOutputStream baos = null;
		while ((count = stream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
			if (count > 0) {
				if (baos == null) {
					baos = new ByteArrayOutputStream();
				}
				baos.write(buffer, 0, count);
			}
		}
		if (baos != null)
			baos.close();
		return baos;
	}

	public Object GetFieldValue(String sql) throws DAOException,
			SystemException {
		// Returns column 1 of the last row, or null when there are no rows.
		// GenerateAlterPrimaryKeyDDL uses it for one-value lookups.
		Object is = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Connection conn = getConnection();

			logger.info(sql);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				is = rs.getObject(1);
			}
			return is;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (Exception ex) {
			throw new SystemException(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Reports whether a row with mapRow's key exists, using the same key conversion as UpdateRow.
	 * The select list only has to be valid SQL; just the presence of a row is checked.
	 */
	public Boolean ExistRow(String tableName, List<FormData.FormDataField> lstField, Map<String, String> mapRow, Map<String, byte[]> mapLob, List<String> lstPrimaryKey)
			throws DAOException, SystemException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			Map mapPrimaryKeyValueObject = GenerateTablePrimaryKeyValue(
					tableName, mapRow, lstPrimaryKey);

			StringBuffer sbSQL = new StringBuffer();
			sbSQL.append("select ");

			boolean bFieldAppend = false;
			Iterator<FormData.FormDataField> iter = lstField.iterator();
			while (iter.hasNext()) {
				FormData.FormDataField formDataField = iter.next();
				// 排除主键项
				if (lstPrimaryKey.contains(formDataField.Name))
					continue;

				if (bFieldAppend) {
					sbSQL.append(",");
				}

				sbSQL.append(formDataField.Name);
				bFieldAppend = true;
			}

			// With no non-key fields the select list would be empty, so the constant 1 is selected
			// instead.
			if (!bFieldAppend) {
				sbSQL.append("1");
			}

			sbSQL.append(" from ").append(tableName).append(" where ");

			bFieldAppend = false;
			Iterator iter1 = lstPrimaryKey.iterator();
			while (iter1.hasNext()) {
				String fieldName = (String) iter1.next();

				if (bFieldAppend) {
					sbSQL.append(" and ");
				}

				sbSQL.append(fieldName).append("=?");
				bFieldAppend = true;
			}

			String sql = sbSQL.toString();

			logger.info(sql);

			Connection conn = getConnection();
			ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			int indexPrimaryKey = 1;
			Iterator<String> iter2 = lstPrimaryKey.iterator();
			while (iter2.hasNext()) {
				String fieldName = iter2.next();

				Object primaryKeyValue = mapPrimaryKeyValueObject.get(fieldName);

				ps.setObject(indexPrimaryKey, primaryKeyValue);
				indexPrimaryKey++;
			}

			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} catch (SystemException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(ExceptionUtils.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Upserts a row: ExistRow decides, then UpdateRow or InsertRow runs with the same arguments. A
	 * key missing from mapRow makes ExistRow throw before either write.
	 */
	public void SaveRow(String tableName, List<FormData.FormDataField> lstField, Map<String, String> mapRow, Map<String, byte[]> mapLob, List<String> lstPrimaryKey)
			throws DAOException, SystemException {
		Boolean exist = ExistRow(tableName, lstField, mapRow, mapLob,lstPrimaryKey);
		if(exist){
			UpdateRow(tableName, lstField, mapRow, mapLob,
					lstPrimaryKey);
		}else{
			InsertRow(tableName, lstField, mapRow, mapLob, lstPrimaryKey);
		}
		
	}
}
