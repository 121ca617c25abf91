package com.alsabex.form.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.InputStream;
import java.io.OutputStream;

public interface FormPDFService {
	/**
	 * Margins in template units. outputPage keeps them free above and below a component that it
	 * moves onto a new page.
	 */
	final static float TopBorder = 10;
	final static float BottomBorder = 10;
	
	/**
	 * 生成PDF文档
	 * @param filePath
	 * @param formTemplateData
	 * @throws SystemException
	 * @throws DAOException
	 * @throws ServiceException 
	 */
	void outputFormPDF(String filePath, InputStream formTemplateData)
	throws SystemException, DAOException, ServiceException;
	
	/**
	 * 生成PDF文档
	 * 
	 * @param os
	 *            PDF文档的输出流
	 * @param formTemplateData
	 *            待输出的PDF模板文件
	 */
	void outputFormPDF(OutputStream os, InputStream formTemplateData);

	/**
	 * 生成PDF文档
	 * 
	 * @param os
	 *            PDF文档的输出流
	 * @param formTemplateData
	 *            待输出的PDF模板文件
	 * @param hAlign
	 *            水平对齐方式
	 * @param vAlign
	 *            垂直对齐方式
	 * @throws SystemException
	 * @throws DAOException
	 */
	void outputFormPDF(OutputStream os, InputStream formTemplateData,
			FormTemplateProperty.HorizontalAlignment hAlign, FormTemplateProperty.VerticalAlignment vAlign)
	throws SystemException, DAOException, ServiceException;
	
	/**
	 * Starts a new page and sizes it to rec. The implementation wraps any failure in
	 * SystemException.
	 */
	void changeDocument(Document doc, Rectangle rec)
	throws SystemException;
}
