/*
 * Renders a single-choice list as a grid of check boxes placed at an absolute position on a PDF
 * page. SetProperty fills the list, the default index, the column count and the font from template
 * name/value pairs. OutputPDF takes the item at SelectedIndex as the value when none is set, lays
 * the items row by row into a ColumnCount-wide table, ticks each item whose code equals the value,
 * pads the last row and writes the table to the page. Each item cell comes from drawCheckItem,
 * which joins a ticked or blank box from drawCheckBox with a label from drawCheckBoxContent.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;

import java.io.IOException;
import java.util.ArrayList;

public class RadioGroup extends FormControlBase implements IFormControl {

	private String BackColor;
	private String Content;
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	private float BorderWeight;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	/**
	 * Items accumulate in the order they are parsed and are never cleared, so setting the list
	 * property twice appends a second copy.
	 */
	private ArrayList<FormTemplateProperty.FormTemplateListItem> ListItems = new ArrayList<FormTemplateProperty.FormTemplateListItem>();
	/**
	 * Used only to choose a default value when the control has none, and only if it is below the
	 * item count.
	 */
	private int SelectedIndex = 0;
	/**
	 * Divides both the width and the item count below, so it must be at least 1.
	 */
	private int ColumnCount = 1;

	public Boolean SetValue(FormResult value) {
		return null;
	}

	@Override
	public Boolean SetProperty(String propertyName, String propertyValue) {
		// Base-control properties win over font properties, which win over this control's own
		// keys; unknown names are ignored and the result is always true.
		if (super.containProperty(propertyName)) {
			super.SetProperty(propertyName, propertyValue);
		} else if (FormTemplateProperty.FormTemplateFont
				.containProperty(propertyName)) {
			FormFont.SetProperty(propertyName, propertyValue);
		} else if ("backcolor".equals(propertyName))
			this.BackColor = propertyValue;
		else if ("content".equals(propertyName))
			this.Content = propertyValue;
		else if ("horizontalalignment".equals(propertyName))
			this.HorizontalAlignment = propertyValue;
		else if ("verticalalignment".equals(propertyName))
			this.VerticalAlignment = propertyValue;
		else if ("bordercolor".equals(propertyName))
			this.BorderColor = propertyValue;
		else if ("borderweight".equals(propertyName))
			this.BorderWeight = (PDFUtils.convertUnit(propertyValue));
		else if ("advancedformlistitems".equals(propertyName)) {
			// Rows are split on ';' and fields on ','. Only rows with exactly three fields are
			// kept, and their first and third fields go to the item, so "A,x,Yes;B,y" yields one
			// item.
			String[] rows = propertyValue.split(";");
			for (String curRow : rows) {
				String[] columns = curRow.split(",");
				if (columns.length == 3)
					this.ListItems.add(new FormTemplateProperty.FormTemplateListItem(
							columns[0], columns[2]));
			}
		} else if ("selectedindex".equals(propertyName)) {
			// A non-numeric value makes parseInt throw NumberFormatException out of this method.
			this.SelectedIndex = Integer.parseInt(propertyValue);
		} else if ("columncount".equals(propertyName)) {
			this.ColumnCount = Integer.parseInt(propertyValue);
		}
		return true;
	}


	public void OutputPDF(Document document, PdfWriter writer,
			Rectangle rec) {
		// The default is applied only when the value is null or empty and SelectedIndex is within
		// the list. The chosen code is stored as the value, so the matching loop below ticks that
		// item.
		if ((getValue() == null || "".equals(getValue()))
				&& this.ListItems != null && this.ListItems.size() > this.SelectedIndex) {
			this.setValue(ListItems.get(this.SelectedIndex).FormCode, null);
		}
		// Rows are rounded up, so 5 items in 2 columns give 3 rows, each getHeight()/3 tall. An
		// empty list gives 0 rows, which is raised to 1 so the per-row height stays finite.
		int rowCount = (int) Math.ceil((double) this.ListItems.size()
				/ this.ColumnCount);
		if (rowCount <= 0)
			rowCount = 1;
		try {
			PdfPCell pdfPCell;
			PdfPTable pdfPTable = new PdfPTable(this.ColumnCount);
			pdfPTable.setTotalWidth(this.getWidth());
			int i = 0;
			for (FormTemplateProperty.FormTemplateListItem ListItem : this.ListItems) {
				// The comparison is by code, so every item whose code equals the value is ticked;
				// with no match none is.
				if (ListItem.FormCode.equals(this.getValue())) {
					pdfPCell = drawCheckItem(ListItem.FormName, FormFont.GetFont(),
							this.getWidth() / this.ColumnCount,
							this.getHeight() / rowCount, true);
				} else {
					pdfPCell = drawCheckItem(ListItem.FormName, FormFont.GetFont(),
							this.getWidth() / this.ColumnCount,
							this.getHeight() / rowCount, false);
				}
				pdfPTable.addCell(pdfPCell);
			}
			// 补齐最后一行的空单元格
			int last = this.ListItems.size() % this.ColumnCount;
			// When the item count is not a multiple of ColumnCount, the last row is filled with
			// borderless blank cells so iText completes and prints it. With 5 items and 2 columns,
			// last is 1 and one blank cell is added.
			if (last > 0) {
				for (int padIndex = last; padIndex < this.ColumnCount; padIndex++) {
					pdfPCell = new PdfPCell();
					pdfPCell.setFixedHeight(this.getHeight() / rowCount);
					pdfPCell.setBorder(Rectangle.NO_BORDER);
					pdfPTable.addCell(pdfPCell);
				}
			}
			// PDF y runs up from the page bottom, so the top offset is subtracted from the page
			// height to place the table's top edge.
			pdfPTable.writeSelectedRows(0, -1, this.getLeft(), rec.getHeight()
					- this.getTop(), writer.getDirectContent());
		} catch (Exception e) {
			// Any iText or layout failure is rethrown as SystemException with the cause kept.
			throw new SystemException("创建 PDF 文件失败。", e);
		}
	}

	private PdfPCell CreateCell(PdfWriter writer, String content,
			int colIndex, Boolean isSelected) {
		PdfPCell cell = null;
		try {
			RadioCheckField check;
			PdfPTable pdfPTable = new PdfPTable(2);
			pdfPTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);// 删除默认单元格边框

			cell = new PdfPCell();
			// 选项按钮
			if (!isSelected) {
				check = new RadioCheckField(writer, cell, this.getName()
						+ colIndex, "Yes");
				check.setChecked(false);
			} else {
				check = new RadioCheckField(writer, cell, this.getName()
						+ colIndex, "Yes");
				check.setChecked(true);
			}
			check.setCheckType(1);
			check.setBorderColor(BaseColor.BLACK);
			writer.addAnnotation(check.getCheckField());
			pdfPTable.addCell(cell);

			Paragraph paragraph = new Paragraph(content, FormFont.GetFont());
			paragraph.setAlignment(Paragraph.ALIGN_CENTER);
			cell = new PdfPCell(paragraph);
			cell.addElement(pdfPTable);

			cell.setBorder(Rectangle.NO_BORDER);
			cell.setFixedHeight(this.getHeight());
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(this.HorizontalAlignment));
			cell.setVerticalAlignment(PDFUtils
					.convertVAlign(this.VerticalAlignment));
			pdfPTable.addCell(cell);

			cell = new PdfPCell();
			cell.addElement(pdfPTable);
		} catch (Exception e) {
			throw new SystemException("创建 RadioGroup单元失败。", e);
		}
		return cell;

	}

	/**
	 * Builds one item as a two-column table: a fixed 10pt column for the box, and the rest of
	 * itemWidth for the label.
	 */
	private PdfPCell drawCheckItem(String Content, Font font,
			float itemWidth, float itemHeight, Boolean isSelected)
			throws IOException, DocumentException {
		PdfPTable table = new PdfPTable(2);
		table.setTotalWidth(new float[] { 10, itemWidth - 10 });
		table.addCell(drawCheckBox(isSelected, itemHeight));
		table.addCell(drawCheckBoxContent(Content, font, itemHeight));

		PdfPCell curCell = new PdfPCell(table);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		curCell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		return curCell;
	}

	/**
	 * The box is a locked 10pt-square bordered cell that shows a bold 6pt "√" when selected or a
	 * space otherwise, so both states keep the same size. The top padding of 4, the 10pt box and
	 * the bottom padding add up to itemHeight; for itemHeight 30 the bottom padding is 16.
	 */
	private PdfPCell drawCheckBox(Boolean isSelected, float itemHeight)
			throws IOException, DocumentException {
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(new float[] { 10 });

		table.setTotalWidth(10);
		table.setLockedWidth(true);
		Font boldFont = FormFont.getDefaultFont(6);
		boldFont.setStyle(Font.BOLD);
		Paragraph paragraph;
		if (isSelected)
			paragraph = new Paragraph("√", boldFont);
		else
			paragraph = new Paragraph(" ", boldFont);

		paragraph.setAlignment(Paragraph.ALIGN_LEFT);
		PdfPCell checkCell = new PdfPCell(paragraph);
		checkCell.setBorder(Rectangle.RECTANGLE);
		checkCell.setBorderWidth(0.8f);
		checkCell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		// The box border uses the font's ForeColor so it matches the label's colour.
		checkCell.setBorderColor(PDFUtils.convertColor(FormFont.ForeColor));
		checkCell.setFixedHeight(10);

		table.addCell(checkCell);

		PdfPCell curCell = new PdfPCell(table);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setPaddingTop(4);
		curCell.setPaddingBottom(itemHeight - 14);
		curCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		curCell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		return curCell;
	}

	private PdfPCell drawCheckBoxContent(String Content, Font font,
			float itemHeight) throws IOException, DocumentException {

		Paragraph paragraph = new Paragraph(Content, font);
		PdfPCell curCell = new PdfPCell(paragraph);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setBorderWidth(0.8f);
		// The left padding of 5 keeps the label text off the box column.
		curCell.setPaddingLeft(5);
		curCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		return curCell;
	}
}
