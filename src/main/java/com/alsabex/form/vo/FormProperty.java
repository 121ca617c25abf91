/*
 * Loads form.properties once from the context class loader into a shared static Properties. From
 * it, derives the upload directory for attachments and the one for temporary files. Each setting
 * falls back to an "attachments" or "temps" folder appended to the class-path root. The File
 * helpers only build paths by joining strings with the platform separator; nothing is created on
 * disk here.
 */
package com.alsabex.form.vo;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表单配置数据。
 *
 */
public class FormProperty {
	private static Properties formProperties = null;

	private static Log logger = LogFactory.getLog(FormProperty.class);

    protected FormProperty() {
    }

    /**
     * Synchronized so that only one caller creates and loads the shared Properties. If the
     * resource is missing, the stream is null, load fails, and the warning is logged. The empty
     * Properties is kept and never reloaded, so every lookup then returns its default.
     */
    protected static synchronized Properties getFormProperties() {
        if (formProperties == null) {
            formProperties = new Properties();
            try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("form.properties")) {
            	formProperties.load(is);
            } catch (Exception ex) {
            	logger.warn("打开 form.properties 属性文件错误，", ex);
            }
        }
        return formProperties;
    }

    public static File getFormAttachmentFile(String attachmentName, String subPath) {
        String formAttachmentPath = getFormAttachmentPath(subPath);
        // Example: attachmentName "a.txt" with subPath "x" gives <base>/x/a.txt, where <base> is
        // the configured path or the default.
        File file = new File(formAttachmentPath + File.separatorChar + attachmentName);
        return file;
    }

    public static String getFormAttachmentPath(String subPath) {
        Properties formProperties = getFormProperties();
        // The default is computed on every call, even when attachment.upload.path is set.
        String defaultAttachmentPath = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "attachments";
        String attachmentPath = null;
        // A null or empty subPath returns the base directory unchanged.
        if (subPath != null && subPath.length() > 0)
        	attachmentPath = formProperties.getProperty("attachment.upload.path", defaultAttachmentPath) + File.separatorChar + subPath;
        else
        	attachmentPath = formProperties.getProperty("attachment.upload.path", defaultAttachmentPath);
        return attachmentPath;
    }

    public static String getFormTempFilePath() {
        Properties formProperties = getFormProperties();
        String defaultTempFilePath = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "temps";
        String tempFilePath = null;
        // tempfile.upload.path overrides the default temps folder.
        tempFilePath = formProperties.getProperty("tempfile.upload.path", defaultTempFilePath);
        return tempFilePath;
    }

    public static File getFormTempFile(String fileName) {
        String formTempFilePath = getFormTempFilePath();
        File file = new File(formTempFilePath + File.separatorChar + fileName);
        return file;
    }
}
