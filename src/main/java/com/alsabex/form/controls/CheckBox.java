/*
 * A form control that draws a check box and its caption on a PDF page. SetProperty routes template
 * properties the same way as the other controls and also stores the select value and the
 * default-checked flag. OutputPDF first decides whether the box is ticked. It then fills a
 * two-column table: drawCheckBox builds a 10-point bordered box holding a tick or a blank, and
 * drawCheckBoxContent builds the caption cell from the Content property. SetValue(FormResult) sets
 * nothing and returns null.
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

public class CheckBox extends FormControlBase implements IFormControl {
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
    // 选中值
    private String SelectValue;
    // 取消值
    private String UnSelectValue;
    // 是否选中
    private String IsCheckedAttribute;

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
        }   else if("selectvalue".equals(name)) {
            SelectValue = value;
        }   else if("unselectvalue".equals(name)) {
            UnSelectValue = value;
        }   else if("ischeckedattribute".equals(name)) {
            IsCheckedAttribute = value;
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
        // The box is ticked whenever the value is null or empty and IsCheckedAttribute is exactly
        // "True". In every other case it is ticked only when SelectValue equals the value,
        // compared with case. For example, value "1" with SelectValue "1" gives a tick, and value
        // "0" with SelectValue "1" gives a blank. UnSelectValue plays no part in this decision.
        Boolean isSelected = false;
        // 值为空且默认选中时直接勾选，否则与选中值比较
        if ((this.getValue() != null && !"".equals(this.getValue())) || !"True".equals(IsCheckedAttribute)) {
            if (SelectValue != null && this.getValue() != null && SelectValue.equals(this.getValue())) {
                isSelected = true;
            }
        } else {
            isSelected = true;
        }
        
        try {
            PdfPTable pdfPTable = new PdfPTable(2);
            // The first column is a fixed 10 points for the box and the rest goes to the caption;
            // a control 120 wide gets columns of 10 and 110.
            pdfPTable.setTotalWidth(new float[] {10, getWidth() - 10});
            pdfPTable.addCell(drawCheckBox(isSelected, getHeight()));
            pdfPTable.addCell(drawCheckBoxContent(Content, FormFont.GetFont(), getHeight()));
            // The row is placed top-down using page height minus getTop(), because iText measures
            // y from the bottom of the page.
            pdfPTable.writeSelectedRows(0, -1, getLeft(), rec.getHeight() - getTop(), writer.getDirectContent());
        } catch (Exception ex) {
            throw new SystemException("创建 PDF 文件失败。", ex);
        }
    }

    private PdfPCell drawCheckBox(Boolean isSelected, float itemHeight) throws IOException, DocumentException {
        PdfPTable t0 = new PdfPTable(1);
        // Setting the width to 10 and locking it keeps the inner table exactly as wide as the
        // outer column, whatever width the cell offers.
        t0.setTotalWidth(new float[] { 10 });
        t0.setTotalWidth(10);
        t0.setLockedWidth(true);
        Paragraph paragraph;
        // A bold 6-point default font is used for the tick. The blank case prints a space in the
        // same font so the cell keeps the same layout.
        Font font1 = FormFont.getDefaultFont(6);
        font1.setStyle(Font.BOLD);
        if (isSelected) {
            paragraph = new Paragraph("√", font1);
        } else {
            paragraph = new Paragraph(" ", font1);
        }
        paragraph.setAlignment(Element.ALIGN_LEFT);
        PdfPCell ct0 = new PdfPCell(paragraph);
        ct0.setBorder(Rectangle.BOX);
        ct0.setBorderWidth(0.8F);
        ct0.setVerticalAlignment(PdfPCell.ALIGN_TOP);
        // The box border takes the font's fore color, so the box matches the caption text color.
        ct0.setBorderColor(PDFUtils.convertColor(FormFont.ForeColor));
        ct0.setFixedHeight(10);
        t0.addCell(ct0);
        PdfPCell curCell = new PdfPCell(t0);
        curCell.setBorder(Rectangle.NO_BORDER);
        // Top padding 4, plus the 10-point box, plus bottom padding of itemHeight - 14 adds up to
        // itemHeight. For example, a height of 20 gives a bottom padding of 6, so the cell fills
        // the control with the box near its top.
        curCell.setPaddingTop(4);
        curCell.setPaddingBottom(itemHeight - 14);
        curCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        curCell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
        return curCell;
    }

    private PdfPCell drawCheckBoxContent(String Content, Font font, float itemHeight) throws IOException,
            DocumentException {
        // The caption is the Content property passed in, not the control's value; the parameter
        // hides the field of the same name.
        Paragraph paragraph = new Paragraph(Content, font);
        PdfPCell curCell = new PdfPCell(paragraph);
        curCell.setBorder(Rectangle.NO_BORDER);
        curCell.setBorderWidth(0.8F);
        curCell.setPaddingLeft(5);
        curCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        return curCell;
    }
}
