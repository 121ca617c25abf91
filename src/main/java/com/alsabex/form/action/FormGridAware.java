/*
 * Lets an action receive grid parameters: columns, page size, page number and page action.
 */
package com.alsabex.form.action;

/*
 * 实现本接口的方法可以标识表单Grid的相关参数
 */
public interface FormGridAware {
	
	public void setFormColumns(String columns);
	
	public void setFormPageSize(int pageSize);
	
	public void setFormPage(int page);
	
	public void setFormPageAction(String action);
}
