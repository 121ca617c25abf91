/*
 * Draws a boxed rectangle as one empty table cell with a border and an optional fill, placed at
 * absolute page coordinates. SetProperty sends common names to the base class and font names to
 * the font holder before it checks its own fill, alignment, border-weight and wrapping names.
 * OutputPDF then reads those fields. The border colour is taken from the font's ForeColor.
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
 * 矩形控件的实现
 */
public class FormRectangle extends FormControlBase implements IFormControl
{

	private String BackColor;
	private String FillColor;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	private float BorderWeight;
	private FormTemplateProperty.TextWrapping TextWrapping;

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
			super.SetProperty(propertyName, propertyValue);
		}
		//判断是否为表单模板字体属性
		else if (FormTemplateProperty.FormTemplateFont.containProperty(propertyName))
		{
			FormFont.SetProperty(propertyName, propertyValue);
		}
		else if ("fillcolor".equals(propertyName))
		{
			FillColor = propertyValue;
		}
		else if ("horizontalalignment".equals(propertyName))
		{
			HorizontalAlignment = propertyValue;
		}
		else if ("verticalalignment".equals(propertyName))
		{
			VerticalAlignment = propertyValue;
		}
		else if ("borderweight".equals(propertyName))
		{
			BorderWeight = PDFUtils.convertUnit(propertyValue);
		}
		else if ("textwrapping".equals(propertyName))
		{
			// Enum valueOf throws for null or for a name that is not a TextWrapping constant.
			TextWrapping = FormTemplateProperty.TextWrapping.valueOf(propertyValue);
		}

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
			// Locking makes the absolute total width the table's layout width, so the box is
			// exactly the template width.
			pdfPTable.setLockedWidth(true);
			// The cell carries no text; only its border and fill show.
			Paragraph paragraph = new Paragraph("", FormFont.GetFont());
			paragraph.setAlignment(Element.ALIGN_CENTER);
			PdfPCell cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.BOX);
			// BorderWeight stays 0 when the property is absent.
			cell.setBorderWidth(BorderWeight);
			cell.setBorderColor(PDFUtils.convertColor(FormFont.ForeColor));
			// A fixed height makes the box the template height whatever the content.
			cell.setFixedHeight(super.getHeight());
			// With no fill colour set, the background stays unfilled.
			if (FillColor != null)
				cell.setBackgroundColor(PDFUtils.convertColor(FillColor));
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(HorizontalAlignment));
			cell.setVerticalAlignment(PDFUtils.convertVAlign(VerticalAlignment));
			// A null TextWrapping, when the property was never set, leaves wrapping on.
			if (TextWrapping == FormTemplateProperty.TextWrapping.NoWrap)
			{
				cell.setNoWrap(true);
			}

			pdfPTable.addCell(cell);

			//从文档指定的绝对位置打印PdfPTable（PDF纵坐标自页面底部起算）
			pdfPTable.writeSelectedRows(0, -1, super.getLeft(), rec.getHeight()
					- super.getTop(), writer.getDirectContent());
		}
		catch (Exception e)
		{
			// Any failure while building or writing the table is rethrown wrapped with its cause.
			throw new SystemException("创建 PDF 文件失败。", e);
		}
	}

}
