/*
 * Parses XML form definitions with dom4j into a tree of objects with public fields. The template
 * holds property and event maps, a dataset whose root table nests slave tables, and forms that
 * hold pages, which hold components. Each public Parser overload gets a reader from newSAXReader,
 * reads a File, stream or string, and passes the Document to the private Parser; a
 * DocumentException is wrapped in SystemException. FormTemplateTable also parses a separate table
 * format made of row elements, and GetFormTable searches a table tree by name. A missing child
 * element leaves the matching collection null rather than empty.
 */
package com.alsabex.form.vo;

import com.alsabex.form.utils.Utils;
import com.strongmvc.exception.SystemException;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 表单定义对象。
 *
 */
public class FormTemplate {
	/**
	 * 表单组件对象。
	 *
	 */
	public static class FormTemplateComponent {
		/**
		 * Top, Left, Width and Height are copied from the component properties of the same names,
		 * and stay 0 when absent.
		 */
		public float Top = 0;
		public float Left = 0;
		public float Width = 0;
		public float Height = 0;
		public String Name = null;
		public String Type = null;
		/**
		 * Null when the component has no properties element; events follow the same rule.
		 */
		public Map<String, String> Properties = null;
		public Map<String, String> Events = null;
	}
	
	/**
	 * 表单页对象。
	 *
	 */
	public static class FormTemplatePage {
		/**
		 * Each parsed page gets a list here, which may be empty.
		 */
		public List<FormTemplateComponent> Components = null;
	}
	
	/**
	 * 表单窗体对象。
	 *
	 */
	public static class FormTemplateForm {
		public String Name = null;
		public String Type = null;
		/**
		 * 窗体属性集。
		 */
		public Map<String, String> Properties = null;
		/**
		 * 窗体事件集。
		 */
		public Map<String, String> Events = null;
		/**
		 * 窗体的页集。
		 */
		public List<FormTemplatePage> Pages = null;
	}
	
	/**
	 * 表单数据字段对象。
	 *
	 */
	public static class FormTemplateColumn {
		public String Name = null;
		public String Display = null;
		public String Type = null;
		/**
		 * Both column parsers overwrite this default: a column is nullable unless its null
		 * attribute equals "not", ignoring case.
		 */
		public Boolean IsNullable = false;
		public String Size = null;
		public String Scale = null;
		/**
		 * Set true only when the pk attribute equals "yes", ignoring case.
		 */
		public Boolean IsPrimaryKey = false;
	}
	
	/**
	 * 表单数据表对象。
	 *
	 */
	public static class FormTemplateTable {
		/**
		 * GetFormTable matches this name ignoring case.
		 */
		public String Name;
		public String Display;
		public String Filter;
		public String Order;
		/**
		 * 字段集。
		 */
		public List<FormTemplateColumn> Columns = null;
		/**
		 * 外键集。（key 为 ref 的 field 属性；value 为 ref 的文本）
		 */
		public Map<String, String> Refs = null;
		/**
		 * 从表集。
		 */
		public List<FormTemplateTable> Slaves = null;
		
		/**
		 * The File, stream and string overloads differ only in the reader source, and all share
		 * the private Document parser.
		 */
		public static FormTemplateTable Parser(File fileTable) throws SystemException {
			FormTemplateTable formTemplateTable = null;
			try {
				SAXReader reader = FormTemplate.newSAXReader();
				Document document = reader.read(fileTable);
				formTemplateTable = FormTemplateTable.Parser(document);
			} catch (DocumentException ex) {
				throw new SystemException(ex);
			}
			return formTemplateTable;
		}
		
		public static FormTemplateTable Parser(InputStream isTable) throws SystemException {
			FormTemplateTable formTemplateTable = null;
			try {
				SAXReader reader = FormTemplate.newSAXReader();
				Document document = reader.read(isTable);
				formTemplateTable = FormTemplateTable.Parser(document);
			} catch (DocumentException ex) {
				throw new SystemException(ex);
			}
			return formTemplateTable;
		}
		
