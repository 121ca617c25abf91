/*
 * Renders PDFs through FormPDFService from a zip of formTemplateData.xml plus a generated 20x10
 * PNG used as a seal image. The result is read back with iText's PdfReader to check page count,
 * page sizes and extracted text. Templates are assembled by string helpers: each component gets a
 * default box and font, and each form gets a page width and height. The Print property chooses
 * which forms are output. A dictionary table seeded in setUp backs the combo box lookup.
 */
package com.alsabex.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsabex.form.pdf.FormPDFService;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormPDFServiceTest extends FormTestSupport {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// Code '7' is seeded so the ComboxBox valued 7 renders its name "字典七".
		sql("DROP TABLE T_PDF_DICT", "CREATE TABLE T_PDF_DICT (DM VARCHAR2(10) NOT NULL PRIMARY KEY, MC VARCHAR2(50))",
			"INSERT INTO T_PDF_DICT VALUES ('7', '字典七')");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("DROP TABLE T_PDF_DICT");
	}

	/**
	 * Extra properties come in name-value pairs and are appended after the defaults (Top, Left 10,
	 * Width 180, Height 20, Visible, FontSize 12), so a name such as Height can appear twice.
	 */
	private static String component(String type, float top, String... properties) {
		StringBuilder sb = new StringBuilder("<component name=\"c\" type=\"Controls.").append(type).append("\"><properties>")
				.append("<property name=\"Top\">").append(top).append("</property><property name=\"Left\">10</property>")
				.append("<property name=\"Width\">180</property><property name=\"Height\">20</property>")
				.append("<property name=\"Visible\">True</property><property name=\"FontSize\">12</property>");
		for (int i = 0; i < properties.length; i += 2)
			sb.append("<property name=\"").append(properties[i]).append("\">").append(properties[i + 1]).append("</property>");
		return sb.append("</properties></component>").toString();
	}

	/**
	 * Page sizes are in template units. The assertions show a 0.75 scale to PDF points: 400x600
	 * becomes 300x450, and 600x800 becomes 450x600.
	 */
	private static String templateForm(String name, String type, int width, int height, String... components) {
		StringBuilder sb = new StringBuilder("<form name=\"").append(name).append("\" type=\"").append(type).append("\"><properties>")
				.append("<property name=\"PageWidth\">").append(width).append("</property><property name=\"PageHeight\">")
				.append(height).append("</property></properties><pages><page>");
		for (String c : components)
			sb.append(c);
		return sb.append("</page></pages></form>").toString();
	}

	/**
	 * print is the Print property value. An empty value outputs every form. Otherwise it lists
	 * 1-based form indexes: "4" outputs only F4, and "3,4" outputs F3 and F4.
	 */
	private static PdfReader output(String print) throws Exception {
		// One opinion is signed with text and one with an image. signImage refers by name to the
		// seal.png zip entry.
		String opinion = "<![CDATA[<rows><row id=\"1\" opinion=\"OPINION\" signType=\"isstring\" signString=\"SIGNER\""
				+ " writeDate=\"2020-01-02 10:00:00\" opinionShow=\"1\"/><row id=\"2\" opinion=\"SEAL\" signType=\"isimage\""
				+ " signImage=\"seal.png\" writeDate=\"2020-01-03\" opinionShow=\"1\"/></rows>]]>";
		String first = templateForm("F1", "Blank", 400, 600,
				component("Line", 5, "LineType", "Solid", "BorderWeight", "1"),
				component("Label", 10, "Content", "标签中文", "VerticalAlignment", "Center"),
				component("TextBlock", 30, "Text", "TEXTBLOCK", "VerticalAlignment", "Bottom"),
				component("Edit", 50, "Value", "EDITVALUE"),
				component("RadioGroup", 70, "AdvancedFormListItems", "1,a,RADIOA;2,b,RADIOB", "Value", "2", "ColumnCount", "2"),
				component("CheckBox", 90, "Content", "CHECKME", "SelectValue", "Y", "Value", "Y"),
				component("ComboxBox", 110, "ListTableName", "T_PDF_DICT", "ListCodeName", "DM", "ListShowName", "MC", "Value", "7"),
				component("DateTimePicker", 130, "DateFormat", "yyyy/MM/dd", "Value", "2021-03-04 05:06:07"),
				component("TreeView", 150, "AdvancedFormListItems", "t1,x,TREENODE", "Value", "t1"),
				component("AutoComplete", 170, "Value", "AUTOVALUE"),
				component("AuditOpinion", 230, "ShowType", "isrow", "SpaltenNum", "1", "DateFormat", "yyyy-MM-dd", "PDFStyle", "SelfAdaption",
						"OpinionTextAlignment", "Left", "SignTextAlignment", "Right", "WriteDateTextAlignment", "Right", "WriteDateWidth", "100",
						"SignImageWidth", "20", "SignImageHeight", "10", "OpinionFontSize", "12", "SignFontSize", "12", "WriteDateFontSize", "12",
						"Value", opinion),
				component("Rectangle", 210, "BorderWeight", "2"),
				component("ListBox", 190, "AdvancedFormListItems", "l1,x,LISTITEM", "Value", "l1"),
				component("Label", 580, "Content", "NEXTPAGE"));
		// F2 has type Other and no components. It yields no page, so a full print has 2 pages from
		// F1, 1 from F3 and 2 from F4, which makes 5.
		String template = "<eform version=\"1\"><properties><property name=\"Print\">" + print + "</property></properties><forms>" + first
				+ templateForm("F2", "Other", 400, 300) + templateForm("F3", "Blank", 600, 800, component("Label", 10, "Content", "THIRD"))
				+ templateForm("F4", "Blank", 400, 300, component("Label", 10, "Content", "FOURTH"),
						component("AuditOpinion", 40, "ShowType", "isonerow", "SpaltenNum", "1", "OpinionTextAlignment", "Left", "OpinionFontSize", "12", "Value",
								"<![CDATA[<rows><row id=\"1\" opinion=\"ONEROW\" signType=\"isimage\" signImage=\"seal.png\"/></rows>]]>"),
						component("Rectangle", 100, "FillColor", "#FFFF0000"), component("Label", 260.7f, "Content", "TALLER", "Height", "40"),
						component("Label", 260.2f, "Content", "HIGHER")) + "</forms></eform>";

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("formTemplateData.xml", template.getBytes(StandardCharsets.UTF_8));
		entries.put("seal.png", png.toByteArray());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		bean(FormPDFService.class).outputFormPDF(pdf, new ByteArrayInputStream(zip(entries)));
		return new PdfReader(pdf.toByteArray());
	}

	private static String text(PdfReader reader, int page) throws Exception {
		return PdfTextExtractor.getTextFromPage(reader, page);
	}

	private static void assertSize(PdfReader reader, int page, float width, float height) {
		Rectangle size = reader.getPageSize(page);
		assertEquals(width, size.getWidth(), 0.01);
		assertEquals(height, size.getHeight(), 0.01);
	}

	@Test
	public void everyControlKindIsWrittenPageByPage() throws Exception {
		PdfReader reader = output("");
		// The 5 pages are F1's two pages, F3's one page and F4's two pages.
		assertEquals(5, reader.getNumberOfPages());
		String first = text(reader, 1);
		for (String s : new String[] { "标签中文", "TEXTBLOCK", "EDITVALUE", "RADIOB", "CHECKME", "字典七", "2021/03/04", "TREENODE",
				"AUTOVALUE", "OPINION", "SIGNER", "2020-01-02", "SEAL", "LISTITEM" })
			assertTrue(s + " in " + first, first.contains(s));
		assertFalse(first.contains("NEXTPAGE"));
		// The Label at Top 580 on a 600-high page is moved to a second page, which keeps F1's
		// size.
		assertTrue("a component below the bottom moves to a new page", text(reader, 2).contains("NEXTPAGE"));
		assertSize(reader, 1, 300, 450);
		assertSize(reader, 2, 300, 450);
	}

	@Test
	public void eachFormsFirstPageTakesItsOwnSize() throws Exception {
		PdfReader reader = output("");
		assertTrue(text(reader, 3).contains("THIRD"));
		assertSize(reader, 3, 450, 600);
		// Page 4 is F4's first page, and its 400x300 template size becomes 300x225.
		assertSize(reader, 4, 300, 225);
	}

	@Test
	public void oneRowOpinionFilledRectangleAndTopOrder() throws Exception {
		PdfReader reader = output("4");
		String text = text(reader, 1);
		// The one-row opinion lacks a sign string and write date, and no "null" text may be
		// printed in their place.
		assertTrue(text, text.contains("ONEROW") && !text.contains("null"));
		// On F4, HIGHER at Top 260.2 fits on page 1, and TALLER at Top 260.7 with height 40 moves
		// to page 2.
		assertTrue("a component a fraction higher is placed first", text.contains("HIGHER") && text(reader, 2).contains("TALLER"));
		// "1 0 0 rg" is the PDF operator setting an RGB fill of pure red, produced from FillColor
		// #FFFF0000.
		assertTrue("red fill", new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1).contains("1 0 0 rg"));
	}

	@Test
	public void printSelectsFormsByIndex() throws Exception {
		PdfReader reader = output("3,4");
		// F3 gives one page and F4 gives two, so 3 pages, and F3's page comes first at its own
		// size.
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("THIRD"));
		assertSize(reader, 1, 450, 600);
		assertTrue(text(reader, 2).contains("FOURTH"));
	}
}
