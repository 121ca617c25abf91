/*
 * Keeps uploaded form attachments in one static concurrent map keyed by attachment id, and expires
 * them 30 minutes after each object was constructed. add, get and remove work directly on that
 * shared map. deleteInvalid sweeps the map, deletes the file of each expired entry if it exists,
 * and drops the entry. The nested thread calls deleteInvalid at the start of each loop, then waits
 * about 30 seconds in one-second sleeps before the next sweep. AttachmentId must be set before
 * add, because it is the map key.
 */
package com.alsabex.form.vo;

import com.alsabex.form.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表单附件管理对象。
 * <p>缺省设定：FormAttachment 约定 30 分钟后、与其相关的附件文件无效（失效的表单附件文件将被丢弃），同时、其相关的表单附件文件将被删除。
 * <p>注意：若需要延长或缩短表单附件的保存时间，可以重新定义 UploadTime 的赋值。
 *
 */
public class FormAttachment {
    /**
     * 表单附件管理线程。
     *
     */
    public static class FormAttachmentThread extends Thread {
        /**
         * Stop clears this flag so the inner wait ends after the current one-second sleep, instead
         * of running out the full interval.
         */
        private volatile boolean bAllowSleep = true;
        private volatile boolean bStop = false;
        /**
         * Starts true and is false only while run is executing, so isStoped also reports true for
         * a thread that was never started.
         */
        private volatile boolean bStoped = true;
        /**
         * Milliseconds between sweeps: 30000 is 30 seconds, checked in one-second sleeps.
         */
        private int nIntervalTime = 30000;

        private static Log logger = LogFactory.getLog(FormAttachmentThread.class);

        /**
         * 结束线程。
         */
        public  void Stop() {
            // Both flags are needed: bStop ends the outer loop, and bAllowSleep ends the inner
            // wait early.
            this.bStop = true;
            this.bAllowSleep = false;
        }

        public  boolean isStoped() {
            return this.bStoped;
        }

        /**
         * 删除临时表单附件。
         */
        protected void deleteTemporaryFormAttachment() {
            // 清除失效的表单附件。
            FormAttachment.deleteInvalid();
        }

        public void run() {
            this.bStoped = false;
            System.out.println(Utils.getDatetime(new Date()) + " 表单附件管理线程启动。");
            try {
                while (!this.bStop) {
                    this.bAllowSleep = true;
                    this.deleteTemporaryFormAttachment();
                    long st = System.currentTimeMillis(), ct = 0;
                    do {
                        Thread.sleep(1000);
                        ct = System.currentTimeMillis();
                        // If the clock moves backwards, the start is reset. Otherwise ct - st
                        // would stay negative and the wait would never reach the interval.
                        if (ct < st)
                            st = ct;
                    } while (this.bAllowSleep && (ct - st < this.nIntervalTime));
                }
            } catch (Exception ex) {
                // An interruption during sleep lands here and ends the loop, so the thread then
                // reports itself stopped.
                logger.error(ex.getMessage(), ex);
            }
            System.out.println(Utils.getDatetime(new Date()) + " 表单附件管理线程停止。");
            this.bStoped = true;
        }
    }

	private static Log logger = LogFactory.getLog(FormAttachment.class);

	/**
	 * 1800000 ms is 30 minutes, measured from UploadTime.
	 */
	private static final int INVALID_TIME = 1800000;	
	private static ConcurrentHashMap<String, FormAttachment> mapFormAttachment = new ConcurrentHashMap<String, FormAttachment>();

    public String AttachmentId = null;
    public String AttachmentName = null;
    public File AttachmentFile = null;
    public long UploadTime = 0;

    /**
     * The expiry clock starts at construction, not when the object is added to the map.
     */
    public FormAttachment() {
        this.UploadTime = System.currentTimeMillis();
    }

    public static void add(FormAttachment formAttachment) {
        // An existing entry with the same id is replaced.
        FormAttachment.mapFormAttachment.put(formAttachment.AttachmentId, formAttachment);
    }

    public static FormAttachment get(String attachmentId) {
        FormAttachment formAttachment = FormAttachment.mapFormAttachment.get(attachmentId);
        return formAttachment;
    }

    public static FormAttachment remove(String attachmentId) {
        FormAttachment formAttachment = FormAttachment.mapFormAttachment.remove(attachmentId);
        return formAttachment;
    }

    /**
     * 删除失效的表单附件。
     */
    public static void deleteInvalid() {
        // The ConcurrentHashMap iterator tolerates concurrent add and remove, and iter.remove
        // deletes the entry from the shared map.
        Iterator<Map.Entry<String, FormAttachment>> iter = FormAttachment.mapFormAttachment.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FormAttachment> entry = iter.next();
            FormAttachment formAttachment = entry.getValue();
            // An upload time in the future, for example after the clock moved back, is reset to
            // now, which gives the entry a fresh 30 minutes.
            if (formAttachment != null && formAttachment.UploadTime > System.currentTimeMillis()) {
            	formAttachment.UploadTime = System.currentTimeMillis();
            } else if (formAttachment != null && System.currentTimeMillis() - formAttachment.UploadTime >= FormAttachment.INVALID_TIME) {
                if (formAttachment.AttachmentFile != null && formAttachment.AttachmentFile.exists() && formAttachment.AttachmentFile.delete()) {
                    logger.info(formAttachment.AttachmentFile.getAbsolutePath() + " 失效的临时表单附件文件已成功删除。");
                }
                // The entry is dropped even when the file is missing or could not be deleted; only
                // a successful delete is logged.
                iter.remove();
            }
        }
    }
}
