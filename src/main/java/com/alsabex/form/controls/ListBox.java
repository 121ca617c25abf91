/*
 * Renders a list as rows of tick boxes and ticks the items whose codes match the control's value.
 * Items come from the "advancedformlistitems" property; if the list is still empty at output time,
 * they are loaded through formService, so setFormService must be called first in that case. The
 * value is a comma-separated list of codes, and when it is empty the item at SelectedIndex is
 * ticked instead. Each row is a nested table holding a ten-point box and the item's label.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListBox extends FormControlBase implements IFormControl
{

	private String BackColor;
	private String Content;
	private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
	private String HorizontalAlignment;
	private String VerticalAlignment;
	private String BorderColor;
	private float BorderWeight;

	/**
	 * Items are only ever appended, so a repeated "advancedformlistitems" property adds rows
	 * instead of replacing them.
	 */
	private ArrayList<FormTemplateProperty.FormTemplateListItem> ListItems = new ArrayList<FormTemplateProperty.FormTemplateListItem>();
	private String ListTableName;
	private String ListCodeName;
	private String ListShowName;
	private String ListInputName;
	private String ListFilter;
	/**
	 * Used only when the value is null or empty; an index at or past the list size ticks nothing.
	 */
	private int SelectedIndex = 0;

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
		else if ("listtablename".equals(propertyName))
		{
			ListTableName = propertyValue;
		}
		else if ("listcodename".equals(propertyName))
		{
			ListCodeName = propertyValue;
		}
		else if ("listshowname".equals(propertyName))
		{
			ListShowName = propertyValue;
		}
		else if ("listinputname".equals(propertyName))
		{
			ListInputName = propertyValue;
		}
		else if ("listfilter".equals(propertyName))
		{
			ListFilter = propertyValue;
		}
		else if ("advancedformlistitems".equals(propertyName))
		{
			//NOTE:如果列表项数据中包含分号或逗号，则会影响到解析
			//先以分号拆分列表
			String[] rows = propertyValue.split(";");
			for (String curRow : rows)
			{
				String[] columns = curRow.split(",");
				if (columns.length == 3)
				{
					ListItems.add(new FormTemplateProperty.FormTemplateListItem(columns[0],
							columns[2]));
				}
			}

		}
		else if ("selectedindex".equals(propertyName))
		{
			// parseInt throws NumberFormatException for non-numeric text.
			SelectedIndex = Integer.parseInt(propertyValue);
		}

		return true;
	}

	/**
	 * Joins whichever of the code, show and input column names are set, in that order, then
	 * queries the dictionary table with the filter and appends one item per returned row. Rows are
	 * read by the fixed keys code, name and input, and an unset column name leaves the matching
	 * item member unassigned.
	 */
	private void getDictData(String code)
	{
		// Example: with code and show names set and the input name empty, fieldNames becomes
		// "codeCol,showCol".
		String fieldNames = "";
		if (ListCodeName != null && !"".equals(ListCodeName))
			fieldNames = ListCodeName;
		if (ListShowName != null && !"".equals(ListShowName))
		{
			if (fieldNames != null && !"".equals(fieldNames))
				fieldNames += "," + ListShowName;
			else
				fieldNames = ListShowName;

		}
		if (ListInputName != null && !"".equals(ListInputName))
		{
			if (fieldNames != null && !"".equals(fieldNames))
				fieldNames += "," + ListInputName;
			else
				fieldNames = ListInputName;
		}
		// With no column named, no query runs and the list stays empty.
		if (fieldNames == null || "".equals(fieldNames.trim()))
			return;
		List<Map<String, String>> lstRows = formService.GetDictionaryByList(
				ListTableName, fieldNames, ListFilter, null);
		for (Map<String, String> mapRow : lstRows)
		{
			FormTemplateProperty.FormTemplateListItem listItem = new FormTemplateProperty.FormTemplateListItem();
			if (ListCodeName != null && !"".equals(ListCodeName))
				listItem.FormCode = mapRow.get("code");
			if (ListShowName != null && !"".equals(ListShowName))
				listItem.FormName = mapRow.get("name");
			if (ListInputName != null && !"".equals(ListInputName))
			{
				listItem.InputName = mapRow.get("input");
			}
			ListItems.add(listItem);
		}
	}
	/** 将控件内容输出为PDF格式
	 * @param document
	 * @param writer
	 * @param rec
	 */
	public void OutputPDF(Document document, PdfWriter writer, Rectangle rec)
	{
		Map<String, String> selMap = new HashMap<String, String>();
		//如果列表为空则从数据字典加载
		if (ListItems == null || ListItems.size() <= 0)
		{
			getDictData(getValue());
		}

		//将选择项目变换为列表开可以识别的形式
		if ((getValue() == null || "".equals(getValue()))
				&& ListItems != null && ListItems.size() > SelectedIndex)
		{
			String ls_temp = (ListItems.get(SelectedIndex).FormCode);
			selMap.put(ls_temp, ls_temp);
		}
		else if (getValue() != null)
		{
			// Example: value "A,C" ticks the items with codes A and C; codes are not trimmed, so
			// "A, C" does not match C.
			String[] selArray = getValue().split(",");
			for (String selectedValue : selArray)
			{
				selMap.put(selectedValue, selectedValue);
			}
		}

		//PDF输出
		int i;
		int itemCount = ListItems.size();
		// An empty list divides by one, so rowheight stays finite; the table then has no rows.
		if (itemCount <= 0)
			itemCount = 1;
		try
		{
			PdfPTable pdfPTable = new PdfPTable(1);
			pdfPTable.setTotalWidth(super.getWidth());
			i = 0;
			// Rows split the control's height, capped at 15 points: height 100 with 4 items gives
			// 25, cut to 15, and with 10 items it gives 10.
			float rowheight = super.getHeight() / itemCount;
			rowheight = (rowheight > 15) ? (float) 15.0 : rowheight;
			for (FormTemplateProperty.FormTemplateListItem ListItem : ListItems)
			{
				PdfPCell pdfPCell;
				if (selMap.containsKey(ListItem.FormCode))
				{
					pdfPCell = drawCheckItem(ListItem.FormName, FormFont.GetFont(),
							super.getWidth(), rowheight, true);
				}
				else
				{
					pdfPCell = drawCheckItem(ListItem.FormName, FormFont.GetFont(),
							super.getWidth(), rowheight, false);
				}
				pdfPTable.addCell(pdfPCell);
			}
			pdfPTable.writeSelectedRows(0, -1, super.getLeft(), rec.getHeight()
					- super.getTop(), writer.getDirectContent());
		}
		catch (Exception e)
		{
			throw new SystemException("创建 PDF 文件失败。", e);
		}

	}

	/**
	 * Builds a two-column inner table, 10 points for the box and the rest of the item width for
	 * the label, and returns it wrapped in one borderless cell.
	 */
	private PdfPCell drawCheckItem(String Content, Font font, float itemWidth,
			float itemHeight, Boolean isSelected) throws IOException, DocumentException
	{
		PdfPTable t0 = new PdfPTable(2);
		t0.setTotalWidth(new float[]
		{ 10.0f, itemWidth - 10.0f });
		t0.addCell(drawCheckBox(isSelected, itemHeight));
		t0.addCell(drawCheckBoxContent(Content, font, itemHeight));
		PdfPCell curCell = new PdfPCell(t0);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		curCell.setVerticalAlignment(Element.ALIGN_TOP);
		return curCell;
	}

	/**
	 * Draws a 10-by-10 bordered cell in the font's foreground colour. It holds a tick when
	 * selected and a space otherwise, in a 6-point bold font. The outer padding of 4 above and
	 * itemHeight minus 14 below, plus the box, adds up to itemHeight: at the 15-point cap that is
	 * 4 + 10 + 1.
	 */
	private PdfPCell drawCheckBox(Boolean isSelected, float itemHeight)
			throws IOException, DocumentException
	{

		PdfPTable t0 = new PdfPTable(1);
		t0.setTotalWidth(new float[]
		{ 10.0f });
		t0.setTotalWidth(10);
		t0.setLockedWidth(true);
		Paragraph paragraph;
		Font font1 = FormFont.getDefaultFont(6);
		font1.setStyle(Font.BOLD);
		if (isSelected)
		{
			paragraph = new Paragraph("√", font1);
		}
		else
		{
			paragraph = new Paragraph(" ", font1);
		}
		paragraph.setAlignment(Element.ALIGN_LEFT);
		PdfPCell ct0 = new PdfPCell(paragraph);
		ct0.setBorder(Rectangle.BOX);
		ct0.setBorderWidth(0.8f);
		ct0.setVerticalAlignment(Element.ALIGN_TOP);
		ct0.setBorderColor(PDFUtils.convertColor(FormFont.ForeColor));
		ct0.setFixedHeight(10);
		t0.addCell(ct0);

		PdfPCell curCell = new PdfPCell(t0);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setPaddingTop(4.0f);
		curCell.setPaddingBottom(itemHeight - 14.0f);
		curCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		curCell.setVerticalAlignment(Element.ALIGN_TOP);
		return curCell;
	}

	/**
	 * Places the label in a borderless, left-aligned cell, 5 points in from the box.
	 */
	private PdfPCell drawCheckBoxContent(String Content, Font font,
			float itemHeight) throws IOException, DocumentException
	{
		Paragraph paragraph;
		paragraph = new Paragraph(Content, font);
		PdfPCell curCell = new PdfPCell(paragraph);
		curCell.setBorder(Rectangle.NO_BORDER);
		curCell.setBorderWidth(0.8f);

		curCell.setPaddingLeft(5.0f);
		curCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		return curCell;
	}

}
