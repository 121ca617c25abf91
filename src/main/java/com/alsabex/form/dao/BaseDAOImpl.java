/*
 * Implements BaseDAO by passing entity load, save, update and delete calls and HQL finds to the
 * injected HibernateTemplate. It adds JDBC helpers that run on the connection bound to the current
 * Spring transaction. The hibernateTemplate field must be set before any call, since every method
 * reaches the session factory through it. The database kind is found by a substring match on the
 * Hibernate dialect class name. GUID and sequence generation branch on that kind: Oracle uses
 * sys_guid and nextval queries, Kingbase uses nextval(?), other databases get a random GUID and no
 * sequences. Statements and result sets are closed here, but the connection is left to the
 * transaction manager.
 */
package com.alsabex.form.dao;

import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.SystemException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.hibernate.LockMode;
import org.hibernate.engine.SessionFactoryImplementor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * BaseDAO over a HibernateTemplate, plus the JDBC connection of the current transaction and the
 * database kind read from the Hibernate dialect.
 */
public class BaseDAOImpl implements BaseDAO {

	/**
	 * Stays null until the setter runs, so any DAO call made before injection throws
	 * NullPointerException.
	 */
	private HibernateTemplate hibernateTemplate = null;

	public HibernateTemplate getHibernateTemplate() {
		return hibernateTemplate;
	}

	public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
		this.hibernateTemplate = hibernateTemplate;
	}

	/** 当前事务的数据库连接，调用者不关闭 */
	protected Connection getConnection() throws DAOException, SystemException {
		// The data source comes from the Hibernate session factory, so DataSourceUtils hands back
		// the connection already bound to the running transaction, and raw JDBC sees uncommitted
		// Hibernate work.
		return DataSourceUtils.getConnection(SessionFactoryUtils.getDataSource(hibernateTemplate.getSessionFactory()));
	}

	/**
	 * Reads the catalog of the transaction's connection and wraps driver errors in DAOException.
	 */
	protected String GetCurrentCatalog() throws DAOException, SystemException {
		try {
			return getConnection().getCatalog();
		} catch (SQLException ex) {
			throw new DAOException(ex);
		}
	}

	protected String GetCurrentSchema() throws DAOException, SystemException {
		try {
			return getConnection().getSchema();
		} catch (SQLException ex) {
			throw new DAOException(ex);
		}
	}

	/**
	 * Reads the dialect on every call with no caching, lowercases its fully qualified class name
	 * and tests for a substring. For example, a class name containing "Oracle10gDialect" matches
	 * "oracle". Only the dialect side is lowercased, so callers must pass the name in lowercase.
	 */
	private boolean isDialect(String name) {
		String dialect = ((SessionFactoryImplementor) hibernateTemplate.getSessionFactory()).getDialect().getClass().getName();
		return dialect.toLowerCase().contains(name);
	}

	protected boolean isOracle() {
		return isDialect("oracle");
	}

	protected boolean isKingbase() {
		return isDialect("kingbase");
	}

	protected boolean isSQLServer() {
		return isDialect("sqlserver");
	}

	protected boolean isDB2() {
		return isDialect("db2");
	}

	/** 执行DDL等语句 */
	protected void execute(String sql) throws DAOException, SystemException {
		// The statement is closed in finally even when execution fails; the shared connection
		// stays open.
		Statement st = null;
		try {
			st = getConnection().createStatement();
			st.execute(sql);
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} finally {
			close(st, null);
		}
	}

	/**
	 * Binds at most one parameter, at index 1, and only when it is non-null. Returns the first
	 * column of the first row, or null when the query yields no rows.
	 */
	private Object queryValue(String sql, Object parameter) throws DAOException, SystemException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConnection().prepareStatement(sql);
			if (parameter != null)
				ps.setObject(1, parameter);
			rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException ex) {
			throw new DAOException(ex);
		} finally {
			close(ps, rs);
		}
	}

	/**
	 * Closes the result set before its statement and swallows close errors, so a failed close does
	 * not replace the query's result or exception.
	 */
	private void close(Statement st, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		} catch (SQLException ex) {
			// 关闭失败不影响结果
		}
	}

	public Serializable getGUIDNextValue() throws DAOException, SystemException {
		// On Oracle the database supplies the GUID. Elsewhere a 36-character random UUID loses its
		// four hyphens and is uppercased, giving 32 characters, which is the GUID length the form
		// data test checks.
		if (isOracle())
			return queryValue("select sys_guid() from DUAL", null).toString();
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public Serializable getUUIDNextValue() throws DAOException, SystemException {
		// Keeps the hyphenated 36-character form, unlike getGUIDNextValue.
		return UUID.randomUUID().toString();
	}

	/** 以实体类名为序列名 */
	public Long getSequenceNextValue(Class entityClass) throws DAOException, SystemException {
		// Only the simple name is used, so class com.x.Foo reads sequence "Foo".
		return getSequenceNextValue(entityClass.getSimpleName());
	}

	/**
	 * On Oracle the generator is concatenated into the SQL as a sequence name. On Kingbase it is
	 * bound as a string argument to nextval. Any other dialect raises SystemException. The
	 * driver's value is converted through its text form, e.g. a numeric 1 becomes "1" and then 1L.
	 */
	public Long getSequenceNextValue(String generator) throws DAOException, SystemException {
		Object value = null;
		if (isOracle()) {
			value = queryValue("select " + generator + ".nextval from DUAL", null);
		} else if (isKingbase()) {
			value = queryValue("select nextval(?)", generator);
		} else {
			throw new SystemException("表单服务不支持该类型的数据库。");
		}
		return Long.valueOf(value.toString());
	}

	public Object load(Class entityClass, Serializable id) throws DAOException, SystemException {
		// HibernateTemplate.get returns null for a missing id rather than a proxy, so callers of
		// load must handle null.
		return hibernateTemplate.get(entityClass, id);
	}

	public Object load(Class entityClass, Serializable id, LockMode lockMode) throws DAOException, SystemException {
		return hibernateTemplate.get(entityClass, id, lockMode);
	}

	public List loadAll(Class entityClass) throws DAOException, SystemException {
		return hibernateTemplate.loadAll(entityClass);
	}

	public Serializable save(Object entity) throws DAOException, SystemException {
		return hibernateTemplate.save(entity);
	}

	public void saveOrUpdate(Object entity) throws DAOException, SystemException {
		hibernateTemplate.saveOrUpdate(entity);
	}

	public void update(Object entity) throws DAOException, SystemException {
		hibernateTemplate.update(entity);
	}

	public void update(Object entity, LockMode lockMode) throws DAOException, SystemException {
		hibernateTemplate.update(entity, lockMode);
	}

	public void delete(Object entity) throws DAOException, SystemException {
		hibernateTemplate.delete(entity);
	}

	public void delete(Object entity, LockMode lockMode) throws DAOException, SystemException {
		hibernateTemplate.delete(entity, lockMode);
	}

	public void deleteAll(Collection entities) throws DAOException, SystemException {
		hibernateTemplate.deleteAll(entities);
	}

	public List find(String queryString) throws DAOException, SystemException {
		return hibernateTemplate.find(queryString);
	}

	public List find(String queryString, Object value) throws DAOException, SystemException {
		// The single value binds to the query's one positional parameter.
		return hibernateTemplate.find(queryString, value);
	}

	public List find(String queryString, Object[] values) throws DAOException, SystemException {
		// Values bind to positional parameters in array order.
		return hibernateTemplate.find(queryString, values);
	}
}
