/*
 * Checks the joined application end to end. A signed-in request lists tables with the data content
 * type. A request with no formAction, or with an unknown one, gets the exception content type and
 * its message. A request with no credentials is refused with 401.
 */
package com.alsabex.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends FormTestSupport {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void tableListThroughTheJoinedProgram() throws Exception {
		Answer answer = form("getTableNameList");
		assertEquals("application/strong-form-data", answer.contentType);
		assertTrue(answer.text(), answer.text().contains("code=\"T_FORM_TABLE\""));
	}

	@Test
	public void missingOrUnknownFormActionAnswersTheExceptionXml() throws Exception {
		Answer missing = post("formHandler.action", params());
		assertTrue(missing.isError());
		assertTrue(missing.text(), missing.text().contains("<message>没有指定要调用的表单服务。</message>"));
		Answer unknown = form("noSuchAction");
		assertTrue(unknown.isError());
		assertTrue(unknown.text(), unknown.text().contains("noSuchAction 不可识别的表单服务。"));
	}

	@Test
	public void signInIsRequired() throws Exception {
		// A null user makes post omit the Authorization header.
		assertEquals(401, post("formHandler.action?formAction=getTableNameList", params(), null).status);
	}
}
