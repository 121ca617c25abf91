/*
 * Reads and writes the XML used to exchange form data. The Parser overloads build a dom4j document
 * with a reader that has external entities and external DTD loading turned off. They read the
 * forms element into FormDataForm objects keyed by name, holding fields, rows and base64 lobs, and
 * then read the dataset element to link those same objects into a master-slave tree by table name.
 * FormTable gives a separate schema-only reading of the dataset element, with columns, query
 * expression and refs. The two Generate methods turn lists of FormDataForm back into eform version
 * 2.0 XML bytes, and ConvertTemplateToFormData builds a FormTable tree from a template table tree.
 */
package com.alsabex.form.vo;

import com.strongmvc.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The Parser overloads fill an instance: Version comes from the root element's version attribute
 * and Master is the root form of the slave tree built from the dataset element.
 */
public class FormData {

    /**
     * Parsed from a row element's text with Enum.valueOf, so the text must match a constant name
     * exactly, case included; rows with empty text keep None. The generators write the constant
     * name back as the row text.
     */
    public enum FormDataFlag {
        None,
        Insert,
        Update,
        Delete,
        Save
    }
    
    /**
     * 字段类型
     */
    public enum FormDataType
    {
    	/**
    	 * Read from a type attribute with Enum.valueOf, so the attribute must spell a constant
    	 * exactly; a field without a type attribute keeps String, the default set by the
    	 * FormDataField constructor.
    	 */
    	String,
        Date,
        Lob,
        Number,
        Office,
    }
    
    /**
     * Describes one column: its Name, a Type that defaults to String, and an optional Generator
     * that is read from and written back to the generator attribute unchanged.
     */
    public static class FormDataField
    {
    	public static final String GENERATOR_FILE = "file:";
    	public static final String GENERATOR_EXT  = "ext:";
    	public static final String GENERATOR_SEQ  = "seq:";
    	
		public String Name = null;
        public FormDataType Type = null;
        public String Generator = null;
            
        public FormDataField(String name)
        {
            this.Name = name;
            this.Type = FormDataType.String;
        }

        /**
         * Linear search by exact, case-sensitive name that returns the first match, or null when
         * the name or list is null, the list is empty or nothing matches. Example: fields A, B, A
         * looked up with "A" yield the first A.
         */
        public static FormDataField getField(List<FormDataField> lstField, String fieldName)
        {
            FormDataField formDataField = null;
            if (fieldName != null && lstField != null && lstField.size() > 0)
            {
                for(FormDataField field : lstField)
                {
                    if (fieldName.equals(field.Name) == true)
                    {
                    	formDataField = field;
                        break;
                    }
                }
            }
            return formDataField;
        }        
    }
    
    /**
     * One record: column values keyed by name in Row, a change Flag, and an ID that is either
     * counter-made or taken from a ROWID attribute.
     */
    public static class FormDataRow
    {
        /**
         * Shared by all rows and touched only inside the class lock in the constructor, so
         * concurrent constructors never hand out the same count.
         */
        private static long _id_count = 0;
        /**
         * EForm行的唯一标识
         */
        public String ID = null;

        public FormDataFlag Flag = null;
        /**
         * Holds column values keyed by attribute name; ParserByFormRows keeps ROWID out of this
         * map.
         */
        public Map<String, String> Row = null;
               
        public FormDataRow()
        {
            // New rows start as None; ParserByFormRows replaces the flag when the row element has
            // text.
            this.Flag = FormDataFlag.None;
            // Increment, read and reset happen under one lock. The first row gets "1", the next
            // "2"; once the count reaches Long.MAX_VALUE it is reset to 0, so the following row
            // gets "1" again. A ROWID attribute read later overrides this ID, but the counter has
            // still advanced.
            synchronized (FormDataRow.class) {
                _id_count++;
                this.ID = Long.toString(_id_count);
                if (_id_count >= Long.MAX_VALUE)
                    _id_count = 0;
            }
        }
    }
    
    /**
     * One form as parsed from the forms element. ParserByDataset later sets Filter, Order, Refs
     * and Slaves when it places the form in the tree. Lists and maps stay null when the XML has no
     * matching children.
     */
    public static class FormDataForm
    {
        public String Name  = null;
        public String Filter  = null;
        public String Order = null;
        /*
         * 主从关系映射，Key是子表的字段名，Value是主表的字段名
         */
        public Map<String, String> Refs = null;
        /**
         * 有一种情况，子表字段有原表没有，该情况要为每个子表记录扩展一个从主表传过来的字段，因为有这种情况，故要重新定义一下字段列表  
         */
        public List<FormDataField> Fields = null;
        /**
         * Rows in document order.
         */
        public List<FormDataRow> Rows = null;
        /**
         * Lob bytes keyed by the lob's name attribute; ParserByForms may merge the caller's
         * attachments into this map.
         */
        public Map<String, byte[]> Lobs = null;
        public List<FormDataForm> Slaves = null;

