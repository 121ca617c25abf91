/*
 * Serves a form system: it turns database metadata and lookup queries into XML byte arrays, saves
 * and loads nested form data, and keeps uploaded files on disk. Form data is a master form with
 * nested slave forms, exchanged as a zip archive whose "formData.xml" entry describes the rows and
 * whose other entries carry binary field contents. On save, the archive is unzipped and parsed,
 * field generators fill values, and the code recurses from master to slaves so child rows can copy
 * the parent's key values. On load, a parameterised filter is built for each table and the same
 * recursion runs before the results are zipped. The four optional collaborator services are
 * null-checked before every use, and otherwise the DAO alone answers. Uploaded files are recorded
 * in the static FormAttachment registry, which later removal and save steps consult.
 */
package com.alsabex.form.services;

import com.alsabex.form.dao.FormDAO;
import com.alsabex.form.utils.FormUtils;
import com.alsabex.form.utils.Utils;
import com.alsabex.form.vo.FormAttachment;
import com.alsabex.form.vo.FormData;
import com.alsabex.form.vo.FormDataFilterParameter;
import com.alsabex.form.vo.FormKeyValue;
import com.alsabex.form.vo.FormProperty;
import com.alsabex.form.vo.FormTemplate;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction applies to every public method reached through the Spring
 * proxy. Only the methods that write to the database (RemoveTable, SynchronizeTableStruct, the
 * SaveFormData overloads, SaveTemplateData and DeleteFormData) override it with readOnly = false.
 */
@Service
@Transactional(readOnly = true)
public class FormServiceImpl implements FormService {
    
    /**
     * Shared static logger; it records stream-close failures in the zip readers and the row counts
     * removed by DeleteFormData.
     */
    private static Log logger = LogFactory.getLog(FormServiceImpl.class);
    /**
     * Required DAO that every query, row write and metadata lookup in this class ends at; it is
     * injected through the setter below.
     */
    private FormDAO formDAO = null;
    
    @Autowired
    public void setFormDAO(FormDAO formDAO) {
        this.formDAO = formDAO;
    }

    /**
     * Optional service that supplies display aliases for tables, columns and sequences; it stays
     * null when no such bean exists, and each use checks for that first.
     */
    private FormTranslateService formTranslateService = null;
    @Autowired(required=false)
    public void setFormTranslateService(FormTranslateService formTranslateService) {
        this.formTranslateService = formTranslateService;
    }

    /**
     * Optional dictionary provider; a null result from it, or its absence, makes the dictionary
     * methods build their own DAO query.
     */
    private FormDictionaryService formDictionaryService = null;
    @Autowired(required=false)
    public void setFormDictionaryService(FormDictionaryService formDictionaryService) {
        this.formDictionaryService = formDictionaryService;
    }

    /**
     * Optional provider of the table list and of a hook that runs before each table-structure
     * synchronisation.
     */
    private FormTableService formTableService = null;
    @Autowired(required=false)
    public void setFormTableService(FormTableService formTableService) {
        this.formTableService = formTableService;
    }

    /**
     * Optional Office document validator; when it is null, Office fields are stored as binary
     * without any validity check.
     */
    private FormOfficeService formOfficeService = null;
    @Autowired(required=false)
    public void setFormOfficeService(FormOfficeService formOfficeService) {
        this.formOfficeService = formOfficeService;
    }
    
    /**
     * Reads the user name from the security context bound to the current thread; it backs the
     * "ext:USER" generator. The principal must implement UserDetails, because it is cast directly;
     * any other principal type fails with a ClassCastException rather than the SystemException
     * below.
     */
    private String GetCurrentUserName() throws DAOException, SystemException {
        String username = null;
        SecurityContext context = SecurityContextHolder.getContext();
        
        if (context != null && 
            context.getAuthentication() != null && 
            context.getAuthentication().getPrincipal() != null) {
            Authentication authentication = context.getAuthentication();
            UserDetails user = (UserDetails) authentication.getPrincipal();
            username = user.getUsername();
            return username;
        }
        // Reached when there is no context, no authentication or no principal, so a field with the
        // user generator cannot be saved without a logged-in user.
        throw new SystemException("无法从Spring安全框架中得到当前登录用户信息。");
    }

    /**
     * Builds rows holding a "code" key (the table name) and, where an alias exists, a "name" key,
     * then serialises them to XML. The optional table service is asked first; the DAO list is the
     * fallback. For example, a service list ["ORDERS"] and an alias map {ORDERS: Orders} give a
     * single row {code=ORDERS, name=Orders}.
     */
    public byte[] GetTablesByXML() throws ServiceException, DAOException, SystemException {
        List<Map<String,String>> lstTables = null;
        
        if (formTableService != null) {
            List<String> lst = formTableService.GetTables();
            if (lst != null && lst.size() > 0) {
                lstTables = new ArrayList<Map<String,String>>(lst.size());
                Iterator<String> iter = lst.iterator();
                while(iter.hasNext()) {
                    String tableName = iter.next();
                    // The initial capacity of two covers the "code" key set here and the "name"
                    // key the alias step may add later.
                    Map<String,String> mapRow = new HashMap<String,String>(2);
                    mapRow.put("code", tableName);
                    lstTables.add(mapRow);
                }
            }
        }
        // The DAO fallback also runs when the table service exists but returns an empty or null
        // list, not only when the service is absent.
        if (lstTables == null) {
            lstTables = formDAO.GetTables();
        }

        // Aliases apply to rows from either source; a table with no alias, or with an empty alias,
        // keeps only its "code" key.
        if (formTranslateService != null && lstTables != null && lstTables.size() > 0) {
            Map<String,String> tables = formTranslateService.GetTableAlias();
            if (tables != null) {
                Iterator<Map<String,String>> iter = lstTables.iterator();
                while(iter.hasNext()) {
                    Map<String,String> row = iter.next();
                    String tn = row.get("code");
                    String cn = tables.get(tn);
                    if (cn != null && cn.length() > 0) {
                        row.put("name", cn);
                    }
                }
            }
        }
        return FormUtils.GenerateSimpleDataToXML(lstTables);
    }
    
    /**
     * Returns the column rows of one table as XML, adding column aliases under "name" in place on
     * the DAO's row maps. The table alias is looked up only when the translate service exists and
     * the table has columns; otherwise null is passed to the XML writer as the alias.
     */
    public byte[] GetColumnsByXML(String tableName) throws ServiceException, DAOException, SystemException {
        String tableAlias = null;
        List lst = formDAO.GetTableColumns(tableName);
        if (formTranslateService != null && lst != null && lst.size() > 0) {
            tableAlias = formTranslateService.GetTableAlias(tableName);
            Map<String,String> columnnames = formTranslateService.GetColumnAlias(tableName);
            if (columnnames != null) {
                // The DAO result is an untyped List here, so the rows are read through an
                // unchecked raw iterator and treated as string maps.
                Iterator<Map> iter = lst.iterator();
                while(iter.hasNext()) {
                    Map<String,String> row = iter.next();
                    String tn = row.get("code");
                    String cn = columnnames.get(tn);
                    if (cn != null && cn.length() > 0) {
                        row.put("name", cn);
                    }
                }
            }
        }
        return FormUtils.GenerateSimpleDataToXML(lst, tableName, tableAlias);
    }
    
    /**
     * Handles a comma-separated list of table names, each looked up as written; the parts are not
     * trimmed, so "A, B" queries a table named " B". Columns and table attributes are gathered
     * into two maps keyed by table name, and both are serialised together.
     */
    public byte[] GetTablesColumnsByXML(String tableNames) throws ServiceException, DAOException, SystemException {
        // Declared outside the loop, so each table whose alias lookup runs overwrites the previous
        // table's value.
        String tableAlias = null;
        String[] tables = tableNames.split(",");
        Map<String, Map<String,String>> tablesMap = new HashMap<String, Map<String,String>>();
        Map<String, List<Map<String,String>>> tablesrs = new HashMap<String, List<Map<String,String>>>();

        for(String tableName: tables) {
            List<Map<String,String>> lst = formDAO.GetTableColumns(tableName);
            if (formTranslateService != null && lst != null && lst.size() > 0) {
                tableAlias = formTranslateService.GetTableAlias(tableName);
                Map<String,String> columnnames = formTranslateService.GetColumnAlias(tableName);
                if (columnnames != null) {
                    Iterator<Map<String,String>> iter = lst.iterator();
                    while(iter.hasNext()) {
                        Map<String,String> row = iter.next();
                        String tn = row.get("code");
                        String cn = columnnames.get(tn);
                        if (cn != null && cn.length() > 0) {
                            row.put("name", cn);
                        }
                    }
                }
            }
            
            // A table with no columns is left out of both maps and therefore does not appear in
            // the XML at all.
            if (lst.size() > 0) {
                // The per-table attribute map pairs the table name with the alias found above for
                // this table.
                Map<String,String> mapAttr = FormUtils.GenerateSimpleData(tableName, tableAlias);
                tablesMap.put(tableName, mapAttr);
                tablesrs.put(tableName, lst);
            }
        }
        
        return FormUtils.GenerateMultiDataToXML(tablesrs, tablesMap, false);
    }