		public static FormTemplateTable Parser(String xmlTable) throws SystemException {
			FormTemplateTable formTemplateTable = null;
			try {
				SAXReader reader = FormTemplate.newSAXReader();
				Document document = reader.read(new StringReader(xmlTable));
				formTemplateTable = FormTemplateTable.Parser(document);
			} catch (DocumentException ex) {
				throw new SystemException(ex);
			}
			return formTemplateTable;
		}
		
		/**
		 * Reads the standalone table format: the root's code and name attributes become Name and
		 * Display, and each direct row child becomes a column. Refs and Slaves are left null.
		 * Exceptions other than DocumentException are not wrapped here.
		 */
		private static FormTemplateTable Parser(Document document) throws SystemException {
			FormTemplateTable formTemplateTable = null;
			if (document != null) {
				Element rs = document.getRootElement();
				if (rs != null) {
					formTemplateTable = new FormTemplateTable();
					Attribute code = rs.attribute("code");
					if (code != null)
						formTemplateTable.Name = code.getText();
					
					Attribute name = rs.attribute("name");
					if (name != null)
						formTemplateTable.Display = name.getText();
					
					List<FormTemplateColumn> lstColumn = new ArrayList<FormTemplateColumn>();
					Iterator<Element> iter = rs.elementIterator("row");
					while (iter.hasNext()) {
						Element row = iter.next();
						FormTemplateColumn formTemplateColumn = new FormTemplateColumn();
						code = row.attribute("code");
						// Unlike ParserByColumns, this format uses code for the column name and
						// name for its display text.
						formTemplateColumn.Name = (code != null ? code.getText() : null);
						name = row.attribute("name");
						formTemplateColumn.Display = (name != null ? name.getText() : null);
						Attribute type = row.attribute("type");
						formTemplateColumn.Type = (type != null ? type.getText() : null);
						Attribute nullable = row.attribute("null");
						// Example: null="NOT" gives false; null="yes" or no attribute gives true.
						if (nullable != null && "not".equalsIgnoreCase(nullable.getText()))
							formTemplateColumn.IsNullable = false;
						else
							formTemplateColumn.IsNullable = true;
						Attribute size = row.attribute("size");
						formTemplateColumn.Size = (size != null ? size.getText() : null);
						Attribute scale = row.attribute("scale");
						formTemplateColumn.Scale = (scale != null ? scale.getText() : null);
						Attribute pk = row.attribute("pk");
						if (pk != null && "yes".equalsIgnoreCase(pk.getText()))
							formTemplateColumn.IsPrimaryKey = true;
						else
							formTemplateColumn.IsPrimaryKey = false;
						lstColumn.add(formTemplateColumn);
					}
					formTemplateTable.Columns = lstColumn;
				}
			}
			return formTemplateTable;
		}
		
		public FormTemplateTable GetFormTable(String tableName) {
			return GetFormTable(tableName, this);
		}
		
		/**
		 * Depth-first, pre-order search that returns the first match. Example: root A with slaves
		 * B (holding C) and D; searching "c" checks A, then B, then C, and stops before D. A null
		 * tableName matches nothing, because equalsIgnoreCase(null) is false.
		 */
		public static FormTemplateTable GetFormTable(String tableName, FormTemplateTable formTable) {
			FormTemplateTable retFormTable = null;
			if (formTable != null) {
				// When the table itself matches, its slaves are not searched.
				if (formTable.Name != null && formTable.Name.equalsIgnoreCase(tableName)) {
					retFormTable = formTable;
				} else if (formTable.Slaves != null && formTable.Slaves.size() > 0) {
					Iterator iterator = formTable.Slaves.iterator();
					while (iterator.hasNext()) {
						FormTemplateTable childTable=(FormTemplateTable)iterator.next();
						retFormTable = GetFormTable(tableName, childTable);
						if (retFormTable != null)
							break;
					}
				
				}
			}
			return retFormTable;
		}
	}

	/**
	 * 表单版本。
	 */
	public String Version = null;
	/**
	 * 表单属性集。
	 */
	public Map<String, String> Properties = null;
	/**
	 * 表单事件集。
	 */
	public Map<String, String> Events = null;
	/**
	 * 表单数据表集。
	 */
	public FormTemplateTable Dataset = null;
	/**
	 * 表单窗体集。
	 */
	public List<FormTemplateForm> Forms = null;
	