        public FormDataForm(String name)
        {
            this.Name = name;
        }

        /**
         * Delegates to FormDataField.getField, so a null Fields list gives null.
         */
        public FormDataField getField(String fieldName)
        {
            return FormDataField.getField(this.Fields, fieldName);
        }
    }
    
    /**
     * Query settings read from a table's expression element: Filter text, Parameter pairs in
     * document order, Offset and Size.
     */
    public static class FormExpression
    {
        public String Filter = null;
        public List<FormKeyValue<String, String>> Parameter= null;
        /**
         * Offset stays 0 and Size stays -1 when the matching attribute is missing or empty.
         */
        public int Offset = 0;
        public int Size = -1;

        /**
         * Each parameter is copied into a new FormKeyValue with the same Key, Value and Tag, so
         * adding, removing or changing pairs in the copy leaves the source list untouched; the
         * strings are shared. A null Parameter stays null in the copy.
         */
        public FormExpression Clone()
        {
            FormExpression formExpression = new FormExpression();
            formExpression.Filter = this.Filter;
            if (this.Parameter != null)
            {
                formExpression.Parameter = new ArrayList<FormKeyValue<String,String>>();
                for(FormKeyValue<String, String> formKeyValue : this.Parameter)
                {
                	FormKeyValue<String, String> curKeyValue = new FormKeyValue<String, String>();
                    curKeyValue.Key = formKeyValue.Key;
                    curKeyValue.Value = formKeyValue.Value;
                    curKeyValue.Tag = formKeyValue.Tag;
                    formExpression.Parameter.add(curKeyValue);
                }
            }
            formExpression.Offset = this.Offset;
            formExpression.Size = this.Size;
            return formExpression;
        }        
    }
    
    /**
     * A schema-only view of the dataset element: table name, filter, order, typed columns,
     * expression, refs and nested slave tables, with no rows or lobs.
     */
    public static class FormTable
    {
        public String Name = null;
        public String Filter = null;
        public String Order = null;
        /**
         * 子表的数据字段列表 
         */
        public List<FormDataField> Fields = null;
        
        /*
         * 主从关系映射，Key是子表的字段名，Value是主表的字段名
         */
        public Map<String, String> Refs = null;
        public FormExpression FormExpression = null;
        public List<FormTable> Slaves = null;

