/*
 * Parses an XML list of audit opinions and draws them into a PDF with iText, each opinion showing
 * its text, a signature (image bytes looked up in a LOB map, or a text string) and a formatted
 * date. SetProperty fills layout and font settings from template properties, and setValue appends
 * one OpinionItem per row element. The date format is applied while parsing, so dateformat must be
 * set before setValue. OutputPDF lays the items out in a table of SpaltenNum columns, with each
 * cell built by drawOptionItemByCell around drawOptionItem, whose layout follows ShowType. The
 * table is either written row by row with page changes (SelfAdaption) or drawn once as a scaled
 * image, and ActualWidth and ActualHeight then report the space used.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.utils.Utils;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AuditOpinion extends FormControlBase implements IFormControl  {
    private String BackColor;
    private String Content;
    private String HorizontalAlignment;
    private String VerticalAlignment ;
    private String BorderColor;
    private float BorderWeight;
    /**
     * Filled by OutputPDF after drawing and read back through the getters, so they hold zero until
     * OutputPDF has run.
     */
    private float ActualWidth ;
    private float ActualHeight ;
    private OpinionShowType ShowType ;
    private String DateFormat;
    /**
     * Must be at least 1: OutputPDF uses it as the table column count, as a divisor for the column
     * width and as a modulus when deciding when a row is full.
     */
    private int SpaltenNum;
    private float IntervalHeight;
    
    private TurnPDFStyle PDFStyle;
    /**
     * Grid used by the isselfdefine layout; until a positiondesign property replaces it, this is
     * the 3x3 default from FormDesignPosition.
     */
    private FormDesignPosition PositionDesign = new FormDesignPosition();
    
    private FormTemplateProperty.TextAlignment OpinionTextAlignment;
    private FormTemplateProperty.FormTemplateFont OpinionFont = new FormTemplateProperty.FormTemplateFont();
    
    private float SignIntervalHeight;
    private FormTemplateProperty.TextAlignment SignTextAlignment;
    private float SignImageWidth;
    private float SignImageHeight;
    private FormTemplateProperty.FormTemplateFont SignFont = new FormTemplateProperty.FormTemplateFont();
    
    private float WriteDateIntervalHeight;
    private FormTemplateProperty.TextAlignment WriteDateTextAlignment;
    private float WriteDateWidth;
    private FormTemplateProperty.FormTemplateFont WriteDateFont = new FormTemplateProperty.FormTemplateFont();
    //签章是图片或字符串
    public enum SignImageType{isimage,isstring};
    //意见显示方式：分栏、分行、单行多列、单行显示、自定义位置显示
    public enum OpinionShowType{iscolumn , isrow ,isonerowmulcol,isonerow,isselfdefine};//分栏,分行，等比(整行多列),单行
    //转化类型：缩放，自适应
    public enum TurnPDFStyle{Zoom,SelfAdaption};
    
	/**
	 * setValue only appends to this list and never clears it, so calling setValue twice draws both
	 * sets of rows.
	 */
	private List<OpinionItem> OpinionItems = new ArrayList<OpinionItem>();
	@Override
    public Boolean SetProperty(String propertyName,String propertyValue){
        // Names the base class recognises go to it first; the remaining names must match the
        // lowercase keys below exactly, and any other name is silently ignored.
        if(super.containProperty(propertyName)){
            super.SetProperty(propertyName,propertyValue);
        }else {
        	if("backcolor".equals(propertyName)){//背景色
        		BackColor = propertyValue;
        	}else if("content".equals(propertyName)){//内容
        		Content = propertyValue;
        	}else if("horizontalalignment".equals(propertyName)){//水平对齐
        		HorizontalAlignment = propertyValue;
        	}else if("verticalalignment".equals(propertyName)){//垂直对齐
        		VerticalAlignment = propertyValue;
        	}else if("bordercolor".equals(propertyName)){//边框颜色
        		BorderColor = propertyValue;
        	}else if("borderweight".equals(propertyName)){//边框线宽
        		// Lengths go through PDFUtils.convertUnit, while the font sizes below are parsed
        		// as plain floats without conversion.
        		BorderWeight = PDFUtils.convertUnit(propertyValue);
        	}else if("showtype".equals(propertyName)){//显示方式
        		// Enum.valueOf is case-sensitive, so the value must be one of the constant names
        		// exactly (for example "isrow"); any other text throws IllegalArgumentException.
        		ShowType = OpinionShowType.valueOf(propertyValue);
        	}else if("dateformat".equals(propertyName)){//日期格式
        		DateFormat = propertyValue;
        	}else if("spaltennum".equals(propertyName)){//栏数
        		SpaltenNum = Integer.parseInt(propertyValue);
        	}else if("pdfstyle".equals(propertyName)){//PDF格式：缩放，自适应
        		PDFStyle = TurnPDFStyle.valueOf(propertyValue);
        	}else if("intervalheight".equals(propertyName)){//内容与添加物之间的间隔
        		IntervalHeight = PDFUtils.convertUnit(propertyValue);
        	}else if("positiondesign".equals(propertyName)){//位置自定义对象
        		// Replaces the whole default grid with one parsed from a comma-separated list; see
        		// the FormDesignPosition string constructor for its layout.
        		PositionDesign = new FormDesignPosition(propertyValue);
        	}else if("opiniontextalignment".equals(propertyName)){//意见文本对齐
        		OpinionTextAlignment = FormTemplateProperty.TextAlignment.valueOf(propertyValue);
        	}else if("opinionfontfamily".equals(propertyName)){//意见文本字体
        		OpinionFont.FontFamily = propertyValue;
        	}else if("opinionfontsize".equals(propertyName)){//意见文本字号
        		OpinionFont.FontSize = Float.parseFloat(propertyValue);
        	}else if("opinionfontstyle".equals(propertyName)){//意见文本字的倾斜
        		OpinionFont.FontStyle = propertyValue;
        	}else if("opinionfontweight".equals(propertyName)){//意见文本字的加粗
        		OpinionFont.FontWeight = propertyValue;
        	}else if("opinionforecolor".equals(propertyName)){//意见文本字的颜色
        		OpinionFont.ForeColor = propertyValue;
        	}else if("signintervalheight".equals(propertyName)){//与文字区域之间的间隔高度
        		SignIntervalHeight = PDFUtils.convertUnit(propertyValue);
        	}else if("signtextalignment".equals(propertyName)){//签章文本对齐
        		SignTextAlignment = FormTemplateProperty.TextAlignment.valueOf(propertyValue);
        	}else if("signfontfamily".equals(propertyName)){//签章文本字体
        		SignFont.FontFamily = propertyValue;
        	}else if("signfontsize".equals(propertyName)){//签章文本字号
        		SignFont.FontSize = Float.parseFloat(propertyValue);
        	}else if("signfontstyle".equals(propertyName)){//签章文本字的倾斜
        		SignFont.FontStyle = propertyValue;
        	}else if("signfontweight".equals(propertyName)){//签章文本字的加粗
        		SignFont.FontWeight = propertyValue;
        	}else if("signforecolor".equals(propertyName)){//签章文本字的颜色
        		SignFont.ForeColor = propertyValue;
        	}else if("signimagewidth".equals(propertyName)){//签章图片的宽度
        		SignImageWidth = PDFUtils.convertUnit(propertyValue);
        	}else if("signimageheight".equals(propertyName)){//签章图片的高度
        		SignImageHeight = PDFUtils.convertUnit(propertyValue);
        	}else if("writedateintervalheight".equals(propertyName)){//与文字区域之间的间隔高度
        		WriteDateIntervalHeight = PDFUtils.convertUnit(propertyValue);
        	}else if("writedatetextalignment".equals(propertyName)){//意见时间文本对齐
        		WriteDateTextAlignment = FormTemplateProperty.TextAlignment.valueOf(propertyValue);
        	}else if("writedatefontfamily".equals(propertyName)){//意见时间文本字体
        		WriteDateFont.FontFamily = propertyValue;
        	}else if("writedatefontsize".equals(propertyName)){//意见时间文本字号
        		WriteDateFont.FontSize = Float.parseFloat(propertyValue);
        	}else if("writedatefontstyle".equals(propertyName)){//意见时间文本字的倾斜
        		WriteDateFont.FontStyle = propertyValue;
        	}else if("writedatefontweight".equals(propertyName)){//意见时间文本字的加粗
        		WriteDateFont.FontWeight = propertyValue;
        	}else if("writedateforecolor".equals(propertyName)){//意见时间文本字的颜色
        		WriteDateFont.ForeColor = propertyValue;
        	}else if("writedatewidth".equals(propertyName)){//日期的宽度
        		WriteDateWidth = PDFUtils.convertUnit(propertyValue);
        	}
        }
        // Returns true for every name, including names that matched nothing.
        return true;
    }    
    // 在转PDF时确定缩放
    public TurnPDFStyle getPDFStyle(){
    	return this.PDFStyle;
    }
    
    public float getActualWidth(){
    	return this.ActualWidth;
    }
    
    public float getActualHeight(){
    	return this.ActualHeight;
    }
    
	@SuppressWarnings("unchecked")
	public void setValue(String value, Map<String, byte[]> mapLob) {
		try {
			SAXReader reader = new SAXReader();
			//禁止DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The value is read as characters, so the XML declaration's encoding does not change
			// how the string is decoded.
			Document xmlDoc = reader.read(new StringReader(value));
			Element rowElements = xmlDoc.getRootElement();//根节点
			if(rowElements != null){
				// Only direct children named row are read; other elements under the root are
				// skipped.
				Iterator<Element> iter = rowElements.elementIterator("row");
				while (iter.hasNext()) {
					Element rowNode = iter.next();
					OpinionItem opinionItem = new OpinionItem();
					Attribute arrib = rowNode.attribute("id");
					if (arrib != null) {
						opinionItem.id = arrib.getText();
					}
					arrib = rowNode.attribute("opinion");
					if (arrib != null) {
						opinionItem.opinion = arrib.getText();
					}
					arrib = rowNode.attribute("signType");
					if (arrib != null) {
						opinionItem.signType = SignImageType.valueOf(arrib.getText());
					}
					arrib = rowNode.attribute("signerId");
					if (arrib != null) {
						opinionItem.signerId = arrib.getText();
					}
					arrib = rowNode.attribute("signImage");
					// signType is read before this line, so image bytes are looked up only for
					// isimage rows; a key that is absent from mapLob leaves signImage null.
					if (arrib != null && opinionItem.signType == SignImageType.isimage) {
						opinionItem.signImage = mapLob.get(arrib.getText());
					}
					arrib = rowNode.attribute("signString");
					if (arrib != null) {
						opinionItem.signString = arrib.getText();
					}
					arrib = rowNode.attribute("writeDate");
					if (arrib != null) {
						String ls_temp = arrib.getText();
						// The stored text is parsed by Utils.parseDatetime and reformatted with
						// whatever DateFormat holds at this moment, which is why the dateformat
						// property must be set first.
						opinionItem.writeDate = Utils.getDate(Utils.parseDatetime(ls_temp), DateFormat);
					}
					arrib = rowNode.attribute("info");
					if (arrib != null) {
						opinionItem.info = arrib.getText();
					}
					arrib = rowNode.attribute("opinionShow");
					if (arrib != null) {
						// Only the exact text "1" counts as shown; any other value, such as
						// "true", sets false, and a missing attribute leaves the flag null.
						if ("1".equals(arrib.getText())) {
							opinionItem.opinionShow = true;
						} else {
							opinionItem.opinionShow = false;
						}
					}
					arrib = rowNode.attribute("signShow");
					if (arrib != null) {
						if ("1".equals(arrib.getText())) {
							opinionItem.signShow = true;
						} else {
							opinionItem.signShow = false;
						}
					}
					arrib = rowNode.attribute("dateShow");
					if (arrib != null) {
						if ("1".equals(arrib.getText())) {
							opinionItem.dateShow = true;
						} else {
							opinionItem.dateShow = false;
						}
					}
					OpinionItems.add(opinionItem);
				}
			}
		} catch (SystemException ex) {
			// SystemException passes through unchanged; any other exception is wrapped so callers
			// only ever see SystemException.
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		}
	}

    /**
     * getTop is measured down from the top of the page, while PDF coordinates grow upward, so each
     * write uses rec.getHeight() minus the current top. Example with SpaltenNum 2, five items and
     * SelfAdaption: items 2 and 4 each flush a full row, item 5 stays in the last table, and one
     * empty cell pads it.
     */
    public void OutputPDF(com.itextpdf.text.Document document, PdfWriter writer, Rectangle rec) {
    	float actualWidth = 0;
    	float actualHeight = 0;
    	float recHeight = rec.getHeight();
    	float actualTop = this.getTop();
    	Boolean iscreatPage = false; 
    	try {
    		PdfPTable pdfPTable = new PdfPTable(this.SpaltenNum);
			pdfPTable.setTotalWidth(this.getWidth());
			// Columns share the control width equally; for example, width 400 and 2 columns give
			// colWidth 200, and drawOptionItemByCell then leaves 180 for the content.
			float colWidth = this.getWidth() / this.SpaltenNum;
			int m = 1;
			for (OpinionItem ListItem : OpinionItems) {
				PdfPCell pdfPCell = drawOptionItemByCell(ListItem, colWidth);
				pdfPTable.addCell(pdfPCell);
				//自适应时，每满一行意见就写出；当前页写不下则换页
				if(this.PDFStyle == TurnPDFStyle.SelfAdaption && m % this.SpaltenNum == 0){
			       	actualHeight = pdfPTable.getTotalHeight();
			       	//判断所在页是否可以写下该行数据
			        if(actualTop + actualHeight + 10 > recHeight){
						   formPDFService.changeDocument(document, rec);
						   iscreatPage = true;
						   actualTop = 10;
					}	
			        //把已经满行的意见写完并开新表格
			        pdfPTable.writeSelectedRows(0, -1, this.getLeft(), rec.getHeight() - actualTop, writer.getDirectContent());
			        actualTop += actualHeight;
			        pdfPTable = new PdfPTable(this.SpaltenNum);
					pdfPTable.setTotalWidth(this.getWidth());					
				}
				m++;
		       }
		    // In SelfAdaption the remaining table holds only these last items, and it is empty
		    // when the count divides evenly. iText does not output a row until all its cells
		    // exist, so the padding is what makes a final partial row appear.
		    int last = this.OpinionItems.size()%this.SpaltenNum;
		       if(last > 0){//不满足意见栏数，不够的用空单元格补齐
		    	   for (int i = last; i < this.SpaltenNum; i++) {
						PdfPCell pdfPCell = drawOptionItemByCell(null, colWidth);
						pdfPTable.addCell(pdfPCell);
					}
		       }
			
			//非自适应
			if(this.PDFStyle != TurnPDFStyle.SelfAdaption){//需要将表格转成图片之后写入PDF
				// The table is replaced by a one-column table holding the rendered image, and
				// actualTop stays at the control's own top.
				pdfPTable = createAuditImage(pdfPTable,writer,rec);
			}else{//表格可以直接写
		       	//判断所在页是否可以写下剩余数据
			   this.ActualHeight = actualTop+ pdfPTable.getTotalHeight();
		       if(this.ActualHeight + 10 > recHeight){//预留10的空间
					   formPDFService.changeDocument(document, rec);
					   iscreatPage = true;
					   actualTop = 10;
				}	
			}
		    pdfPTable.writeSelectedRows(0, -1, this.getLeft(), rec.getHeight() - actualTop, writer.getDirectContent());			
			this.ActualWidth = pdfPTable.getTotalWidth();
			// Measured as the final bottom position minus the control's configured top. For
			// example, top 100 with the table ending at 160 gives 60, which the check below raises
			// to getHeight when no page change happened.
			this.ActualHeight = actualTop + pdfPTable.getTotalHeight()- this.getTop();
			//未换页且实际高度小于自定义高度时使用自定义高度
			if(!iscreatPage && this.ActualHeight < this.getHeight())
			{
				this.ActualHeight = this.getHeight();
			}
		} catch (Exception e) {
			// Any failure while building or writing the tables surfaces as a SystemException with
			// this message.
			throw new SystemException("创建 PDF 文件失败。", e);
		}
    }
    /**
     * 把单个意见放入左右留有间隔的表格，并返回包含该表格的单元格（为了继续add到上层的布局表格）
     * @param ListItem 意见，为空时返回空单元格
     * @param colWidth 栏宽
     * @return
     */
    private PdfPCell drawOptionItemByCell(OpinionItem ListItem, float colWidth) throws Exception{
    	PdfPCell pdfPCell;
    	if(ListItem != null){
		    PdfPTable otable = new PdfPTable(3);
		    otable.setTotalWidth(colWidth);
		    //用3列达到两边间隔10，20是2边的间隔
		    otable.setWidths(new float[] { 10.0f, colWidth-20.0f, 10.0f });
		    pdfPCell = new PdfPCell();
		    pdfPCell.setBorder(Rectangle.NO_BORDER);
			otable.addCell(pdfPCell);  //左边间隔
			pdfPCell = drawOptionItem(ListItem, colWidth-20.0f);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			otable.addCell(pdfPCell);  //内容串
			pdfPCell = new PdfPCell();
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			otable.addCell(pdfPCell);  //右边间隔
			pdfPCell = new PdfPCell(otable);
    	}else{
    		pdfPCell = new PdfPCell();
    	}
		pdfPCell.setBorder(Rectangle.NO_BORDER);
		return pdfPCell;
    }
    /**
     * 把表格转换成图片并包含到新的表格
     * @param pdfPTable
     * @param writer
     * @param rec
     * @return
     * @throws DocumentException
     * @throws IOException
     */
    private PdfPTable createAuditImage(PdfPTable pdfPTable,PdfWriter writer, Rectangle rec) throws DocumentException, IOException{
		//创建和原表格一样大小的矩形，并在此矩形中创建文档，下一步写这个文档
    	PdfPTable curTable = new PdfPTable(1);
    	float tWidth = pdfPTable.getTotalWidth();
    	float tHeight = pdfPTable.getTotalHeight();
		Rectangle curRect = new Rectangle(tWidth, tHeight);
		com.itextpdf.text.Document curDoc = new com.itextpdf.text.Document(curRect,0,0,0,0);//均不留空
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PdfWriter curWriter = PdfWriter.getInstance(curDoc, output);
		curDoc.open();
		//写表格到文档中
		pdfPTable.writeSelectedRows(0, -1, 0, tHeight, curWriter.getDirectContent());
		//先关闭document，再关闭writer
		curDoc.close();
		curWriter.flush();
		curWriter.close();
		float curPercent = 100;
		if(tWidth > 0 && tHeight > 0 && this.getWidth() > 0 && this.getHeight() > 0 && (tWidth > this.getWidth() || tHeight > this.getHeight())){
			if(tWidth/this.getWidth() > tHeight/this.getHeight()){
				curPercent = this.getWidth()/tWidth*100;
			}else{
				curPercent = this.getHeight()/tHeight*100;
			}
		}
		PdfReader reader = new PdfReader(new ByteArrayInputStream(output.toByteArray()));
		int n = reader.getNumberOfPages();
		// Each page of the rendered document becomes one cell with its height fixed to the control
		// height.
		for(int i=1;i<=n;i++){
			PdfImportedPage page = writer.getImportedPage(reader,i);
			Image image = Image.getInstance(page);
			image.setAbsolutePosition(this.getLeft(),rec.getHeight()-this.getTop()-120);
			image.scalePercent(curPercent);
			curTable.setTotalWidth(this.getWidth());
			PdfPCell pdfPCell = new PdfPCell(image);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			pdfPCell.setFixedHeight(this.getHeight());
			curTable.addCell(pdfPCell);
		}
		return curTable;
    }
    /**
     * drawOptionItem(绘制单个批注内容串的pdf输出方法)
     * @throws DocumentException 
     * @throws IOException 
     */
    private PdfPCell drawOptionItem(OpinionItem opinionItem,float itemWidth) throws IOException, DocumentException{
    	PdfPTable tblOptionItem = null;
    	switch(this.ShowType){
    	case iscolumn:
       		tblOptionItem = new PdfPTable(2);
    		//表格共两列：签章列和日期列，意见跨两列
   			float lf_temp = itemWidth - this.WriteDateWidth;
    		tblOptionItem.setWidths(new float[]{lf_temp,this.WriteDateWidth});
    		tblOptionItem.setTotalWidth(itemWidth);
    		//添加意见
			Paragraph pOpinion = new Paragraph(opinionItem.opinion,OpinionFont.GetFont());
    		PdfPCell pdfPCell = new PdfPCell();
    		//注意：本批注控件规定，最小高度为30
    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.OpinionTextAlignment));
			pdfPCell.addElement(pOpinion);
			// The opinion spans both columns, followed by a spacer of SignIntervalHeight, with the
			// signature and the bottom-aligned date side by side on the last row.
			pdfPCell.setColspan(2); //跨越2列
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加空行
			pdfPCell = new PdfPCell();
			pdfPCell.setFixedHeight(this.SignIntervalHeight);
			pdfPCell.setColspan(2);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加签章
	   		if(opinionItem.signType== SignImageType.isimage)
    		{
	   			Image jpeg = Image.getInstance(opinionItem.signImage);
		   		//定义签章的大小，进行缩放，防止图片太大
		   		jpeg.scaleAbsolute(jpeg.getWidth()*(this.SignImageHeight/jpeg.getHeight()), this.SignImageHeight);
    			pdfPCell = new PdfPCell(jpeg);
    			pdfPCell.setPaddingRight(5);
    			pdfPCell.setFixedHeight(this.SignImageHeight);
    		}else{				
       				pdfPCell = new PdfPCell(new Paragraph(opinionItem.signString,this.SignFont.GetFont()));
       				//注意：本批注控件规定，最小高度为30
       	    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
    		}
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.SignTextAlignment));
    		pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加日期
			pdfPCell = new PdfPCell(new Paragraph(opinionItem.writeDate,this.WriteDateFont.GetFont()));
			pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.WriteDateTextAlignment));
			pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
    		break;
    	case isrow:
       		// A single column stacks opinion, spacer, signature, a WriteDateIntervalHeight spacer
       		// and the date, from top to bottom.
       		tblOptionItem = new PdfPTable(1);
    		tblOptionItem.setTotalWidth(itemWidth);
    		//添加意见
			pOpinion = new Paragraph(opinionItem.opinion,OpinionFont.GetFont());
    		pdfPCell = new PdfPCell();
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.OpinionTextAlignment));
    		//注意：本批注控件规定，最小高度为30
    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
    		pdfPCell.setBorder(Rectangle.NO_BORDER);
			pdfPCell.addElement(pOpinion);
			tblOptionItem.addCell(pdfPCell);
			//添加空行
			pdfPCell = new PdfPCell();
			pdfPCell.setFixedHeight(this.SignIntervalHeight);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加签章
			if(opinionItem.signType== SignImageType.isimage)
    		{
	   			Image jpeg = Image.getInstance(opinionItem.signImage);
		   		//定义签章的大小，进行缩放，防止图片太大
		   		jpeg.scaleAbsolute(jpeg.getWidth()*(this.SignImageHeight/jpeg.getHeight()), this.SignImageHeight);
				pdfPCell = new PdfPCell(jpeg);
				pdfPCell.setFixedHeight(this.SignImageHeight);
			}else{
   				pdfPCell = new PdfPCell(new Paragraph(opinionItem.signString,this.SignFont.GetFont()));
   				//注意：本批注控件规定，最小高度为30
   	    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
			}
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.SignTextAlignment));
    		// The right padding leaves a content band of convertUnit(145) at the left of the cell,
    		// and the signature alignment applies inside that band.
    		pdfPCell.setPaddingRight(itemWidth - PDFUtils.convertUnit(145));
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加空行
			pdfPCell = new PdfPCell();
			pdfPCell.setFixedHeight(this.WriteDateIntervalHeight);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加日期
			pdfPCell = new PdfPCell(new Paragraph(opinionItem.writeDate,this.WriteDateFont.GetFont()));
			pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.WriteDateTextAlignment));
			pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
			//注意：本批注控件规定，最小高度为30
    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
    		break;
    	case isonerowmulcol:
       		tblOptionItem = new PdfPTable(3);
       		tblOptionItem.setTotalWidth(itemWidth);
    		//生成表格共3个单元格（意见、签章、日期）
    		//意见为主，留出签章和日期的宽度即可
   			lf_temp = itemWidth - this.SignImageWidth - this.WriteDateWidth;
    		tblOptionItem.setWidths(new float[]{lf_temp,this.SignImageWidth,this.WriteDateWidth});
			//添加意见
			pOpinion = new Paragraph(opinionItem.opinion,OpinionFont.GetFont());
			pdfPCell = new PdfPCell();
    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.OpinionTextAlignment));
    		pdfPCell.setBorder(Rectangle.NO_BORDER);
    		pdfPCell.addElement(pOpinion);
    		tblOptionItem.addCell(pdfPCell);
    		if(opinionItem.signType== SignImageType.isimage)
    		{
   				Image jpeg = Image.getInstance(opinionItem.signImage);
		   		//定义签章的大小，进行缩放，防止图片太大
		   		jpeg.scaleAbsolute(jpeg.getWidth()*(this.SignImageHeight/jpeg.getHeight()), this.SignImageHeight);
	    		pdfPCell = new PdfPCell(jpeg);
	    		pdfPCell.setPaddingRight(5);
        	}else{
   				pdfPCell = new PdfPCell(new Paragraph(opinionItem.signString,this.SignFont.GetFont()));
        	}
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.SignTextAlignment));
    		pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
    		pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
			//添加日期
			pdfPCell = new PdfPCell(new Paragraph(opinionItem.writeDate,this.WriteDateFont.GetFont()));
			pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.WriteDateTextAlignment));
			pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
			pdfPCell.setBorder(Rectangle.NO_BORDER);
			tblOptionItem.addCell(pdfPCell);
    		break;
    	case isonerow:
       		tblOptionItem = new PdfPTable(1);
    		tblOptionItem.setTotalWidth(itemWidth);
    		//把意见、签章、日期三个串合并到一个单元格
    		String ls_temp = StringUtils.defaultString(opinionItem.opinion) + "  " + StringUtils.defaultString(opinionItem.signString)
    				+ "  " + StringUtils.defaultString(opinionItem.writeDate);
    		pOpinion = new Paragraph(ls_temp,OpinionFont.GetFont());
    		pdfPCell = new PdfPCell();
    		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.OpinionTextAlignment));
    		//注意：本批注控件规定，最小高度为30
    		pdfPCell.setMinimumHeight(PDFUtils.convertUnit(30));
    		pdfPCell.setBorder(Rectangle.NO_BORDER);
    		pdfPCell.addElement(pOpinion);
			tblOptionItem.addCell(pdfPCell);
    		break;
    	case isselfdefine:
    		int currow = 0;//当前行
    		int curcol = 0;//当前列
    		// Walks a rowCount x colCount grid; each region adds one spanning cell at its start
    		// position, and the other cells it covers add nothing because the span fills them.
    		tblOptionItem = new PdfPTable(this.PositionDesign.colCount);
       		tblOptionItem.setTotalWidth(itemWidth);
       		//行高由控件高度和自定义行数决定
			float rowHeight = this.getHeight()/this.PositionDesign.rowCount;
			for(int i =0;i<this.PositionDesign.rowCount;i++){
			    for(int m =0;m<this.PositionDesign.colCount;m++){
			    	pdfPCell = null;
			    	// The opinion region is tested first, then the signature, then the date, so
			    	// where regions overlap the earlier one takes the cell.
			    	if(this.PositionDesign.opinion.containPosition(i, m)){
			    		FormPosition curPosition = this.PositionDesign.opinion;
			    		if(curPosition.startRow==i && curPosition.startCol==m){//起始单元格时添加
			        		Paragraph pOpinion1 = new Paragraph(opinionItem.opinion,OpinionFont.GetFont());
			        		pdfPCell =  new PdfPCell();
			        		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.OpinionTextAlignment));
			        		pdfPCell.setRowspan(curPosition.endRow-curPosition.startRow+1);
			        		pdfPCell.setColspan(curPosition.endCol-curPosition.startCol+1);
			        		pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_TOP);
			        		pdfPCell.setMinimumHeight(rowHeight*(curPosition.endRow-curPosition.startRow+1));
			        		pdfPCell.addElement(pOpinion1);
			    		}
			        }else if(this.PositionDesign.sign.containPosition(i, m)){
			    		FormPosition curPosition = this.PositionDesign.sign;
			    		if(curPosition.startRow==i && curPosition.startCol==m){//起始单元格时添加
			    			if(opinionItem.signType== SignImageType.isimage){
			    	   			Image jpeg = Image.getInstance(opinionItem.signImage);
			    		   		//定义签章的大小，进行缩放，防止图片太大
			    		   		jpeg.scaleAbsolute(jpeg.getWidth()*(this.SignImageHeight/jpeg.getHeight()), this.SignImageHeight);
			    		   		pdfPCell =  new PdfPCell(jpeg);
			    		   		pdfPCell.setPaddingTop(0);
			    		   		pdfPCell.setPaddingRight(5);
			    			}else{
			       				pdfPCell =  new PdfPCell(new Paragraph(opinionItem.signString,this.SignFont.GetFont()));
			       				pdfPCell.setPaddingTop(5);
			    			}
			        		pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.SignTextAlignment));
			        		pdfPCell.setRowspan(curPosition.endRow-curPosition.startRow+1);
			        		pdfPCell.setColspan(curPosition.endCol-curPosition.startCol+1);
			        		float signRowHeight = rowHeight*(curPosition.endRow-curPosition.startRow+1);
			        		//如果图片高度大于单元格的高度，则取图片的高度
			        		if(this.SignImageHeight > signRowHeight 
			        				&& opinionItem.signType == SignImageType.isimage){
			        			pdfPCell.setFixedHeight(this.SignImageHeight);
			        		}else{
				        		pdfPCell.setFixedHeight(signRowHeight);
			        		}
			        		pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
			    		}
			        }else if(this.PositionDesign.writeDate.containPosition(i, m)){
			    		FormPosition curPosition = this.PositionDesign.writeDate;
			    		if(curPosition.startRow==i && curPosition.startCol==m){//起始单元格时添加
			    			pdfPCell = new PdfPCell(new Paragraph(opinionItem.writeDate,this.WriteDateFont.GetFont()));
			    			pdfPCell.setHorizontalAlignment(PDFUtils.convertTAlign(this.WriteDateTextAlignment));
			        		pdfPCell.setRowspan(curPosition.endRow-curPosition.startRow+1);
			        		pdfPCell.setColspan(curPosition.endCol-curPosition.startCol+1);
			        		pdfPCell.setMinimumHeight(rowHeight*(curPosition.endRow-curPosition.startRow+1));
			        		pdfPCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
			    		}
			        }else{//空单元格
			        	// Grid cells outside every region still get a row-height empty cell so
			        	// that each table row is complete.
			        	pdfPCell =  new PdfPCell();
			        	pdfPCell.setFixedHeight(rowHeight);
			        }
				    if(pdfPCell != null){//添加单元格
					    pdfPCell.setBorder(Rectangle.NO_BORDER);
			        	tblOptionItem.addCell(pdfPCell); 
				    }					
			    }
			}
    		break;
    	default:
    		break;
    	}
    	// Wraps the layout in a borderless cell that is centred and top-aligned inside the column
    	// wrapper.
    	PdfPCell curCell = new PdfPCell(tblOptionItem);
    	curCell.setBorder(Rectangle.NO_BORDER);
    	curCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
    	curCell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_TOP);
    	return curCell;
    }
    
    /**
     * Holds one parsed row; it is an inner (non-static) class, so each instance belongs to an
     * AuditOpinion.
     */
    public class OpinionItem {
    	public String id;//“意见”编号(标识)
        public String opinion;//意见
        public SignImageType signType;//签章类型(是图片或盖章的姓名)
        public String signerId;//签署者ID
        public byte[] signImage;//签章对象
        public String signString;//签字或盖印文字名字
        public String writeDate;//“意见”时间
        public String info;//扩展信息
        public Boolean opinionShow;
   		public Boolean signShow;
   		public Boolean dateShow;
    }
    //将用户的自定义位置封装到一个对象
    public class FormDesignPosition {
    	public int rowCount = 3;//行数
    	public int colCount = 3;//列数
    	public FormPosition opinion = new FormPosition(0,0,0,0);//意见位置信息
    	public FormPosition sign = new FormPosition(1,1,1,1);//签章位置信息
    	public FormPosition writeDate = new FormPosition(2,2,2,2);//时间信息
    	public FormPosition sortPosition[];
    	public FormDesignPosition(){
    	}
    	public FormDesignPosition(String designPos){
        	// Expects 14 numbers: row count, column count, then four numbers each for the opinion,
        	// signature and date in the order startRow, endRow, startCol, endCol. For example,
        	// 3,3,0,0,0,2,1,1,0,1,2,2,2,2 puts the opinion across row 0 cols 0-2, the signature on
        	// row 1 cols 0-1 and the date at (2,2). Fewer entries throw
        	// ArrayIndexOutOfBoundsException.
        	String[] poss = designPos.split(",");
        	this.rowCount = Integer.parseInt(poss[0]);
        	this.colCount = Integer.parseInt(poss[1]);
        	this.opinion = new FormPosition(poss[2],poss[3],poss[4],poss[5]);
        	this.sign = new FormPosition(poss[6],poss[7],poss[8],poss[9]);
        	this.writeDate = new FormPosition(poss[10],poss[11],poss[12],poss[13]);
    	}
    //从左到右、从上到下依次排序  	 
        public FormPosition[] sortFormPosition(){
    		FormPosition[] sortPos = new FormPosition[3];		
    		sortPos[0] = this.opinion;
    		sortPos[1] = this.sign;
    		sortPos[2] = this.writeDate;
    	   		//1和2比较
    	   		if(sortPos[1].startRow < sortPos[0].startRow 
    	   				|| (sortPos[1].startRow == sortPos[0].startRow && sortPos[1].startCol < sortPos[0].startCol)){
    	   			FormPosition tempPos = sortPos[0];
    	   			sortPos[0] = sortPos[1];
    	   			sortPos[1] = tempPos;
    	   		}
        		//第一步：比较3和1
    	   		if(sortPos[2].startRow < sortPos[0].startRow 
    	   				|| (sortPos[2].startRow == sortPos[0].startRow && sortPos[2].startCol < sortPos[0].startCol)){//3移到最前
    	   			FormPosition tempPos = sortPos[0];
       				sortPos[0] = sortPos[2];
    				sortPos[2] = sortPos[1];
    				sortPos[1] = tempPos;
    	   		}else{
    		   		//第二步：比较3和2
    	       		if(sortPos[2].startRow < sortPos[1].startRow 
    	       				|| (sortPos[2].startRow == sortPos[1].startRow && sortPos[2].startCol < sortPos[1].startCol)){
    		   			FormPosition tempPos = sortPos[1];
    		   			sortPos[1] = sortPos[2];
    		   			sortPos[2] = tempPos;
    		   		}   			
    	   		}		
    		return sortPos;
        }
    }
    //将用户自定义单元格信息封装，对应日期、签章、意见的起始行列和结束行列
    public class FormPosition {
    	public int startRow;//开始行
    	public int startCol;//开始列
    	public int endRow;//结束行
    	public int endCol;//结束列
    	public FormPosition(){
    	}
    	/**
    	 * The parameters come as startRow, endRow, startCol, endCol rather than as row and column
    	 * pairs, matching the order in the design string.
    	 */
    	public FormPosition(String startRow,String endRow,String startCol,String endCol){
    		this.startRow = Integer.parseInt(startRow);
    		this.startCol = Integer.parseInt(startCol);
    		this.endRow = Integer.parseInt(endRow);
    		this.endCol = Integer.parseInt(endCol);   		
    	}
    	public FormPosition(int startRow,int endRow,int startCol,int endCol){
    		this.startRow = startRow;
    		this.startCol = startCol;
    		this.endRow = endRow;
    		this.endCol = endCol;   		
    	}
    	/**
    	 * The bounds are inclusive; a region from (1,0) to (1,1) contains (1,1) but not (2,0).
    	 */
    	public Boolean containPosition(int rowNum,int colNum){
    		if(this.startRow<=rowNum && this.endRow>=rowNum
    				&& this.startCol<=colNum && this.endCol>=colNum){
    			return true;
    		}else{
        		return false;
    		}
    	}
    }
}
