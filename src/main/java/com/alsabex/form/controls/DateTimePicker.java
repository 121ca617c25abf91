/*
 * A form control that prints its value as a formatted date in a borderless cell on a PDF page.
 * SetProperty routes template properties the same way as the other controls and stores the date
 * format and the show-today flag. OutputPDF parses the stored value with Utils.parseDatetime and
 * formats it with DateFormat through DateUtil.getDateTime. When the value is empty and IsShowToday
 * is "True", it prints the current date instead. SetValue(FormResult) sets nothing and returns
 * null.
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
import com.alsabex.form.utils.Utils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;
import com.strongmvc.util.DateUtil;

import java.util.Date;

public class DateTimePicker extends FormControlBase implements IFormControl {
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
    // 日期格式化方式
    private String DateTimeType;
    // 设置时间格式
    private String DateFormat;
    // 设置为空时显示当前日期值
    private String IsShowToday;

    // 样式
    private FormTemplateProperty.FormTemplateFont FormFont = new FormTemplateProperty.FormTemplateFont();

    /**
     * 从数据集中得到当前控件的值
     */
    public Boolean SetValue(FormResult vl) {
        return null;
    }

    /**
     * 根据属性值设置当前控件的属性
     */
    @Override
    public Boolean SetProperty(String name, String value) {
        // A property name claimed by the base class or the font holder is handled there and never
        // reaches the date fields. Unknown names are ignored, and the method still returns true.
        if (super.containProperty(name)) {
            super.SetProperty(name, value);
        } else if (FormTemplateProperty.FormTemplateFont.containProperty(name)) {
            FormFont.SetProperty(name, value);
        } else if("backcolor".equals(name)) {
            BackColor = value;
        }   else if("content".equals(name)) {
            Content = value;
        }   else if("horizontalalignment".equals(name)) {
            HorizontalAlignment = value;
        }   else if("verticalalignment".equals(name)) {
            VerticalAlignment = value;
        }   else if("bordercolor".equals(name)) {
            BorderColor = value;
        }   else if("borderweight".equals(name)) {
            //从 .NET 转换过来(.NET --> Java px->in,在根据dpi换算)
            BorderWeight = PDFUtils.convertUnit(value);
        }   else if("datetimetype".equals(name)) {
            DateTimeType = value;
        }   else if("dateformat".equals(name)) {
            DateFormat = value;
        }   else if("isshowtoday".equals(name)) {
            IsShowToday = value;
        }
        
        return true;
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
        // Stays "" when the value is null or empty, unless IsShowToday is "True".
        String content = "";
        try {
            if (getValue() != null && !"".equals(getValue())) {
                // A parse or format error is caught below and rethrown as SystemException, so an
                // unreadable date stops this control's output rather than printing the raw text.
                Date date = Utils.parseDatetime(getValue());
                content = DateUtil.getDateTime(DateFormat, date);
            } else if ("True".equals(IsShowToday)) {
                // Uses the moment of output, formatted with the same DateFormat as stored values.
                content = DateUtil.getDateTime(DateFormat, new Date());
            }
            
            PdfPTable pdfPTable = new PdfPTable(1);
            pdfPTable.setTotalWidth(getWidth());
            Paragraph paragraph = new Paragraph(content, FormFont.GetFont());
            paragraph.setAlignment(Element.ALIGN_CENTER);
            PdfPCell cell = new PdfPCell(paragraph);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setFixedHeight(getHeight());
            cell.setHorizontalAlignment(PDFUtils.convertHAlign(HorizontalAlignment));
            cell.setVerticalAlignment(PDFUtils.convertVAlign(VerticalAlignment));
            pdfPTable.addCell(cell);
            // The row is placed top-down using page height minus getTop(); with a page 842 high
            // and top 50, the row starts at y = 792.
            pdfPTable.writeSelectedRows(0, -1, getLeft(), rec.getHeight() - getTop(), writer.getDirectContent());
        } catch (Exception ex) {
            throw new SystemException("创建 PDF 文件失败。", ex);
        }
    }
}