        /**
         * Fills formTable from one table element and recurses into its tables child, adding one
         * new FormTable per child element in order. A null table or one with no child elements
         * leaves formTable unchanged, so its Name stays null. The table and each column must carry
         * a name attribute and each ref a field attribute; a missing one fails with an exception
         * that ParseFormData wraps in SystemException.
         */
        private static void ParseFormDataByDataset(Element table, FormTable formTable) throws SystemException
        {
            if ((table != null) && (table.elements().size() > 0))
            {
                Attribute name = table.attribute("name");
                formTable.Name = name.getText();
                Attribute filter = table.attribute("filter");
                formTable.Filter = (filter != null) ? filter.getText() : null;
                Attribute order = table.attribute("order");
                formTable.Order = (order != null) ? order.getText() : null;
                Element columns = table.element("columns");
                if ((columns != null) && (columns.elements().size() > 0))
                {
                    formTable.Fields = new ArrayList<FormDataField>(columns.elements().size());
                    Iterator<Element> iter = columns.elementIterator();
                    while (iter.hasNext())
                    {
                        Element column = iter.next();
                        name = column.attribute("name");
                        Attribute type = column.attribute("type");
                        FormDataField formDataField = new FormDataField(name.getText());
                        if ((type != null) && (type.getText() != null) && (type.getText().length() > 0))
                        {
                            // An unknown type name makes Enum.valueOf throw
                            // IllegalArgumentException, which ParseFormData wraps in
                            // SystemException.
                            FormDataType formDataType = Enum.valueOf(FormDataType.class, type.getText());
                            formDataField.Type = formDataType;
                        }
                        formTable.Fields.add(formDataField);
                    }
                }
                Element expression = table.element("expression");
                if (expression != null)
                {
                    formTable.FormExpression = new FormExpression();

                    filter = expression.attribute("filter");
                    formTable.FormExpression.Filter = (filter != null) ? filter.getText() : null;
                    Attribute offset = expression.attribute("offset");
                    if ((offset != null) && (offset.getText() != null) && (offset.getText().length() > 0))
                    {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // that exception is wrapped the same way.
                        formTable.FormExpression.Offset = Integer.parseInt(offset.getText());
                    }
                    Attribute size = expression.attribute("size");
                    if ((size != null) && (size.getText() != null) && (size.getText().length() > 0))
                    {
                        formTable.FormExpression.Size = Integer.parseInt(size.getText());
                    }

                    // Every child element of expression is taken as a parameter: its name
                    // attribute becomes the key and its text the value, so <param
                    // name="id">7</param> gives the pair ("id", "7").
                    if ((expression.elements() != null) && (expression.elements().size() > 0))
                    {
                        formTable.FormExpression.Parameter = new ArrayList<FormKeyValue<String, String>>(expression.elements().size());
                        Iterator<Element> iter = expression.elementIterator();
                        while (iter.hasNext())
                        {
                            Element parameter = iter.next();
                            name = parameter.attribute("name");
                            formTable.FormExpression.Parameter.add(new FormKeyValue<String, String>(name.getText(), parameter.getText()));
                        }
                    }
                    
                }
                
                Element refs = table.element("refs");
                // Refs maps slave field to master field: the field attribute is the key and the
                // element text is the value, so <ref field="PID">ID</ref> yields PID -> ID. A
                // repeated field attribute keeps the last text.
                if ((refs != null) && (refs.elements() != null) && (refs.elements().size() > 0))
                {
                    formTable.Refs = new HashMap<String, String>(refs.elements().size());
                    Iterator<Element> iter = refs.elementIterator();
                    while (iter.hasNext())
                    {
                    	Element ref = iter.next();
                        String masterFieldName = ref.getText();
                        Attribute field = ref.attribute("field");
                        String slaveFieldName = field.getText();
                        formTable.Refs.put(slaveFieldName, masterFieldName); 
                    }
                }
                Element subtables = table.element("tables");
                if ((subtables != null) && (subtables.elements() != null) && (subtables.elements().size() > 0))
                {
                    // Each child of tables becomes a slave parsed by this same method, so the
                    // nesting depth follows the XML.
                    formTable.Slaves = new ArrayList<FormTable>(subtables.elements().size());
                    Iterator<Element> iter = subtables.elementIterator();
                    while (iter.hasNext())
                    {
                        Element subtable = iter.next();
                        FormTable subformTable = new FormTable();
                        ParseFormDataByDataset(subtable, subformTable);
                        formTable.Slaves.add(subformTable);
                    }
                }
            }
        }

        /**
         * Reads the table element under the root's dataset element, where dom4j's element lookup
         * returns the first one. Returns an empty FormTable when the root has no dataset, and null
         * when there is no root. Any exception thrown during the walk is wrapped in
         * SystemException.
         */
        private static FormTable ParseFormData(Document document) throws SystemException
        {
            FormTable formTable = null;
            try
            {
                Element eform = document.getRootElement();
                if (eform != null)
                {
                    formTable = new FormTable();
                    Element dataset = eform.element("dataset");
                    if (dataset != null)
                    {
                        Element table = dataset.element("table");
                        ParseFormDataByDataset(table, formTable);
                    }
                }
            }
            catch (Exception ex)
            {
                throw new SystemException(ex);
            }
            return formTable;
        }

        /**
         * Parses the stream with the reader from createReader and then builds the table tree;
         * parse errors and all other exceptions both reach the caller as SystemException.
         */
        public static FormTable ParseFormDataByXML(InputStream isFormData) throws SystemException
        {
            FormTable formTable = null;
            try
            {
                SAXReader reader = createReader();
                Document document = reader.read(isFormData);
                formTable = ParseFormData(document);
            }
            catch (org.dom4j.DocumentException ex)
            {
                throw new SystemException(ex);
            }
            catch (Exception ex)
            {
                throw new SystemException(ex);
            }
            return formTable;
        }
        
        /**
         * Searches this table and its slaves; see the static overload.
         */
        public FormTable GetFormTable(String tableName)
        {
            return GetFormTable(tableName, this);
        }

        /**
         * Depth-first search that checks formTable itself first, comparing names without regard to
         * case, then searches slaves in list order and returns the first hit. With slaves A and B
         * both holding a table named X, the one under A wins. Returns null when formTable is null
         * or nothing matches, including a null tableName.
         */
        public static FormTable GetFormTable(String tableName, FormTable formTable)
        {
            FormTable retFormTable = null;
            if (formTable != null)
            {
                if ((formTable.Name != null) && (formTable.Name.equalsIgnoreCase(tableName) == true))
                {
                	retFormTable = formTable;
                }
                else
                {
                    if ((formTable.Slaves != null) && (formTable.Slaves.size() > 0))
                    {
                        for(FormTable childTable : formTable.Slaves)
                        {
                        	retFormTable = GetFormTable(tableName, childTable);
                            if (retFormTable != null)
                                break;
                        }
                    }
                }
            }
            return retFormTable;
        }
        