	/**
	 * 创建不解析外部实体的 XML 读取器。
	 */
	private static SAXReader newSAXReader() {
		SAXReader reader = new SAXReader();
		try {
			// The features are set in order, so if one is rejected, the ones after it are not
			// attempted.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			// 解析器不支持该特性时沿用缺省设置。
		}
		return reader;
	}
	
	public static FormTemplate Parser(File fileFormTemplate) throws SystemException {
		FormTemplate formTemplate = null;
		try {
			SAXReader reader = FormTemplate.newSAXReader();
			Document document = reader.read(fileFormTemplate);
			formTemplate = FormTemplate.Parser(document);
		} catch (DocumentException ex) {
			throw new SystemException(ex);
		}
		return formTemplate;
	}
	
	public static FormTemplate Parser(InputStream isFormTemplate) throws SystemException {
		FormTemplate formTemplate = null;
		try {
			SAXReader reader = FormTemplate.newSAXReader();
			Document document = reader.read(isFormTemplate);
			formTemplate = FormTemplate.Parser(document);
		} catch (DocumentException ex) {
			throw new SystemException(ex);
		}
		return formTemplate;
	}
	
	public static FormTemplate Parser(String xmlFormTemplate) throws SystemException {
		FormTemplate formTemplate = null;
		try {
			SAXReader reader = FormTemplate.newSAXReader();
			Document document = reader.read(new StringReader(xmlFormTemplate));
			formTemplate = FormTemplate.Parser(document);
		} catch (DocumentException ex) {
			throw new SystemException(ex);
		}
		return formTemplate;
	}
	
	/**
	 * Maps each property's name attribute to its element text. Properties without a name are
	 * skipped, and a later duplicate name overwrites the earlier one. Example: two properties
	 * named Top with texts 1 and 2 leave Top = 2. A null element returns null, not an empty map.
	 */
	private static Map<String, String> ParserByProperties(Element properties) throws SystemException {
		Map<String, String> mapProperty = null;
		if (properties != null) {
			mapProperty = new HashMap<String, String>();
			Iterator<Element> iter = properties.elementIterator("property");
			while (iter.hasNext()) {
				Element event = iter.next();
				Attribute name = event.attribute("name");
				if (name != null)
					mapProperty.put(name.getText(), event.getText());
			}
		}
		return mapProperty;
	}

	/**
	 * Same rules as ParserByProperties, applied to event children.
	 */
	private static Map<String, String> ParserByEvents(Element events) throws SystemException {
		Map<String, String> mapEvent = null;
		if (events != null) {
			mapEvent = new HashMap<String, String>();
			Iterator<Element> iter = events.elementIterator("event");
			while (iter.hasNext()) {
				Element event = iter.next();
				Attribute name = event.attribute("name");
				if (name != null)
					mapEvent.put(name.getText(), event.getText());
			}
		}
		return mapEvent;
	}

	/**
	 * Attributes name and type are optional and stay null when absent. The geometry fields are
	 * filled from the parsed properties after the map is built, so the same value is kept both as
	 * text and as a float.
	 */
	private static FormTemplateComponent ParserByComponent(Element component) throws SystemException {
		FormTemplateComponent formTemplateComponent = null;
		if (component != null) {
			formTemplateComponent = new FormTemplateComponent();
			Attribute name = component.attribute("name");
			if (name != null)
				formTemplateComponent.Name = name.getText();
			Attribute type = component.attribute("type");
			if (type != null)
				formTemplateComponent.Type = type.getText();
			Element properties = component.element("properties");

			Map<String, String> mapProperties = FormTemplate.ParserByProperties(properties);
			formTemplateComponent.Properties = mapProperties;
			// Text is converted through Utils.ConvertToFloat; keys are matched case-sensitively,
			// so "top" is not read.
			if (mapProperties != null && mapProperties.containsKey("Top"))
				formTemplateComponent.Top = Utils.ConvertToFloat(mapProperties.get("Top"));
			if (mapProperties != null && mapProperties.containsKey("Left"))
				formTemplateComponent.Left = Utils.ConvertToFloat(mapProperties.get("Left"));
			if (mapProperties != null && mapProperties.containsKey("Width"))
				formTemplateComponent.Width = Utils.ConvertToFloat(mapProperties.get("Width"));
			if (mapProperties != null && mapProperties.containsKey("Height"))
				formTemplateComponent.Height = Utils.ConvertToFloat(mapProperties.get("Height"));

			Element events = component.element("events");
			formTemplateComponent.Events = FormTemplate.ParserByEvents(events);
		}
		return formTemplateComponent;
	}
	
