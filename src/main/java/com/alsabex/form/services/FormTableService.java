package com.alsabex.form.services;

import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.util.List;

/**
 * 表单业务逻辑接口
 */
public interface FormTableService {

	/**
	 * 获取所有表
	 * @return
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException
	 */
	public List<String> GetTables() throws SystemException, DAOException, ServiceException;
	
	/**
	 * 同步表结构
	 * @param table 模板xml表结构
	 * @param alias 表别名
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void ProcessSynchronizeTableStruct(final FormTemplate.FormTemplateTable table, final String alias) throws SystemException, DAOException, ServiceException;

}
