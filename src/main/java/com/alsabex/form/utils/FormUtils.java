/*
 * Builds XML with dom4j for form responses: an exception report returned as a String, and flat row
 * lists, multi-table row lists and paged grid data returned as UTF-8 bytes. Every row is a Map
 * whose entries become attributes of one row element, so column names must be legal XML attribute
 * names. The byte-array builders serialize the finished document through a JAXP Transformer,
 * indenting only on request, and wrap any failure in SystemException. The shorter overloads
 * delegate to the full ones with formatting off and with no attributes or only code and name
 * attributes.
 */
package com.alsabex.form.utils;

import com.strongmvc.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

/**  
 * 生成表单XML数据
 * 
 */
public class FormUtils {

	/**
	 * Protected so the class is not instantiated from outside its package or subclasses; every
	 * member is static.
	 */
	protected FormUtils() {
	}

	/**
	 * 生成异常信息XML
	 * @param ex 异常信息
	 * @param charset 返回XML流的编码
	 * @return XML字符串
	 * @throws SystemException
	 */
	public static String GenerateFormExceptionToXML(Exception ex,
			String charset) throws SystemException {
		// Output shape is form/exception/message plus form/exception/content, with the message as
		// escaped text and the full stack trace in a CDATA section so its angle brackets and line
		// breaks pass unchanged.
		Document document = DocumentHelper.createDocument();
		// The charset is only written into the document's XML declaration; the method returns a
		// String, not encoded bytes.
		document.setXMLEncoding(charset);// 设置XML文档的编码

		// 创建根节点
		Element formElement = document.addElement("form");
		Element exceptionElement = formElement.addElement("exception");
		Element messageElement = exceptionElement.addElement("message");
		
		String message = ex.getMessage();
		// An empty or missing message falls back to getRootCause() of a SystemException, or to the
		// exception itself otherwise; that throwable's message is used, or its toString when the
		// message is empty too, so a NullPointerException thrown with no message yields
		// "java.lang.NullPointerException".
		if (message == null || message.length() <= 0){
			Throwable t = null; 
			if(ex instanceof SystemException){				
				t = ((SystemException)ex).getRootCause();
			}
			else{
				t = ex;
			}
			if(t != null && t.getMessage() != null && t.getMessage().length()>0)
				message = t.getMessage();
			else if(t != null)
				message = t.toString();
		}
		
		// If getRootCause() returned null, message may still be null here, and it is then written
		// as an empty element.
		messageElement.setText(message == null ? "" : message);
		
		Element contentElement = exceptionElement.addElement("content");
		String content = ExceptionUtils.getStackTrace(ex);
		contentElement.addCDATA(content == null ? "" : content);
		
		return document.asXML();
	}