	private static List<FormTemplatePage> ParserByPages(Element pages) throws SystemException {
		List<FormTemplatePage> lstPage = null;
		if (pages != null) {
			lstPage = new ArrayList<FormTemplatePage>();
			// Every page element produces a FormTemplatePage, even one with no components.
			Iterator<Element> iter = pages.elementIterator("page");
			while (iter.hasNext()) {
				FormTemplatePage formTemplatePage = new FormTemplatePage();
				Element page = iter.next();
				List<FormTemplateComponent> lstComponent = new ArrayList<FormTemplateComponent>();
				Iterator<Element> it = page.elementIterator("component");
				while (it.hasNext()) {
					Element component = it.next();
					FormTemplateComponent formTemplateComponent = FormTemplate.ParserByComponent(component);
					// ParserByComponent returns non-null for a non-null element, so the list has
					// no null entries.
					lstComponent.add(formTemplateComponent);
				}
				formTemplatePage.Components = lstComponent;
				lstPage.add(formTemplatePage);
			}
		}
		return lstPage;
	}
	
	/**
	 * Properties, events and pages are each looked up as the first child of that name, so their
	 * order in the XML does not matter.
	 */
	private static FormTemplateForm ParserByForm(Element form) throws SystemException {
		FormTemplateForm formTemplateForm = null;
		if (form != null) {
			formTemplateForm = new FormTemplateForm();
			Attribute name = form.attribute("name");
			if (name != null)
				formTemplateForm.Name = name.getText();
			Attribute type = form.attribute("type");
			if (type != null)
				formTemplateForm.Type = type.getText();

			Element properties = form.element("properties");
			formTemplateForm.Properties = FormTemplate.ParserByProperties(properties);

			Element events = form.element("events");
			formTemplateForm.Events = FormTemplate.ParserByEvents(events);

			Element pages = form.element("pages");
			formTemplateForm.Pages = FormTemplate.ParserByPages(pages);
		}
		return formTemplateForm;
	}
	
	/**
	 * Forms keep document order, and a forms element with no form children gives an empty list.
	 */
	private static List<FormTemplateForm> ParserByForms(Element forms) throws SystemException {
		List<FormTemplateForm> lstForm = null;
		if (forms != null) {
			lstForm = new ArrayList<FormTemplateForm>();
			Iterator<Element> iter = forms.elementIterator("form");
			while (iter.hasNext()) {
				Element form = iter.next();
				FormTemplateForm formTemplateForm = FormTemplate.ParserByForm(form);
				lstForm.add(formTemplateForm);
			}
		}
		return lstForm;
	}
	
	/**
	 * Columns in the dataset format use name and display attributes; absent size, scale, name,
	 * display or type stay null.
	 */
	private static List<FormTemplateColumn> ParserByColumns(Element columns) {
		List<FormTemplateColumn> lstColumn = null;
		if (columns != null) {
			lstColumn = new ArrayList<FormTemplateColumn>();
			Iterator<Element> iter = columns.elementIterator("column");
			while (iter.hasNext()) {
				Element column = iter.next();
				FormTemplateColumn formTemplateColumn = new FormTemplateColumn();
				Attribute name = column.attribute("name");
				if (name != null)
					formTemplateColumn.Name = name.getText();
				Attribute display = column.attribute("display");
				if (display != null)
					formTemplateColumn.Display = display.getText();
				Attribute type = column.attribute("type");
				if (type != null)
					formTemplateColumn.Type = type.getText();
				Attribute nullable = column.attribute("null");
				if (nullable != null && "not".equalsIgnoreCase(nullable.getText()))
					formTemplateColumn.IsNullable = false;
				else
					formTemplateColumn.IsNullable = true;
				Attribute size = column.attribute("size");
				if (size != null)
					formTemplateColumn.Size = size.getText();
				Attribute scale = column.attribute("scale");
				if (scale != null)
					formTemplateColumn.Scale = scale.getText();
				Attribute pk = column.attribute("pk");
				if (pk != null && "yes".equalsIgnoreCase(pk.getText()))
					formTemplateColumn.IsPrimaryKey = true;
				else
					formTemplateColumn.IsPrimaryKey = false;
				lstColumn.add(formTemplateColumn);
			}
		}
		return lstColumn;
	}
	
