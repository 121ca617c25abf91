/*
 * Describes how form template text is styled when a form is rendered to PDF with iText.
 * FormTemplateFont's static initializer reads form.xml from the classpath root once, filling a
 * shared map from font names to font file names and a shared size scale. Instances keep plain
 * style fields, which SetProperty fills by lower-case property name. GetFont turns those fields
 * into an iText Font using the shared map and scale. The file also holds a list item record and
 * alignment and wrapping enums.
 */
package com.alsabex.form.vo;

import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;
import com.alsabex.form.utils.PDFUtils;
import com.strongmvc.exception.SystemException;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FormTemplateProperty {
	

	
	public static class FormTemplateFont {

		public String FontFamily;
		public float FontSize;
		public String FontStyle;
		public String FontWeight;
		public String ForeColor;
		
		public static String FontPath = "";
		public static float fontsizerate = 0.75f;
		public static HashMap<String,String> FontTypeMap = new HashMap<String,String>();
		
		// Loads the font name -> font file mapping and the font size rate from form.xml at the classpath root
		static{
			// Filesystem path of the classpath root; GetFont later looks for mapped font files
			// under its Fonts/ subfolder.
			FontPath =  Thread.currentThread().getContextClassLoader().getResource("").getPath();
			SAXReader reader = new SAXReader();
			Document document;
		
			try {
				// Turns off external entities and external DTD loading, so parsing form.xml reads
				// only that file.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				document = reader.read(FontPath +  "form.xml");
				Element eform = document.getRootElement();
				if (eform != null) {	
					Element fonts = eform.element("fonts");
					if (fonts != null) {	
						Iterator iter  = fonts.elementIterator("font");
						while (iter.hasNext()) {
							Element font = (Element) iter.next();
							String strfontname = "";
							String strfontfileName = "";
							Attribute fontname = font.attribute("name");
							if (fontname != null) strfontname = fontname.getText();
							Attribute fontfileName = font.attribute("fileName");
							if (fontfileName != null) strfontfileName = fontfileName.getText();
							// Font entries lacking either attribute, or with an empty value, are
							// skipped. When a name repeats, the file from the later entry wins.
							if (!"".equals(strfontname) && !"".equals(strfontfileName)) {
								FontTypeMap.put(strfontname,strfontfileName);
							}
						}
					}
				}
					
				// If the element or its value attribute is absent, fontsizerate keeps its default
				// of 0.75. A non-numeric value throws NumberFormatException, which is not caught
				// here and fails class initialization.
				Element fontrateElement = eform.element("fontsizerate");     
				if (fontrateElement != null) {
					Attribute formAttrib = fontrateElement.attribute("value");
					if (formAttrib != null) {
						fontsizerate=Float.parseFloat(formAttrib.getText());
					}
				}
			} catch (DocumentException ex) {
				throw new SystemException(ex);
			} catch (SAXException ex) {
				throw new SystemException(ex);
			}
		}
		
		public FormTemplateFont()
		{ 
			
		}
		public FormTemplateFont(String FontFamily,float FontSize,String FontStyle, String FontWeight, String ForeColor) {
			this.FontFamily = FontFamily;
			this.FontSize = FontSize;
			this.FontStyle = FontStyle;
			this.FontWeight = FontWeight;
			this.ForeColor = ForeColor;
		}
		
		public static Boolean containProperty(String propertyName)
		{
			if(!"fontfamily".equals(propertyName)
					&& !"fontsize".equals(propertyName)
					&& !"fontstyle".equals(propertyName)
					&& !"fontweight".equals(propertyName)
					&& !"forecolor".equals(propertyName)
					) return false;
			else return true;
		}
		/**
		 * Names must match in lower case exactly. Unknown names are ignored but still return true.
		 * A non-numeric "fontsize" value throws NumberFormatException.
		 */
		public Boolean SetProperty(String propertyName, String propertyValue)
		{
			if("fontfamily".equals(propertyName))FontFamily = propertyValue;
			else if("fontsize".equals(propertyName))FontSize = Float.parseFloat(propertyValue);
			else if("fontstyle".equals(propertyName))FontStyle = propertyValue;
			else if("fontweight".equals(propertyName))FontWeight = propertyValue;
			else if("forecolor".equals(propertyName))ForeColor = propertyValue;
			return true;
		}
		
		/**
		 * Builds iText style bits from the two case-sensitive fields. For example, FontWeight
		 * "Bold" with FontStyle "Italic" gives BOLD|ITALIC, and any other values leave NORMAL.
		 */
		private int getStyle()
		{
			int fontWeight = Font.NORMAL;
	        if ("Bold".equals(FontWeight))
	        {
	            fontWeight |= Font.BOLD;
	        }
	        if ("Italic".equals(FontStyle))
	        {
	            fontWeight |= Font.ITALIC;
	        }
			return fontWeight;
		}

        public Font GetFont() throws SystemException
        {
            try
            {
            	BaseFont baseFont;
            	// A family that is not in the map, including a null one, falls back to the
            	// built-in STSongStd-Light CJK font with UniGB-UCS2-H encoding.
            	if(FontTypeMap.containsKey(FontFamily))
            	{
            		String curfont=FontPath+"Fonts/"+FontTypeMap.get(FontFamily);
                    // Mapped font files are opened with Identity-H encoding and are not embedded.
                    baseFont=BaseFont.createFont(curfont, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
            	}
            	else
            	{
                	baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            	}

                Font curFont = new Font(baseFont);
                // The template size is scaled by the shared rate. For example, FontSize 12 with
                // the default 0.75 gives 9 points.
                curFont.setSize(FontSize*fontsizerate);
                curFont.setStyle(getStyle());
                curFont.setColor(PDFUtils.convertColor(ForeColor));
                return curFont;
            }
            catch (Exception e)
            {
                throw new SystemException("创建 PDF 字体失败。");
            }
        }

        /**
         * Always uses the fallback CJK font at exactly the given size. FontFamily, the style
         * fields and fontsizerate are ignored; only ForeColor is taken from the instance.
         */
        public Font getDefaultFont(float fontSize) throws SystemException
        {
            try
            {
            	BaseFont baseFont;

                baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);


                Font curFont = new Font(baseFont);
                curFont.setSize(fontSize);
                curFont.setColor(PDFUtils.convertColor(ForeColor));
                return curFont;
            }
            catch (Exception e)
            {
                throw new SystemException("创建 PDF 字体失败。");
            }
        }
	
	}
	

	
	/**
	 * Record holding a form code and name, plus an input name that only the three-argument
	 * constructor sets.
	 */
	public static class FormTemplateListItem
	{
		public String FormCode;
		public String FormName;
		public String InputName;
		
		public FormTemplateListItem()
		{
			
		}

		public FormTemplateListItem(String FormCode, String FormName)
		{
			this.FormCode = FormCode;
			this.FormName = FormName;
		}
		
		public FormTemplateListItem(String FormCode, String FormName, String InputName)
		{
			this.FormCode = FormCode;
			this.FormName = FormName;
			this.InputName = InputName;
		}
	}

    public enum TextAlignment
    {
        Center,
        Left,
        Right,
        Justify
    }

	public enum VerticalAlignment
	{
		Top,
		Center,
		Bottom,
		Stretch
	}

	public enum HorizontalAlignment
	{
		Left,
		Center,
		Right,
		Stretch
	}

	public enum TextWrapping
	{
		NoWrap,
		Wrap
	}
}