	/**
	 * 生成简单数据XML
	 * @param rs 报表数据集
	 * @param rsAttrib 属性
	 * @param bFormatXML 是否格式化输出
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateSimpleDataToXML(List<Map<String, String>> rs,
			Map<String, String> rsAttrib, boolean bFormatXML)
			throws SystemException {
		// Builds rs with the given attributes and one row child per map, e.g. rows
		// {code=01,name=A} and {code=02,name=B} give two row elements each carrying code and name
		// attributes.
		byte[] binaryXML = null;
		try {
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding("UTF-8");// 设置XML文档的编码为utf-8

			// 创建根节点
			Element rsElement = document.addElement("rs");

			// Attributes appear in the map's iteration order, which for a HashMap is unspecified.
			if (rsAttrib != null && rsAttrib.size() > 0) {
				// 增加属性
				Iterator<Map.Entry<String, String>> iter = rsAttrib.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();
					rsElement.addAttribute(key, value);
				}
			}

			// A null or empty list still yields an rs element with its attributes and no rows.
			if (rs != null && rs.size() > 0) {
				for (int i = 0; i < rs.size(); i++) {
					Map<String, String> row = rs.get(i);
					// 加入row节点
					Element rowElement = rsElement.addElement("row");
					// 增加属性
					Iterator<Map.Entry<String, String>> iter = row.entrySet()
							.iterator();

					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						String key = entry.getKey();
						String value = entry.getValue();

						// dom4j skips an attribute whose value is null, so null cells are absent
						// from the row rather than empty.
						rowElement.addAttribute(key, value);
					}
				}
			}
			ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();
			// 创建转换器
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// 指定输出格式
			if (bFormatXML)
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The transformer's ENCODING output property, not setXMLEncoding, decides how the
			// serialized bytes are encoded.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DocumentSource source = new DocumentSource(document);
			StreamResult result = new StreamResult(xmlOutputStream);
			// 指定输出内容
			transformer.transform(source, result);
			binaryXML = xmlOutputStream.toByteArray();
			xmlOutputStream.close();

		} catch (Exception ex) {
			// Any exception from building or serializing, including an unchecked one, reaches
			// callers only as a SystemException.
			throw new SystemException(ex);
		}
		return binaryXML;
	}
	
	/**
	 * 生成切换标签多表XML
	 * @param tablesrs 各表的数据集
	 * @param tables 各表的属性
	 * @param bFormatXML 是否格式化输出
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateMultiDataToXML(
			Map<String, List<Map<String, String>>> tablesrs,
			Map<String, Map<String, String>> tables, boolean bFormatXML)
			throws SystemException {
		// Builds a tables root with one table element per entry of tables, each holding the rows
		// that tablesrs lists under the same key.
		byte[] binaryXML = null;
		try {
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding("UTF-8");// 设置XML文档的编码为utf-8

			// 创建根节点
			Element tablesElement = document.addElement("tables");

			// tables drives the output: rows in tablesrs whose key has no entry in tables are
			// never written, and a null tables map throws inside the try and surfaces as
			// SystemException.
			Iterator<Map.Entry<String, Map<String, String>>> iter = tables
					.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Map<String, String>> entry = iter.next();
				String tablename = entry.getKey();
				Map<String, String> rsAttrib = entry.getValue();

				// The table's key is used only to look up its rows; the element carries a name
				// only if its attribute map supplies one.
				Element rsElement = tablesElement.addElement("table");
				// 增加上属性
				if (rsAttrib != null && rsAttrib.size() > 0) {
					Iterator<Map.Entry<String, String>> iterAttr = rsAttrib
							.entrySet().iterator();
					while (iterAttr.hasNext()) {
						Map.Entry<String, String> entryAttr = iterAttr.next();
						String keyAttr = entryAttr.getKey();
						String valueAttr = entryAttr.getValue();
						rsElement.addAttribute(keyAttr, valueAttr);
					}
				}
				if (tablesrs != null && tablesrs.size() > 0) {

					// For example tables with keys A and B and tablesrs holding two rows under A
					// gives table A two row children and table B none.
					List<Map<String, String>> rs = tablesrs.get(tablename);
					if (rs != null && rs.size() > 0) {
						for (int i = 0; i < rs.size(); i++) {
							Map<String, String> row = rs.get(i);
							// 加入row节点
							Element rowElement = rsElement.addElement("row");
							// 增加属性
							Iterator<Map.Entry<String, String>> iterrs = row
									.entrySet().iterator();

							while (iterrs.hasNext()) {
								Map.Entry<String, String> entryrs = iterrs.next();
								String key = entryrs.getKey();
								String value = entryrs.getValue();

								rowElement.addAttribute(key, value);
							}
						}
					}
				}
			}

			ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();
			// 创建转换器
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// 指定输出格式
			if (bFormatXML)
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DocumentSource source = new DocumentSource(document);
			StreamResult result = new StreamResult(xmlOutputStream);
			// 指定输出内容
			transformer.transform(source, result);
			binaryXML = xmlOutputStream.toByteArray();
			xmlOutputStream.close();

		} catch (Exception ex) {
			throw new SystemException(ex);
		}
		return binaryXML;
	}

	/**
	 * 生成简单数据XML
	 * @param rs 报表数据集
	 * @param rsAttrib 属性
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateSimpleDataToXML(List<Map<String, String>> rs,
			Map<String, String> rsAttrib) throws SystemException {
		return GenerateSimpleDataToXML(rs, rsAttrib, false);
	}

	/**
	 * 生成简单数据XML
	 * @param rs 报表数据集
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateSimpleDataToXML(List<Map<String, String>> rs)
			throws SystemException {
		return GenerateSimpleDataToXML(rs, (Map<String, String>) null, false);
	}

	/**
	 * 生成简单数据XML
	 * @param rs 报表数据集
	 * @param rsCode 报表代码
	 * @param rsName 报表名称
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateSimpleDataToXML(List<Map<String, String>> rs,
			String rsCode, String rsName) throws SystemException {

		// 属性列表
		Map<String, String> rsAttrib = new HashMap<String, String>(2);
		// A null code or name is left out, so with both null the rs element has no attributes.
		if (rsCode != null)
			rsAttrib.put("code", rsCode);
		if (rsName != null)
			rsAttrib.put("name", rsName);

		return GenerateSimpleDataToXML(rs, rsAttrib, false);
	}

	/**
	 * Returns only the attribute map, built by the same null-skipping rule, in the form the
	 * rsAttrib parameters above accept.
	 */
	public static Map<String, String> GenerateSimpleData(String rsCode,
			String rsName) throws SystemException {

		// 属性列表
		Map<String, String> rsAttrib = new HashMap<String, String>(2);
		if (rsCode != null)
			rsAttrib.put("code", rsCode);
		if (rsName != null)
			rsAttrib.put("name", rsName);

		return rsAttrib;
	}
	
