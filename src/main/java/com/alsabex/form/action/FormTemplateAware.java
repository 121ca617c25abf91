/*
 * Lets an action receive the uploaded form template file through one setter.
 */
package com.alsabex.form.action;

import java.io.File;

/*
 * 标识了表单模板
 */
public interface FormTemplateAware {

	public void setFormTemplate(File formTemplate);
}