        /**
         * Fields gets a new list holding the same FormDataField objects, Refs gets a new map with
         * the same entries, FormExpression is cloned and each slave is cloned recursively.
         * Restructuring the copy leaves the source alone, but changing a shared field object shows
         * in both.
         */
        public FormTable Clone()
        {
            FormTable formTable = new FormTable();
            formTable.Name = this.Name;
            formTable.Filter = this.Filter;
            formTable.Order = this.Order;
            
            if (this.Fields != null)
            {
                formTable.Fields = new ArrayList<FormDataField>();
                for(FormDataField formDataField : this.Fields)
                {
                	formTable.Fields.add(formDataField);
                }
            }
            if (this.Refs != null)
            {
            	formTable.Refs = new HashMap<String, String>();
                for(Map.Entry<String, String> m : this.Refs.entrySet())
                {
                	formTable.Refs.put(m.getKey(), m.getValue());
                }
            }
            if (this.FormExpression != null)
            {
            	formTable.FormExpression = this.FormExpression.Clone();
            }
            if (this.Slaves != null)
            {
            	formTable.Slaves = new ArrayList<FormTable>();
                for(FormTable childformTable : this.Slaves)
                {
                	formTable.Slaves.add(childformTable.Clone());
                }
            }
            return formTable;
        }    

        
    }
    
    /**
     * Set from the root element's version attribute, or left null when that attribute is absent.
     */
    public String Version = null;
    /**
     * Root form of the tree, or null when the dataset's root table names no parsed form.
     */
    public FormDataForm Master = null;
    
