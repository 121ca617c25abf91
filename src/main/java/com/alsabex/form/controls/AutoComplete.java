/*
 * A form control that prints its current value as one borderless text cell at a fixed position on
 * a PDF page. SetProperty hands each template property to the base class first, then to the font
 * holder, then to this class's own fields. OutputPDF later reads the value, size and position from
 * the base class and the font and alignment from those fields. Properties must therefore be set
 * before OutputPDF is called. SetValue(FormResult) sets nothing and returns null.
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

public class AutoComplete extends FormControlBase implements IFormControl {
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
        // The order of checks matters: a name claimed by the base class or the font holder never
        // reaches the local branches. Unknown names are ignored, and the method still returns
        // true.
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
        }   else if("text".equals(name)) {
            // The "text" property becomes the control's value, which is the text OutputPDF prints.
            this.setValue(value, null);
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
        try {
            PdfPTable pdfPTable = new PdfPTable(1);
            // The total width must be set before writeSelectedRows, because that call lays out the
            // table at an absolute position.
            pdfPTable.setTotalWidth(getWidth());
            Paragraph paragraph = new Paragraph(getValue(), FormFont.GetFont());
            paragraph.setAlignment(Element.ALIGN_CENTER);
            PdfPCell cell = new PdfPCell(paragraph);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setFixedHeight(getHeight());
            cell.setHorizontalAlignment(PDFUtils.convertHAlign(HorizontalAlignment));
            cell.setVerticalAlignment(PDFUtils.convertVAlign(VerticalAlignment));
            pdfPTable.addCell(cell);
            // iText measures y from the bottom of the page, so the top-down getTop() is flipped to
            // rec.getHeight() - getTop(). For example, a page 842 high with top 100 places the
            // row's upper edge at y = 742. The arguments 0 and -1 write every row.
            pdfPTable.writeSelectedRows(0, -1, getLeft(), rec.getHeight() - getTop(), writer.getDirectContent());
        } catch (Exception ex) {
            // Any layout or font failure is rethrown as SystemException, which aborts the output
            // of this control.
            throw new SystemException("创建 PDF 文件失败。", ex);
        }
    }
}
