/*
 * Converts form template values to iText PDF values: pixel lengths scaled by a fixed rate and
 * back, #AARRGGBB strings to BaseColor, and alignment names or enum values to PdfPCell alignment
 * constants. Input matching no known form falls back to black or ALIGN_LEFT, though some malformed
 * text and null enum values throw.
 */
package com.alsabex.form.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfPCell;
import com.alsabex.form.vo.FormTemplateProperty;

public class PDFUtils {

	/**
	 * Scale factor from template pixels to PDF units: 100 px becomes 75, and UnConvertUnit turns
	 * 75 back into 100.
	 */
	private static final float ConvertRate = 0.75f;
	
	public static float convertUnit(float slValue){
		return slValue * ConvertRate;
	}
	/**
	 * 转换单位
	 * @param slValue Silverlight单位数值（PX）	 
	 * @return PDF单位数值
	 */
	public static float convertUnit(String slValue){
		// Non-numeric text throws NumberFormatException and null throws NullPointerException from
		// Float.parseFloat.
		return Float.parseFloat(slValue) * ConvertRate;
	}
	
	/**
	 * 转换为SILVERLIGHT单位
	 * @param curValue	PDF中的单位数值
	 * @return Silverlight中的单位数值（PX）
	 */
	public static float UnConvertUnit(float curValue){
		return curValue / ConvertRate;
	}
	
	/**
	 * 翻译字体名称，当前原样返回
	 * @param FontName
	 * @return
	 */
	public static String convertFontName(String FontName){
		return FontName;
	}
	
	/**
	 * 颜色转换，转换为PDF中的颜色（#AARRGGBB格式，含透明度）
	 * @param Color 
	 * @return
	 */
	public static BaseColor convertColor(String Color){
		BaseColor basecolor;
		// Only nine-character strings are parsed, with the first character skipped unchecked;
		// "#80FF0000" gives alpha 128, red 255, green 0, blue 0, while null or "#FF0000" gives
		// black. Alpha is read first but passed last because BaseColor takes red, green, blue,
		// alpha.
		if(Color == null || Color.length() !=9){			
			basecolor = BaseColor.BLACK;
		}else{
			int alpha = Integer.valueOf(Color.substring(1,3),16).intValue();
			int red =	Integer.valueOf(Color.substring(3,5),16).intValue();
			int green =	Integer.valueOf(Color.substring(5,7),16).intValue();
			int blue =	Integer.valueOf(Color.substring(7,9),16).intValue();
			basecolor = new BaseColor(red,green,blue,alpha);
		}
		return basecolor;
	}
	/**
	 * 字体对齐转换，转换为PDF中的字体对其
	 * @param textAlign	
	 * @return
	 */
	public static int convertTAlign(FormTemplateProperty.TextAlignment textAlign){
		// A value without a case keeps ALIGN_LEFT; a null argument throws NullPointerException at
		// the switch.
		int align = PdfPCell.ALIGN_LEFT;
		switch(textAlign)
		{
			case Center: align = PdfPCell.ALIGN_CENTER; break;
			case Left:   align = PdfPCell.ALIGN_LEFT; break;
			case Right:		align = PdfPCell.ALIGN_RIGHT; break;
			case Justify:		align = PdfPCell.ALIGN_JUSTIFIED; break;
		}
		return align;
	}
	/**
	 * 转换control控件中的对齐方式，转换到PDF中的Cell（表格）对齐方式
	 * @param HorizontalAlignment
	 * @return
	 */
	public static int convertHAlign(String HorizontalAlignment){		
		// Matching is exact and case-sensitive; null or any other text gives ALIGN_LEFT, and
		// Stretch maps to ALIGN_JUSTIFIED.
		int align = PdfPCell.ALIGN_LEFT;
		if("Left".equals(HorizontalAlignment)){
			align =  PdfPCell.ALIGN_LEFT;
		}else if("Center".equals(HorizontalAlignment)){
			align =  PdfPCell.ALIGN_CENTER;
		}else if("Right".equals(HorizontalAlignment)){
			align =  PdfPCell.ALIGN_RIGHT;
		}else if("Stretch".equals(HorizontalAlignment)){
			align =  PdfPCell.ALIGN_JUSTIFIED;
		}		
		return align;
	}
	
	public static int convertHAlign(FormTemplateProperty.HorizontalAlignment horizontalAlign){
		int align = PdfPCell.ALIGN_LEFT;
		switch(horizontalAlign){
			case Left:
				align = PdfPCell.ALIGN_LEFT;
			break;
			case Center:
				align = PdfPCell.ALIGN_CENTER;
			break;
			case Right:
				align = PdfPCell.ALIGN_RIGHT;
			break;
			case Stretch:
				align = PdfPCell.ALIGN_JUSTIFIED;
			break;
		}
		return align;
	}
	
	/**
	 * 转换control控件中的对齐方式，转换到PDF中的Cell（表格）对齐方式
	 * @param VerticalAlignment
	 * @return
	 */
	public static int convertVAlign(String VerticalAlignment){
		// Same rules as the horizontal version: Stretch maps to ALIGN_JUSTIFIED_ALL and unmatched
		// text or null gives ALIGN_LEFT.
		int align = PdfPCell.ALIGN_LEFT;
		if("Top".equals(VerticalAlignment)){
			align =  PdfPCell.ALIGN_TOP;
		}else if("Center".equals(VerticalAlignment)){
			align =  PdfPCell.ALIGN_MIDDLE;
		}else if("Bottom".equals(VerticalAlignment)){
			align =  PdfPCell.ALIGN_BOTTOM;
		}else if("Stretch".equals(VerticalAlignment)){
			align =  PdfPCell.ALIGN_JUSTIFIED_ALL;
		}		
		return align;
	}
	
	public static int convertVAlign(FormTemplateProperty.VerticalAlignment verticalAlign){
		int align = PdfPCell.ALIGN_LEFT;
		switch(verticalAlign){
			case Top:
				align = PdfPCell.ALIGN_TOP;
			break;
			case Center:
				align = PdfPCell.ALIGN_MIDDLE;
			break;
			case Bottom:
				align = PdfPCell.ALIGN_BOTTOM;
			break;
			case Stretch:
				align = PdfPCell.ALIGN_JUSTIFIED_ALL;
			break;
		}
		return align;
	}	
	
}
