/*
 * Draws one straight line on the page's direct content. It chooses a vertical, horizontal or
 * diagonal line from the shape of the control's box. The stroke width comes from the border weight
 * and the colour from the forecolor property.
 */
package com.alsabex.form.controls;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.utils.PDFUtils;

public class Line extends FormControlBase implements IFormControl
{

	private String Lineslope;
	private String ForeColor;
	private String LineType;
	private float BorderWeight;
	
	public enum LineStyleEnum
	{
		/// <summary>
		/// 实线
		/// </summary>
		psSolid,
		/// <summary>
		/// 虚线
		/// </summary>
		psDash,
		/// <summary>
		/// 点
		/// </summary>
		psDot,
		/// <summary>
		/// 点划线
		/// </summary>
		psDashDot,
		/// <summary>
		/// 点点划线
		/// </summary>
		psDashDotdot
	}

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
		if ((super.containProperty(propertyName)))
		{
			super.SetProperty(propertyName, propertyValue);
		}
		else if ("lineslope".equals(propertyName))
		{
			Lineslope = propertyValue;
		}
		else if ("forecolor".equals(propertyName))
		{
			ForeColor = propertyValue;
		}
		else if ("linetype".equals(propertyName))
		{
			LineType = propertyValue;
		}
		else if ("borderweight".equals(propertyName))
		{
			BorderWeight = PDFUtils.convertUnit(propertyValue);
		}
		return true;
	}

	/** 将控件内容输出为PDF格式
	 * @param document
	 * @param writer
	 * @param rec
	 */
	public void OutputPDF(Document document, PdfWriter writer, Rectangle rec)
	{
		PdfContentByte cb = writer.getDirectContent();

		cb.setLineWidth(BorderWeight);
		cb.setColorStroke(PDFUtils.convertColor(ForeColor));
		// The start is always the box's top-left corner, flipped into PDF coordinates by
		// subtracting top from the page height.
		cb.moveTo(super.getLeft(), rec.getHeight() - super.getTop());
		// A box no wider than the stroke plus one point counts as vertical: with weight 1, width 2
		// draws vertically and width 2.5 does not. Width is tested before height, so a box thin in
		// both directions draws vertically.
		if (super.getWidth() <= BorderWeight + 1)
		{
			// 竖线
			cb.lineTo(super.getLeft(), rec.getHeight() - (super.getTop()
					+ super.getHeight()));
		}
		else if (super.getHeight() <= BorderWeight + 1)
		{
			// 横线
			cb.lineTo(super.getLeft() + super.getWidth(), rec.getHeight()
					- super.getTop());
		}
		else
		{
			// 斜线
			cb.lineTo(super.getLeft() + super.getWidth(), rec.getHeight()
					- (super.getTop() + super.getHeight()));
		}
		// Nothing is drawn until stroke. The width and colour set above are not restored, so they
		// stay in effect on the shared direct content for later drawing.
		cb.stroke();

	}

}
