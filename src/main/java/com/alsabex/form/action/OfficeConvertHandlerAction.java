/*
 * Struts action that saves an uploaded file through FormService.SaveTempFile, using only the last
 * path segment of the supplied file name. The framework fills wordDoc and fileName through the
 * setters, and formService through the autowired setter, before execute runs. On success the
 * response is left empty. On any failure the error text is written to the response as plain text.
 * The input stream is closed in every case.
 */
package com.alsabex.form.action;

import com.opensymphony.xwork2.Action;
import com.alsabex.form.services.FormService;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

public class OfficeConvertHandlerAction implements Action {
	
	// 客户端下载的文件名称
    private String fileName;
    // 上传的文件
    protected File wordDoc;

    private static Log logger = LogFactory
            .getLog(FormHandlerAction.class);

    private FormService formService = null;
    @Autowired
    public void setFormService(FormService formService) {
        this.formService = formService;
    }
	
	public String execute() throws Exception {

		FileInputStream fisAttachment = null;
		try {
			// A null wordDoc makes the FileInputStream constructor throw NullPointerException,
			// which the catch below reports like any other failure.
			fisAttachment = new FileInputStream(wordDoc);
			
			// baseName drops any directory part of the name and rejects names that are empty, "."
			// or "..". Its IllegalArgumentException also ends up in the plain-text error response.
			formService.SaveTempFile(fisAttachment,baseName(fileName));
		} catch (Exception ex) {
			logger.error(ex);
			System.out.print(ex);
			// On any failure the exception message is written into the response body as plain
			// text instead of going to a result page.
			HttpServletResponse response = ServletActionContext.getResponse();
			response.setContentType("text/plain;charset=utf-8");
			ServletOutputStream outputStream = response.getOutputStream();
			// Falls back to toString when the exception has no message, so the body still names
			// the exception class.
			outputStream.write((ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes("utf-8"));
			outputStream.close();
		} finally {
			// 关闭数据输入流
			if (fisAttachment != null) {
				try {
					fisAttachment.close();
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
		// Returning null tells Struts to render no result, because the response has already been
		// handled here.
		return null;
	}

	private static String baseName(String name) {
		if (name == null) {
			// A null name is passed on to SaveTempFile unchanged.
			return null;
		}
		// lastIndexOf gives -1 when a separator is absent, so max(...)+1 is 0 and the whole name
		// is kept. For example "C:\dir\a.doc" and "x/y\a.doc" both give "a.doc", and "a.doc" stays
		// "a.doc".
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// A trailing separator, as in "dir/", leaves an empty base and is rejected here.
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			throw new IllegalArgumentException("文件名称无效: " + name);
		}
		return base;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the wordDoc
	 */
	public File getWordDoc() {
		return wordDoc;
	}

	/**
	 * @param wordDoc the wordDoc to set
	 */
	public void setWordDoc(File wordDoc) {
		this.wordDoc = wordDoc;
	}
	

}