	/**
	 * Maps each ref's field attribute to its text; duplicates keep the last ref.
	 */
	private static Map<String, String> ParserByRefs(Element refs) {
		Map<String, String> mapRef = null;
		if (refs != null) {
			mapRef = new HashMap<String, String>();
			Iterator<Element> iter = refs.elementIterator("ref");
			while (iter.hasNext()) {
				Element ref = iter.next();
				Attribute field = ref.attribute("field");
				if (field != null)
					mapRef.put(field.getText(), ref.getText());
			}
		}
		return mapRef;
	}
	
	/**
	 * Recurses through nested tables elements, so the slave tree mirrors the XML nesting depth.
	 * Only tables with a tables child get a non-null Slaves list.
	 */
	private static FormTemplateTable ParserByTable(Element table) {
		FormTemplateTable formTemplateTable = null;
		if (table != null) {
			formTemplateTable = new FormTemplateTable();
			Attribute name = table.attribute("name");
			if (name != null)
				formTemplateTable.Name = name.getText();
			Attribute display = table.attribute("display");
			if (display != null)
				formTemplateTable.Display = display.getText();
			Element columns = table.element("columns");
			formTemplateTable.Columns = FormTemplate.ParserByColumns(columns);
			Element refs = table.element("refs");
			formTemplateTable.Refs = FormTemplate.ParserByRefs(refs);
			Element tables = table.element("tables");
			if (tables != null) {
				List<FormTemplateTable> lstTable = new ArrayList<FormTemplateTable>();
				Iterator<Element> iter = tables.elementIterator("table");
				while (iter.hasNext()) {
					Element subtable = iter.next();
					FormTemplateTable subFormTemplateTable = FormTemplate.ParserByTable(subtable);
					lstTable.add(subFormTemplateTable);
				}
				formTemplateTable.Slaves = lstTable;
			}
		}
		return formTemplateTable;
	}
	
	private static FormTemplateTable ParserByDataset(Element dataset) {
		FormTemplateTable formTemplateTable = null;
		if (dataset != null) {
			// dom4j's element returns the first matching child, so only the first table under
			// dataset becomes the root; other sibling tables are ignored.
			Element table = dataset.element("table");
			if (table != null)
				formTemplateTable = FormTemplate.ParserByTable(table);
		}
		return formTemplateTable;
	}
	
	/**
	 * Builds the template from the root element's version attribute and its properties, events,
	 * dataset and forms children, each optional. A SystemException passes through unchanged, and
	 * any other exception is wrapped once in SystemException.
	 */
	private static FormTemplate Parser(Document document) throws SystemException {
		FormTemplate formTemplate = null;
		try {
			Element eform = document.getRootElement();
			if (eform != null) {
				formTemplate = new FormTemplate();
				Attribute version = eform.attribute("version");
				if (version != null)
					formTemplate.Version = version.getText();
				
				Element properties = eform.element("properties");
				formTemplate.Properties = FormTemplate.ParserByProperties(properties);
				
				Element events = eform.element("events");
				formTemplate.Events = FormTemplate.ParserByEvents(events);
				
				Element dataset = eform.element("dataset");
				formTemplate.Dataset = FormTemplate.ParserByDataset(dataset);
				
				Element forms = eform.element("forms");
				formTemplate.Forms = FormTemplate.ParserByForms(forms);
			}
		} catch (SystemException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException(ex);
		}
		return formTemplate;
	}
}
