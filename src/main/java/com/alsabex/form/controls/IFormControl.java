package com.alsabex.form.controls;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.pdf.FormPDFService;
import com.alsabex.form.services.FormService;

import java.util.Map;

/**
 * Contract for form controls: properties are set one name at a time, then the control draws itself
 * onto the PDF page at absolute coordinates.
 */
public interface IFormControl {

	public float getWidth();

	public void setWidth(float width);

	public float getHeight();

	public void setHeight(float height);

	public String getValue();

	/**
	 * @param value 文本值，某些控件存储构造数据用
	 * @param lbmap 流形式附件条码等Map
	 */
	public void setValue(String value, Map<String, byte[]> lbmap);

	public Boolean getVisible();

	public void setFormService(FormService service);
	
	public void setFormPDFService(FormPDFService service);

	/**
	 * @param propertyName
	 * @param propertyValue
	 * @return 是否设置成功
	 */
	public Boolean SetProperty(String propertyName, String propertyValue);

	
	/** 功能描述：将控件内容输出为PDF格式
	 * @param document
	 * @param writer
	 * @param rec
	 */
	public void OutputPDF(Document document,PdfWriter writer,Rectangle rec);
	
}
