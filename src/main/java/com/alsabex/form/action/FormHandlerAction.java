/*
 * Provides the form operations that BaseAction dispatches to by name: each public no-argument
 * method returning InputStream is one operation. Request values reach the operations through the
 * setters, which must run before execute; an operation reads the fields, calls FormService, and
 * returns either the service's own stream or bytes wrapped in a ByteArrayInputStream. Most
 * operations pass SystemException, DAOException and ServiceException on unchanged and wrap any
 * other exception in SystemException, so BaseAction can render each as error XML. Operations that
 * read an uploaded file open it themselves and close it in finally once the service call has
 * returned.
 */
package com.alsabex.form.action;

import com.alsabex.form.services.FormService;
import com.alsabex.form.utils.FormUtils;
import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormDataFilterParameter;
import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementing the three Aware interfaces exposes the uploaded template, the form data and the
 * grid parameters through typed setters.
 */
public final class FormHandlerAction extends BaseAction 
	implements FormDataAware, FormTemplateAware, FormGridAware {
	
	private static Log logger = LogFactory.getLog(FormHandlerAction.class);
	
	/**
	 * Set through the autowired setter; every operation except loadFormGridData calls it, so it
	 * has to be set before dispatch.
	 */
	private FormService formService = null;
	@Autowired
	public void setFormService(FormService formService) {
		this.formService = formService;
	}
	
	/**
	 * Target table for the column, dictionary, grid, autocomplete and delete operations; each of
	 * them rejects null or empty with a SystemException before calling the service.
	 */
	private String tableName = null;
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Passed as one string to GetTablesColumnsByXML; it is only checked for being non-empty and is
	 * not split here.
	 */
	private String tableNames = null;
	public void setTableNames(String tableNames) {
		this.tableNames = tableNames;
	}
	
	/**
	 * Optional for dictionary and grid queries, required for autocomplete.
	 */
	private String tableFields = null;
	public void setTableFields(String tableFields) {
		this.tableFields = tableFields;
	}
	
	/**
	 * Passed to the dictionary, grid and autocomplete queries without any check here.
	 */
	private String sqlWhere = null;
	public void setSqlWhere(String sqlWhere) {
		this.sqlWhere = sqlWhere;
	}
	
	/**
	 * Used by the dictionary and grid queries only.
	 */
	private String sqlOrder = null;
	public void setSqlOrder(String sqlOrder) {
		this.sqlOrder = sqlOrder;
	}
	
	/**
	 * Kept as a string and passed unparsed to the autocomplete query.
	 */
	private String maxRows = null;
	public void setMaxRows(String maxRows) {
		this.maxRows = maxRows;
	}
	
	/**
	 * Passed with the parsed table structure to SynchronizeTableStruct; not checked here.
	 */
	private String synchronizeMode = null;
	public void setSynchronizeMode(String synchronizeMode) {
		this.synchronizeMode = synchronizeMode;
	}
	
	/**
	 * Uploaded file that synchronizeTableStruct parses into a table definition.
	 */
	private File tableStruct = null;
	public void setTableStruct(File tableStruct) {
		this.tableStruct = tableStruct;
	}
	
	/**
	 * Uploaded file read by uploadAttachment; when it is null, opening it throws and the operation
	 * fails with a wrapped SystemException.
	 */
	private File attachment = null;
	public void setAttachment(File attachment) {
		this.attachment = attachment;
	}
	
	/**
	 * Names the attachment for upload, delete and load; together with uploadPath it is the only
	 * input to delete and load.
	 */
	private String attachmentFileName = null;
	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}
	
	private String uploadPath = null;
	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	/** 以下用于保存表单等的场合 */
	private File formTemplate = null;
	public void setFormTemplate(File formTemplate) {
		this.formTemplate = formTemplate;
	}
	
	/**
	 * Uploaded file read by saveFormData, saveTemplateData and loadFormData; when it is null,
	 * opening it throws and those operations fail with a wrapped SystemException.
	 */
	private File formData = null;
	public void setFormData(File formData) {
		this.formData = formData;
	}
	
	/** 以下用于加载表单Grid等的场合 */
	private String formColumns = null;
	public void setFormColumns(String columns) {
		this.formColumns = columns;
	}
	
	private int formPageSize = 0;
	public void setFormPageSize(int pageSize) {
		this.formPageSize = pageSize;
	}
	
	/**
	 * Stays 0 when no page is sent; loadFormGridData then asks for page 1.
	 */
	private int formPage = 0;
	public void setFormPage(int page) {
		this.formPage = page;
	}
	
	private String formPageAction = null;
	public void setFormPageAction(String action) {
		this.formPageAction = action;
	}	
		
	/**
	 * Lists tables as XML bytes from the service; it reads no input fields.
	 */
	public InputStream getTableNameList() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        byte[] binaryXML = formService.GetTablesByXML();
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getTableColumnList() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        // Validation throws inside the try, and the first catch passes that SystemException on
	        // unchanged.
	        if (tableName == null || tableName.length() <= 0)
	            throw new SystemException("无效的参数。");
	        byte[] binaryXML = formService.GetColumnsByXML(tableName);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getTablesColumnList() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        if (tableNames == null || tableNames.length() <= 0)
	            throw new SystemException("无效的参数。");
	        // The whole tableNames string goes to the service in one call.
	        byte[] binaryXML = formService.GetTablesColumnsByXML(tableNames);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getFormGeneratorList() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        // Takes no input fields; the service builds the whole list.
	        byte[] binaryXML = formService.GetFormGeneratorByXML();
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getDictionary() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        // Only tableName is required; the field list, condition and ordering go to the service
	        // as they are, possibly null.
	        if (tableName == null || tableName.length() <= 0)
	            throw new SystemException("无效的参数。");
	        byte[] binaryXML = formService.GetDictionaryByXML(tableName, tableFields, 
	        					sqlWhere, sqlOrder);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getGridData() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
	        // Same inputs and checks as getDictionary, but asks the service for grid data.
	        if (tableName == null || tableName.length() <= 0)
	            throw new SystemException("无效的参数。");
	        byte[] binaryXML = formService.GetGridDataByXML(tableName, tableFields, 
        			sqlWhere, sqlOrder);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream getAutoCompleteDownData() throws SystemException, DAOException, ServiceException {
        InputStream responseData = null; 
        try {
        	// Both table and field list must be non-empty; e.g. tableName set with tableFields
        	// empty fails before any query runs.
        	if (tableName == null || tableName.length() <= 0
        		|| tableFields == null || tableFields.length() <= 0)
	            throw new SystemException("无效的参数。");
	        byte[] binaryXML = formService.getAutoCompleteDownData(tableName, tableFields, sqlWhere, maxRows);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}

	public InputStream synchronizeTableStruct() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		try {
            // Parses the uploaded structure and applies it with the requested mode, then answers
            // with the table's columns read back after the change, so the client sees the
            // resulting structure.
            FormTemplate.FormTemplateTable formTemplateTable = FormTemplate.FormTemplateTable.Parser(tableStruct);
            formService.SynchronizeTableStruct(formTemplateTable, synchronizeMode);
	        byte[] binaryXML = formService.GetColumnsByXML(formTemplateTable.Name);
	        responseData = new ByteArrayInputStream(binaryXML);
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (SystemException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;
	}
	
	public InputStream deleteTable() throws SystemException, DAOException, ServiceException {		
        InputStream responseData = null; 
        try {
	        if (tableName == null || tableName.length() <= 0)
	            throw new SystemException("无效的参数。");
		    formService.RemoveTable(tableName);
			// The body is the UTF-8 bytes of succeed once RemoveTable returns without throwing.
			responseData = new ByteArrayInputStream("succeed".getBytes("utf-8"));
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
	    return responseData;		
	}
	
	public InputStream uploadAttachment() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fisAttachment = null;
		try {
			fisAttachment = new FileInputStream(attachment);
		    // Streams the uploaded file to the service, which returns an attachment id; that id,
		    // encoded as UTF-8, is the whole response body.
		    String attachmentId = formService.SaveAttachment(fisAttachment, attachmentFileName, uploadPath);
			responseData = new ByteArrayInputStream(attachmentId.getBytes("utf-8"));
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	// The file stream is closed only after the service call returns, so SaveAttachment has
        	// to finish reading it first; a close failure is just logged and leaves the result
        	// unchanged.
        	if (fisAttachment != null) {
        		try {
        			fisAttachment.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
        	}
        }
	    return responseData;
	}
	
	public InputStream deleteAttachment() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
        try {
            // No check on the name or path here; the service receives them as set, possibly null.
            formService.RemoveAttachment(attachmentFileName, uploadPath);
			responseData = new ByteArrayInputStream("succeed".getBytes("utf-8"));
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
		return responseData;
	}
	
	public InputStream loadAttachment() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
        try {
            // Returns the service's stream directly; BaseAction copies it to the response and
            // closes it.
            responseData = formService.LoadAttachment(attachmentFileName, uploadPath);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        }
		return responseData;
	}
	
	public InputStream saveFormData() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fisFormData = null;
        try {
        	List<File> lstDeleteFormAttachment = new ArrayList<File>();
        	fisFormData = new FileInputStream(formData);
        	// The service fills the passed list with attachment files to delete; they are deleted
        	// only after SaveFormData returns normally, so a failed save removes none of them.
        	responseData = formService.SaveFormData(fisFormData, "succeed", null, lstDeleteFormAttachment);
        	if (lstDeleteFormAttachment != null && lstDeleteFormAttachment.size()>0) {
        		Iterator<File> iter = lstDeleteFormAttachment.iterator();
        		while(iter.hasNext()) {
        			File formAttachmentFile = iter.next();
        			// Missing files are skipped and a failed delete is ignored or, if it throws,
        			// logged, so cleanup never fails the save.
        			if (formAttachmentFile.exists()) {
        				try {
        					formAttachmentFile.delete();
        				} catch(Exception ex) {
        					logger.warn("删除表单附件文件时产生异常，" + ex.getMessage(), ex);
        				}
        			}
        		}
        	}
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	// Closed once the service call returns, so the stream the service returned must not
        	// read from this file stream.
        	if (fisFormData != null) {
        		try {
        			fisFormData.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
        	}
        }
		return responseData;
	}
	
	public InputStream saveTemplateData() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fisFormData = null;
        try {
        	// Reads the uploaded formData file, not formTemplate.
        	fisFormData = new FileInputStream(formData);
        	formService.SaveTemplateData(fisFormData);
			responseData = new ByteArrayInputStream("succeed".getBytes("utf-8"));
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	if (fisFormData != null) {
        		try {
        			fisFormData.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
        	}
        }
		return responseData;
	}
	
	public InputStream loadFormData() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fisFormData = null;
        try {
        	// Sends the uploaded file to the service and returns the stream it builds.
        	fisFormData = new FileInputStream(formData);
            responseData = formService.LoadFormData(fisFormData);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	if (fisFormData != null) {
        		try {
        			fisFormData.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
        	}
        }
		return responseData;
	}
	
	public InputStream loadDataByTemplate() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fisFormData = null;
        try {
        	fisFormData = new FileInputStream(new File("d:\\FormTemplate.xml"));
        	FormData.FormTable formTable = formService.GetFormTableByTemplate(fisFormData);
        	List<FormDataFilterParameter> filterparameters = new ArrayList<FormDataFilterParameter>();
        	FormDataFilterParameter filterparameter = new FormDataFilterParameter();
        	filterparameter.setTableName("T_EC_GOODS2");
        	filterparameter.setFieldName("GD_ID");
        	filterparameter.setFieldValue("C2654CCA4AFE5EB5E040007F0100528C");
        	filterparameters.add(filterparameter);
        	
        	FormData.FormDataForm formDataForm = null;
        	List<FormData.FormDataForm> formDataForms = new ArrayList<FormData.FormDataForm>();
        	formDataForm = formService.getFormDataFormBySql("mytest", "select * from T_EC_GOODS6 t where t.gd_name like '好奇%'");
        	formDataForms.add(formDataForm);
            responseData = formService.LoadFormData(formTable, filterparameters, formDataForms);
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	if (fisFormData != null) {
        		try {
        			fisFormData.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
        	}
        }
		
		return responseData;
	}
	
	public InputStream loadFormTemplate() throws SystemException, DAOException, ServiceException {
		// Has no try block: the declared framework exceptions go straight to BaseAction, which
		// also wraps any runtime exception in SystemException.
		InputStream responseData = formService.LoadFormTemplate();	
		return responseData;
	}
	
	public InputStream saveFormTemplate() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;
		FileInputStream fis = null;
        try {
        	// Does nothing when no template was uploaded; the method always returns null, so
        	// BaseAction writes an empty body under the content type it has already set.
        	if (formTemplate != null) {
        		fis = new FileInputStream(formTemplate);
        		formService.SaveFormTemplate(fis);
        	}
        } catch (SystemException ex) {
        	throw ex;
        } catch (DAOException ex) {
        	throw ex;
        } catch (ServiceException ex) {
        	throw ex;
        } catch (Exception ex) {
        	throw new SystemException(ex);
        } finally {
        	if (fis != null) {
        		try {
        			fis.close();
        		} catch(Exception ex) {
        			logger.warn(ex.getMessage(), ex);
        		}
 	       	}
        }
		return responseData;
	}
	
	public InputStream loadFormGridData() throws SystemException, DAOException, ServiceException {
		InputStream responseData = null;

		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		
		Map<String, String> row = new HashMap<String, String>();
		row.put("ID", "001");
		row.put("NAME", "张三");
			row.put("NAME_LINK", "http://www.163.com/");
		row.put("SEX", "男");
		row.put("ADDR", "示例省示例市示例大道111号");
		row.put("PHOTO", "http://203.0.113.10:8787/Images/1.jpg");
		lst.add(row);
		row = new HashMap<String, String>();
		row.put("ID", "002");
		row.put("NAME", "李四");
			row.put("NAME_LINK", "http://www.sina.com.cn/");
		row.put("SEX", "男");
		row.put("ADDR", "示例省示例市示例大道222号");
		row.put("PHOTO", "http://203.0.113.10:8787/Images/1.jpg");
		lst.add(row);
		row = new HashMap<String, String>();
		row.put("ID", "003");
		row.put("NAME", "王二");
			row.put("NAME_LINK", "bad");
		row.put("SEX", "男");
		row.put("ADDR", "示例省示例市示例大道333号");
		lst.add(row);
		row = new HashMap<String, String>();
		row.put("ID", "005");
		row.put("NAME", "孙悟空");
			row.put("NAME_LINK", "http://www.163.com/");
		row.put("SEX", "男");
		row.put("ADDR", "示例省示例市示例大道555号");
		row.put("PHOTO", "http://203.0.113.10:8787/Images/1.jpg");
		lst.add(row);
		
		System.out.println(formPageAction);
		System.out.println(formColumns);
		System.out.println(formPage);
		System.out.println(formPageSize);
		System.out.println();
		
		// A formPage of 0 or less is sent as page 1; e.g. the default 0 gives page 1, while 3
		// stays 3.
		byte[] binaryXML = FormUtils.GenerateFormGridDataToXML(lst, "T_INFO", "ID", 60L, formPage>0?formPage:1);
		responseData = new ByteArrayInputStream(binaryXML);
		return responseData;
	}
}
