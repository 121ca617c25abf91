/*
 * Exercises the table services of formHandler.action against the real database. A three-row
 * dictionary table T_TJ_DICT and the sequence SEQ_TJ are built before the tests and dropped after
 * them. T_TJ_SYNC and its T_FORM_TABLE and T_FORM_COLUMN rows are cleared first, so leftovers from
 * an earlier failed run cannot affect this one. The tests cover table and column listing,
 * generator codes, dictionary, grid and autocomplete queries, refusal of SQL that reaches beyond
 * the named table, and creating, altering and dropping a table from an XML structure.
 */
package com.alsabex.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableJobsTest extends FormTestSupport {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// The DROP statements may fail when the objects are absent, and sql ignores those
		// failures. The DELETE, CREATE and INSERT statements must succeed.
		sql("DROP TABLE T_TJ_SYNC", "DROP TABLE T_TJ_DICT", "DROP SEQUENCE SEQ_TJ",
			"DELETE FROM T_FORM_COLUMN WHERE TABLE_NAME='T_TJ_SYNC'", "DELETE FROM T_FORM_TABLE WHERE TABLE_NAME='T_TJ_SYNC'",
			"CREATE TABLE T_TJ_DICT (DM VARCHAR2(10) NOT NULL PRIMARY KEY, MC VARCHAR2(50), SR VARCHAR2(10), FDM VARCHAR2(10), NUM NUMBER(10,2))",
			"INSERT INTO T_TJ_DICT VALUES ('01','一','y','',1.5)", "INSERT INTO T_TJ_DICT VALUES ('02','二','e','01',2)",
			"INSERT INTO T_TJ_DICT VALUES ('03','三','s','01',3)", "CREATE SEQUENCE SEQ_TJ");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("DROP TABLE T_TJ_SYNC", "DROP TABLE T_TJ_DICT", "DROP SEQUENCE SEQ_TJ");
	}

	private static Answer sync(String xml, String mode) throws Exception {
		// The XML goes up as a file part named t.xml. A null mode is posted as the text null.
		return form("synchronizeTableStruct", "tableStruct", file("t.xml", xml), "synchronizeMode", mode);
	}

	@Test
	public void tableListAndColumnsWithDisplayNames() throws Exception {
		Answer tables = form("getTableNameList");
		assertTrue(tables.text(), tables.text().contains("<row code=\"T_TJ_DICT\"/>"));

		Answer columns = form("getTableColumnList", "tableName", "T_TJ_DICT");
		assertFalse(columns.text(), columns.isError());
		assertTrue(columns.text(), columns.text().matches(".*<row [^>]*code=\"DM\"[^>]*/>.*"));
		// Each lookahead checks one attribute anywhere inside the same tag, so attribute order
		// does not matter. Because matches is used without DOTALL, the reply must also contain no
		// line breaks.
		assertTrue(columns.text(), columns.text().matches(".*<row (?=[^>]*code=\"DM\")(?=[^>]*pk=\"yes\")(?=[^>]*null=\"not\")(?=[^>]*type=\"String\")(?=[^>]*size=\"10\")[^>]*/>.*"));
		assertTrue(columns.text(), columns.text().matches(".*<row (?=[^>]*code=\"NUM\")(?=[^>]*type=\"Number\")(?=[^>]*scale=\"2\")[^>]*/>.*"));

		Answer two = form("getTablesColumnList", "tableNames", "T_TJ_DICT,T_FORM_TABLE");
		assertTrue(two.text(), two.text().startsWith("<?xml") && two.text().contains("<tables>"));
		assertTrue(two.text(), two.text().contains("code=\"T_TJ_DICT\"") && two.text().contains("code=\"T_FORM_TABLE\""));
	}

	@Test
	public void generatorsListExtAndSequences() throws Exception {
		String text = form("getFormGeneratorList").text();
		for (String code : new String[] { "ext:GUID", "ext:UUID", "ext:USER", "ext:NOW", "ext:TODAY", "seq:SEQ_TJ" })
			assertTrue(code + " in " + text, text.contains("code=\"" + code + "\""));
	}

	@Test
	public void dictionaryTakesOneToFourFields() throws Exception {
		String one = form("getDictionary", "tableName", "T_TJ_DICT", "tableFields", "DM").text();
		// With a single field, only the code attribute is written.
		assertTrue(one, one.contains("code=\"01\"") && !one.contains("name="));
		String four = form("getDictionary", "tableName", "T_TJ_DICT", "tableFields", "DM,MC,SR,FDM",
				"sqlWhere", "FDM='01'", "sqlOrder", "DM desc").text();
		// FDM='01' keeps rows 02 and 03, and DM desc puts 03 first. The four fields fill code,
		// name, input and parentcode in that order.
		assertTrue(four, four.matches(".*<row (?=[^>]*code=\"03\")(?=[^>]*name=\"三\")(?=[^>]*input=\"s\")(?=[^>]*parentcode=\"01\")[^>]*/><row [^>]*code=\"02\".*"));
		// The leading space keeps parentcode="01" from matching.
		assertFalse(four, four.contains(" code=\"01\""));
		// An empty third field drops the input attribute, while the fourth still fills parentcode.
		String noInput = form("getDictionary", "tableName", "T_TJ_DICT", "tableFields", "DM,MC,,FDM").text();
		assertTrue(noInput, noInput.contains("parentcode=\"01\"") && !noInput.contains("input="));
		// A fifth field is beyond the four allowed.
		Answer five = form("getDictionary", "tableName", "T_TJ_DICT", "tableFields", "DM,MC,SR,FDM,NUM");
		assertTrue(five.isError());
		assertTrue(five.text(), five.text().contains("无效的参数。"));
	}

	@Test
	public void gridDataAndAutoComplete() throws Exception {
		String grid = form("getGridData", "tableName", "T_TJ_DICT", "tableFields", "DM,MC", "sqlWhere", "DM='02'").text();
		assertTrue(grid, grid.matches(".*<rs><row (?=[^>]*DM=\"02\")(?=[^>]*MC=\"二\")[^>]*/></rs>"));
		String all = form("getAutoCompleteDownData", "tableName", "T_TJ_DICT", "tableFields", "FDM").text();
		// The three FDM values hold two distinct values, the empty one and 01, so two rows are
		// expected. The split count gives the number of row tags.
		assertEquals(all, 2, all.split("<row").length - 1);
		String limited = form("getAutoCompleteDownData", "tableName", "T_TJ_DICT", "tableFields", "DM", "maxRows", "1").text();
		assertEquals(limited, 1, limited.split("<row").length - 1);
	}

	@Test
	public void queriesReadOnlyTheNamedTable() throws Exception {
		// A subquery in the where clause, a subquery as a field and a comma list of tables must
		// each be refused.
		Answer where = form("getDictionary", "tableName", "T_TJ_DICT", "tableFields", "DM,MC",
				"sqlWhere", "DM in (select TABLE_NAME from T_FORM_TABLE)");
		Answer fields = form("getGridData", "tableName", "T_TJ_DICT", "tableFields", "(select count(*) from T_FORM_TABLE)");
		Answer table = form("getAutoCompleteDownData", "tableName", "T_FORM_TABLE,T_TJ_DICT", "tableFields", "DM");
		for (Answer answer : new Answer[] { where, fields, table })
			assertTrue(answer.text(), answer.isError() && answer.text().contains("无效的参数。"));
		// A doubled quote inside a literal must pass the check. Only MC='二' matches, which leaves
		// the single row 02.
		String quoted = form("getGridData", "tableName", "T_TJ_DICT", "tableFields", "DM", "sqlWhere", "MC='二' or MC='a''b'").text();
		assertTrue(quoted, quoted.matches(".*<rs><row DM=\"02\"/></rs>"));
	}

	@Test
	public void synchronizeCreatesAltersAndDropsTheTable() throws Exception {
		// The lower-case codes are expected to come back upper-cased, for example ID.
		Answer created = sync("<rs code=\"t_tj_sync\" name=\"同步\">"
				+ "<row code=\"id\" name=\"编号\" type=\"String\" size=\"32\" null=\"not\" pk=\"yes\"/>"
				+ "<row code=\"title\" name=\"标题\" type=\"String\" size=\"100\"/>"
				+ "<row code=\"old\" name=\"旧\" type=\"String\" size=\"10\"/></rs>", null);
		assertFalse(created.text(), created.isError());
		assertTrue(created.text(), created.text().contains("<rs ") && created.text().contains("name=\"同步\""));
		assertTrue(created.text(), created.text().matches(".*<row (?=[^>]*code=\"ID\")(?=[^>]*pk=\"yes\")(?=[^>]*name=\"编号\")[^>]*/>.*"));

		// Mode same widens TITLE from 100 to 200 and makes it not null and part of the key. It
		// also adds AMOUNT and leaves out OLD, which the checks below expect to be gone.
		Answer altered = sync("<rs code=\"T_TJ_SYNC\" name=\"同步2\">"
				+ "<row code=\"ID\" name=\"编号\" type=\"String\" size=\"32\" null=\"not\" pk=\"yes\"/>"
				+ "<row code=\"TITLE\" name=\"标题2\" type=\"String\" size=\"200\" null=\"not\" pk=\"yes\"/>"
				+ "<row code=\"AMOUNT\" name=\"金额\" type=\"Number\" size=\"12\" scale=\"2\"/></rs>", "same");
		String text = altered.text();
		assertFalse(text, altered.isError());
		assertTrue(text, text.contains("name=\"同步2\""));
		assertTrue(text, text.matches(".*<row (?=[^>]*code=\"TITLE\")(?=[^>]*size=\"200\")(?=[^>]*pk=\"yes\")(?=[^>]*name=\"标题2\")[^>]*/>.*"));
		assertTrue(text, text.matches(".*<row (?=[^>]*code=\"AMOUNT\")(?=[^>]*type=\"Number\")(?=[^>]*scale=\"2\")[^>]*/>.*"));
		assertFalse(text, text.contains("code=\"OLD\""));

		Answer dropped = form("deleteTable", "tableName", "T_TJ_SYNC");
		// A successful drop answers with the plain text succeed.
		assertEquals("succeed", dropped.text());
		// The closing quote limits the check to that exact code.
		assertFalse(form("getTableNameList").text().contains("T_TJ_SYNC\""));
		assertTrue(form("deleteTable").isError());
	}
}
