/*
 * Label control that prints its Content text in a boxed cell at the control's absolute page
 * position. SetProperty sends each template property to the base, to the font or to a field here.
 * OutputPDF later reads those fields to build a one-cell table sized to the control. Properties
 * should be set before output, since unset fields keep null or 0.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;

/**
 * 标签控件的实现
 */
public class Label extends FormControlBase implements IFormControl
{

	private String BackColor;
	private String Content;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	/**
	 * Stays 0 until borderweight is set, so the border is drawn zero-width by default.
	 */
	private float BorderWeight;

	/** 设置值
	 * @param value
	 * @return
	 */
	public Boolean SetValue(FormResult value)
	{
		return null;
	}

	/** 设置属性值
	 */
	@Override
	public Boolean SetProperty(String propertyName, String propertyValue)
	{
		//判断是否为基类的属性
		if ((super.containProperty(propertyName)))
		{
			// Base properties are checked first, so a name known to both the base and the font
			// never reaches the font.
			super.SetProperty(propertyName, propertyValue);
		}
		//判断是否为表单模板字体属性
		else if (FormTemplateProperty.FormTemplateFont.containProperty(propertyName))
		{
			FormFont.SetProperty(propertyName, propertyValue);
		}
		//处理组件的属性
		else if ("backcolor".equals(propertyName))
		{
			BackColor = propertyValue;
		}
		else if ("content".equals(propertyName))
		{
			Content = propertyValue;
		}
		else if ("horizontalalignment".equals(propertyName))
		{
			HorizontalAlignment = propertyValue;
		}
		else if ("verticalalignment".equals(propertyName))
		{
			VerticalAlignment = propertyValue;
		}
		else if ("bordercolor".equals(propertyName))
		{
			BorderColor = propertyValue;
		}
		else if ("borderweight".equals(propertyName))
		{
			BorderWeight = PDFUtils.convertUnit(propertyValue);
		}

		// Names matched by no branch are ignored, and true is still returned.
		return true;
	}

	/** 将控件内容输出为PDF格式
	 * @param document
	 * @param writer
	 * @param rec
	 */
	public void OutputPDF(Document document, PdfWriter writer, Rectangle rec)
	{
		try
		{
			PdfPTable pdfPTable = new PdfPTable(1);
			pdfPTable.setTotalWidth(super.getWidth());
			// Locking keeps the table at the control's total width instead of scaling it to the
			// page.
			pdfPTable.setLockedWidth(true);
			// Prints the Content property, not the base value.
			Paragraph paragraph = new Paragraph(Content, FormFont.GetFont());
			// The paragraph is always centred, while the cell's alignment comes from
			// HorizontalAlignment.
			paragraph.setAlignment(Element.ALIGN_CENTER);
			PdfPCell cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.BOX);
			// The border is drawn at half the configured weight. A weight of 2 gives a 1-unit
			// border.
			cell.setBorderWidth(0.5f * BorderWeight);
			cell.setBorderColor(PDFUtils.convertColor(BorderColor));
			// The row stays at the control height however long the text is.
			cell.setFixedHeight(super.getHeight());
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(HorizontalAlignment));
			cell.setVerticalAlignment(PDFUtils.convertVAlign(VerticalAlignment));
			//Label不支持折行或换行
			cell.setNoWrap(true);
			pdfPTable.addCell(cell);

			//从文档指定的绝对位置打印PdfPTable（PDF纵坐标自页面底部起算）
			pdfPTable.writeSelectedRows(0, -1, super.getLeft(), rec.getHeight()
					- super.getTop(), writer.getDirectContent());
		}
		catch (Exception e)
		{
			// Any failure in building or writing the table is rethrown with its cause kept.
			throw new SystemException("创建 PDF 文件失败。", e);
		}

	}
}
