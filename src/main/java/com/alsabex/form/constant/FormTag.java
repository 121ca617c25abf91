/*
 * Holds the fixed strings of the form template vocabulary: value type names, row change flags,
 * element tag names and attribute names. Nothing is computed here. Each constant is a literal, so
 * changing one changes the text seen by every piece of code that reads or writes that tag or
 * attribute. The class only groups constants and has no state.
 */
package com.alsabex.form.constant;

public class FormTag {
    /**
     * Value type names, capitalised: String, Number, Lob and Date.
     */
    public static final String TYPE_STRING = "String";
    public static final String TYPE_NUMBER = "Number";
    public static final String TYPE_LOB = "Lob";
    public static final String TYPE_DATE = "Date";
    /**
     * Row state flags: Insert, Update, Delete, or None for a row that is left unchanged.
     */
    public static final String FLAG_INSERT = "Insert";
    public static final String FLAG_UPDATE = "Update";
    public static final String FLAG_DELETE = "Delete";
    public static final String FLAG_NONE = "None";

    /**
     * Element tag names, all written in lower case.
     */
    public static final String TAG_EFORM = "eform";
    public static final String TAG_PARAMETER = "parameter";
    public static final String TAG_EXPRESSION = "expression";
    public static final String TAG_DATASET = "dataset";
    public static final String TAG_TABLE = "table";
    public static final String TAG_TABLES = "tables";
    public static final String TAG_COLUMNS = "columns";
    public static final String TAG_COLUMN = "column";
    public static final String TAG_REFS = "refs";
    public static final String TAG_REF = "ref";
    public static final String TAG_FORMS = "forms";
    public static final String TAG_FORM = "form";
    public static final String TAG_FIELDS = "fields";
    public static final String TAG_FIELD = "field";
    public static final String TAG_RS = "rs";
    public static final String TAG_ROWS = "rows";
    public static final String TAG_ROW = "row";
    public static final String TAG_LOBS = "lobs";
    public static final String TAG_LOB = "lob";
    public static final String TAG_COMPONENT = "component";
    public static final String TAG_PROPERTIES = "properties";
    public static final String TAG_PROPERTY = "property";
    public static final String TAG_EVENTS = "events";
    public static final String TAG_EVENT = "event";
    public static final String TAG_PAGES = "pages";
    public static final String TAG_PAGE = "page";
    /**
     * Attribute names mix their casing: ROWID is upper case, Top, Left, Width and Height are
     * capitalised, and the rest are lower case. Any comparison that respects case needs the exact
     * spelling.
     */
    public static final String ATTRIB_VERSION = "version";
    public static final String ATTRIB_ROWID = "ROWID";
    public static final String ATTRIB_GENERATOR = "generator";
    public static final String ATTRIB_CODE = "code";
    public static final String ATTRIB_NAME = "name";
    public static final String ATTRIB_PARENTCODE = "parentcode";
    public static final String ATTRIB_DISPLAY = "display";
    public static final String ATTRIB_TYPE = "type";
    public static final String ATTRIB_TOP = "Top";
    public static final String ATTRIB_LEFT = "Left";
    public static final String ATTRIB_WIDTH = "Width";
    public static final String ATTRIB_HEIGHT = "Height";
    public static final String ATTRIB_NULL = "null";
    public static final String ATTRIB_OFFSET = "offset";
    public static final String ATTRIB_SIZE = "size";
    public static final String ATTRIB_SCALE = "scale";
    public static final String ATTRIB_INPUT = "input";
    public static final String ATTRIB_FIELD = "field";
    public static final String ATTRIB_FILTER = "filter";
    public static final String ATTRIB_ORDER = "order";
    public static final String ATTRIB_PK = "pk";

    /**
     * A protected constructor blocks new FormTag() outside this package and outside subclasses,
     * which leaves the class as a holder of constants.
     */
    protected FormTag() {
    }
}
