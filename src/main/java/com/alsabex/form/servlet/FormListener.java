/*
 * Starts one attachment worker thread when the web context initializes and stops it when the
 * context is destroyed; the thread is held in a static field, so a repeated initialization while
 * it exists starts no second thread.
 */
package com.alsabex.form.servlet;

import com.alsabex.form.vo.FormAttachment;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 启动和停止表单附件线程的监听器
 * 
 */
public class FormListener implements ServletContextListener {
	private static Log logger = LogFactory.getLog(FormListener.class);

	private static FormAttachment.FormAttachmentThread formAttachmentThread = null;
	
	public void contextInitialized(ServletContextEvent sce) {
		if (formAttachmentThread == null) {
			formAttachmentThread = new FormAttachment.FormAttachmentThread();
			formAttachmentThread.start();
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
		if (formAttachmentThread != null) {
			formAttachmentThread.Stop();
			// Blocks context shutdown until the thread reports it has stopped, rechecking every
			// second; an interrupt is only logged and polling continues.
			while (!formAttachmentThread.isStoped()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			formAttachmentThread = null;
		}
	}

}