	/**
	 * 生成表单Grid数据
	 * @param rs 报表数据集
	 * @param rsName 报表名称
	 * @param rsIds 编号列表
	 * @param rsCount 记录总数
	 * @param page 当前页
	 * @param bFormatXML 是否格式化输出
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateFormGridDataToXML(List<Map<String, String>> rs,
			String rsName, String rsIds, long rsCount, int page, boolean bFormatXML)
			throws SystemException {
		// Grid output is rs with name, ids, count and page attributes, then a fields list
		// describing the columns and a rows list with one row per map.
		byte[] binaryXML = null;
		try {
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding("UTF-8");// 设置XML文档的编码为utf-8

			// 创建根节点
			Element rsElement = document.addElement("rs");

			// 增加上属性
			if (rsName != null && rsName.length() > 0)
				rsElement.addAttribute("name", rsName);
			// name and ids are dropped when null or empty, while count and page are always written
			// in decimal; count is the caller's total, not rs.size(), so a page of 20 rows out of
			// 125 gives count="125".
			if (rsIds != null && rsIds.length() > 0)
				rsElement.addAttribute("ids", rsIds);
			rsElement.addAttribute("count", Long.toString(rsCount));
			rsElement.addAttribute("page", Integer.toString(page));
			
			// Column descriptors come from the first row's keys only, each typed as String; later
			// rows with other keys still write their own attributes, and a null or empty list
			// writes neither fields nor rows.
			if (rs != null && rs.size() > 0) {
				//生成fields
				Element fieldsElement = rsElement.addElement("fields");
				Map<String, String> row = rs.get(0);
				Iterator<String> iter = row.keySet().iterator();
				while (iter.hasNext()) {
					Element fieldElement = fieldsElement.addElement("field");
					String key = iter.next();
					// 增加上属性
					fieldElement.addAttribute("name", key);
					fieldElement.addAttribute("type", "String");
				}
				
				//生成records
				Element rowsElement = rsElement.addElement("rows");
				for (int i = 0; i < rs.size(); i++) {
					row = rs.get(i);
					// 加入row节点
					Element rowElement = rowsElement.addElement("row");
					// 增加上属性
					Iterator<Map.Entry<String, String>> iter1 = row
							.entrySet().iterator();

					while (iter1.hasNext()) {
						Map.Entry<String, String> entry = iter1.next();
						String key = entry.getKey();
						String value = entry.getValue();

						rowElement.addAttribute(key, value);
					}
				}
			}

			ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();
			// 创建转换器
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// 指定输出格式
			if (bFormatXML)
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DocumentSource source = new DocumentSource(document);
			StreamResult result = new StreamResult(xmlOutputStream);
			// 指定输出内容
			transformer.transform(source, result);
			binaryXML = xmlOutputStream.toByteArray();
			xmlOutputStream.close();

		} catch (Exception ex) {
			throw new SystemException(ex);
		}
		return binaryXML;
	}

	/**
	 * 生成表单Grid数据
	 * @param rs 报表数据集
	 * @param rsName 报表名称
	 * @param rsIds 编号列表
	 * @param totalCount 记录总数
	 * @param currentPage 当前页
	 * @return 二进制流
	 * @throws SystemException
	 */
	public static byte[] GenerateFormGridDataToXML(List<Map<String, String>> rs,
			String rsName, String rsIds, long totalCount, int currentPage) throws SystemException {	
		return GenerateFormGridDataToXML(rs, rsName, rsIds, totalCount, currentPage, false);
	}
	
}