    /**
     * Builds the list of value generators a form field may use. It lists five fixed "ext:" entries
     * first, then one "seq:" entry per database sequence. These codes are exactly the prefixes and
     * names that ProcessSaveFormDataGeneratorField recognises when saving.
     */
    public byte[] GetFormGeneratorByXML() throws ServiceException, DAOException, SystemException {
        List lst = formDAO.GetSequences();
        if (lst != null && lst.size() > 0) {
            Map<String,String> sequences = null;
            if (formTranslateService != null) {
                sequences = formTranslateService.GetSequenceAlias();
            }
            Iterator<Map> iter = lst.iterator();
            while(iter.hasNext()) {
                Map<String,String> row = iter.next();
                String tn = row.get("code");
                // The display name starts out as the bare sequence name, while the code gets the
                // "seq:" prefix. Example: sequence S1 with no translate service gives
                // {code=seq:S1, name=S1}.
                String cn = tn; 
                tn = "seq:" + tn;
                row.put("code", tn);
                // Aliases are looked up by the prefixed code. With an alias map that has no
                // "seq:S1" key, the name becomes null instead of keeping S1.
                if (sequences != null) {
                    cn = sequences.get(tn);
                } 
                row.put("name", cn);
            }
        }
        List lstGenerator = new ArrayList();
        Map row = new HashMap();
        row.put("code","ext:GUID");
        row.put("name","全局唯一标识符");
        lstGenerator.add(row);
        row = new HashMap();
        row.put("code","ext:UUID");
        row.put("name","通用唯一标识符");
        lstGenerator.add(row);
        row = new HashMap();
        row.put("code","ext:USER");
        row.put("name","当前用户");
        lstGenerator.add(row);
        row = new HashMap();
        row.put("code","ext:NOW");
        row.put("name","当前时间");
        lstGenerator.add(row);
        row = new HashMap();
        row.put("code","ext:TODAY");
        row.put("name","当前日期");
        lstGenerator.add(row);
        // The database sequences follow the fixed entries, so the fixed generators always lead the
        // list.
        lstGenerator.addAll(lst);
        return FormUtils.GenerateSimpleDataToXML(lstGenerator);
    }
    
    /**
     * Runs the grid query straight through the DAO and serialises the rows. The variable is still
     * null at the check, so the DAO call runs on every invocation, with 0 as the last argument as
     * in the dictionary lookups.
     */
    public byte[] GetGridDataByXML(String tableName, String tableFields, String sqlWhere, String sqlOrder) throws ServiceException, DAOException, SystemException {
        List<Map<String,String>> lstDictionary = null;
        if (lstDictionary == null) {
            lstDictionary = formDAO.GetGridData(tableName, tableFields, sqlWhere, sqlOrder, 0);
        }
        return FormUtils.GenerateSimpleDataToXML(lstDictionary);
    }
    
    /**
     * Returns code/name lookup rows as XML. If the dictionary service yields nothing, it rewrites
     * the field list so that the columns come back under the aliases c, n, i and p. Example:
     * "ID,NAME" becomes "ID as c,NAME as n,null", and "ID,NAME,,PID" becomes "ID as c,NAME as
     * n,null as i,PID as p" because the third part is empty.
     */
    public byte[] GetDictionaryByXML(String tableName, String tableFields, String sqlWhere, String sqlOrder) throws ServiceException, DAOException, SystemException {
        List<Map<String,String>> lstDictionary = null;
        if (formDictionaryService != null) {
            lstDictionary = formDictionaryService.GetDictionary(tableName, tableFields, sqlWhere, sqlOrder);
        }
        if (lstDictionary == null) {
            // String.split drops trailing empty parts, so "A,B,," counts as two fields rather than
            // four.
            String[] fields = tableFields.split(",");
            if (fields.length == 1) {
                tableFields = fields[0] + " as c,null,null";
            } else if (fields.length == 2) {
                tableFields = fields[0] + " as c," + fields[1] + " as n,null";
            } else if (fields.length == 3) {
                tableFields = fields[0] + " as c," + fields[1] + " as n," + fields[2] + " as i";
            } else if (fields.length == 4) {
                if (fields[2] == null || fields[2].equals("")) {
                    tableFields = fields[0] + " as c," + fields[1] + " as n,null as i," + fields[3] + " as p";
                } else {
                    tableFields = fields[0] + " as c," + fields[1] + " as n," + fields[2] + " as i," + fields[3] + " as p";
                }
            } else {
                throw new SystemException("无效的参数。");
            }
            // A where clause that already contains " order by " (matched case-insensitively, with
            // the surrounding spaces) carries its own ordering, so the separate order is dropped
            // to avoid a second ORDER BY. Otherwise a blank order defaults to sorting by the code
            // alias.
            if (sqlWhere != null && sqlWhere.toLowerCase().indexOf(" order by ") >= 0) {
                sqlOrder = null;
            } else if (sqlOrder == null || sqlOrder.trim().length() <= 0) {
                sqlOrder = "c asc";
            }
            lstDictionary = formDAO.GetDictionary(tableName, tableFields, sqlWhere, sqlOrder, 0);
        }
        return FormUtils.GenerateSimpleDataToXML(lstDictionary);
    }
    
    /**
     * Same lookup as GetDictionaryByXML, but it returns the row list directly and accepts at most
     * three fields; a fourth field, which the XML variant maps to the "p" alias, is rejected here.
     */
    public List<Map<String,String>> GetDictionaryByList(String tableName, String tableFields, String sqlWhere, String sqlOrder) throws ServiceException, DAOException, SystemException {
        List<Map<String,String>> lstDictionary = null;
        if (formDictionaryService != null) {
            lstDictionary = formDictionaryService.GetDictionary(tableName, tableFields, sqlWhere, sqlOrder);
        }
        if (lstDictionary == null) {
            String[] fields = tableFields.split(",");
            if (fields.length == 1) {
                tableFields = fields[0] + " as c,null,null";
            } else if (fields.length == 2) {
                tableFields = fields[0] + " as c," + fields[1] + " as n,null";
            } else if (fields.length == 3) {
                tableFields = fields[0] + " as c," + fields[1] + " as n," + fields[2] + " as i";
            } else {
                throw new SystemException("无效的参数。");
            }
            // Applies the same ordering rule as the XML variant: an embedded " order by " wins,
            // and otherwise the default is "c asc".
            if (sqlWhere != null && sqlWhere.toLowerCase().indexOf(" order by ") >= 0) {
                sqlOrder = null;
            } else if (sqlOrder == null || sqlOrder.trim().length() <= 0) {
                sqlOrder = "c asc";
            }
            lstDictionary = formDAO.GetDictionary(tableName, tableFields, sqlWhere, sqlOrder, 0);
        }
        return lstDictionary;
    }
    
    /**
     * Feeds an autocomplete list with distinct values of the requested fields, ordered by those
     * same fields. A null or blank maxRows means 20 rows. A non-numeric value makes
     * Integer.parseInt throw a NumberFormatException, which escapes unwrapped. Example: fields
     * "NAME" and maxRows "" give a distinct NAME query ordered by NAME and limited to 20.
     */
    public byte[] getAutoCompleteDownData(String tableName, String tableFields, String sqlWhere, String maxRows)  throws ServiceException, DAOException, SystemException {
        List<Map<String,String>> lstDownData = null;
        int maxRowCount = 20;
        if (maxRows != null && maxRows.trim().length() > 0) {
            maxRowCount = Integer.parseInt(maxRows);
        }
        lstDownData = formDAO.GetDictionary(tableName, " distinct " + tableFields, sqlWhere, tableFields, maxRowCount);
        return FormUtils.GenerateSimpleDataToXML(lstDownData);
    }
    