    /**
     * 创建不解析外部实体的读取器
     */
    private static SAXReader createReader() throws SystemException
    {
        // Turns off external general entities, external parameter entities and external DTD
        // loading before any read; every Parser overload and ParseFormDataByXML gets its reader
        // here. A parser that rejects a feature throws SAXException, which is wrapped in
        // SystemException.
        SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException ex)
        {
            throw new SystemException(ex);
        }
        return reader;
    }
    
    /**
     * Builds the field list from each child of the fields element in order, and returns null
     * rather than an empty list when the element is missing or has no children. Each field needs a
     * name attribute; the type defaults to String and the generator is kept unchanged or left
     * null.
     */
    private static List<FormDataField> ParserByFormFields(Element fields) throws SystemException
    {
        List<FormDataField> lstField = null;
        if (fields != null && fields.elements().size() > 0)
        {
        	lstField = new ArrayList<FormDataField>(fields.elements().size());
            Iterator iter = fields.elementIterator();
            while(iter.hasNext())
            {
                Element field = (Element)iter.next();
                Attribute name = field.attribute("name");
                String fieldName = name.getText();
                FormDataField formDataField = new FormDataField(fieldName);
                Attribute type = field.attribute("type");
                if (type != null && type.getText() != null && type.getText().length() > 0)
                    formDataField.Type = Enum.valueOf(FormDataType.class, type.getText());
                Attribute generator = field.attribute("generator");
                formDataField.Generator = (generator != null) ? generator.getValue() : null;
                lstField.add(formDataField);
            }
        }
        return lstField;
    }
    
    /**
     * Each child of rows becomes a FormDataRow whose flag is the element text and whose attributes
     * become columns. Example: <row ROWID="5" NAME="a">Update</row> gives Flag Update, ID "5" and
     * Row {NAME=a}. Returns null when the element is missing or has no children.
     */
    private static List<FormDataRow> ParserByFormRows(Element rows) throws SystemException
    {
    	List<FormDataRow> lstRows = null;
        
        if (rows != null && rows.elements().size() > 0)
        {
        	lstRows = new ArrayList<FormDataRow>(rows.elements().size());
            Iterator iter = rows.elementIterator();
            while (iter.hasNext())
            {
                Element row = (Element)iter.next();
                // The constructor assigns a counter ID first; it is replaced only when a ROWID
                // attribute appears.
                FormDataRow voFormDataRow = new FormDataRow();
                // The raw element text is used, so whitespace around the flag name makes
                // Enum.valueOf fail.
                String flag = row.getText();
                if (flag != null && flag.length() > 0)
                    voFormDataRow.Flag = Enum.valueOf(FormDataFlag.class, flag);;
                
                Map<String, String> mapRow = new HashMap<String, String>();                
                Iterator it = row.attributeIterator();
                while(it.hasNext())
                {
                    Attribute column = (Attribute)it.next();
                    String fieldName = column.getName();
                    String fieldValue = column.getText(); 
                    // ROWID is matched without regard to case and kept out of Row, so it never
                    // appears as a column; the generators write it back under the name ROWID.
                    if ("ROWID".equalsIgnoreCase(fieldName) == true)
                    {
                    	voFormDataRow.ID = fieldValue;
                    }
                    else
                    {
                        mapRow.put(fieldName, fieldValue);
                    }
                }
                voFormDataRow.Row = mapRow;
                lstRows.add(voFormDataRow);
            }
        }
        return lstRows;
    }
    
    /**
     * Decodes each lob's text from base64 into bytes keyed by its name attribute. Lobs with a
     * missing or empty name, or with empty text, are skipped, and a repeated name keeps the last
     * one. Returns null when the element is missing or has no children.
     */
    private static Map<String, byte[]> ParserByFormLobs(Element lobs) throws SystemException
    {
    	Map<String, byte[]> mapLobs = null;
        
        if ((lobs != null) && (lobs.elements().size() > 0))
        {
        	mapLobs = new HashMap<String, byte[]>(lobs.elements().size());
            Iterator iter = lobs.elementIterator();
            while (iter.hasNext())
            {
                Element lob = (Element)iter.next();
                Attribute name = lob.attribute("name");
                if (name != null)
                {
                    String id = name.getValue();
                    if ((id != null) && (id.length() > 0))
                    {
                        String base64String = lob.getText();
                        if ((base64String != null) && (base64String.length() > 0))
                        {
                        	byte[] binaryData = Base64.decodeBase64(base64String.getBytes());
                            mapLobs.put(id, binaryData);
                        }
                    }
                }
            }
        }
        return mapLobs;
    }
    
    /**
     * Parses every form child into a FormDataForm and indexes it by its name attribute;
     * ParserByDataset later looks forms up in this map to build the tree. A form without a name is
     * stored under the null key, and a repeated name replaces the earlier form.
     */
    private static Map<String, FormDataForm> ParserByForms(Element forms, Map<String, byte[]> mapFormAttachment)
    			throws SystemException
    {
    	Map<String, FormDataForm> mapForms = null;
        if ((forms != null) && (forms.elements().size() > 0))
        {
        	mapForms = new HashMap<String, FormDataForm>(forms.elements().size());
            Iterator iter = forms.elementIterator();
            while (iter.hasNext())
            {
                Element form =(Element)iter.next();
                Attribute name = form.attribute("name");
                String tableName = (name != null) ? name.getValue() : null;
                FormDataForm voFormDataForm = new FormDataForm(tableName);
                
                Element fields = form.element("fields");
                voFormDataForm.Fields = ParserByFormFields(fields);
                Element rows = form.element("rows");
                voFormDataForm.Rows = ParserByFormRows(rows);
                Element lobs = form.element("lobs");
                voFormDataForm.Lobs = ParserByFormLobs(lobs);
                // The caller's attachments are merged into each form's lobs and override a parsed
                // lob of the same name. A form with no lobs of its own receives the caller's map
                // itself, not a copy, so all such forms share that one instance with the caller.
                if(mapFormAttachment != null && mapFormAttachment.size() > 0)
                {
                	if(voFormDataForm.Lobs != null){
                		voFormDataForm.Lobs.putAll(mapFormAttachment);
                	}else{
                		voFormDataForm.Lobs = mapFormAttachment;
                	}
                }
                mapForms.put(tableName,voFormDataForm);
            }
        }
        return mapForms;
    }
    
    /**
     * Stores the refs of one dataset table on its form, keyed by slave field name with the master
     * field name as value, and appends a String field for each slave field the form's fields do
     * not have. Example: a ref with field PID and text ID on a form without a PID field sets Refs
     * {PID=ID} and appends field PID of type String.
     */
    private static void ParserByDatasetRefs(Element refs, FormDataForm formDataForm) throws SystemException
    {
        if ((refs != null) && (refs.elements().size() > 0))
        {
            // Fields is created when the form had none, so the appended ref fields always have a
            // list to go into.
            if (formDataForm.Fields == null)
            {
            	formDataForm.Fields = new ArrayList<FormDataField>(1);
            }
            
            Map<String, String> mapRefs = new HashMap<String, String>(refs.elements().size());
            Iterator<Element> iter = refs.elementIterator();
            while (iter.hasNext())
            {
                Element ref = iter.next();
                String masterFieldName = ref.getText();
                Attribute field = ref.attribute("field");
                String slaveFieldName = field.getText();
                mapRefs.put(slaveFieldName, masterFieldName); 
                
                // getField compares names case-sensitively, so a ref field differing from an
                // existing field only in case is appended as a separate field.
                if (formDataForm.getField(slaveFieldName) == null)
                {
                	FormDataField formDataField = new FormDataField(slaveFieldName);
                    formDataField.Type = FormDataType.String;
                    formDataForm.Fields.add(formDataField);
                }
            }
            
            formDataForm.Refs = mapRefs;
        }
    }
    
    /**
     * Walks the children of a tables element. Each child whose name matches a parsed form becomes
     * a slave of masterDataForm in document order, gets its filter, order and refs set, and is
     * then recursed into through its own tables element. A table whose name matches no form is
     * skipped together with its nested tables. Slaves is replaced only when the tables element has
     * children, and becomes an empty list if none of them match.
     */
    private static void ParserByDataset(Element tables, FormDataForm masterDataForm, Map<String, FormDataForm> mapForms) throws SystemException
    {
    	List<FormDataForm> lstForms = null;
        
        if ((tables != null) && (tables.elements().size() > 0))
        {
        	
            lstForms = new ArrayList<FormDataForm>();
            Iterator iter = tables.elementIterator();
            while (iter.hasNext())
            {
                Element table = (Element)iter.next();
                Attribute name = table.attribute("name");
                String tableName = (name != null) ? name.getText() : null;
                
                // Forms are the shared objects from mapForms, so a form named at two places in the
                // dataset is the same instance linked twice, and its filter and order end up as
                // those of the later place.
                FormDataForm formDataForm = (FormDataForm)mapForms.get(
                		tableName);
                if (formDataForm != null)
                {
                    lstForms.add(formDataForm);
                    
                    Attribute filter = table.attribute("filter");
                    formDataForm.Filter = (filter != null) ? filter.getText() : null;
                    Attribute order = table.attribute("order");
                    formDataForm.Order = (order != null) ? order.getText() : null;
                    
                    Element refs = table.element("refs");
                    ParserByDatasetRefs(refs,formDataForm);
                    Element subtables = table.element("tables");
                    ParserByDataset(subtables,formDataForm,mapForms);
                }
            }
            masterDataForm.Slaves = lstForms;
        }
    }
    
    /**
     * Finds the dataset's root table and returns its parsed form with the slave tree attached, or
     * null when there is no table element or its name matches no form. The root table's own
     * filter, order and refs are not read here.
     */
    private static FormDataForm ParserByDataset(Element dataset, Map<String, FormDataForm> mapForms) throws SystemException
    {
    	FormDataForm formDataForm = null;
        Element table = dataset.element("table");
        if (table != null)
        {
            Attribute name = table.attribute("name");
            String tableName = (name != null) ? name.getText() : null;
            formDataForm = (FormDataForm)mapForms.get(tableName);
            if (formDataForm != null)
            {
                Element subtables = table.element("tables");
                ParserByDataset(subtables, formDataForm, mapForms);
            }
        }
        return formDataForm;
    }
    
    /**
     * Reads the version attribute, parses all forms, then builds the tree from the dataset.
     * Returns null when there is no root element. SystemException passes through unchanged, while
     * any other exception, such as an unknown enum name or a missing dataset or forms element, is
     * wrapped in SystemException.
     */
    private static FormData Parser(Document document, Map<String, byte[]> mapFormAttachment) throws SystemException
    {
    	FormData formData = null;
        try
        {
            Element eform = document.getRootElement();
            if (eform != null)
            {
            	formData = new FormData();
                
                Attribute version = eform.attribute("version");
                if (version != null)
                    formData.Version = version.getText();
                Element forms = eform.element("forms");
                Map<String, FormDataForm> mapForms = ParserByForms(forms, mapFormAttachment);
                // The forms must already be parsed here, because the dataset walk finds tables
                // only through mapForms.
                Element dataset = eform.element("dataset");
                formData.Master = ParserByDataset(dataset, mapForms);
            }
        }
        catch (SystemException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
        	throw new SystemException(ex);
        }
        return formData;
    }    
    
    /**
     * Parses XML text with no attachments. Only DocumentException is wrapped here, since the inner
     * Parser already turns every other exception into SystemException.
     */
    public static FormData Parser(String xmlFormData) throws SystemException
    {
    	FormData formData = null;
        try
        {
            SAXReader reader = createReader();
            Document document = reader.read(new StringReader(xmlFormData));
            formData = Parser(document,null);
        }
        catch (org.dom4j.DocumentException ex)
        {
        	throw new SystemException(ex);
        }
        return formData;
    }

    /**
     * Works like the string overload but reads a stream and merges mapFormAttachment into every
     * form's lobs; a null or empty map merges nothing.
     */
    public static FormData Parser(InputStream isFormData,Map<String,byte[]> mapFormAttachment) throws SystemException
    {
    	FormData formData = null;
        try
        {
            SAXReader reader = createReader();
            Document document = reader.read(isFormData);
            formData = Parser(document, mapFormAttachment);
        }
        catch (org.dom4j.DocumentException ex)
        {
        	throw new SystemException(ex);
        }
        return formData;
    }
    
    /**
     * Reads from a file; otherwise works like the stream overload.
     */
    public static FormData Parser(File fileFormData,Map<String,byte[]> mapFormAttachment) throws SystemException
    {
    	FormData formData = null;
    	try
    	{
    		SAXReader reader = createReader();
    		Document document = reader.read(fileFormData);
    		formData = Parser(document, mapFormAttachment);
    	}
    	catch (org.dom4j.DocumentException ex)
    	{
    		throw new SystemException(ex);
    	}
    	return formData;
    }
    
    /**
     * Writes the forms as eform version 2.0 with an optional parameter element, and for each form
     * its fields and rows but not its lobs. Each row needs a non-null Flag and Row map: the flag
     * name becomes the row text, ID goes out as ROWID and each column as an attribute, matching
     * what ParserByFormRows reads back.
     */
    public static byte[] GenerateSaveFormDataResultToXML(List<FormDataForm> lstResult,String returnParameter)
    {
    	byte[] binaryXML = null;
    	try
    	{
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding("UTF-8");
            
            Element eformElement = document.addElement("eform");
            eformElement.addAttribute("version", "2.0");
            
            //加入输出参数
            if(null != returnParameter && returnParameter.length() > 0){
            	Element parameterElement = eformElement.addElement("parameter");
            	parameterElement.addCDATA(returnParameter);
            }
            
            // The forms element is always written, even when lstResult is null or empty.
            Element formsElement = eformElement.addElement("forms");               
            
            if (lstResult != null && lstResult.size() > 0)
            {
                Iterator<FormDataForm> iterForms = lstResult.iterator();
                while(iterForms.hasNext())
                {
                	FormDataForm formDataForm = iterForms.next();
                    Element formElement = formsElement.addElement("form");
                    formElement.addAttribute("name", formDataForm.Name);                    
                    
                    if (formDataForm.Fields != null && formDataForm.Fields.size() > 0)
                    {
                    	Element fieldsElement = formElement.addElement("fields");
                        
                        Iterator<FormDataField> iterField = formDataForm.Fields.iterator();
                        while(iterField.hasNext())
                        {
                        	FormDataField formDataField = iterField.next();
                            Element fieldElement = fieldsElement.addElement("field");
                            fieldElement.addAttribute("name", formDataField.Name);
                            if (formDataField.Type != null)
                                fieldElement.addAttribute("type", formDataField.Type.toString());
                            if (formDataField.Generator != null && formDataField.Generator.length() > 0)
                            	fieldElement.addAttribute("generator", formDataField.Generator);
                        }
                    }
                    if (formDataForm.Rows != null && formDataForm.Rows.size() > 0)
                    {
                    	Element rowsElement = formElement.addElement("rows");
                        Iterator<FormDataRow> iterRow = formDataForm.Rows.iterator();
                        while(iterRow.hasNext())
                        {
                        	FormDataRow formDataRow = iterRow.next();
                            Element rowElement = rowsElement.addElement("row");
                            rowElement.setText(formDataRow.Flag.toString());
                            rowElement.addAttribute("ROWID", formDataRow.ID);
                            
                            Iterator<Map.Entry<String, String>> iter = formDataRow.Row.entrySet().iterator();
                            while(iter.hasNext())
                            {
                            	Map.Entry<String, String> entry = iter.next();
                                rowElement.addAttribute(entry.getKey(), entry.getValue());
                            }
                        }
                    }                
                }
            }
            
            ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();

            // newTransformer without a stylesheet copies the document unchanged, so this step only
            // serializes the tree to UTF-8 bytes.
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            DocumentSource source = new DocumentSource(document);
            StreamResult result = new StreamResult(xmlOutputStream);
            transformer.transform(source, result);
            binaryXML = xmlOutputStream.toByteArray();
            xmlOutputStream.close();
    	}
    	catch(Exception ex)
    	{
    		throw new SystemException(ex);
    	}
        return binaryXML;
    }
    
    /**
     * Writes the same layout as the save writer, without a parameter element but with lobs.
     * lstResult must be non-null. When mapLob is given, each lob's bytes are put into it under the
     * lob name and the lob element carries only the name; otherwise the bytes are written inline
     * as base64 text.
     */
    public static byte[] GenerateLoadFormDataResultToXML(List<FormDataForm> lstResult,Map<String, byte[]> mapLob) throws SystemException 
    {
    	byte[] binaryXML = null;
    	try
    	{
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding("UTF-8");
            
            Element eformElement = document.addElement("eform");
            eformElement.addAttribute("version", "2.0");
            Element formsElement = eformElement.addElement("forms");
            
            Iterator<FormDataForm> iterForms = lstResult.iterator();
            while(iterForms.hasNext())
            {
            	FormDataForm formDataForm = iterForms.next();
                Element formElement = formsElement.addElement("form");
                formElement.addAttribute("name", formDataForm.Name);
                
                if (formDataForm.Fields != null && formDataForm.Fields.size() > 0)
                {
                	Element fieldsElement = formElement.addElement("fields");
                    Iterator<FormDataField> iterField = formDataForm.Fields.iterator();
                    while(iterField.hasNext())
                    {
                    	FormDataField formDataField = iterField.next();
                        Element fieldElement = fieldsElement.addElement("field");
                        
                        fieldElement.addAttribute("name", formDataField.Name);
                        if (formDataField.Type != null)
                            fieldElement.addAttribute("type", formDataField.Type.toString());
                        if (formDataField.Generator != null && formDataField.Generator.length() > 0)
                        	fieldElement.addAttribute("generator", formDataField.Generator);
                    }
                }
                if (formDataForm.Rows != null && formDataForm.Rows.size() > 0)
                {
                	Element rowsElement = formElement.addElement("rows");
                    Iterator<FormDataRow> iterRow = formDataForm.Rows.iterator();
                    while(iterRow.hasNext())
                    {
                    	FormDataRow formDataRow = iterRow.next();
                        Element rowElement = rowsElement.addElement("row");
                        // The Flag's constant name is written as text so that ParserByFormRows can
                        // read it back with Enum.valueOf.
                        rowElement.setText(formDataRow.Flag.toString());
                        rowElement.addAttribute("ROWID", formDataRow.ID);
                        
                        Iterator<Map.Entry<String, String>> iter = formDataRow.Row.entrySet().iterator();
                        while(iter.hasNext())
                        {
                        	Map.Entry<String, String> entry = iter.next();
                            rowElement.addAttribute(entry.getKey(), entry.getValue());
                        }
                    }
                }
                
                if (formDataForm.Lobs != null && formDataForm.Lobs.size() > 0)
                {
                	Element lobsElement = formElement.addElement("lobs");
                    
                    Iterator<Map.Entry<String, byte[]>> iter = formDataForm.Lobs.entrySet().iterator();
                    while(iter.hasNext())
                    {
                    	Map.Entry<String, byte[]> entry = iter.next();
                        Element rowElement = lobsElement.addElement("lob");
                        rowElement.addAttribute("name", entry.getKey());
                        if(null != mapLob)
                        {
                        	mapLob.put(entry.getKey(), entry.getValue());
                        }
                        else
                        {
                        	// Null or empty lob content leaves the lob element with no text, and
                        	// ParserByFormLobs skips such an element on reading.
                        	if(null !=entry.getValue() && entry.getValue().length > 0)
                        	{
                        		byte[] base64Binary = Base64.encodeBase64(entry.getValue());
                        		String base64String = new String(base64Binary);
                        		base64Binary = null;
                        		rowElement.setText(base64String);
                        	}
                        }
                    }
                }
            }
            
            ByteArrayOutputStream xmlOutputStream = new ByteArrayOutputStream();

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            DocumentSource source = new DocumentSource(document);
            StreamResult result = new StreamResult(xmlOutputStream);
            transformer.transform(source, result);
            binaryXML = xmlOutputStream.toByteArray();
            xmlOutputStream.close();
    	}
    	catch(Exception ex)
    	{
    		throw new SystemException(ex);
    	}
        return binaryXML;
    }
    
    /**
     * Builds a FormTable tree that mirrors a template table. Name, filter and order are copied,
     * each template column becomes a field of the default String type, and slave tables are
     * converted recursively with the same template argument. Refs is the template's own map rather
     * than a copy, so a change to one shows in the other; the expression and field types are left
     * unset.
     */
    public static FormTable ConvertTemplateToFormData(FormTemplate template, FormTemplate.FormTemplateTable templateTable)
    {
    	FormTable formTable = new FormTable();
        formTable.Name = templateTable.Name;
        formTable.Refs = templateTable.Refs;
        formTable.Filter = templateTable.Filter;
        formTable.Order = templateTable.Order;

        if (templateTable.Columns != null)
        {
        	formTable.Fields = new ArrayList<FormDataField>();
            for(FormTemplate.FormTemplateColumn templateCol : templateTable.Columns)
            {
            	FormDataField dataField = new FormDataField(templateCol.Name);
            	formTable.Fields.add(dataField);
            }
        }
        if (templateTable.Slaves != null)
        {
        	formTable.Slaves = new ArrayList<FormTable>();
            for(FormTemplate.FormTemplateTable childTemplateTable : templateTable.Slaves)
            {
            	FormTable childFormTable = FormData.ConvertTemplateToFormData(template, childTemplateTable);
            	formTable.Slaves.add(childFormTable);
            }
        }
        return formTable;
    }

}
