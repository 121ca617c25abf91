/*
 * Renders the control's text value as a borderless one-cell table at an absolute position on the
 * page. SetProperty offers each template property first to the base class, then to the font
 * holder, then to the fields here. OutputPDF reads the text, font, alignment and wrapping back, so
 * those properties must be set before it runs. The "text" property goes through the inherited
 * setValue, and OutputPDF reads it back with getValue.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;

public class Edit extends FormControlBase implements IFormControl
{
	private String BackColor;
	private String Content;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	private String FormTextAlignment;
	private String BorderColor;
	private float BorderWeight;
	private FormTemplateProperty.TextWrapping TextWrapping;

	/// <summary>设置值.
	/// </summary>
	/// <param name="value">值</param>
	public Boolean SetValue(FormResult value)
	{
		return null;
	}

	/// <summary>设置属性值
	/// </summary>
	@Override
	public Boolean SetProperty(String propertyName, String propertyValue)
	{
		// Base-class names are tested first, so a name claimed by both the base and the font
		// holder is always handled by the base.
		if (super.containProperty(propertyName)) //判断是否为基类的属性
		{
			super.SetProperty(propertyName, propertyValue);
		}
		else if (FormTemplateProperty.FormTemplateFont.containProperty(propertyName)) //判断是否为表单模板字体属性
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
		else if ("formtextalignment".equals(propertyName))
		{
			FormTextAlignment = propertyValue;
		}
		else if ("bordercolor".equals(propertyName))
		{
			BorderColor = propertyValue;
		}
		else if ("borderweight".equals(propertyName))
		{
			BorderWeight = PDFUtils.convertUnit(propertyValue);
		}
		else if ("textwrapping".equals(propertyName))
		{
			// Enum valueOf throws IllegalArgumentException for a name that is not a TextWrapping
			// constant and NullPointerException for null.
			TextWrapping = FormTemplateProperty.TextWrapping.valueOf(propertyValue);
		}
		else if ("text".equals(propertyName))
		{
			// No attachment map is passed; the base setValue keeps only the string.
			setValue(propertyValue, null);
		}
		// Reports success for every name, including unrecognised ones, which change nothing.
		return true;
	}

	/**将控件内容输出为PDF格式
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
			Paragraph paragraph = new Paragraph(super.getValue(), FormFont.GetFont());
			paragraph
					.setAlignment(PDFUtils.convertHAlign(FormTextAlignment));

			PdfPCell cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.NO_BORDER);
			// A fixed height keeps the cell at the template height, so longer text does not grow
			// it.
			cell.setFixedHeight(super.getHeight());
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(FormTextAlignment));

			// TextWrapping stays null when the property was never set, which leaves wrapping on.
			if (TextWrapping == FormTemplateProperty.TextWrapping.NoWrap)
			{
				cell.setNoWrap(true);
			}

			pdfPTable.addCell(cell);

			// PDF y runs up from the page bottom, so the top offset is flipped: on a page 842
			// high, a control at top 100 has its upper edge at y 742.
			pdfPTable.writeSelectedRows(0, -1, super.getLeft(), rec.getHeight()
					- super.getTop(), writer.getDirectContent());
		}
		catch (Exception e)
		{
			// Any failure while building or writing the table is rethrown wrapped, keeping the
			// original cause.
			throw new SystemException("创建 PDF 文件失败。", e);
		}
	}
}