    /**
     * Stores an uploaded stream under a new uppercase random UUID inside the sub-directory for
     * subPath; the original file name is kept only in the registry. The FormAttachment entry,
     * keyed by that id, is what RemoveAttachment and the "file:" generator later check, and the id
     * is returned to the caller.
     */
    public String SaveAttachment(InputStream attachment,String attachmentFileName, String subPath) throws ServiceException, DAOException, SystemException {
        String attachmentId = UUID.randomUUID().toString().toUpperCase();
        try {
            String attachmentPath = FormProperty.getFormAttachmentPath(subPath);
            File file = new File(attachmentPath);
            // Java precedence groups this as (isDirectory && exists) || mkdirs. An existing
            // directory skips mkdirs; a missing one is created with its parents; a path that
            // exists as a plain file makes mkdirs return false, which leads to the directory
            // error.
            if (file.isDirectory() && file.exists() || file.mkdirs()) {
                String attachmentName = attachmentPath + java.io.File.separatorChar + attachmentId;
                file = new File(attachmentName);
                // createNewFile returns false if the name already exists, so an existing file is
                // never overwritten.
                if (file.createNewFile()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        final int BUFFER_SIZE = 512 * 1024;
                        byte[] buffer = new byte[BUFFER_SIZE]; 
                        int len;
                        
                        // read returns -1 only at end of stream, so the loop copies every byte;
                        // reads of zero bytes just write nothing.
                        while((len = attachment.read(buffer)) >= 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    // The caller's stream is closed only after a complete copy; if the copy
                    // throws, this line is skipped and the stream is left open.
                    attachment.close();
                    FormAttachment formAttachment = new FormAttachment();
                    formAttachment.AttachmentId = attachmentId;
                    formAttachment.AttachmentName = attachmentFileName;
                    formAttachment.AttachmentFile = file;
                    // Registering the upload here is what later lets RemoveAttachment delete it
                    // and lets a form save accept it.
                    FormAttachment.add(formAttachment);                    
                } else {
                    throw new SystemException("创建 " + attachmentFileName + " 文件失败。");
                }
            } else {
                throw new SystemException("创建 " + attachmentPath + " 目录失败。");
            }
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return attachmentId;
    }
    
    /**
     * Deletes an attachment only if the registry holds it under this name and its recorded file
     * resolves to the same absolute path. A file from an earlier save, already dropped from the
     * registry, is refused. The registry entry is removed only after the file itself has been
     * deleted.
     */
    public void RemoveAttachment(String attachmentName, String subPath) throws ServiceException, DAOException, SystemException {
        try {
            File attachmentFile = FormProperty.getFormAttachmentFile(attachmentName, subPath);
            FormAttachment formAttachment = FormAttachment.get(attachmentName);
            if (formAttachment == null || 
                formAttachment.AttachmentFile == null ||
                !formAttachment.AttachmentFile.getAbsolutePath().equals(attachmentFile.getAbsolutePath())) {
                throw new SystemException("只能删除临时上传的附件。");
            }
            // Runs only after the registry check, so an unregistered name reports the "only
            // temporary uploads" error even when the file is also missing.
            if (!attachmentFile.exists()) {
                throw new SystemException(attachmentFile.getAbsolutePath() + " 附件文件不存在。");
            }
            if (!attachmentFile.delete()) {
                throw new SystemException("删除 " + attachmentFile.getAbsolutePath() + " 文件失败。");
            }
            FormAttachment.remove(attachmentName);
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
    }
    
    /**
     * Works like SaveAttachment, but the caller's fileName is the on-disk name, so a second upload
     * with the same name fails at createNewFile. In this registry entry, AttachmentName holds the
     * full path rather than an original upload name, and the key is fileName.
     */
    public void SaveTempFile(InputStream tempFile,String fileName) throws ServiceException, DAOException, SystemException {
        try {
            String tempFilePath = FormProperty.getFormTempFilePath();
            File file = new File(tempFilePath);
            // Uses the same grouped condition as SaveAttachment: an existing directory is reused,
            // otherwise mkdirs must succeed.
            if (file.isDirectory() && file.exists() || file.mkdirs()) {
                String tempFileName = tempFilePath + java.io.File.separatorChar + fileName;
                file = new File(tempFileName);
                if (file.createNewFile()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        final int BUFFER_SIZE = 512 * 1024;
                        byte[] buffer = new byte[BUFFER_SIZE]; 
                        int len;
                        
                        while((len = tempFile.read(buffer)) >= 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    tempFile.close();
                    FormAttachment formAttachment = new FormAttachment();
                    formAttachment.AttachmentId = fileName;
                    formAttachment.AttachmentName = tempFileName;
                    formAttachment.AttachmentFile = file;
                    FormAttachment.add(formAttachment);                    
                } else {
                    throw new SystemException("创建 " + tempFileName + " 文件失败。");
                }
            } else {
                throw new SystemException("创建 " + tempFilePath + " 目录失败。");
            }
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
    }
    
    /**
     * Mirror of RemoveAttachment for temp files. It resolves the name through the temp-file
     * location and requires a matching registry entry before checking for the file and deleting
     * it.
     */
    public void RemoveTempFile(String fileName) throws ServiceException, DAOException, SystemException {
        try {
            File attachmentFile = FormProperty.getFormTempFile(fileName);
            FormAttachment formAttachment = FormAttachment.get(fileName);
            if (formAttachment == null || 
                formAttachment.AttachmentFile == null ||
                !formAttachment.AttachmentFile.getAbsolutePath().equals(attachmentFile.getAbsolutePath())) {
                throw new SystemException("只能删除临时上传的附件。");
            }
            if (!attachmentFile.exists()) {
                throw new SystemException(attachmentFile.getAbsolutePath() + " 临时文件不存在。");
            }
            if (!attachmentFile.delete()) {
                throw new SystemException("删除 " + attachmentFile.getAbsolutePath() + " 文件失败。");
            }
            FormAttachment.remove(fileName);
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
    }

    /**
     * Returns an open FileInputStream that the caller must close. Every exception, including the
     * SystemException raised for a missing file, lands in the catch-all below and is wrapped in a
     * new SystemException.
     */
    public InputStream LoadAttachment(String attachmentName, String subPath) throws ServiceException, DAOException, SystemException {
        InputStream attachmentStream = null;
        try {
            File file = FormProperty.getFormAttachmentFile(attachmentName, subPath);
            if (!file.exists()) {
                throw new SystemException(file.getAbsolutePath() + " 附件文件不存在。");
            }
            attachmentStream = new FileInputStream(file);
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return attachmentStream;
    }
    
    /**
     * Writes to the schema, so it overrides the class's read-only transaction; the drop itself is
     * left to the DAO.
     */
    @Transactional(readOnly = false)
    public void RemoveTable(String tableName) throws ServiceException, DAOException, SystemException {
        formDAO.DropTable(tableName); 
    }

    /**
     * Synchronises one template table and then, depth first, each of its slaves, so a master's
     * structure is always handled before its children. For each table the order is: table-service
     * hook, DAO structure change, alias save. A null table does nothing.
     */
    @Transactional(readOnly = false)
    public void SynchronizeTableStruct(FormTemplate.FormTemplateTable formTemplateTable, String synchronizeMode) throws ServiceException, DAOException, SystemException {
        if (formTemplateTable != null) {
            if (formTableService != null) {  
                formTableService.ProcessSynchronizeTableStruct(formTemplateTable, synchronizeMode);
            }
            formDAO.SynchronizeTableStruct(formTemplateTable, synchronizeMode);
            if (formTranslateService != null) {
                formTranslateService.SaveTableAlias(formTemplateTable, synchronizeMode);
            }
            if (formTemplateTable.Slaves != null && formTemplateTable.Slaves.size() > 0) {
                Iterator<FormTemplate.FormTemplateTable> iter = formTemplateTable.Slaves.iterator();
                while(iter.hasNext()) {
                    FormTemplate.FormTemplateTable slaveFormTemplateTable = iter.next();
                    SynchronizeTableStruct(slaveFormTemplateTable, synchronizeMode);
                }
            }
        }
    }
    /**
     * Fills each field that has a Generator, choosing by prefix. "seq:" and "ext:" values are
     * produced when the row is an Insert (overwriting any value sent) or when the value is missing
     * or empty. "file:" values are only checked to exist, then dropped from the temp registry. An
     * unknown prefix aborts the save. The resulting value, changed or not, is written back into
     * the row.
     */
    private void ProcessSaveFormDataGeneratorField(FormData.FormDataRow formDataRow, List<FormData.FormDataField> lstField) 
        throws DAOException, ServiceException, SystemException{
        if (formDataRow != null && lstField != null && lstField.size() > 0) {
            Iterator<FormData.FormDataField> field = lstField.iterator();
            while(field.hasNext()) {
                FormData.FormDataField formDataField = field.next();
                if (formDataField != null &&
                   formDataField.Generator != null &&
                   formDataField.Generator.length() > 0) {
                    String value = null;
                    if(formDataRow.Row != null) value = formDataRow.Row.get(formDataField.Name);                    
                    // The prefix tests are case-sensitive because indexOf must return 0. Example:
                    // Generator "seq:ORDER_SEQ" on an Insert row asks the DAO for the next value
                    // of sequence ORDER_SEQ and stores it as text.
                    if (formDataField.Generator.indexOf("seq:") == 0) {
                        if (FormData.FormDataFlag.Insert.equals(formDataRow.Flag) ||
                            value == null ||
                            value.length() <= 0) {
                            String seqName = formDataField.Generator.substring("seq:".length());
                            Long seqValue = formDAO.getSequenceNextValue(seqName);
                            value = seqValue.toString();
                        }
                    } else if (formDataField.Generator.indexOf("ext:") == 0) {
                        if (FormData.FormDataFlag.Insert.equals(formDataRow.Flag) ||
                            value == null ||
                            value.length() <= 0) {
                            // The "ext:" kinds are compared ignoring case, so "ext:guid" is
                            // accepted, but the prefix itself must be lowercase to reach this
                            // branch.
                            if ("ext:GUID".equalsIgnoreCase(formDataField.Generator)) {
                                value = formDAO.getGUIDNextValue().toString();
                            } else if ("ext:UUID".equalsIgnoreCase(formDataField.Generator)) {
                                value = UUID.randomUUID().toString();
                            } else if ("ext:USER".equalsIgnoreCase(formDataField.Generator)) {
                                value = GetCurrentUserName();
                            } else if ("ext:NOW".equalsIgnoreCase(formDataField.Generator)) {
                                value = Utils.getNowDatetime();
                            } else if ("ext:TODAY".equalsIgnoreCase(formDataField.Generator)) {
                                value = Utils.getNowDate();
                            } else {
                                // An "ext:" code outside the five listed in GetFormGeneratorByXML
                                // is rejected rather than left blank.
                                throw new SystemException(formDataField.Generator + " 不可识别的Generator类型。");                            
                            }
                        }
                    } else if (formDataField.Generator.indexOf("file:") == 0) {
                        // An empty or null "file:" value is allowed and simply written back
                        // unchanged.
                        if (value != null &&
                            value.length() > 0) {
                            // Everything after "file:" names the attachment sub-directory, the
                            // same subPath used by SaveAttachment.
                            String subPath = formDataField.Generator.substring("file:".length());
                            String attachmentName = value;
                            File attachmentFile = FormProperty.getFormAttachmentFile(attachmentName, subPath);
                            if(attachmentFile==null || !attachmentFile.exists()){
                                throw new SystemException(attachmentFile.getAbsolutePath() + " 附件文件不存在。");
                            }
                            // Once a form references the file, it no longer counts as a temporary
                            // upload, so RemoveAttachment will refuse to delete it afterwards.
                            FormAttachment.remove(attachmentName);
                            
                        } 
                    } else {                        
                        throw new SystemException(formDataField.Generator + " 不可识别的Generator类型。");                            
                    }
                    // A row with no map gets one here so the generated value has somewhere to go;
                    // the "file:" branch writes back a null value in that case.
                    if (formDataRow.Row == null) {
                        formDataRow.Row = new HashMap<String,String>();
                    }
                    formDataRow.Row.put(formDataField.Name, value);
                }
            }
        }
    }
    
    /**
     * For rows being deleted, collects the existing files referenced by "file:" fields into the
     * caller's list without deleting them. Deleting them is left to whoever owns the list, after
     * the database work. Other generator kinds are ignored, and a null list simply collects
     * nothing.
     */
    private void ProcessDeleteFormDataGeneratorField(FormData.FormDataRow formDataRow, 
                                                     List<FormData.FormDataField> lstField,
                                                     List<File> lstFormAttachment) 
        throws DAOException, ServiceException, SystemException{
        if (formDataRow != null && lstField != null && lstField.size() > 0) {
            Iterator<FormData.FormDataField> field = lstField.iterator();
            while(field.hasNext()) {
                FormData.FormDataField formDataField = field.next();
                if (formDataField != null &&
                   formDataField.Generator != null &&
                   formDataField.Generator.length() > 0) {
                    String value = null;
                    if(formDataRow.Row != null) {
                        value = formDataRow.Row.get(formDataField.Name);
                    }
                    if (formDataField.Generator.indexOf("file:") == 0) {
                        if (value != null &&
                            value.length() > 0) {
                            String subPath = formDataField.Generator.substring("file:".length());
                            String attachmentName = value;
                            File attachmentFile = FormProperty.getFormAttachmentFile(attachmentName, subPath);
                            if (attachmentFile != null && attachmentFile.exists() &&
                                lstFormAttachment != null) {
                                lstFormAttachment.add(attachmentFile);
                            }
                        } 
                    }
                }
            }
        }
    }

    /**
     * Plain pass-through to the DAO; the save paths use the same lookup to decide which columns
     * identify a row.
     */
    public List<String> GetTablePrimaryKeys(String tableName) {
        List<String> lstPrimaryKey = formDAO.GetTablePrimaryKeys(tableName);
        return lstPrimaryKey;
    }
    
    /**
     * Recursive core of form saving. For a form with rows and fields, it requires primary keys,
     * copies parent reference values into each row, runs the operation given by the row flag, and
     * records one result row per input row holding only the key values. Slaves are then processed
     * with this form as their parent, even when this form itself had no rows. Results are
     * therefore in master-first, depth-first order.
     */
    private void SaveFormData(FormData.FormDataForm formDataForm,    List<FormData.FormDataForm> lstResult,
                              List<File> lstDeleteFormAttachment,FormData.FormDataForm parentFormDataForm) 
        throws DAOException, ServiceException, SystemException {
        if (formDataForm != null &&
            formDataForm.Rows != null &&
            formDataForm.Rows.size() > 0 &&
            formDataForm.Fields != null &&
            formDataForm.Fields.size() > 0 ) {
            List<String> lstPrimaryKey = formDAO.GetTablePrimaryKeys(formDataForm.Name);
            // The condition amounts to "null or empty"; a table without a primary key cannot be
            // updated, deleted or reported on.
            if (lstPrimaryKey == null || 
                lstPrimaryKey != null && lstPrimaryKey.size() <=0 ) {
                //处理出错
                throw new DAOException("表(" + formDataForm.Name + ")缺少主键字段，"
                                     + "不支持对没有主键的表操作。");
            }
            // The key count is only the initial capacity; the list grows to one entry per row.
            List<FormData.FormDataRow> lstPrimaryKeyVlaue = new ArrayList<FormData.FormDataRow>(lstPrimaryKey.size());
            Iterator<FormData.FormDataRow> rows = formDataForm.Rows.iterator();
            while(rows.hasNext()) {
                FormData.FormDataRow formDataRow = rows.next();
                Map<String,String> mapPrimaryKeyVlaue = null;
                Map<String,String> mapRefs = formDataForm.Refs;
                // Refs maps slave field names to parent field names. Example: Refs {ORDER_ID: ID}
                // and a parent row with ID 42 put ORDER_ID=42 into every slave row. The parent was
                // saved first, so a key created for an inserted parent (copied in below) is
                // already in its row.
                if (parentFormDataForm != null &&
                    mapRefs != null) {
                    // A parent with zero or several rows gives no single row to copy from, so any
                    // referencing slave row is rejected.
                    if (parentFormDataForm.Rows != null &&
                        parentFormDataForm.Rows.size() == 1) {
                        FormData.FormDataRow parentFormDataRow = parentFormDataForm.Rows.get(0);
                        Iterator<Map.Entry<String, String>> ref = mapRefs.entrySet().iterator();
                        while(ref.hasNext()) {
                            Map.Entry<String, String> entry = ref.next();
                            String subformFieldName = entry.getKey();
                            String parentformFieldName = entry.getValue();
                            String value = parentFormDataRow.Row.get(parentformFieldName);
                            formDataRow.Row.put(subformFieldName, value);
                        }
                    } else {
                        //处理出错
                        throw new SystemException("处理子表(" + 
                                                   formDataForm.Name + 
                                                   ")与父表(" + 
                                                   parentFormDataForm.Name + 
                                                   ")的关联关系逻辑出错，请检查它们的关联关系设置。");
                    }
                }
                // Generators run before InsertRow so that generated keys and values are part of
                // the inserted row.
                if (FormData.FormDataFlag.Insert.equals(formDataRow.Flag)) {
                    ProcessSaveFormDataGeneratorField(formDataRow, formDataForm.Fields);
                    mapPrimaryKeyVlaue = formDAO.InsertRow(formDataForm.Name, formDataForm.Fields,
                                                           formDataRow.Row, formDataForm.Lobs, lstPrimaryKey);
                    
                    // The key values the DAO returns are copied back into the row, which is how
                    // slave rows and the result see database-assigned keys.
                    Iterator iter = mapPrimaryKeyVlaue.keySet().iterator();
                    while (iter.hasNext()) {
                        String fieldName = (String)iter.next();
                        String fieldValue = mapPrimaryKeyVlaue.get(fieldName);
                        formDataRow.Row.put(fieldName, fieldValue);
                    }
                } else if (FormData.FormDataFlag.Update.equals(formDataRow.Flag)) {
                    // Generators on an update only fill blank "seq:" and "ext:" values, because
                    // the row is not flagged Insert.
                    ProcessSaveFormDataGeneratorField(formDataRow, formDataForm.Fields);
                    formDAO.UpdateRow(formDataForm.Name, formDataForm.Fields, formDataRow.Row, formDataForm.Lobs, lstPrimaryKey);
                    // After an update, the key values are read back from the row itself, since no
                    // new keys are assigned.
                    mapPrimaryKeyVlaue = new HashMap<String, String>();
                    Iterator<String> iter = lstPrimaryKey.iterator();
                    while (iter.hasNext()) {
                        String fieldName = iter.next();
                        String fieldValue = formDataRow.Row.get(fieldName);
                        mapPrimaryKeyVlaue.put(fieldName, fieldValue);
                    }
                } else if (FormData.FormDataFlag.Delete.equals(formDataRow.Flag)) {
                    // Files are collected before the row goes, while the row still holds the file
                    // names.
                    ProcessDeleteFormDataGeneratorField(formDataRow, formDataForm.Fields, lstDeleteFormAttachment);
                    formDAO.DeleteRow(formDataForm.Name, formDataRow.Row, lstPrimaryKey);
                    mapPrimaryKeyVlaue = new HashMap<String, String>();
                    Iterator<String> iter = lstPrimaryKey.iterator();
                    while (iter.hasNext()) {
                        String fieldName = iter.next();
                        String fieldValue = formDataRow.Row.get(fieldName);
                        mapPrimaryKeyVlaue.put(fieldName, fieldValue);
                    }
                } else if (FormData.FormDataFlag.Save.equals(formDataRow.Flag)
                        || FormData.FormDataFlag.None.equals(formDataRow.Flag)) {
                    // Save 与 None 行不访问数据库，只返回主键
                    mapPrimaryKeyVlaue = new HashMap<String, String>();
                    Iterator<String> iter = lstPrimaryKey.iterator();
                    while (iter.hasNext()) {
                        String fieldName = iter.next();
                        String fieldValue = formDataRow.Row.get(fieldName);
                        mapPrimaryKeyVlaue.put(fieldName, fieldValue);
                    }
                } else {
                    //不可认识的操作类型
                    throw new SystemException("不可认识的操作标识。");
                }
                // The result row keeps the client's row ID and flag so the caller can match each
                // returned key set to the row it sent.
                FormData.FormDataRow retFormDataRow = new FormData.FormDataRow();
                retFormDataRow.Flag = formDataRow.Flag;
                retFormDataRow.ID = formDataRow.ID;
                retFormDataRow.Row = mapPrimaryKeyVlaue;
                lstPrimaryKeyVlaue.add(retFormDataRow);
            }
            // A null result list means the caller wants no results; the rows are still saved.
            if (lstResult != null) {
                List<FormData.FormDataField> lstField = new ArrayList<FormData.FormDataField>(lstPrimaryKey.size());
                Iterator<String> iter = lstPrimaryKey.iterator();
                while (iter.hasNext()) {
                    String fieldName = iter.next();
                    // A key column missing from the submitted fields gets a bare field entry, so
                    // every key column appears in the result form.
                    FormData.FormDataField formDataField = formDataForm.getField(fieldName);
                    if (formDataField == null) {
                        formDataField = new FormData.FormDataField(fieldName);
                    }
                    lstField.add(formDataField);
                }
                FormData.FormDataForm retFormDataForm = new FormData.FormDataForm(formDataForm.Name);
                retFormDataForm.Fields = lstField;
                retFormDataForm.Rows = lstPrimaryKeyVlaue;
                lstResult.add(retFormDataForm);
            }
        }
        
        // Slave recursion sits outside the row check, so slaves of a form without rows are still
        // saved, with that form as their parent.
        if (formDataForm != null &&
            formDataForm.Slaves != null &&
            formDataForm.Slaves.size() > 0) {
            Iterator<FormData.FormDataForm> iter = formDataForm.Slaves.iterator();
            while(iter.hasNext()) {
                FormData.FormDataForm slaveFormDataForm = iter.next();
                SaveFormData(slaveFormDataForm, lstResult, lstDeleteFormAttachment, formDataForm);
            }
        }
    } 
    
    /**
     * Sets the flag on every row of the form and, recursively, on its slaves. Descent happens only
     * through forms that have rows, so a slave without rows stops the recursion for its whole
     * subtree.
     */
    private void SetFormDataFlag(FormData.FormDataForm formDataForm, FormData.FormDataFlag formDataFlag) 
        throws ServiceException, DAOException, SystemException {
        if (formDataForm != null &&
            formDataForm.Rows != null &&
            formDataForm.Rows.size() > 0 ) {
            Iterator<FormData.FormDataRow> iter = formDataForm.Rows.iterator();
            while(iter.hasNext()) {
                FormData.FormDataRow formDataRow = iter.next();
                formDataRow.Flag = formDataFlag;
            }
        
            if (formDataForm != null &&
                formDataForm.Slaves != null &&
                formDataForm.Slaves.size() > 0) {
                Iterator<FormData.FormDataForm> slaveIter = formDataForm.Slaves.iterator();
                while(slaveIter.hasNext()) {
                    FormData.FormDataForm slaveFormDataForm = slaveIter.next();
                    SetFormDataFlag(slaveFormDataForm, formDataFlag);
                }
            }
        }
    }
    
    /**
     * Public save for a parsed form. A master without rows is rejected. When the master has
     * exactly one row flagged Insert and has slaves, the whole tree is reflagged Insert, so slave
     * rows sent as Update or None are inserted together with the new master. Office fields are
     * turned into binary before the recursive save.
     */
    @Transactional(readOnly = false)
    public List<FormData.FormDataForm> SaveFormData(FormData formData, List<File> lstDeleteFormAttachment) 
         throws ServiceException, DAOException, SystemException {
        List<FormData.FormDataForm> lstResult = null;
        if (formData != null && 
            formData.Master != null &&
            formData.Master.Rows != null &&
            formData.Master.Rows.size() > 0) {
            if (formData.Master.Rows.size() == 1 &&
                formData.Master.Slaves != null &&
                formData.Master.Slaves.size() > 0) {
                FormData.FormDataRow formDataRow = formData.Master.Rows.get(0);
                if (FormData.FormDataFlag.Insert.equals(formDataRow.Flag)) {
                    SetFormDataFlag(formData.Master, FormData.FormDataFlag.Insert);
                }
            }
            
            if(formData!=null && formData.Master!=null){
            	// Runs before the save so Office fields are already Lob-typed and their bytes are
            	// already in Lobs when the DAO writes the rows.
            	ProcessOfficeFormDataForm(formData.Master,lstDeleteFormAttachment);	
            }
            
            
            // Three is only the initial capacity; every form in the tree that has rows adds one
            // entry.
            lstResult = new ArrayList<FormData.FormDataForm>(3);
            SaveFormData(formData.Master, lstResult, lstDeleteFormAttachment, null); 
        } else {
            throw new SystemException("表单数据无效，请核查表单模板的完整性。");
        }
        return lstResult;
    }
    
    /**
     * 
     * 描述 将Office字段 将其设置为Lob 并且把附件信息 添加到属性 Lobs中
     * @param formdataForm 表单dataform	
     * @param lstDeleteFormAttachment 要删除的数据
     */
    private void ProcessOfficeFormDataForm(FormData.FormDataForm formdataForm,List<File> lstDeleteFormAttachment){
		// For each Office-type field, every row value names a temp file. The file is read whole
		// into memory, optionally validated, stored in Lobs under that name and queued for
		// deletion. The field's type then becomes Lob, even if every row was blank. Slaves are
		// handled the same way. Fields, Rows and the deletion list must be non-null.
		for(FormData.FormDataField field : formdataForm.Fields){     
			if(field.Type==FormData.FormDataType.Office){			
				for (FormData.FormDataRow formDataRow : formdataForm.Rows) {        			
					String fieldValue = formDataRow.Row.get(field.Name);
					// Rows with no file name for this field are skipped and keep their empty
					// value.
					if(fieldValue==null || "".equals(fieldValue.trim())) continue;
					FileInputStream fileInputStream = null ;
					try {
					    
					    File file = FormProperty.getFormTempFile(fieldValue);		
					    // File.length returns 0 for a file that does not exist, so a missing temp
					    // file also ends here.
					    if(file==null || file.length() <= 0 ){
					    	throw new SystemException("表单数据无效，请核查表单模板的完整性。");
					    }						
                        fileInputStream =  new FileInputStream(file);					
						byte[] fileContent = IOUtils.toByteArray(fileInputStream);
				        // Validation takes the file bytes plus the row value stored under "d"
				        // followed by the trimmed file name; it is skipped when no Office service
				        // is injected.
				        if(formOfficeService!=null && !formOfficeService.CheckOfficeValid(fileContent, formDataRow.Row.get("d"+fieldValue.trim()))){
				            throw new SystemException("Office文档效验失败。");
				        }
				        // Lobs is keyed by the file name exactly as it appears in the row,
				        // untrimmed, so the stored bytes match the value the row carries.
				        formdataForm.Lobs.put(fieldValue, fileContent);
						// The temp file is only queued here; the caller deletes it, so a failed
						// save leaves it on disk.
						lstDeleteFormAttachment.add(file);
					} catch(SystemException ex) {
						throw ex;
					}catch (Exception e) {
						// Any non-SystemException failure, such as an I/O error, becomes the
						// generic invalid-data error and its cause is not attached.
						throw new SystemException("表单数据无效，请核查表单模板的完整性。");
					}finally{
						// Errors while closing the stream are swallowed so they cannot hide the
						// outcome of the try block.
						try {
							if(fileInputStream!=null){
								fileInputStream.close();								
							}
						} catch (Exception e) {
						}
					}
	
				}			
				// Changed only after every row is processed, so later steps and the DAO treat the
				// field as binary.
				field.Type = FormData.FormDataType.Lob;
			}
		}
		if(formdataForm.Slaves!=null && formdataForm.Slaves.size()>0){
			for (FormData.FormDataForm slaveFormDataForm : formdataForm.Slaves) {
				ProcessOfficeFormDataForm(slaveFormDataForm,lstDeleteFormAttachment);
			}
		}
    }
    
    /**
     * Reads the whole request zip into memory as a map from entry name to bytes. It requires a
     * non-empty "formData.xml" entry and parses it with the map, so the other entries can supply
     * binary field contents. It then saves, optionally appends the results to the caller's list,
     * and returns an XML result stream built with returnParameter.
     */
    @Transactional(readOnly = false)
    public InputStream SaveFormData(InputStream isFormData, String returnParameter, 
                                    List<FormData.FormDataForm> lstReturnFormDataForm,List<File> lstDeleteFormAttachment) 
        throws ServiceException, DAOException, SystemException {
        
        InputStream isFormResult = null;
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipInputStream zipInputStream = null;
        
        try {
            Map<String, byte[]> mapLob = new HashMap<String, byte[]>();
            zipInputStream = new ZipInputStream(isFormData);
            java.util.zip.ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                ByteArrayOutputStream baos = null;
                int count;
                // Reads each entry to its end; the buffer stream is created only when data
                // arrives, so an empty entry stays null.
                while((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                    if (count > 0) {
                        if (baos == null) {
                            baos = new ByteArrayOutputStream();
                        }
                        baos.write(buffer, 0, count); 
                    }
                }
                if (count < 0) {
                    // Empty entries are stored as null rather than as empty arrays, so the parser
                    // sees null for them.
                    mapLob.put(zipEntry.getName(), baos != null ? baos.toByteArray():null);
                    if (baos != null) {
                        baos.close();
                    }
                    zipInputStream.closeEntry();
                }
            }
            // Closing and clearing the stream here stops the finally block from closing it again;
            // that block only acts when an exception came first.
            zipInputStream.close();
            zipInputStream = null;

            // The entry name must match exactly, including case.
            byte[] xmlFormData = mapLob.get("formData.xml");
            if (xmlFormData != null &&
                xmlFormData.length > 0) {
                FormData formData = FormData.Parser(new ByteArrayInputStream(xmlFormData), mapLob);
                List<FormData.FormDataForm> lstResult = SaveFormData(formData, lstDeleteFormAttachment);
                if (lstReturnFormDataForm != null) {
                    lstReturnFormDataForm.addAll(lstResult);
                }
                byte[] binaryXML = FormData.GenerateSaveFormDataResultToXML(lstResult, returnParameter);
                isFormResult = new ByteArrayInputStream(binaryXML);
            } else {
                throw new SystemException("无效的参数。");
            }
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        } finally {
            if (zipInputStream != null) {
                try{
                    zipInputStream.close();
                } catch(Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                }
            }
        }
        return isFormResult;
    }
    
    /**
     * Unzips and parses like SaveFormData. If the master has slaves, only the first slave is
     * saved, with the master as its parent, and the master's own rows are not written. Without
     * slaves, the master is saved with no parent.
     */
    @Transactional(readOnly = false)
    public void SaveTemplateData(InputStream isFormData) 
        throws ServiceException, DAOException, SystemException {        
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipInputStream zipInputStream = null;
        
        try {
            Map<String, byte[]> mapLob = new HashMap<String, byte[]>();
            zipInputStream = new ZipInputStream(isFormData);
            java.util.zip.ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                ByteArrayOutputStream baos = null;
                int count;
                while((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                    if (count > 0) {
                        if (baos == null) {
                            baos = new ByteArrayOutputStream();
                        }
                        baos.write(buffer, 0, count); 
                    }
                }
                if (count < 0) {
                    mapLob.put(zipEntry.getName(), baos != null ? baos.toByteArray():null);
                    if (baos != null) {
                        baos.close();
                    }
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            zipInputStream = null;

            byte[] xmlFormData = mapLob.get("formData.xml");
            if (xmlFormData != null &&
                xmlFormData.length > 0) {
                FormData formData = FormData.Parser(new ByteArrayInputStream(xmlFormData), mapLob);
                // Slaves after the first one are not processed.
                if (formData.Master.Slaves != null && formData.Master.Slaves.size() > 0) {
                    SaveTemplateData(formData.Master.Slaves.get(0), formData.Master);
                } else {
                    SaveTemplateData(formData.Master, null);
                }
            } else {
                throw new SystemException("无效的参数。");
            }
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        } finally {
            if (zipInputStream != null) {
                try{
                    zipInputStream.close();
                } catch(Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                }
            }
        }
    }
    
    /**
     * Template variant of the recursive save. It ignores row flags, copies parent reference
     * values, runs generators and passes every row to the DAO's SaveRow. It neither recurses into
     * slaves nor collects results.
     */
    private void SaveTemplateData(FormData.FormDataForm formDataForm, FormData.FormDataForm parentFormDataForm) 
        throws DAOException, ServiceException, SystemException {        
        if (formDataForm != null &&
            formDataForm.Rows != null &&
            formDataForm.Rows.size() > 0 &&
            formDataForm.Fields != null &&
            formDataForm.Fields.size() > 0 ) {
            List<String> lstPrimaryKey = formDAO.GetTablePrimaryKeys(formDataForm.Name);
            if (lstPrimaryKey == null || 
                lstPrimaryKey.size() <=0 ) {
                throw new DAOException("表(" + formDataForm.Name + ")缺少主键字段，"
                                     + "不支持对没有主键的表操作。");
            }
            List<FormData.FormDataRow> lstPrimaryKeyVlaue = new ArrayList<FormData.FormDataRow>(lstPrimaryKey.size());
            Iterator<FormData.FormDataRow> rows = formDataForm.Rows.iterator();
            while(rows.hasNext()) {
                FormData.FormDataRow formDataRow = rows.next();
                Map<String,String> mapPrimaryKeyVlaue = null;
                Map<String,String> mapRefs = formDataForm.Refs;
                if (parentFormDataForm != null &&
                    mapRefs != null) {
                    if (parentFormDataForm.Rows != null &&
                        parentFormDataForm.Rows.size() == 1) {
                        FormData.FormDataRow parentFormDataRow = parentFormDataForm.Rows.get(0);
                        Iterator<Map.Entry<String, String>> ref = mapRefs.entrySet().iterator();
                        while(ref.hasNext()) {
                            Map.Entry<String, String> entry = ref.next();
                            String subformFieldName = entry.getKey();
                            String parentformFieldName = entry.getValue();
                            String value = parentFormDataRow.Row.get(parentformFieldName);
                            formDataRow.Row.put(subformFieldName, value);
                        }
                    } else {
                        //处理出错
                        throw new SystemException("处理子表(" + 
                                                   formDataForm.Name + 
                                                   ")与父表(" + 
                                                   parentFormDataForm.Name + 
                                                   ")的关联关系逻辑出错，请检查它们的关联关系设置。");
                    }
                }
                // Rows are not reflagged, so "seq:" and "ext:" generators here only fill blank
                // values unless a row already arrived as Insert.
                ProcessSaveFormDataGeneratorField(formDataRow, formDataForm.Fields);
                formDAO.SaveRow(formDataForm.Name, formDataForm.Fields, formDataRow.Row, 
                                formDataForm.Lobs, lstPrimaryKey);
            }
        }
    }
    
    /**
     * Convenience overload that passes a null returnParameter to the full save.
     */
    @Transactional(readOnly = false)
    public InputStream SaveFormData(InputStream isFormData, 
                                    List<FormData.FormDataForm> lstReturnFormDataForm, List<File> lstDeleteFormAttachment) 
        throws ServiceException, DAOException, SystemException {
        return SaveFormData(isFormData, null, lstReturnFormDataForm, lstDeleteFormAttachment);
    }
    
    /**
     * Convenience overload for callers that need neither a return parameter nor the parsed result
     * forms.
     */
    @Transactional(readOnly = false)
    public InputStream SaveFormData(InputStream isFormData, List<File> lstDeleteFormAttachment) 
        throws ServiceException, DAOException, SystemException {
        return SaveFormData(isFormData, null, null, lstDeleteFormAttachment);
    }
    
    /**
     * Builds a WHERE fragment with ? placeholders plus a parameter list in matching order, loads
     * the rows and recurses into the slaves. The order is: reference conditions, the table's
     * Filter, then FormExpression. Example: Refs {ORDER_ID: ID}, master ID=7, Filter "STATUS=1"
     * and a parameter TYPE=A with no expression filter give "(ORDER_ID=?) AND (STATUS=1) AND
     * (TYPE=?)" with [ORDER_ID=7, TYPE=A].
     */
    private void LoadFormData(FormData.FormTable slaveFormTable, List<FormData.FormDataForm> lstFormDataForm, FormData.FormDataForm masterFormDataForm)
        throws ServiceException, DAOException, SystemException { 
        String filter = null;
        List<FormKeyValue<String, String>> parameter = new ArrayList<FormKeyValue<String, String>>(1);
        if (slaveFormTable.Refs != null &&
            slaveFormTable.Refs.size() > 0 && 
            masterFormDataForm != null &&
            masterFormDataForm.Rows != null &&
            masterFormDataForm.Rows.size() > 0) {
            Iterator<Map.Entry<String, String>> iter = slaveFormTable.Refs.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String slaveFieldName = entry.getKey();
                String masterFieldName = entry.getValue();
                // Only the master's first row is read, so under a master with several rows the
                // slaves are loaded for that first row only.
                FormData.FormDataRow masterFormDataRow = masterFormDataForm.Rows.get(0);
                String masterFieldValue = masterFormDataRow.Row.get(masterFieldName);
                if (filter != null && 
                    filter.length() > 0) {
                    filter += " AND " + slaveFieldName + "=?";
                } else {
                    filter = slaveFieldName + "=?";
                }
                parameter.add(new FormKeyValue(slaveFieldName, masterFieldValue));
            }
            if (filter != null && filter.length() > 0) {
                filter = "(" + filter + ")";
            }
        }
        // The static Filter is inserted as raw SQL and adds no parameters.
        if (slaveFormTable.Filter != null && slaveFormTable.Filter.length() > 0) {
            if (filter != null && filter.length() > 0) {
                filter += " AND (" + slaveFormTable.Filter + ")";
            } else {
                filter = "(" + slaveFormTable.Filter + ")";
            }
        }
        
        if (slaveFormTable.FormExpression != null) {
            if (slaveFormTable.FormExpression.Filter != null && 
                slaveFormTable.FormExpression.Filter.length() > 0) {
                if (filter != null && filter.length() > 0) {
                    filter += " AND (" + slaveFormTable.FormExpression.Filter + ")";
                } else {
                    filter = "(" + slaveFormTable.FormExpression.Filter + ")";
                }
                // With an expression filter present, its parameters are appended as they are, so
                // the filter text must contain one ? per parameter in the same order.
                if (slaveFormTable.FormExpression.Parameter != null && 
                    slaveFormTable.FormExpression.Parameter.size() > 0) {
                    parameter.addAll(slaveFormTable.FormExpression.Parameter);
                }
            }
            else if (slaveFormTable.FormExpression.Parameter != null && 
                slaveFormTable.FormExpression.Parameter.size() > 0) {
                // Without an expression filter, each parameter key becomes its own "key=?"
                // equality, joined with AND.
                String parameterFilter = null;
                Iterator<FormKeyValue<String, String>> iter = slaveFormTable.FormExpression.Parameter.iterator();
                while(iter.hasNext()) {
                    FormKeyValue<String, String> entry = iter.next();
                    if (parameterFilter != null && 
                        parameterFilter.length() > 0) {
                        parameterFilter += " AND " + entry.Key + "=?";
                    } else {
                        parameterFilter = entry.Key + "=?";
                    }
                }

                if (filter != null && filter.length() > 0) {
                    filter += " AND (" + parameterFilter + ")";
                } else {
                    filter = "(" + parameterFilter + ")";
                }
                parameter.addAll(slaveFormTable.FormExpression.Parameter);
            }
        }
        // The filter stays null when no condition applied.
        FormData.FormDataForm formDataForm = formDAO.GetRows(slaveFormTable.Name, slaveFormTable.Fields, filter, parameter, slaveFormTable.Order);
        // The form is added before its slaves, so the list is in pre-order: each table appears
        // before its descendants.
        lstFormDataForm.add(formDataForm);
        // Slaves are loaded only when this table returned rows, because their reference values
        // come from this table's first row.
        if (formDataForm != null && 
            formDataForm.Rows != null &&
            formDataForm.Rows.size() > 0 && 
            slaveFormTable.Slaves != null && 
            slaveFormTable.Slaves.size() > 0) {
            Iterator<FormData.FormTable> iter = slaveFormTable.Slaves.iterator();
            while(iter.hasNext()) {
                FormData.FormTable formTable = iter.next();
                LoadFormData(formTable, lstFormDataForm, formDataForm);
            }
        }
    }

    /**
     * Top-level entry: the root table has no master, so its Refs are ignored and only its own
     * filters apply.
     */
    public List<FormData.FormDataForm> LoadFormData(FormData.FormTable formTable) 
        throws ServiceException, DAOException, SystemException {
        List<FormData.FormDataForm> lstFormDataForm = new ArrayList<FormData.FormDataForm>(1);
        LoadFormData(formTable, lstFormDataForm, (FormData.FormDataForm)null);
        return lstFormDataForm;
    }
    
    /**
     * Parses a query description from XML, loads the whole table tree and returns it zipped in the
     * same format that SaveFormData reads.
     */
    public InputStream LoadFormData(InputStream formData) 
        throws ServiceException, DAOException, SystemException {
        ByteArrayInputStream bais = null;
        try {
        	
            FormData.FormTable formTable = FormData.FormTable.ParseFormDataByXML(formData);
            List<FormData.FormDataForm> lstFormDataForm = LoadFormData(formTable);
            bais = ZipOupPutFormData(lstFormDataForm);
            formTable = null;
            
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return bais;
    }
    
    /**
     * Serialises the forms to "formData.xml"; the generator fills mapLob with binary field
     * contents, and each item becomes its own entry after the XML. A null or empty entry is still
     * written, with no data. The archive is built fully in memory, and null is returned when the
     * XML is empty.
     */
    public ByteArrayInputStream ZipOupPutFormData(List<FormData.FormDataForm> lstFormDataForm)
        throws ServiceException, DAOException, SystemException {
        ByteArrayInputStream bais = null;
        try {
            Map<String, byte[]> mapLob = new HashMap<String, byte[]>(1);
            byte[] xmlFormData = FormData.GenerateLoadFormDataResultToXML(lstFormDataForm, mapLob);
            if (xmlFormData != null &&
                xmlFormData.length > 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(baos);
                zos.putNextEntry(new ZipEntry("formData.xml"));
                zos.write(xmlFormData);
                xmlFormData = null;
                
                zos.flush();
                zos.closeEntry();
                
                if (mapLob != null && mapLob.size() > 0) {
                    Iterator<Map.Entry<String, byte[]>> iter = mapLob.entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry<String, byte[]> entry = iter.next();
                        zos.putNextEntry(new ZipEntry(entry.getKey()));
                        if (entry.getValue() != null && 
                            entry.getValue().length > 0) {
                            zos.write(entry.getValue());
                        }
                        zos.flush();
                        zos.closeEntry();
                    }
                }
                
                // Closing the zip stream writes the archive's central directory, so it must happen
                // before the bytes are read out.
                zos.close();
                zos = null;
                bais = new ByteArrayInputStream(baos.toByteArray());
                baos.close();
                baos = null;
                mapLob.clear();
                mapLob = null;
            }
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return bais;
    }
    
    /**
     * Parses a form template and converts its Dataset into the FormTable query tree that
     * LoadFormData consumes.
     */
    public FormData.FormTable GetFormTableByTemplate(InputStream formTemplate) 
        throws ServiceException, DAOException, SystemException {
        FormData.FormTable formTable = null;
        try {
            FormTemplate template = FormTemplate.Parser(formTemplate);
            formTable = FormData.ConvertTemplateToFormData(template, template.Dataset); 
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return formTable;
    }
    
    /**
     * Only parses; nothing is loaded or saved here.
     */
    public FormTemplate GetFormTemplateData(InputStream formTemplateData) 
        throws ServiceException, DAOException, SystemException {
        FormTemplate template = null;
        try {
            template = FormTemplate.Parser(formTemplateData);
        } catch(ServiceException ex) {
            throw ex;
        } catch(DAOException ex) {
            throw ex;
        } catch(SystemException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SystemException(ex);
        }
        return template;
    }    
    
    /**
     * Loads data for a copy of the table tree, so the added filter parameters never change the
     * caller's tree. Each entry with a table and field name adds a "field=value" parameter to the
     * table of that name; unknown names are skipped. A table whose expression has its own filter
     * gets the parameter only as a bind value. Extra forms are appended only under names not
     * already loaded, so loaded data wins.
     */
    public ByteArrayInputStream LoadFormData(FormData.FormTable formTable,
                                             List<FormDataFilterParameter> filterparameter,
                                             List<FormData.FormDataForm> otherData) 
        throws ServiceException, DAOException, SystemException {
        FormData.FormTable curFormTable = formTable.Clone();
        // The filter list must be non-null because the enhanced for loop iterates it directly.
        for(FormDataFilterParameter parameter : filterparameter) {
            String tableName = parameter.getTableName();
            String fieldName = parameter.getFieldName();
            String fieldValue = parameter.getFieldValue();
            if (tableName != null && 
                tableName.length() > 0 &&
                fieldName != null && 
                fieldName.length() > 0) {
                FormData.FormTable curTable = curFormTable.GetFormTable(tableName);
                if (curTable != null) {
                    if (curTable.FormExpression == null) {
                        curTable.FormExpression = new FormData.FormExpression();
                    }
                    if (curTable.FormExpression.Parameter == null) {
                        curTable.FormExpression.Parameter = new ArrayList<FormKeyValue<String, String>>();
                    }
                    // The value may be null or empty; it is bound as given.
                    curTable.FormExpression.Parameter.add(new FormKeyValue(fieldName, fieldValue));
                }
            }
        }
        List<FormData.FormDataForm> lstFormDataForm = LoadFormData(curFormTable);
        // Used only to test whether a name was loaded, so duplicate names do no harm.
        Map<String, FormData.FormDataForm> mapFormDataForm = new HashMap<String, FormData.FormDataForm>();
        for(FormData.FormDataForm formData:lstFormDataForm) {
            mapFormDataForm.put(formData.Name, formData);
        }
        if (otherData != null &&
            otherData.size() > 0) {
            for(FormData.FormDataForm formData:otherData) {
                if (!mapFormDataForm.containsKey(formData.Name)) {
                    lstFormDataForm.add(formData);
                }
            }
        }
        ByteArrayInputStream bais = null;
        bais = ZipOupPutFormData(lstFormDataForm);
        return bais;
    }

    /**
     * Pass-through that lets the DAO run the given SQL and return its rows as a form named Name.
     */
    public FormData.FormDataForm getFormDataFormBySql( String Name, String sql) {
    	return formDAO.GetRows(Name, sql);
    }
    
    /**
     * Pass-through returning the binary column of the row the where clause selects; the caller
     * owns the stream.
     */
    public InputStream getTemplateData(String tableName, String blobFieldName, String whereSql) {
    	return formDAO.GetBlob(tableName, blobFieldName, whereSql);
    }   

	/**
	 * Replaces FormTemplate.xml at the root of the context class loader's resource path, which
	 * must be a writable directory on disk. An existing file is deleted first because
	 * createNewFile will not overwrite one. The caller's input stream is not closed here.
	 */
	public void SaveFormTemplate(InputStream formTemplate) 
        throws ServiceException, DAOException, SystemException {
        try {
            // The path comes from the URL that getResource("") returns for the class-path root.
            String formTemplateFileName = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "FormTemplate.xml";
            File file = new File(formTemplateFileName);
            if (file.exists() && !file.delete()) {
                throw new SystemException("删除" + formTemplateFileName + "文件失败。");
            }
            if (file.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE]; 
                    int count;
                    while((count = formTemplate.read(buffer)) >= 0) {
                        fos.write(buffer, 0, count); 
                    }
                }
            } else {
                throw new SystemException("创建" + formTemplateFileName + "文件失败。");
            }

       } catch(SystemException ex) {
           throw ex;
       } catch(Exception ex) {
           throw new SystemException(ex);
       }
    }

    /**
     * Opens the same FormTemplate.xml that SaveFormTemplate writes; a missing file surfaces as a
     * wrapped FileNotFoundException, and the caller must close the stream.
     */
    public InputStream LoadFormTemplate() 
    	throws ServiceException, DAOException, SystemException {
    	InputStream responseData = null;
    	try {
    		String formTemplateFileName = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "FormTemplate.xml";
    		File file = new File(formTemplateFileName);
    		responseData = new FileInputStream(file);
    	} catch(Exception ex) {
    		throw new SystemException(ex);
    	}
    	
    	return responseData;
    }
    
	/**
	 * Builds the same filter as the private LoadFormData for the rows that will be deleted. It
	 * also removes Lob-typed fields from the table's own field list before querying, so the
	 * FormTable passed in loses those fields permanently. The list is in pre-order and is extended
	 * only below tables that returned rows.
	 */
	@SuppressWarnings("unchecked")
private void GetDeleteFormData(FormData.FormTable slaveFormTable, List<FormData.FormDataForm> lstFormDataForm,FormData.FormDataForm masterFormDataForm) 
        throws ServiceException, DAOException, SystemException { 
        String filter = null;
        List<FormKeyValue<String, String>> parameter = new ArrayList<FormKeyValue<String, String>>(1);
        if (slaveFormTable.Refs != null &&slaveFormTable.Refs.size() > 0 && masterFormDataForm != null &&
            masterFormDataForm.Rows != null &&masterFormDataForm.Rows.size() > 0) {
            Iterator<Map.Entry<String, String>> iter = slaveFormTable.Refs.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String slaveFieldName = entry.getKey();
                String masterFieldName = entry.getValue();
                FormData.FormDataRow masterFormDataRow = masterFormDataForm.Rows.get(0);
                String masterFieldValue = masterFormDataRow.Row.get(masterFieldName);
                if (filter != null && 
                    filter.length() > 0) {
                    filter += " AND " + slaveFieldName + "=?";
                } else {
                    filter = slaveFieldName + "=?";
                }
                parameter.add(new FormKeyValue(slaveFieldName, masterFieldValue));
            }
            if (filter != null && filter.length() > 0) {
                filter = "(" + filter + ")";
            }
        }
        if (slaveFormTable.Filter != null && slaveFormTable.Filter.length() > 0) {
            if (filter != null && filter.length() > 0) {
                filter += " AND (" + slaveFormTable.Filter + ")";
            } else {
                filter = "(" + slaveFormTable.Filter + ")";
            }
        }
        
        if (slaveFormTable.FormExpression != null) {
            if (slaveFormTable.FormExpression.Filter != null &&
                slaveFormTable.FormExpression.Filter.length() > 0) {
                if (filter != null && filter.length() > 0) {
                    filter += " AND (" + slaveFormTable.FormExpression.Filter + ")";
                } else {
                    filter = "(" + slaveFormTable.FormExpression.Filter + ")";
                }
                if (slaveFormTable.FormExpression.Parameter != null && 
                    slaveFormTable.FormExpression.Parameter.size() > 0) {
                    parameter.addAll(slaveFormTable.FormExpression.Parameter);
                }
            }
            else if (slaveFormTable.FormExpression.Parameter != null && 
                slaveFormTable.FormExpression.Parameter.size() > 0) {
                String parameterFilter = null;
                Iterator<FormKeyValue<String, String>> iter = slaveFormTable.FormExpression.Parameter.iterator();
                while(iter.hasNext()) {
                    FormKeyValue<String, String> entry = iter.next();
                    if (parameterFilter != null && 
                        parameterFilter.length() > 0) {
                        parameterFilter += " AND " + entry.Key + "=?";
                    } else {
                        parameterFilter = entry.Key + "=?";
                    }
                }

                if (filter != null && filter.length() > 0) {
                    filter += " AND (" + parameterFilter + ")";
                } else {
                    filter = "(" + parameterFilter + ")";
                }
                parameter.addAll(slaveFormTable.FormExpression.Parameter);
            }
        }
        //LOB字段不能参与查询，需要移除
        if (slaveFormTable.Fields != null) {
            // Iterator.remove edits the live Fields list of the table object that was passed in.
            Iterator<FormData.FormDataField> iter = slaveFormTable.Fields.iterator();
            while(iter.hasNext()) {
                FormData.FormDataField formDataField = iter.next();
                if (formDataField.Type == FormData.FormDataType.Lob) {
                    iter.remove();
                }
            }
        }
        FormData.FormDataForm formDataForm = formDAO.GetRows(slaveFormTable.Name, slaveFormTable.Fields, filter, parameter, slaveFormTable.Order);
        lstFormDataForm.add(formDataForm);
        if (formDataForm != null && 
            formDataForm.Rows != null &&
            formDataForm.Rows.size() > 0 && 
            slaveFormTable.Slaves != null && 
            slaveFormTable.Slaves.size() > 0) {
            Iterator<FormData.FormTable> iter = slaveFormTable.Slaves.iterator();
            while(iter.hasNext()) {
                FormData.FormTable formTable = iter.next();
                GetDeleteFormData(formTable, lstFormDataForm, formDataForm);
            }
        }
    }

/**
 * Top-level entry starting with no master, mirroring the public LoadFormData.
 */
public List<FormData.FormDataForm> GetDeleteFormData(FormData.FormTable formTable) 
    throws ServiceException, DAOException, SystemException {
    List<FormData.FormDataForm> lstFormDataForm = new ArrayList<FormData.FormDataForm>(1);
    GetDeleteFormData(formTable, lstFormDataForm, (FormData.FormDataForm)null);
    return lstFormDataForm;
}

/**
 * Parses the table tree, replaces the master's expression parameters with the given key values,
 * gathers the matching rows of every table and deletes them. Without an expression filter, each
 * parameter becomes a "key=?" condition on the master table.
 */
@Transactional(readOnly = false)
public void DeleteFormData(InputStream isFormTemplate,List<FormKeyValue<String,String>> lstMasterTableParameter) 
		throws ServiceException, DAOException, SystemException{
	FormData.FormTable formTable = FormData.FormTable.ParseFormDataByXML(isFormTemplate);
	if(formTable.FormExpression==null){
		formTable.FormExpression = new FormData.FormExpression();
	}
	// Assignment replaces any parameters parsed from the XML; an expression filter from the XML
	// stays in force.
	formTable.FormExpression.Parameter = lstMasterTableParameter;
	if(formTable != null){
		List<FormData.FormDataForm> lstFormDataForm = GetDeleteFormData(formTable);
		if(lstFormDataForm!=null && lstFormDataForm.size()>0){
			// Walks the pre-order list backwards, so the deepest tables go first. Example:
			// [MASTER, ITEM, ITEM_DETAIL] deletes ITEM_DETAIL, then ITEM, then MASTER, so children
			// are removed before the rows they reference.
			for(int i = lstFormDataForm.size();i>0;i--){
				FormData.FormDataForm formDataForm = lstFormDataForm.get(i-1);
				// The DAO returns the number of rows removed, which is logged for each table.
				int count = formDAO.DeleteFormDataForm(formDataForm);
				logger.info("表单删除 " + formDataForm.Name + " 表中 " + count + " 条记录。");
			}
		}
	}
}
}
