/*
 * Integration tests that drive the form actions through the FormTestSupport request helpers
 * against the application started once in setUp. Uploaded attachments are checked through their
 * whole life: stored, read back, deleted, refused when not temporary, and expired by the cleanup
 * pass. The cleanup thread's start and stop are tied to FormListener. The form template round
 * trip, paging of the sample grid and the office upload handler are also covered. Tests share the
 * started application and the files it writes to disk.
 */
package com.alsabex.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsabex.form.services.FormService;
import com.alsabex.form.servlet.FormListener;
import com.alsabex.form.vo.FormAttachment;
import com.alsabex.form.vo.FormProperty;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AttachmentJobsTest extends FormTestSupport {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * Scans every thread in the JVM for a live FormAttachmentThread, so the listener test can see
	 * the cleanup thread start and stop.
	 */
	private static boolean attachmentThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof FormAttachment.FormAttachmentThread && t.isAlive())
				return true;
		return false;
	}

	@Test
	public void uploadLoadAndDeleteAnAttachment() throws Exception {
		String id = form("uploadAttachment", "attachment", file("a.bin", "附件内容"), "attachmentFileName", "a.bin", "uploadPath", "att").text();
		// The returned id has 36 characters, the length of a hyphenated UUID.
		assertEquals(36, id.length());
		assertArrayEquals("附件内容".getBytes("UTF-8"), form("loadAttachment", "attachmentFileName", id, "uploadPath", "att").body);
		assertEquals("succeed", form("deleteAttachment", "attachmentFileName", id, "uploadPath", "att").text());
		assertFalse(FormProperty.getFormAttachmentFile(id, "att").exists());
		// After deletion both the file and the registered entry are gone, so loading the same id
		// answers an error.
		assertTrue(form("loadAttachment", "attachmentFileName", id, "uploadPath", "att").isError());
	}

	@Test
	public void onlyTemporaryAttachmentsCanBeDeleted() throws Exception {
		// The file is written straight to the attachment location without an upload, so it is not
		// a temporary attachment. Deleting it must fail with the message that only temporarily
		// uploaded attachments can be deleted, and the file must stay.
		File kept = FormProperty.getFormAttachmentFile("not-uploaded-here", "att");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), new byte[] { 1 });
		Answer answer = form("deleteAttachment", "attachmentFileName", "not-uploaded-here", "uploadPath", "att");
		assertTrue(answer.isError());
		assertTrue(answer.text(), answer.text().contains("只能删除临时上传的附件。"));
		assertTrue(kept.exists());
	}

	@Test
	public void attachmentExpiresAfterThirtyMinutes() throws Exception {
		String id = form("uploadAttachment", "attachment", file("old.bin", "old"), "attachmentFileName", "old.bin", "uploadPath", "att").text();
		// A fresh upload survives the cleanup pass.
		FormAttachment.deleteInvalid();
		assertTrue(FormProperty.getFormAttachmentFile(id, "att").exists());
		// Moves the registered upload time back by 30 * 60 * 1000 = 1,800,000 ms, so the next pass
		// treats the entry as expired and removes both the file and the registry entry.
		FormAttachment.get(id).UploadTime -= 30 * 60 * 1000;
		FormAttachment.deleteInvalid();
		assertFalse(FormProperty.getFormAttachmentFile(id, "att").exists());
		assertEquals(null, FormAttachment.get(id));
	}

	@Test
	public void attachmentThreadStartsAndStopsWithTheListener() throws Exception {
		assertTrue(attachmentThreadAlive());
		FormListener listener = new FormListener();
		// A null event is passed; stopping must not depend on the servlet context. The 100 ms
		// sleep gives the thread time to end before the check.
		listener.contextDestroyed(null);
		Thread.sleep(100);
		assertFalse(attachmentThreadAlive());
		listener.contextInitialized(null);
		assertTrue(attachmentThreadAlive());
	}

	@Test
	public void saveThenLoadTheFormTemplate() throws Exception {
		String template = "<eform version=\"1\"><forms/></eform>";
		// A successful template save answers with an empty body.
		assertEquals(0, form("saveFormTemplate", "formTemplate", file("FormTemplate.xml", template)).body.length);
		assertEquals(template, form("loadFormTemplate").text());
	}

	@Test
	public void sampleGridIsPagedByFormPage() throws Exception {
		// The sample grid reports 60 rows in total; asking for page 2 with size 10 echoes
		// page="2". Splitting on "<row " counts the returned rows: 4 pieces of text after the
		// first split.
		String text = form("loadFormGridData", "formPage", "2", "formPageSize", "10").text();
		assertTrue(text, text.contains("count=\"60\"") && text.contains("page=\"2\""));
		assertEquals(4, text.split("<row ").length - 1);
		// Without formPage the grid defaults to page 1.
		assertTrue(form("loadFormGridData").text().contains("page=\"1\""));
	}

	@Test
	public void officeDocumentIsStoredUnderItsBaseName() throws Exception {
		// nanoTime makes the name unique, so a temp file left by an earlier run cannot make the
		// first upload collide.
		String name = "doc-" + System.nanoTime() + ".doc";
		// The directory prefix mixes backslash and slash and is dropped, so the bytes land in the
		// temp file named by the base name alone. A second upload under the same name fails. A
		// name ending in a separator has no base name and answers "文件名称无效: dir/" as text/plain. A
		// request with no wordDoc part answers with the exception class name.
		Answer first = post("officeConvertHandler.action", params("wordDoc", file("w.doc", "word"), "fileName", "dir\\sub/" + name));
		assertEquals("", first.text());
		assertArrayEquals("word".getBytes(), Files.readAllBytes(FormProperty.getFormTempFile(name).toPath()));
		Answer again = post("officeConvertHandler.action", params("wordDoc", file("w.doc", "word"), "fileName", name));
		assertTrue(again.text(), again.text().contains("文件失败"));
		Answer bad = post("officeConvertHandler.action", params("wordDoc", file("w.doc", "word"), "fileName", "dir/"));
		assertEquals("文件名称无效: dir/", bad.text());
		assertTrue(bad.contentType, bad.contentType.startsWith("text/plain"));
		Answer noFile = post("officeConvertHandler.action", params("fileName", name));
		assertEquals("java.lang.NullPointerException", noFile.text());

		// Removes the temp file this test created.
		bean(FormService.class).RemoveTempFile(name);
		assertFalse(FormProperty.getFormTempFile(name).exists());
	}
}
