package com.alsabex.form.services;

import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormDataFilterParameter;
import com.alsabex.form.vo.FormKeyValue;
import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 表单服务层
 */
public interface FormService {

	/**
	 * 表单结构展示服务
	 * @return xml结构
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetTablesByXML() throws ServiceException, DAOException,
			SystemException;

	/**
	 * 表单字段展示服务
	 * @param tableName 表名称
	 * @return xml结构
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetColumnsByXML(String tableName) throws ServiceException,
			DAOException, SystemException;

	/**
	 * 表单及字段展示服务
	 * @param tableName 表名称
	 * @return xml结构
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetTablesColumnsByXML(String tableName)
			throws ServiceException, DAOException, SystemException;

	/**
	 * 获取复合控件XML
	 * @return xml结构
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetFormGeneratorByXML() throws ServiceException,
			DAOException, SystemException;
	
	/**
	 * 获取字典(纯XML）
	 * @param dictionaryName
	 * @param keyField
	 * @param valueField
	 * @param condition
	 * @return
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetDictionaryByXML(String dictionaryName, String keyField, String valueField, String condition)
		throws ServiceException, DAOException, SystemException;
	
	/**
	 * 形式方案参照方法
	 * @param tableName 表名
	 * @param queryName 数据服务名（FormService）
	 * @param filter
	 * @param sort
	 * @return
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] GetGridDataByXML(String tableName, String queryName,String filter, String sort)
			throws ServiceException, DAOException, SystemException;
	
	/**
	 * 获取字典列表
	 * @param dictionaryName
	 * @param keyField
	 * @param valueField
	 * @param condition
	 * @return
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<Map<String, String>> GetDictionaryByList(String dictionaryName, String keyField, String valueField, String condition)
		throws ServiceException, DAOException, SystemException;
		
	/**
	 * 自动补全获取字典
	 * @param dictionaryName 字典名称
	 * @param keyField	key字段名称
	 * @param valueField name字段名称
	 * @param condition key 过滤条件
	 * @return
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public byte[] getAutoCompleteDownData(String dictionaryName, String keyField, String valueField, String condition)
		throws ServiceException, DAOException, SystemException;
	/**
	 * 保存附件到临时文件夹
	 * @param content 文件内容
	 * @param tempFileName 临时文件名
	 * @param controlID 附件控件ID
	 * @return 临时文件编号
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public String SaveAttachment(InputStream content, String tempFileName, String controlID)
		throws ServiceException, DAOException, SystemException;

	/**
	 * 删除附件临时文件
	 * @param ftpTempID 文件在ftp上的编号
	 * @param controlID 控件ID
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void RemoveAttachment(String ftpTempID, String controlID)
		throws ServiceException, DAOException, SystemException;
	
	/**
	 * 保存临时附件
	 * @param content 内容
	 * @param fileName 临时文件名称
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void SaveTempFile(InputStream content, String fileName)
		throws ServiceException, DAOException, SystemException;

	/**
	 * 删除临时附件
	 * @param fileName 文件名称
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void RemoveTempFile(String fileName)
		throws ServiceException, DAOException, SystemException;

	/**
	 * 加载附件流
	 * @param ftpTempID Ftp临时文件编号
	 * @param controlID 控件ID
	 * @return 附件流
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream LoadAttachment(String ftpTempID, String controlID)
		throws ServiceException, DAOException, SystemException;
	
	/**
	 * 删除数据库表
	 * @param tableName 表名称
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void RemoveTable(String tableName) 
		throws ServiceException, DAOException, SystemException;
	
	/**
	 * 更新表结构
	 * @param table 模板xml表结构
	 * @param alias 表别名
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void SynchronizeTableStruct(final FormTemplate.FormTemplateTable table, final String alias)
		throws ServiceException, DAOException, SystemException;
	/**	 
	 *  根据表名称获取表的主键
	 * @param tableName
	 * @return
	 * */
	 public List<String> GetTablePrimaryKeys(String tableName);

