/*
 * Lets an action receive the uploaded form data file through one setter.
 */
package com.alsabex.form.action;

import java.io.File;

/*
 * 标识了表单数据
 */
public interface FormDataAware {

	public void setFormData(File formData);
}
