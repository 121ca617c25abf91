package com.alsabex.form.services;

import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.util.Map;

/**
 * 表单翻译服务
 */
public interface FormTranslateService {

	/**
	 * 更新字段名称的翻译
	 * @param table 模板XML表结构
	 * @param alias 表别名
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public void SaveTableAlias(final FormTemplate.FormTemplateTable table,
			final String alias) throws SystemException, DAOException,
			ServiceException;

	/**
	 * 获取表名称列表
	 * @return 表名称列表
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public Map<String, String> GetTableAlias() throws SystemException,
			DAOException, ServiceException;

	/**
	 * 获取表名的翻译
	 * @param tableName 表名称
	 * @return 表名翻译
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public String GetTableAlias(String tableName) throws SystemException,
			DAOException, ServiceException;

	/**
	 * 获取字段名称列表
	 * @param tableName 表名称
	 * @return 字段名称列表
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public Map<String, String> GetColumnAlias(String tableName)
			throws SystemException, DAOException, ServiceException;

	/**
	 * 获取表单序列翻译名称列表
	 * @return 表单序列翻译名称列表
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public Map<String, String> GetSequenceAlias() throws SystemException,
			DAOException, ServiceException;

}
