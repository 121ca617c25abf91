/*
 * Declares generic persistence operations over Hibernate-mapped entities. It covers ID generation
 * (GUID, UUID, or a sequence looked up by entity class or generator name), and loading by ID,
 * optionally under a Hibernate LockMode. It also covers loading all rows, save, saveOrUpdate,
 * update and delete (the last two optionally locked), batch delete, and HQL queries with zero, one
 * or an array of positional parameters.
 */
package com.alsabex.form.dao;

import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.SystemException;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.hibernate.LockMode;

/**
 * Each operation declares both DAOException and SystemException. Collections and classes are raw
 * types, so callers cast the results of load, loadAll and find themselves.
 */
public interface BaseDAO {

	/** 获取GUID */
	public Serializable getGUIDNextValue() throws DAOException, SystemException;

	/** 获取UUID */
	public Serializable getUUIDNextValue() throws DAOException, SystemException;

	/** 获取sequence值 */
	public abstract Long getSequenceNextValue(Class entityClass)
			throws DAOException, SystemException;

	/** 获取sequence值 */
	public abstract Long getSequenceNextValue(String generator)
			throws DAOException, SystemException;

	/** 装载entity */
	public abstract Object load(Class entityClass, Serializable id)
			throws DAOException, SystemException;

	/** 装入entity */
	public abstract Object load(Class entityClass, Serializable id,
			LockMode lockMode) throws DAOException, SystemException;

	/** 装入全部entity */
	public abstract List loadAll(Class entityClass) throws DAOException,
			SystemException;

	/** 保存entity */
	public abstract Serializable save(Object entity) throws DAOException,
			SystemException;

	/** 保存或更新entity */
	public abstract void saveOrUpdate(Object entity) throws DAOException,
			SystemException;

	/**
	 * 更新entity
	 */
	public abstract void update(Object entity) throws DAOException,
			SystemException;

	/** 更新entity */
	public abstract void update(Object entity, LockMode lockMode)
			throws DAOException, SystemException;

	/** 删除entity */
	public abstract void delete(Object entity) throws DAOException,
			SystemException;

	/** 删除entity */
	public abstract void delete(Object entity, LockMode lockMode)
			throws DAOException, SystemException;

	/** 批量删除entity */
	public abstract void deleteAll(Collection entities)
			throws DAOException, SystemException;

	/**
	 * 使用HQL语句进行查询
	 */
	public abstract List find(String queryString) throws DAOException,
			SystemException;

	/**
	 * 使用带参数的HQL语句进行查询
	 */
	public abstract List find(String queryString, Object value)
			throws DAOException, SystemException;

	/**
	 * 使用带参数的HQL语句进行查询
	 */
	public abstract List find(String queryString, Object[] values)
			throws DAOException, SystemException;

}
