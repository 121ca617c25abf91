/*
 * Draws a static text label as a single bordered, fixed-height cell at the control's absolute
 * position on a PDF page. SetProperty maps template keys (the label comes from "text") into
 * fields, and OutputPDF builds the cell from them and writes it to the page.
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

public class TextBlock extends FormControlBase implements IFormControl {

	private String BackColor;
	private String Content;
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	private float BorderWeight;
	/**
	 * Stays null unless "textwrapping" is set. Only NoWrap changes the output; any other value
	 * keeps iText's normal wrapping.
	 */
	private FormTemplateProperty.TextWrapping wrapping;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();

	public Boolean SetValue(FormResult value) {
		return null;
	}

	@Override
	public Boolean SetProperty(String propertyName, String propertyValue) {
		// Base properties are checked first, then font properties, then this control's keys.
		// Unknown names are ignored and the result is always true.
		if (super.containProperty(propertyName)) {
			super.SetProperty(propertyName, propertyValue);
		} else if (FormTemplateProperty.FormTemplateFont
				.containProperty(propertyName)) {
			FormFont.SetProperty(propertyName, propertyValue);
		} else if ("backcolor".equals(propertyName))
			this.BackColor = propertyValue;
		else if ("text".equals(propertyName))
			this.Content = propertyValue;
		else if ("horizontalalignment".equals(propertyName))
			this.HorizontalAlignment = propertyValue;
		else if ("verticalalignment".equals(propertyName))
			this.VerticalAlignment = propertyValue;
		else if ("bordercolor".equals(propertyName))
			this.BorderColor = propertyValue;
		else if ("borderweight".equals(propertyName))
			this.BorderWeight = (PDFUtils.convertUnit(propertyValue));
		else if ("textwrapping".equals(propertyName)) {
			// valueOf needs the exact constant name and throws IllegalArgumentException for
			// anything else.
			this.wrapping = FormTemplateProperty.TextWrapping.valueOf(propertyValue);
		}
		return true;
	}

	public void OutputPDF(Document document, PdfWriter writer, Rectangle rec) {
		try {
			PdfPTable pdfPTable = new PdfPTable(1);
			// 定义表格宽度
			pdfPTable.setTotalWidth(this.getWidth());
			// Locking the width makes the table render at exactly the control's width.
			pdfPTable.setLockedWidth(true);

			Paragraph paragraph = new Paragraph(this.Content, FormFont.GetFont());
			paragraph.setAlignment(Paragraph.ALIGN_CENTER);
			
			PdfPCell cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.RECTANGLE);
			// The border is half the converted weight: a weight that converts to 2 draws a 1pt
			// border, and an unset weight (0) draws none.
			cell.setBorderWidth(0.5f * this.BorderWeight);
			cell.setBorderColor(PDFUtils.convertColor(this.BorderColor));
			cell.setFixedHeight(this.getHeight());
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(this.HorizontalAlignment));
			cell.setVerticalAlignment(PDFUtils
					.convertVAlign(this.VerticalAlignment));
			
			if(wrapping==FormTemplateProperty.TextWrapping.NoWrap) {
				cell.setNoWrap(true);
			}
			pdfPTable.addCell(cell);

			// The page height minus the top offset turns the top-based position into PDF
			// coordinates for the table's top-left corner.
			pdfPTable.writeSelectedRows(0, -1, this.getLeft(), rec.getHeight()
					- this.getTop(), writer.getDirectContent());
		} catch (Exception e) {
			throw new SystemException("创建 PDF 文件失败。", e);
		}
	}
}
