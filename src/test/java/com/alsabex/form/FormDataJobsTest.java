/*
 * Integration tests for saving and loading form data sent as a zip. The zip holds formData.xml,
 * which has forms with field generators and row statuses plus a dataset that links master and
 * slave tables, and holds extra entries for LOB content. setUp drops and recreates the tables and
 * the SEQ_FD sequence, and each test then saves through the form actions and reads back with
 * loadFormData or the FormService host API. Tests share these tables but use distinct keys or
 * tables, except that SEQ_FD is drawn only by the first save test.
 */
package com.alsabex.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alsabex.form.services.FormService;
import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormDataFilterParameter;
import com.alsabex.form.vo.FormKeyValue;
import com.alsabex.form.vo.FormProperty;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormDataJobsTest extends FormTestSupport {
	/**
	 * Nests T_FD_D under T_FD_M. The ref copies the master's ID into each slave's MID, which is
	 * how the slaves receive the master's generated key.
	 */
	private static final String DATASET = "<dataset><table name=\"T_FD_M\"><tables><table name=\"T_FD_D\">"
			+ "<refs><ref field=\"MID\">ID</ref></refs></table></tables></table></dataset>";
	/**
	 * Rows go into the %s slot; DID has a UUID generator, so slave rows need only NAME.
	 */
	private static final String SLAVE_FORM = "<form name=\"T_FD_D\"><fields><field name=\"DID\" generator=\"ext:UUID\"/>"
			+ "<field name=\"NAME\"/></fields><rows>%s</rows></form>";

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		tearDown();
		sql("CREATE TABLE T_FD_M (ID VARCHAR2(40) NOT NULL PRIMARY KEY, TITLE VARCHAR2(100), SEQNO NUMBER(10),"
				+ " GUID VARCHAR2(40), USR VARCHAR2(40), NOWTIME DATE, TODAY DATE, ATT VARCHAR2(100), CONTENT BLOB, DOC BLOB, FLAG BOOLEAN)",
			"CREATE TABLE T_FD_D (DID VARCHAR2(40) NOT NULL PRIMARY KEY, MID VARCHAR2(40), NAME VARCHAR2(100))",
			"CREATE TABLE T_FD_DAY (DAY DATE NOT NULL PRIMARY KEY, TITLE VARCHAR2(10))",
			"CREATE TABLE T_FD_NOPK (ID VARCHAR2(40), TITLE VARCHAR2(100))", "CREATE SEQUENCE SEQ_FD");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("DROP TABLE T_FD_M", "DROP TABLE T_FD_D", "DROP TABLE T_FD_DAY", "DROP TABLE T_FD_NOPK", "DROP SEQUENCE SEQ_FD");
	}

	/**
	 * lobs alternate entry name and bytes. For example, ("K1", bytes) adds zip entry K1, which a
	 * row's CONTENT="K1" points to. The LinkedHashMap keeps formData.xml first.
	 */
	private static byte[] formData(String forms, String dataset, Object... lobs) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("formData.xml", ("<eform version=\"2.0\"><forms>" + forms + "</forms>" + dataset + "</eform>").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < lobs.length; i += 2)
			entries.put((String) lobs[i], (byte[]) lobs[i + 1]);
		return zip(entries);
	}

	private static Answer save(String action, byte[] zip) throws Exception {
		return form(action, "formData", file("formData.zip", zip));
	}

	/**
	 * Returns the first match only, so with several rows it reads the first row. The leading space
	 * stops a lookup of ID from matching MID="…".
	 */
	private static String attr(String text, String name) {
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Selects the master by its ID parameter, and its slaves through the MID ref ordered by NAME.
	 */
	private static String loadRequest(String id) {
		return "<eform><dataset><table name=\"T_FD_M\"><columns/>"
				+ "<expression><parameter name=\"ID\">" + id + "</parameter></expression>"
				+ "<tables><table name=\"T_FD_D\" order=\"NAME\"><columns/><refs><ref field=\"MID\">ID</ref></refs></table></tables>"
				+ "</table></dataset></eform>";
	}

	private static String uploadAttachment() throws Exception {
		Answer upload = form("uploadAttachment", "attachment", file("a.txt", "attached"), "attachmentFileName", "a.txt", "uploadPath", "fd");
		assertFalse(upload.text(), upload.isError());
		return upload.text();
	}

	@Test
	public void saveInsertsMasterAndSlavesWithGeneratorsLobsAndOfficeThenLoadReadsThemBack() throws Exception {
		String attachmentId = uploadAttachment();
		String docName = "fd-" + System.nanoTime() + ".docx";
		Answer office = post("officeConvertHandler.action", params("wordDoc", file("w.docx", "office bytes"), "fileName", docName));
		assertEquals("", office.text());

		// ID is sent empty so ext:UUID fills it. The other generators cover a sequence, GUID,
		// current user, now, today and an uploaded file. CONTENT names a zip entry and DOC names
		// the office temp file.
		String master = "<form name=\"T_FD_M\"><fields><field name=\"ID\" type=\"String\" generator=\"ext:UUID\"/><field name=\"TITLE\"/>"
				+ "<field name=\"SEQNO\" type=\"Number\" generator=\"seq:SEQ_FD\"/><field name=\"GUID\" generator=\"ext:GUID\"/>"
				+ "<field name=\"USR\" generator=\"ext:USER\"/><field name=\"NOWTIME\" type=\"Date\" generator=\"ext:NOW\"/>"
				+ "<field name=\"TODAY\" type=\"Date\" generator=\"ext:TODAY\"/><field name=\"ATT\" generator=\"file:fd\"/>"
				+ "<field name=\"CONTENT\" type=\"Lob\"/><field name=\"DOC\" type=\"Office\"/></fields>"
				+ "<rows><row ROWID=\"1\" ID=\"\" TITLE=\"主表\" ATT=\"" + attachmentId + "\" CONTENT=\"K1\" DOC=\"" + docName + "\">Insert</row></rows></form>";
		String slaves = String.format(SLAVE_FORM, "<row ROWID=\"1\" NAME=\"d1\"/><row ROWID=\"2\" NAME=\"d2\"/>");
		Answer saved = save("saveFormData", formData(master + slaves, DATASET, "K1", "hello".getBytes()));
		assertFalse(saved.text(), saved.isError());
		String id = attr(saved.text(), "ID");
		assertEquals(36, id.length());
		assertTrue(saved.text(), saved.text().contains("<parameter><![CDATA[succeed]]></parameter>"));
		// Three rows are echoed with Insert status: one master plus two slaves.
		assertEquals(3, saved.text().split(">Insert<").length - 1);
		// Saving an Office field consumes the temp file uploaded through officeConvertHandler.
		assertFalse("the Office temp file is removed", FormProperty.getFormTempFile(docName).exists());

		Answer loaded = form("loadFormData", "formData", file("load.xml", loadRequest(id)));
		assertFalse(loaded.text(), loaded.isError());
		Map<String, byte[]> zip = unzip(loaded.body);
		String xml = new String(zip.get("formData.xml"), StandardCharsets.UTF_8);
		assertEquals("主表", attr(xml, "TITLE"));
		// 1 is the first value of SEQ_FD, freshly created in setUp.
		assertEquals("1", attr(xml, "SEQNO"));
		// 32 characters, unlike the 36 of the ext:UUID key.
		assertEquals(32, attr(xml, "GUID").length());
		assertEquals("form", attr(xml, "USR"));
		assertTrue(xml, attr(xml, "NOWTIME").matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d:\\d\\d)?"));
		assertTrue(xml, attr(xml, "TODAY").matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals(attachmentId, attr(xml, "ATT"));
		// FLAG was never sent, so the NULL column produces no attribute.
		assertNull("a NULL flag stays NULL", attr(xml, "FLAG"));
		// In the loaded zip, LOB and Office attributes hold entry names whose entries carry the
		// stored bytes.
		assertArrayEquals("hello".getBytes(), zip.get(attr(xml, "CONTENT")));
		assertArrayEquals("office bytes".getBytes(), zip.get(attr(xml, "DOC")));
		// The lookaheads let attribute order vary. They require each slave row to carry the
		// master's id as MID, in NAME order d1 then d2, with status None.
		assertTrue(xml, xml.matches(".*<form name=\"T_FD_D\">.*<row (?=[^>]*MID=\"" + id + "\")(?=[^>]*NAME=\"d1\")[^>]*>None</row>"
				+ "<row (?=[^>]*MID=\"" + id + "\")(?=[^>]*NAME=\"d2\")[^>]*>None</row>.*"));
	}

	@Test
	public void updateKeepsGivenValuesAndDeleteRemovesTheRowAndItsAttachment() throws Exception {
		String attachmentId = uploadAttachment();
		String fields = "<fields><field name=\"ID\" generator=\"ext:UUID\"/><field name=\"TITLE\"/><field name=\"GUID\" generator=\"ext:GUID\"/>"
				+ "<field name=\"ATT\" generator=\"file:fd\"/></fields>";
		String dataset = "<dataset><table name=\"T_FD_M\"/></dataset>";
		String id = attr(save("saveFormData", formData("<form name=\"T_FD_M\">" + fields + "<rows><row ROWID=\"1\" ID=\"\" TITLE=\"a\" ATT=\""
				+ attachmentId + "\">Insert</row></rows></form>", dataset)).text(), "ID");

		// Row 7 updates with an explicit GUID, which must survive even though the field has a
		// generator. Rows 8 and 9 carry the statuses Save and none, and are echoed back as Save
		// and None.
		Answer mixed = save("saveFormData", formData("<form name=\"T_FD_M\">" + fields + "<rows>"
				+ "<row ROWID=\"7\" ID=\"" + id + "\" TITLE=\"b\" GUID=\"keep\">Update</row>"
				+ "<row ROWID=\"8\" ID=\"x1\">Save</row><row ROWID=\"9\" ID=\"x2\"></row></rows></form>", dataset));
		assertFalse(mixed.text(), mixed.isError());
		assertTrue(mixed.text(), mixed.text().matches(".*<row ROWID=\"8\" ID=\"x1\">Save</row><row ROWID=\"9\" ID=\"x2\">None</row>.*"));
		String xml = new String(unzip(form("loadFormData", "formData", file("l.xml", loadRequest(id))).body).get("formData.xml"), StandardCharsets.UTF_8);
		assertEquals("b", attr(xml, "TITLE"));
		assertEquals("keep", attr(xml, "GUID"));

		assertTrue(FormProperty.getFormAttachmentFile(attachmentId, "fd").exists());
		// Deleting a row whose ATT names an uploaded attachment also deletes the attachment file.
		Answer deleted = save("saveFormData", formData("<form name=\"T_FD_M\">" + fields + "<rows><row ROWID=\"1\" ID=\"" + id + "\" ATT=\""
				+ attachmentId + "\">Delete</row></rows></form>", dataset));
		assertFalse(deleted.text(), deleted.isError());
		assertFalse(FormProperty.getFormAttachmentFile(attachmentId, "fd").exists());
		xml = new String(unzip(form("loadFormData", "formData", file("l.xml", loadRequest(id))).body).get("formData.xml"), StandardCharsets.UTF_8);
		assertFalse(xml, xml.contains("<row"));
	}

	@Test
	public void dateKeyReadBackAtMidnightFindsTheRow() throws Exception {
		String form = "<form name=\"T_FD_DAY\"><fields><field name=\"DAY\" type=\"Date\"/><field name=\"TITLE\"/></fields>"
				+ "<rows><row ROWID=\"1\" DAY=\"%s\" TITLE=\"%s\">%s</row></rows></form>";
		String dataset = "<dataset><table name=\"T_FD_DAY\"/></dataset>";
		// The key is inserted as a midnight timestamp.
		Answer inserted = save("saveFormData", formData(String.format(form, "2020-01-02 00:00:00", "a", "Insert"), dataset));
		assertFalse(inserted.text(), inserted.isError());
		String day = attr(new String(unzip(form("loadFormData", "formData", file("l.xml", "<eform><dataset><table name=\"T_FD_DAY\"><columns/>"
				+ "</table></dataset></eform>")).body).get("formData.xml"), StandardCharsets.UTF_8), "DAY");
		// At midnight the key is read back as the bare date, and the delete sent with that text
		// must still match the stored row, as the zero row count then shows.
		assertEquals("2020-01-02", day);
		Answer deleted = save("saveFormData", formData(String.format(form, day, "a", "Delete"), dataset));
		assertFalse(deleted.text(), deleted.isError());
		assertEquals(0, bean(FormService.class).getFormDataFormBySql("DAY", "select TITLE from T_FD_DAY").Rows.size());
	}

	@Test
	public void tableWithoutPrimaryKeyAnswersTheErrorXml() throws Exception {
		// A table with no primary key cannot be saved; the answer is the error XML naming the
		// table.
		Answer answer = save("saveFormData", formData("<form name=\"T_FD_NOPK\"><fields><field name=\"ID\"/></fields>"
				+ "<rows><row ROWID=\"1\" ID=\"1\">Insert</row></rows></form>", "<dataset><table name=\"T_FD_NOPK\"/></dataset>"));
		assertTrue(answer.isError());
		assertTrue(answer.text(), answer.text().contains("表(T_FD_NOPK)缺少主键字段"));
	}

	@Test
	public void saveTemplateDataInsertsThenUpdates() throws Exception {
		String form = "<form name=\"T_FD_M\"><fields><field name=\"ID\"/><field name=\"TITLE\"/></fields><rows><row ROWID=\"1\" ID=\"tpl\" TITLE=\"%s\"/></rows></form>";
		String dataset = "<dataset><table name=\"T_FD_M\"/></dataset>";
		// The same ID is saved twice: the first call inserts and the second updates, and both
		// answer succeed.
		assertEquals("succeed", save("saveTemplateData", formData(String.format(form, "first"), dataset)).text());
		assertEquals("succeed", save("saveTemplateData", formData(String.format(form, "second"), dataset)).text());
		String xml = new String(unzip(form("loadFormData", "formData", file("l.xml", loadRequest("tpl"))).body).get("formData.xml"), StandardCharsets.UTF_8);
		assertEquals("second", attr(xml, "TITLE"));
	}

	@Test
	public void hostServiceCallsDeleteLoadAndReadBlobs() throws Exception {
		FormService service = bean(FormService.class);
		// The rows are inserted with SQL, bypassing the form actions, so the host API reads data
		// it did not write.
		sql("INSERT INTO T_FD_M (ID, TITLE, CONTENT) VALUES ('svc', 'host', 'blob-bytes')",
			"INSERT INTO T_FD_D VALUES ('svc-d1', 'svc', 'one')", "INSERT INTO T_FD_D VALUES ('svc-d2', 'svc', 'two')");

		assertArrayEquals("blob-bytes".getBytes(), read(service.getTemplateData("T_FD_M", "CONTENT", "ID='svc'")));
		// The DOC column was left NULL, so getTemplateData returns null rather than an empty
		// stream.
		assertNull(service.getTemplateData("T_FD_M", "DOC", "ID='svc'"));

		FormData.FormTable table = service.GetFormTableByTemplate(new ByteArrayInputStream(("<eform><dataset><table name=\"T_FD_M\">"
				+ "<columns><column name=\"ID\"/><column name=\"TITLE\"/></columns><tables><table name=\"T_FD_D\"><columns>"
				+ "<column name=\"DID\"/><column name=\"MID\"/></columns><refs><ref field=\"MID\">ID</ref></refs></table></tables>"
				+ "</table></dataset></eform>").getBytes(StandardCharsets.UTF_8)));
		FormDataFilterParameter filter = new FormDataFilterParameter();
		filter.setTableName("T_FD_M");
		filter.setFieldName("ID");
		filter.setFieldValue("svc");
		FormData.FormDataForm extra = service.getFormDataFormBySql("EXTRA", "select NAME from T_FD_D where MID='svc' order by NAME");
		assertEquals(2, extra.Rows.size());
		// The filter picks master svc; the extra SQL-built form is appended to the output as <form
		// name="EXTRA">.
		String xml = new String(unzip(read(service.LoadFormData(table, Arrays.asList(filter), Collections.singletonList(extra)))).get("formData.xml"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("TITLE=\"host\"") && xml.contains("DID=\"svc-d2\"") && xml.contains("<form name=\"EXTRA\">"));

		List<FormKeyValue<String, String>> rows = new ArrayList<FormKeyValue<String, String>>();
		rows.add(new FormKeyValue<String, String>("ID", "svc"));
		// Deleting through the template removes the master by the given key and its slaves through
		// the MID ref, as the two checks after it show.
		service.DeleteFormData(new ByteArrayInputStream(loadRequest("svc").getBytes(StandardCharsets.UTF_8)), rows);
		assertNull(service.getTemplateData("T_FD_M", "CONTENT", "ID='svc'"));
		assertEquals(0, service.getFormDataFormBySql("D", "select * from T_FD_D where MID='svc'").Rows.size());
	}
}
