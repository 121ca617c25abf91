/*
 * Runs a form request by reflection: execute reads formAction, calls the no-argument method of
 * that name on the action, and streams the InputStream it returns into the HTTP response. Before
 * that call, a multipart request that carries upload errors is turned into an exception. Any
 * failure along the way is rendered as an XML error document with its own content type and logged;
 * failures include the upload check, a missing or unknown method, or an exception thrown by the
 * called method. The static overloads let another Action reuse the same dispatch, and the method
 * returns null so Struts2 renders no further result.
 */
package com.alsabex.form.action;

import com.opensymphony.xwork2.Action;
import com.alsabex.form.utils.FormUtils;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

public abstract class BaseAction implements Action {
	
	/**
	 * Content type of a successful response when the caller asks for it; it also sends the body as
	 * an attachment named StrongFormData.
	 */
	public final static String ContentType_StrongFormData = "application/strong-form-data";
	/**
	 * Content type of every error response, whose body is the exception XML built by FormUtils.
	 */
	public final static String ContentType_StrongFormException = "application/strong-form-exception";
		
	private static Log logger = LogFactory.getLog(BaseAction.class);
	
	/**
	 * Name of the method to dispatch to; null or empty makes execute answer with an error document
	 * instead.
	 */
	private String formAction = null;
	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}
	
	/**
	 * 调用由formAction指定的本类方法，并把其返回的数据流写入响应。
	 */
	public final String execute() throws Exception {
		// The instance entry point always asks for the StrongFormData content type.
		return execute(this, formAction, ContentType_StrongFormData);
	}
	
	/**
	 * Dispatches with no content type, so a successful response keeps whatever content type the
	 * response already had.
	 */
	public static String execute(Action action, String formAction) throws Exception {
		return execute(action, formAction, null);
	}
	
	public static String execute(Action action, String formAction, String contentType) throws Exception{
		InputStream responseData = null;
        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
		
        try {
        	//控制是否有Struts2处理文件上载请求产生的异常
			if (request instanceof MultiPartRequestWrapper) {
				MultiPartRequestWrapper multiPartRequestWrapper = (MultiPartRequestWrapper)request;
				if (multiPartRequestWrapper!=null && multiPartRequestWrapper.hasErrors()) {
					Collection<String> errors = multiPartRequestWrapper.getErrors();
					if (errors!=null && errors.size()>0) {
						//把文件上载时的全部Struts2错误合并
						StringBuffer sb = new StringBuffer();
						Iterator<String> iter = errors.iterator();
						while(iter.hasNext()) {
							String errorMessage = iter.next();
							if (sb.length() > 0)
								sb.append("\n");
							sb.append(errorMessage);
						}
						throw new SystemException(sb.toString());
					} else {
						// A wrapper that reports errors but gives an empty or null list still
						// fails, with a generic message.
						throw new SystemException("未知的系统错误。");
					}
				}
			}
			
			if (action != null 
				&& formAction != null
				&& formAction.length() > 0) {
				try {
					// Passing null arguments selects the no-argument method named formAction; the
					// result is cast to InputStream, so a method returning another type fails here
					// with ClassCastException and ends as a wrapped SystemException.
					responseData = (InputStream)MethodUtils.invokeMethod(action, formAction, null);
					// The content type is set only after the method returned, so a failing method
					// leaves the error branch free to set its own.
					if (contentType != null
						&& ContentType_StrongFormData.equalsIgnoreCase(contentType)) {
						response.setContentType(ContentType_StrongFormData);
						response.setHeader("Content-Disposition", "attachment; filename=" + "StrongFormData");
					} else if (contentType != null && contentType.length() > 0) {
						response.setContentType(contentType);
					}
				} catch(NoSuchMethodException ex) {
					// MethodUtils throws this when the action has no accessible no-argument method
					// by that name.
					throw new SystemException(formAction + " 不可识别的表单服务。", ex);
				} catch(Exception ex) {
					// Exceptions thrown inside the called method arrive wrapped in the reflective
					// exception; the cause is unwrapped so the error XML carries the service, DAO
					// or system exception itself.
					if (ex.getCause() instanceof ServiceException)
						throw (ServiceException)ex.getCause();
					if (ex.getCause() instanceof DAOException)
						throw (DAOException)ex.getCause();
					if (ex.getCause() instanceof SystemException)
						throw (SystemException)ex.getCause();
					throw new SystemException(ex);
				}
			} else {
				throw new SystemException("没有指定要调用的表单服务。");
			}
        } catch (Exception ex) {
        	// Every failure path ends here: the body becomes the exception serialized as UTF-8
        	// XML, replacing any stream already obtained.
        	response.setContentType(ContentType_StrongFormException);
        	response.setHeader("Content-Disposition", "attachment; filename=" + "StrongFormException.xml");
	        String responseString = FormUtils.GenerateFormExceptionToXML(ex, "utf-8");
	        responseData = new ByteArrayInputStream(responseString.getBytes("utf-8"));
	        // Logging prefers the exception's own message; when it has none, a SystemException is
	        // logged through its root cause so the underlying error's text and trace appear.
	        String message = ex.getMessage();
	        if (message != null && message.length() > 0) {
	        	logger.error(message, ex);
	        } else {
	        	if (ex instanceof SystemException) {
	        		Throwable t = ((SystemException)ex).getRootCause();
	        		if(t!=null){
	        			logger.error(t.getMessage(), t);
	        		}else{
	        			logger.error(ex.getMessage(), ex);
	        		}
	        	} else {
	        		logger.error(ex.getMessage(), ex);
	        	}
	        }
		}
		
		// A method that returned null leaves the body empty.
		if (responseData != null) {
			ServletOutputStream outputStream = response.getOutputStream();
            // Copies in 512 KB chunks until read reports end of stream with -1.
            final int BUFFER_SIZE = 512 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            try {
                while (true) {
                    len = responseData.read(buffer);
                    if (len > 0) {
                        outputStream.write(buffer, 0, len);
                    } else if (len < 0) {
                        break;
                    }
                }
            } finally {
            	// Both streams are closed even when a write fails; that write error then leaves
            	// execute as is, because the copy runs outside the try that builds the error XML.
            	responseData.close();
            	outputStream.close();
            }
		}
		return null;
	}
	
}
