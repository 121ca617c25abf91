/*
 * Prints the code and display name of the item matching the control's value, in one borderless
 * fixed-height cell. The items come from the "advancedformlistitems" property or, when that list
 * is empty and a value exists, from a dictionary lookup through formService built from the List*
 * properties set by SetProperty. OutputPDF runs that lookup on demand, finds the first item whose
 * code equals the value and prints "code name"; with no value or no match it prints an empty cell.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeView extends FormControlBase implements IFormControl {

	private String BackColor;
	private String Content;
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	private float BorderWeight;
	private String DropDisplayType;
	private int SelectedIndex = 0;
	private String ListTableName;
	private String ListCodeName;
	private String ListShowName;
	private String ListInputName;
	private String ListFilter;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	private ArrayList<FormTemplateProperty.FormTemplateListItem> ListItems = new ArrayList<FormTemplateProperty.FormTemplateListItem>();

	@Override
	public Boolean SetProperty(String propertyName, String propertyValue) {
		if (super.containProperty(propertyName)) {
			super.SetProperty(propertyName, propertyValue);
		} else if (FormTemplateProperty.FormTemplateFont
				.containProperty(propertyName)) {
			FormFont.SetProperty(propertyName, propertyValue);
		} else if ("backcolor".equals(propertyName))
			this.BackColor = propertyValue;
		else if ("horizontalalignment".equals(propertyName))
			this.HorizontalAlignment = propertyValue;
		else if ("verticalalignment".equals(propertyName))
			this.VerticalAlignment = propertyValue;
		else if ("bordercolor".equals(propertyName))
			this.BorderColor = propertyValue;
		else if ("borderweight".equals(propertyName))
			this.BorderWeight = (PDFUtils.convertUnit(propertyValue));
		else if ("listtablename".equals(propertyName)) {
			this.ListTableName = propertyValue;
		} else if ("listcodename".equals(propertyName)) {
			this.ListCodeName = propertyValue;
		} else if ("listshowname".equals(propertyName)) {
			this.ListShowName = propertyValue;
		} else if ("listinputname".equals(propertyName)) {
			this.ListInputName = propertyValue;
		} else if ("listfilter".equals(propertyName)) {
			this.ListFilter = propertyValue;
		} else if ("advancedformlistitems".equals(propertyName)) {
			// Same format as the other list controls: ';' between rows and ',' between fields.
			// Only three-field rows are kept, passing their first and third fields to the item.
			String[] rows = propertyValue.split(";");
			for (String curRow : rows) {
				String[] columns = curRow.split(",");
				if (columns.length == 3)
					this.ListItems.add(new FormTemplateProperty.FormTemplateListItem(
							columns[0], columns[2]));
			}
		} else if ("selectedindex".equals(propertyName)) {
			// A non-numeric value makes parseInt throw NumberFormatException.
			this.SelectedIndex = Integer.parseInt(propertyValue);
		}
		return true;
	}

	/**
	 * Loads the rows for one code into ListItems. The field list joins the non-empty code, show
	 * and input names in that order, so code "id", show "title" and an empty input name give
	 * "id,title".
	 */
	private void getDictData(String code) {
		String fieldNames = "";
		if (this.ListCodeName != null && !"".equals(this.ListCodeName)) {
			fieldNames = this.ListCodeName;
		}
		if (this.ListShowName != null && !"".equals(this.ListShowName)) {
			if (fieldNames != null && !"".equals(fieldNames)) {
				fieldNames += "," + this.ListShowName;
			} else {
				fieldNames = this.ListShowName;
			}
		}
		if (this.ListInputName != null && !"".equals(this.ListInputName)) {
			if (fieldNames != null && !"".equals(fieldNames)) {
				fieldNames += "," + this.ListInputName;
			} else {
				fieldNames = this.ListInputName;
			}
		}
		// 转义单引号，防止拼接的过滤条件被注入
		String safeCode = code == null ? null : code.replace("'", "''");
		String filterStr = "";
		if (this.ListFilter != null && this.ListFilter.trim().length() > 0) {
			// A configured filter is ANDed with the code match: filter "kind=1", code name "id"
			// and value "A'B" give "kind=1 and id='A''B'".
			filterStr = this.ListFilter + " and " + this.ListCodeName + "='"
					+ safeCode + "'";
		} else
			filterStr = this.ListCodeName + "='" + safeCode + "'";

		// No lookup runs when no field name is set, which leaves ListItems empty.
		if (fieldNames != null && !"".equals(fieldNames.trim())) {
			List<Map<String, String>> lstRows = formService.GetDictionaryByList(
					this.ListTableName, fieldNames, filterStr, null);
			for (Map<String, String> mapRow : lstRows) {
				FormTemplateProperty.FormTemplateListItem listItem = new FormTemplateProperty.FormTemplateListItem();
				if (this.ListCodeName != null && !"".equals(this.ListCodeName)) {
					// Columns are read under the fixed keys code, name and input, not under the
					// configured field names. Each item keeps only the fields whose names are set.
					listItem.FormCode = mapRow.get("code");
				}
				if (this.ListShowName != null && !"".equals(this.ListShowName)) {
					listItem.FormName = mapRow.get("name");
				}
				if (this.ListInputName != null && !"".equals(this.ListInputName)) {
					listItem.InputName = mapRow.get("input");
				}
				this.ListItems.add(listItem);
			}
		}
		return;
	}

	public void OutputPDF(Document document, PdfWriter writer, Rectangle rec) {
		try {
			PdfPTable pdfPTable = new PdfPTable(1);
			// 定义表格宽度
			pdfPTable.setTotalWidth(this.getWidth());

			String content = "";

			if (getValue() != null && !"".equals(getValue())) {
				// The dictionary is queried only while the list is empty. The loaded rows stay on
				// the instance, so later renders reuse them.
				if (this.ListItems == null || this.ListItems.size() <= 0) {
					this.getDictData(getValue());
				}
				for (FormTemplateProperty.FormTemplateListItem listItem : this.ListItems) {
					// Calling equals on the value tolerates items whose code is null. The break
					// keeps only the first match.
					if (getValue().equals(listItem.FormCode)) {
						// For code "01" and name "North" this prints "01 North".
						content = listItem.FormCode + " " + listItem.FormName;
						break;
					}
				}
			}

			Paragraph paragraph = new Paragraph(content, FormFont.GetFont());
			paragraph.setAlignment(Paragraph.ALIGN_CENTER);
			
			PdfPCell cell = new PdfPCell(paragraph);
			// Unlike the text label, this cell has no border and only the text is visible.
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setFixedHeight(this.getHeight());
			cell.setHorizontalAlignment(PDFUtils
					.convertHAlign(this.HorizontalAlignment));
			cell.setVerticalAlignment(PDFUtils
					.convertVAlign(this.VerticalAlignment));
			
		
			pdfPTable.addCell(cell);
			pdfPTable.writeSelectedRows(0, -1, this.getLeft(), rec.getHeight()
					- this.getTop(), writer.getDirectContent());
		} catch (Exception e) {
			// Any failure during lookup or rendering is rethrown as SystemException with the cause
			// kept.
			throw new SystemException("创建 PDF 文件失败。", e);
		}
	}
}
