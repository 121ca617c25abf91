/*
 * Holds the name, position, size, visibility and text value that the form controls share, and
 * parses the six common template properties into them. Subclasses ask containProperty whether a
 * name belongs here before passing it to SetProperty. The service references stay null until their
 * setters inject them.
 */
package com.alsabex.form.controls;

import com.alsabex.form.pdf.FormPDFService;
import com.alsabex.form.services.FormService;
import com.alsabex.form.utils.PDFUtils;

import java.util.Map;

public class FormControlBase {
	// / <summary>控件名称
	// / <summary>
	private String Name;

	// / <summary>上距离
	// / <summary>
	private float Top;

	// / <summary>左距离
	// / <summary>
	private float Left;

	private float Width;

	private float Height;

	// / <summary>是否可见
	// / <summary>
	private Boolean Visible;

	/**
	 * Only setValue writes this; SetProperty never sets it directly.
	 */
	private String Value;

	/**
	 * Null until setFormService is called; ListBox dereferences it when it loads items from the
	 * dictionary.
	 */
	protected FormService formService = null;
	
	protected FormPDFService formPDFService = null;

	public FormControlBase() {
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public float getTop() {
		return Top;
	}

	public void setTop(float top) {
		Top = top;
	}

	public float getLeft() {
		return Left;
	}

	public void setLeft(float left) {
		Left = left;
	}

	public float getWidth() {
		return Width;
	}

	public void setWidth(float width) {
		Width = width;
	}

	public float getHeight() {
		return Height;
	}

	public void setHeight(float height) {
		Height = height;
	}

	public Boolean getVisible() {
		return Visible;
	}

	public void setVisible(Boolean visible) {
		Visible = visible;
	}

	public String getValue() {
		return Value;
	}

	/**
	 * @param value 文本值，某些控件存储构造数据用
	 * @param lbmap 流形式附件条码等Map
	 */
	public void setValue(String value, Map<String, byte[]> lbmap) {
		// The attachment map is ignored here, and only the string is kept.
		Value = value;
	}

	/**
	 * Must list exactly the names SetProperty handles, because subclasses route a name here only
	 * when this returns true.
	 */
	public Boolean containProperty(String propertyName) {
		if ("name".equals(propertyName) || "visible".equals(propertyName)
				|| "top".equals(propertyName) || "left".equals(propertyName)
				|| "width".equals(propertyName)
				|| "height".equals(propertyName))
			return true;
		return false;
	}

	/** 设置属性值
	 * @param propertyName 属性名称
	 * @param propertyValue 属性值
	 */
	public Boolean SetProperty(String propertyName, String propertyValue) {
		if ("name".equals(propertyName)) {
			setName(propertyValue);
		} else if ("visible".equals(propertyName)) {
			// Only the exact string "True" makes the control visible; "true", null or any other
			// text hides it.
			if ("True".equals(propertyValue))
				setVisible(true);
			else
				setVisible(false);
		} else {
			// A null or empty value defaults to 0 so parseFloat does not throw; other non-numeric
			// text still throws NumberFormatException.
			if (propertyValue == null || "".equals(propertyValue))
				propertyValue = "0";
			if ("top".equals(propertyName))
				setTop(PDFUtils.convertUnit(Float.parseFloat(propertyValue)));
			else if ("left".equals(propertyName))
				setLeft(PDFUtils.convertUnit(Float.parseFloat(propertyValue)));
			else if ("width".equals(propertyName))
				setWidth(PDFUtils.convertUnit(Float.parseFloat(propertyValue)));
			else if ("height".equals(propertyName))
				setHeight(PDFUtils.convertUnit(Float.parseFloat(propertyValue)));

		}
		// Always reports success, even for names it does not handle.
		return true;
	}

	public void setFormService(FormService service) {
		formService = service;
	}
	
	public void setFormPDFService(FormPDFService service) {
		formPDFService = service;
	}
}
