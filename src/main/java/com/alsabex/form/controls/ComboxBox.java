/*
 * A form control that prints the display name matching its stored code value. The list of choices
 * comes either from the "advancedformlistitems" property, parsed in SetProperty, or from a
 * dictionary query through the inherited formService. The query runs only when that list is still
 * empty at output time. OutputPDF finds the first item whose code equals the value and draws its
 * name in a borderless cell. Query results are appended to ListItems and kept, so a later output
 * on the same instance skips the query.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboxBox extends FormControlBase implements IFormControl {
    private String BackColor;
    // 文本框多行时的值
    private String Content;
    // 文本对齐方式
    private String HorizontalAlignment;
    private String VerticalAlignment;
    // 边框颜色
    private String BorderColor;
    // 边框宽度，单位为磅 (1/72 英寸)
    private float BorderWeight;
    // 下拉框类型
    private String DropDisplayType;
    /**
     * Set from the "selectedindex" property by Integer.parseInt, which throws
     * NumberFormatException on text that is not a number.
     */
    private int SelectedIndex = 0;
    // 列表表格名称
    private String ListTableName;
    // 下拉框取值列
    private String ListCodeName;
    // 下拉框显示列
    private String ListShowName;
    // 下拉框传值列
    private String ListInputName;
    // 根据选择对下拉框进行过滤的列
    private String ListFilter;
    
    // 样式
    private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();
    /**
     * Static items from the properties and items returned by the dictionary query both land in
     * this one list.
     */
    private ArrayList<FormTemplateProperty.FormTemplateListItem> ListItems = new ArrayList<FormTemplateProperty.FormTemplateListItem>();    

    /**
     * 根据属性值设置当前控件的属性
     */
    @Override
    public Boolean SetProperty(String name, String value) {
        if (super.containProperty(name)) {
            super.SetProperty(name, value);
        } else if (FormTemplateProperty.FormTemplateFont.containProperty(name)) {
            FormFont.SetProperty(name, value);
        } else if("backcolor".equals(name)) {
            BackColor = value;
        }   else if("horizontalalignment".equals(name)) {
            HorizontalAlignment = value;
        }   else if("verticalalignment".equals(name)) {
            VerticalAlignment = value;
        }   else if("bordercolor".equals(name)) {
            BorderColor = value;
        }   else if("borderweight".equals(name)) {
            //从 .NET 转换过来(.NET --> Java px->in,在根据dpi换算)
            BorderWeight = PDFUtils.convertUnit(value);
        }   else if("listtablename".equals(name)) {
            ListTableName = value;
        }   else if("listcodename".equals(name)) {
            ListCodeName = value;
        }   else if("listshowname".equals(name)) {
            ListShowName = value;
        }   else if("listinputname".equals(name)) {
            ListInputName = value;
        }   else if("listfilter".equals(name)) {
            ListFilter = value;
        }   else if("advancedformlistitems".equals(name)) {
            // 每行以 ";" 分隔，列以 "," 分隔，取第一列为代码、第三列为名称
            String[] rows = value.split(";");
            // Rows are separated by ";" and columns by ",". Only rows with exactly three columns
            // are kept, using the first column as the code and the third as the name. For example,
            // "01,x,Male;02,y,Female;03,Other" yields (01, Male) and (02, Female), and "03,Other"
            // is skipped.
            for (String curRow : rows) {
                String[] columns = curRow.split(",");
                if (columns.length == 3) {
                    ListItems.add(new FormTemplateProperty.FormTemplateListItem(columns[0], columns[2]));
                }
            }
        }   else if("selectedindex".equals(name)) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that
            // exception propagates out of SetProperty.
            SelectedIndex = Integer.parseInt(value);
        }
        
        return true;
    }
    
    /**
     * Builds a comma-separated column list from whichever of code, show and input names are set,
     * in that order. For example, code "ID" and show "NAME" with no input name give "ID,NAME".
     */
    private void getDictData(String code) {
        String fieldNames = "";
        if (ListCodeName != null && !"".equals(ListCodeName)) {
            fieldNames = ListCodeName;
        }
        if (ListShowName != null && !"".equals(ListShowName)) {
            if (fieldNames != null && !"".equals(fieldNames)) {
                fieldNames += "," + ListShowName;
            } else {
                fieldNames = ListShowName;
            }
        }
        if (ListInputName != null && !"".equals(ListInputName)) {
            if (fieldNames != null && !"".equals(fieldNames)) {
                fieldNames += "," + ListInputName;
            } else {
                fieldNames = ListInputName;
            }
        }
        
        // 单引号转义，防止代码值破坏过滤条件
        String safeCode = code.replace("'", "''");
        // Single quotes in the code are doubled, so O'Neil becomes O''Neil inside the quoted
        // literal. The method is only called with a non-empty value.
        String filterStr = "";
        if (ListFilter != null && ListFilter.trim().length() > 0) {
            // ListFilter is prepended as written. For example, ListFilter "TYPE=1", ListCodeName
            // "ID" and code "5" give "TYPE=1 and ID='5'", and with no filter the result is
            // "ID='5'".
            filterStr = ListFilter + " and " + ListCodeName + "='" + safeCode
                    + "'";
        } else {
            filterStr = ListCodeName + "='" + safeCode
                    + "'";
        }
        
        // The dictionary is queried only when at least one column name is configured; otherwise
        // the list stays empty.
        if (fieldNames != null && !"".equals(fieldNames.trim())) {
            List<Map<String, String>> lstRows = formService.GetDictionaryByList(ListTableName, fieldNames, filterStr, null);
            
            for(Map<String, String> mapRow : lstRows) {
                FormTemplateProperty.FormTemplateListItem listItem = new FormTemplateProperty.FormTemplateListItem();
                if (ListCodeName != null && !"".equals(ListCodeName)) {
                    // Row values are read under the fixed keys "code", "name" and "input", not
                    // under the configured column names.
                    listItem.FormCode = mapRow.get("code");
                }
                if (ListShowName != null && !"".equals(ListShowName)) {
                    listItem.FormName = mapRow.get("name");
                }
                if (ListInputName != null && !"".equals(ListInputName)) {
                    listItem.InputName = mapRow.get("input");
                }
                ListItems.add(listItem);
            }
        }
    }
    
    /**
     * 创建当前控件的 PDF 内容。
     * 
     * @param document
     *            创建当前控件的 PDF 内容的文档
     * @param writer
     *            当前文档的写入对象
     * @param rec
     *            当前页的边框尺寸(有 Width, Height, Left, Top)
     */
    public void OutputPDF(Document document, PdfWriter writer, Rectangle rec) {
        try {
            PdfPTable pdfPTable = new PdfPTable(1);
            pdfPTable.setTotalWidth(getWidth());

            String content = "";
            // An empty or null value prints an empty cell and triggers no query.
            if (getValue() != null && !"".equals(getValue())) {
                if (ListItems == null || ListItems.size() <= 0) {
                    getDictData(getValue());
                }
                // The first item whose code equals the value, compared with case, wins. If nothing
                // matches, the cell prints empty.
                for (FormTemplateProperty.FormTemplateListItem listItem : ListItems) {
                    if (getValue().equals(listItem.FormCode)) {
                        content = listItem.FormName;
                        break;
                    }
                }
            }
            
            Paragraph paragraph = new Paragraph(content, FormFont.GetFont());
            paragraph.setAlignment(Element.ALIGN_CENTER);
            PdfPCell cell = new PdfPCell(paragraph);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setFixedHeight(getHeight());
            cell.setHorizontalAlignment(PDFUtils.convertHAlign(HorizontalAlignment));
            cell.setVerticalAlignment(PDFUtils.convertVAlign(VerticalAlignment));
            pdfPTable.addCell(cell);
            // The row is placed top-down using page height minus getTop(), because iText measures
            // y from the bottom of the page.
            pdfPTable.writeSelectedRows(0, -1, getLeft(), rec.getHeight() - getTop(), writer.getDirectContent());
        } catch (Exception ex) {
            throw new SystemException("创建 PDF 文件失败。", ex);
        }
    }
}
