/*
 * Orders form template components by their Top value, lowest first, so a page can be laid out from
 * top to bottom.
 */
package com.alsabex.form.pdf;

import com.alsabex.form.vo.FormTemplate;

import java.util.Comparator;

public class ComparatorComponent implements Comparator
{

	public int compare(Object o1, Object o2) {
		// The raw Comparator lets any object reach here, and anything that is not a
		// FormTemplateComponent throws ClassCastException.
		FormTemplate.FormTemplateComponent c1 = (FormTemplate.FormTemplateComponent)o1;
		FormTemplate.FormTemplateComponent c2 = (FormTemplate.FormTemplateComponent)o2;
		// Sorts by Top ascending.
		return Float.compare(c1.Top, c2.Top);
	}

}
