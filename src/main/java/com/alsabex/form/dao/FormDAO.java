package com.alsabex.form.dao;

import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormKeyValue;
import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.SystemException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作DAO类
 */
public interface FormDAO extends BaseDAO {
	
	/**
	 * 获取指定表的所有主键列
	 * @param tableName
	 * @return List
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<String> GetTablePrimaryKeys(String tableName) throws DAOException, SystemException;


	/**
	 * 获取数据库所有表
	 * @return List<Map<String, String>>
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetTables() throws DAOException, SystemException;
	
	
	/**
	 * 获取指定表的所有列
	 * @param tableName 要获取列名称的表
	 * @return List<Map<String, String>>
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetTableColumns(String tableName) throws DAOException, SystemException;
	
	/**
	 * 获取所有序列
	 * @return List<Map<String, String>>
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetSequences() throws DAOException, SystemException;
	
	
	/**
	 * 根据指定过滤条件获取字典值对列表
	 * @param table 要获取字典的表名称
	 * @param keyColumn 字典Key列名称
	 * @param valueColumn 字典Value列名称
	 * @param condition 过滤条件
	 * @param length 条目数量
	 * @return List<Map<String, String>>
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetDictionary(
			String table, String keyColumn, String valueColumn, String condition, int length)
			throws DAOException, SystemException;
	
	
	/**
	 * 根据指定过滤条件获取表格数据
	 * @param table 表名称
	 * @param keyColumn KEY列名称
	 * @param valueColumn Value列名称
	 * @param condition where 字符串
	 * @param length 条目数量
	 * @return List<Map<String, String>>
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetGridData(
			String table, String keyColumn, String valueColumn, String condition, int length)
			throws DAOException, SystemException;
	
	
	/**
	 * 删除数据库中的表
	 * @param tableName 表名称
	 * @throws DAOException
	 * @throws SystemException
	 */
	void DropTable(String tableName) throws DAOException, SystemException;
	
	
	/**
	 * 同步数据库中表结构
	 * @param table 表定义
	 * @param secondPrimaryKey
	 * @throws DAOException
	 * @throws SystemException
	 */
	void SynchronizeTableStruct(FormTemplate.FormTemplateTable table, String secondPrimaryKey) throws DAOException, SystemException;
	
	
	/**
	 * 插入数据行到表中
	 * @param tableName
	 * @param fields
	 * @param cols
	 * @param lobCols
	 * @param parentKeyList
	 * @throws DAOException
	 * @throws SystemException
	 * @return Map<String, String>
	 */
	Map<String, String> InsertRow(String tableName, List<FormData.FormDataField> fields, Map<String, String> cols,
			Map<String, byte[]> lobCols, List<String> parentKeyList) throws DAOException, SystemException;
	
	
	/**
	 * 更新数据行数据
	 * @param tableName
	 * @param fields
	 * @param values
	 * @param lobCols
	 * @param keyValues
	 * @throws DAOException
	 * @throws SystemException
	 */
	void UpdateRow(String tableName,  List<FormData.FormDataField> fields, Map<String, String> values, Map<String, byte[]> lobCols, List<String> keyValues) throws DAOException, SystemException;
	
	
	/**
	 * 删除表中数据行
	 * @param tableName
	 * @param keyValues
	 * @param parentKeyValues
	 * @throws DAOException
	 * @throws SystemException
	 */
	int DeleteRow(String tableName, Map<String, String> keyValues,
			List<String> parentKeyValues) throws DAOException, SystemException;
	
	
	/**
	 * 获取指定表的表头数据行
	 * @param tableName
	 * @param parentKey
	 */
	public FormData.FormDataForm GetRows(String tableName, String parentKey);
	
	
	/**
	 * 获取指定表的表格数据行
	 * @param tableName
	 * @param fields
	 * @param parentKeyName
	 * @param parentKeyValue
	 * @param order
	 * @throws DAOException
	 * @throws SystemException
	 */
	public FormData.FormDataForm GetRows(String tableName, List<FormData.FormDataField> fields, 
			String parentKeyName,  List<FormKeyValue<String, String>> parentKeyValue, String order)
		throws DAOException, SystemException;
	
	
	/**
	 * 获取指定表的大字段对象值
	 * @param tableName 表名称
	 * @param primaryKey 大字段所在行的主键字段
	 * @param primaryValue 大字段所在行的主键值
	 * @return 大字段数据
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream GetBlob(String tableName, String primaryKey, String primaryValue)
			throws DAOException, SystemException;
	
	/**
	 * 删除表格对象
	 * @param form
	 * @return
	 * @throws DAOException
	 * @throws SystemException
	 */
	public int DeleteFormDataForm(FormData.FormDataForm form) throws DAOException, SystemException;
	
	
	/**
	 * 判断数据行是否存在
	 * @param tableName
	 * @param list
	 * @param cols
	 * @param blobField
	 * @param lobFieldAdded
	 * @return
	 * @throws DAOException
	 * @throws SystemException
	 */
	public Boolean ExistRow(String tableName,
			List<FormData.FormDataField> list,
			Map<String, String> cols,
			Map<String, byte[]> blobField,
			List<String> lobFieldAdded
			) throws DAOException, SystemException;
	
	
	/**
	 * Takes the same arguments as ExistRow: a table name, the field list, a String-keyed map of
	 * string values, a String-keyed map of byte[] values and a list of names. Unlike InsertRow it
	 * returns nothing, so no key values come back to the caller.
	 */
	public void SaveRow(String tableName, 
			List<FormData.FormDataField> list,
			Map<String, String> cols,
			Map<String, byte[]> blobField,
			List<String> lobFieldAdded
			) throws DAOException, SystemException;
	
}
