package com.alsabex.form.services;

import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.util.List;
import java.util.Map;

/**
 * Rows are returned as string maps; the table or view and its code, name and owner columns are all
 * chosen per call.
 */
public interface FormDictionaryService {

	/**
	 * 获取数据字典数据
	 * @param tableName 字典名称(表名或者view名)
	 * @param keyField	关键字(Code字段)
	 * @param valueField 要返回的值字段(Name字段)
	 * @param condition 转换的条件字段(Owner字段)
	 * @return 字典数据列表
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetDictionary(String tableName,
			String keyField, String valueField, String condition)
			throws ServiceException, DAOException, SystemException;

}