	/**
	 * 保存表单数据
	 * @param formData 表单数据结构
	 * @param ftpList 需要上传的ftp文件列表
	 * @return 返回需要删除的Ftp文件临时编号列表
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<FormData.FormDataForm> SaveFormData(final FormData formData,
			List<File> ftpList) throws ServiceException, DAOException,
			SystemException;

	/**
	 * 保存表单数据
	 * @param templateStream 模板数据
	 * @param formType 表单类型
	 * @param dataList 表单数据列表
	 * @param ftpList 需要上传的ftp文件列表
	 * @return 返回需要更新模板的XML数据
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream SaveFormData(InputStream templateStream, String formType,
			List<FormData.FormDataForm> dataList, List<File> ftpList)
			throws ServiceException, DAOException, SystemException;
	/**
	 * 保存表单数据
	 * @param templateStream 模板数据
	 * @param dataList 表单数据列表
	 * @param ftpList 需要上传的ftp文件列表
	 * @return 返回需要更新模板的XML数据
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream SaveFormData(InputStream templateStream,List<FormData.FormDataForm> dataList, List<File> ftpList)
			throws ServiceException, DAOException, SystemException;
	
	/**
	 * 保存表单填报数据
	 * @param templateStream 模板数据
	 * @param ftpList 需要上传的FTP文件列表
	 * @return 返回模板
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream SaveFormData(InputStream templateStream,
			List<File> ftpList) throws ServiceException, DAOException,
			SystemException;
	
	/**
	 * 保存模板数据
	 * @param formDataTemplate
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void SaveTemplateData(InputStream formDataTemplate) throws ServiceException,
			DAOException, SystemException;
	
	/**
	 * 加载表单数据
	 * @param templateStream 模板流
	 * @return 表结构
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public FormData.FormTable GetFormTableByTemplate(InputStream templateStream)
			throws ServiceException, DAOException, SystemException;
	
	/**
	 * 获取模板数据
	 * @param templateStream
	 * @return
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public FormTemplate GetFormTemplateData(InputStream templateStream)
		throws ServiceException, DAOException,SystemException;
	
	/**
	 * 获取查询的结果
	 * @param selectSql 查询语句
	 * @param tableName 表名称
	 * @return
	 */
	public FormData.FormDataForm getFormDataFormBySql(String selectSql, String tableName);

	/**
	 * 根据表单表结构加载表单数据
	 * @param table 表单数据结构
	 * @return 表单数据列表
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public List<FormData.FormDataForm> LoadFormData(final FormData.FormTable table)
			throws ServiceException, DAOException, SystemException;

	/**
	 * 根据表单表结构加载表单数据
	 * @param dataStream 表单数据XML
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream LoadFormData(InputStream dataStream)
			throws ServiceException, DAOException, SystemException;

	/**
	 * 动态加载表单数据
	 * @param table 表单数据结构
	 * @param filters 过滤表达式
	 * @param rows 表单数据列表
	 * @return 表单数据
	 */
	public ByteArrayInputStream LoadFormData(FormData.FormTable table,List<FormDataFilterParameter> filters,
			List<FormData.FormDataForm> rows);

	/**
	 * 保存表单模板
	 * @param templateStream
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void SaveFormTemplate(InputStream templateStream)
			throws ServiceException, DAOException, SystemException;

	/**
	 * 加载表单模板
	 * @return 表单模板
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public InputStream LoadFormTemplate() throws ServiceException,
			DAOException, SystemException;

	/**
	 * 删除数据
	 * @param formDataStream 表单数据
	 * @param rows 表单数据中的行号
	 * @throws ServiceException
	 * @throws DAOException
	 * @throws SystemException
	 */
	public void DeleteFormData(InputStream formDataStream,List<FormKeyValue<String, String>> rows)
			throws ServiceException, DAOException, SystemException;
	/**
	 * 读取版本模版
	 * @param formId
	 * @param formName
	 * @param taskKey
	 * @return
	 */
	public InputStream getTemplateData(String formId, String formName,String taskKey);
	
}
