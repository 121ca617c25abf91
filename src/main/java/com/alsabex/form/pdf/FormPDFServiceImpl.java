/*
 * Renders a zipped form template to PDF with iText. The input is unzipped into a map from entry
 * name to bytes; the entry "formTemplateData.xml" is parsed by FormService into a FormTemplate,
 * and the whole map is handed to controls as value data. A first pass over the selected "Blank"
 * forms finds the largest page size to create the document. A second pass writes each such form,
 * starting a new PDF page for every template page. Within a page, components are placed one at a
 * time, breaking to a new page and shifting later components when one would cross the bottom
 * border or when an AuditOpinion changes height.
 */
package com.alsabex.form.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.alsabex.form.controls.AuditOpinion;
import com.alsabex.form.controls.AutoComplete;
import com.alsabex.form.controls.CheckBox;
import com.alsabex.form.controls.ComboxBox;
import com.alsabex.form.controls.DateTimePicker;
import com.alsabex.form.controls.Edit;
import com.alsabex.form.controls.FormRectangle;
import com.alsabex.form.controls.IFormControl;
import com.alsabex.form.controls.Label;
import com.alsabex.form.controls.Line;
import com.alsabex.form.controls.ListBox;
import com.alsabex.form.controls.RadioGroup;
import com.alsabex.form.controls.TextBlock;
import com.alsabex.form.controls.TreeView;
import com.alsabex.form.services.FormService;
import com.alsabex.form.utils.PDFUtils;
import com.alsabex.form.vo.FormTemplate;
import com.alsabex.form.vo.FormTemplateProperty;
import com.strongmvc.exception.DAOException;
import com.strongmvc.exception.ServiceException;
import com.strongmvc.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class FormPDFServiceImpl 
	implements FormPDFService{
	private final static String ControlPackage = "com.alsabex.form.controls";
	/**
	 * Only forms whose Type equals this are rendered; other forms are skipped but still counted by
	 * the 1-based form index.
	 */
	private final static String FormTypeBlank = "Blank";
	/**
	 * The Value property is kept out of the generic property loop and applied last through
	 * setValue, together with the unzipped entries.
	 */
	private final static String ValueTag = "Value";
	
	private final static String PageWidthTag = "PageWidth";
	private final static String PageHeightTag = "PageHeight";
	private final static String PageBackColorTag = "BackColor";
	private final static String PageColorTag = "PageColor";
	/**
	 * Holds comma-separated 1-based form indexes; "1,3" selects the first and third forms, while
	 * an absent or blank value selects all.
	 */
	private final static String PrintPageTag = "Print";
	
	private static Log logger = LogFactory.getLog(FormPDFServiceImpl.class);
	
	/**
	 * Used to parse the template XML, and handed to each control created by getControl.
	 */
	private FormService formService = null;
	
	@Autowired(required = false)
	public void setFormService(FormService formService)
	{
		this.formService = formService;
	}
	
	/* (non-Javadoc)
	 * @see com.alsabex.form.pdf.FormPDFService#outputFormPDF(
	 * 		java.lang.String, java.io.InputStream)
	 */
	public void outputFormPDF(String file, InputStream formTemplateData) 
	throws SystemException, DAOException, ServiceException
	{
		// The try-with-resources block closes the file even when rendering fails; an IOException
		// from opening or closing it becomes a SystemException.
		try (FileOutputStream os = new FileOutputStream(file)) {
			outputFormPDF(os, formTemplateData,
					FormTemplateProperty.HorizontalAlignment.Left, FormTemplateProperty.VerticalAlignment.Top);
		} catch (IOException e) {
			throw new SystemException("生成PDF 文件失败。", e);
		}
	}
	
	/**
	 * Renders into memory and returns the buffer only after writing has finished.
	 */
	public ByteArrayOutputStream outputFormPDF(InputStream formTemplateData) 
	throws SystemException, DAOException, ServiceException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		outputFormPDF(os, formTemplateData,
				FormTemplateProperty.HorizontalAlignment.Left, FormTemplateProperty.VerticalAlignment.Top);
		return os;
	}
	
	/**
	 * Exceptions from the full overload still propagate from here, although none are declared.
	 */
	public void outputFormPDF(OutputStream os, InputStream formTemplateData)
	{
		outputFormPDF(os, formTemplateData,
				FormTemplateProperty.HorizontalAlignment.Left, FormTemplateProperty.VerticalAlignment.Top);
	}
	
	public void outputFormPDF(OutputStream os, InputStream formTemplateData, 
			FormTemplateProperty.HorizontalAlignment hAlign, FormTemplateProperty.VerticalAlignment vAlign)
	throws SystemException, DAOException, ServiceException
	{
		// Both maxima stay 0 if no form passes the filters below.
		float maxPageWidth = 0;
		float maxPageHeight = 0;
		float curPageWidth = 0;
		float curPageHeight = 0;
		
		Map<String, byte[]> mapLob = null;
		Document document = null;

		try {
			mapLob = unZipTemplateData(formTemplateData);
			// A missing or empty XML entry leads to the "invalid parameter" SystemException below.
			byte[] xmlTemplateData = mapLob.get("formTemplateData.xml");

			if (xmlTemplateData != null && xmlTemplateData.length > 0) {
				// 解析要输出的模板
				InputStream inputFileStream = new ByteArrayInputStream(
						xmlTemplateData);
				
				FormTemplate formTemplate = formService.GetFormTemplateData(inputFileStream);
				// A null template ends rendering without writing anything; the finally block still
				// closes the input.
				if(formTemplate==null)
					return;
				
				//打印选择的页
				HashMap<Integer, String> printMap = new HashMap<Integer, String>();
				if(formTemplate.Properties.containsKey(PrintPageTag)){
					String printPages = formTemplate.Properties.get(PrintPageTag);
					if (printPages != null && !"".equals(printPages.trim())) {
						// Each piece is parsed as an integer, so "2,4" yields keys 2 and 4.
						String[] pages = printPages.split(",");
						
						for(String curPage: pages) {
							printMap.put(Integer.valueOf(curPage), curPage);
						}
						
					}					
				}				

				// The index counts every form in the list, not only Blank ones: with forms [Data,
				// Blank, Blank] and Print "3", only the last form is written.
				int formIndex = 1;
				for (FormTemplate.FormTemplateForm templateForm : formTemplate.Forms) {
					if (!FormTypeBlank.equals(templateForm.Type)) {
						formIndex = formIndex + 1;
						continue;
					}
					if(printMap.size() > 0 && !printMap.containsKey(formIndex)){
						formIndex = formIndex + 1;
						continue;
					}
					String strPageWidth = templateForm.Properties.get(PageWidthTag);
					String strPageHeight = templateForm.Properties.get(PageHeightTag);
					
					// Each selected form must carry numeric PageWidth and PageHeight properties,
					// or parsing fails.
					curPageWidth = Float.parseFloat(strPageWidth);
					curPageHeight = Float.parseFloat(strPageHeight);
					
					if(curPageWidth > maxPageWidth){
						maxPageWidth = curPageWidth;
					}

					if(curPageHeight > maxPageHeight){
						maxPageHeight = curPageHeight;
					}
					formIndex = formIndex + 1;
				}
				// Conversion happens once, after the maxima are found; outputForm later resizes
				// each page to its own form's size.
				maxPageWidth = PDFUtils.convertUnit(maxPageWidth);
				maxPageHeight = PDFUtils.convertUnit(maxPageHeight);
				Rectangle rec = new Rectangle(maxPageWidth, maxPageHeight);

				document = new Document(rec, 0, 0, 0, 0);

				// The writer must be attached to the document before open() so that page content
				// reaches the stream.
				PdfWriter writer = PdfWriter.getInstance(document, os);
				document.open();
				// The second pass repeats the same Blank and Print filtering, so it writes exactly
				// the forms that were measured.
				formIndex = 1;
				for (FormTemplate.FormTemplateForm templateForm : formTemplate.Forms) {
					if (!FormTypeBlank.equals(templateForm.Type)) {
						formIndex = formIndex + 1;
						continue;
					}
					if(printMap.size() > 0 && !printMap.containsKey(formIndex)){
						formIndex = formIndex + 1;
						continue;
					}
					outputForm(document, templateForm, writer, mapLob);
					formIndex = formIndex + 1;
				}
				// Closing the document first finalizes the pages; the finally guard then sees it
				// already closed.
				document.close();
				writer.flush();
				writer.close();
			} else {
				throw new SystemException("无效的参数。");
			}
			return;
		} catch (DocumentException e) {
			// Only iText's DocumentException is wrapped here; SystemException and runtime
			// exceptions pass through unchanged.
			throw new SystemException("创建 PDF 文件失败。", e);
		} finally {
			// Ends a document that an exception left open.
			if (document != null && document.isOpen()) {
				document.close();
			}
			// The caller's input stream is always closed here, whether or not rendering succeeds;
			// failures to close are ignored.
			try {
				if (formTemplateData != null)
					formTemplateData.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Sizes every page of this form to the form's own converted PageWidth and PageHeight, calling
	 * changeDocument before each template page.
	 */
	private void outputForm(Document document, FormTemplate.FormTemplateForm templateForm, 
			PdfWriter writer, Map<String, byte[]> mapLob)
	throws SystemException, DAOException, ServiceException
	{
		float pageWidth = Float.parseFloat(templateForm.Properties.get(PageWidthTag));
		float pageHeight = Float.parseFloat(templateForm.Properties.get(PageHeightTag));
	
		pageWidth = PDFUtils.convertUnit(pageWidth);
		pageHeight = PDFUtils.convertUnit(pageHeight);
		
		Rectangle rec = new Rectangle(pageWidth, pageHeight);
		
		for (FormTemplate.FormTemplatePage formPage : templateForm.Pages) {
			changeDocument(document, rec);
			outputPage(document, formPage, writer, rec, mapLob);
		}
	}
	
	/**
	 * Sorts a copy of the component list, so formPage.Components keeps its order; changePosition
	 * still mutates the component objects themselves.
	 */
	private void outputPage(Document document, FormTemplate.FormTemplatePage formPage,
			PdfWriter writer,  Rectangle rec, Map<String, byte[]> mapLob)
	throws SystemException, DAOException, ServiceException
	{
		ArrayList<FormTemplate.FormTemplateComponent> componentlist = new ArrayList<FormTemplate.FormTemplateComponent>();
		for (FormTemplate.FormTemplateComponent formComponent : formPage.Components) {
			componentlist.add(formComponent);
		}
		
		//进行排序	
		ComparatorComponent comparator = new ComparatorComponent();
		Collections.sort(componentlist,comparator);
		FormTemplate.FormTemplateComponent formComponent = null;
		IFormControl formControl = null;
		float actualTop = 0;
		float actualHeight = 0;
		// Each iteration handles the head of the sorted list and then removes it, so later
		// position shifts only affect components still to be drawn.
		while(!componentlist.isEmpty())
		{
			formComponent = componentlist.get(0);
			actualTop = formComponent.Top;
			actualHeight = formComponent.Height;
			// The page height is converted back to template units so that it can be compared with
			// Top and Height.
			float curHeight = PDFUtils.UnConvertUnit(rec.getHeight());
			// Example: with page height 297, Top 280, Height 15 and border 10, 305 > 297 breaks
			// the page. diffHeight = 10 - 280 = -270 then moves this component to Top 10 and every
			// later one up by 270. A component taller than the page is still drawn once after a
			// single break.
			if(actualTop + actualHeight + BottomBorder > curHeight)
			{
				//换页
				changeDocument(document, rec);
				//重新对列表定位
				float diffHeight = TopBorder - actualTop;
				
				for(FormTemplate.FormTemplateComponent curComponent : componentlist)
				{
					changePosition(curComponent, diffHeight);
				}
			}
			
			// Returns the control even when it was not drawn; unknown types return null and fail
			// the instanceof test.
			formControl = outputComponent(document,formComponent,writer,rec, mapLob);
			if(formControl instanceof AuditOpinion)
			{
				AuditOpinion audit = (AuditOpinion) formControl;
				if(audit.getPDFStyle() == AuditOpinion.TurnPDFStyle.SelfAdaption)
				{
					// Example: a declared height of 20 that renders at 35 shifts all remaining
					// components down by UnConvertUnit(15).
					if(audit.getHeight() != audit.getActualHeight())
					{
						//重新对后续的控件进行定位
						float difHeight= PDFUtils.UnConvertUnit(audit.getActualHeight() - audit.getHeight());
						for(FormTemplate.FormTemplateComponent curComponent : componentlist)
						{
							changePosition(curComponent, difHeight);
						}
					}
				}
			}
			// Removes the processed component so that the next iteration takes the following one.
			componentlist.remove(formComponent);
		}
	}
	
	/**
	 * Keeps the Top field and the "Top" property in step, because controls receive their position
	 * from the property map in outputComponent.
	 */
	private void changePosition(FormTemplate.FormTemplateComponent component, float addHeight)
	{
		component.Top += addHeight;
		component.Properties.remove("Top");
		component.Properties.put("Top", Float.toString(component.Top));
	}
	
	private IFormControl outputComponent(Document document,
			FormTemplate.FormTemplateComponent formComponent, PdfWriter writer,
			Rectangle rec, Map<String, byte[]> mapLob)
	throws SystemException, DAOException, ServiceException
	{
		IFormControl formControl = null;

		String componentType = formComponent.Type;
		// A type such as "a.b.Edit" yields "Edit"; a type without dots is used whole.
		String[] typeArray = componentType.split("\\.");
		String controlName = typeArray[typeArray.length - 1];

		formControl = getControl(controlName);
		if (formControl != null) {
			if (formComponent.Properties != null && !formComponent.Properties.isEmpty()) {
				// Properties are applied only when the map is non-empty: the name first, then each
				// key lowercased (e.g. "Top" becomes "top").
				formControl.SetProperty("name", formComponent.Name);
				Map<String, String> propertiesMap = formComponent.Properties;
				// 设置控件的属性
				for (Map.Entry<String, String> property : propertiesMap.entrySet()) {
					String propertyName = property.getKey().toLowerCase();
					if (!ValueTag.equals(property.getKey())) {
						formControl.SetProperty(propertyName, property.getValue());
					}
				}
				// 设置控件的值
				if (propertiesMap.containsKey(ValueTag)){
					formControl.setValue(propertiesMap.get(ValueTag), mapLob);
				}
			}

			// Invisible or zero-size controls are configured but not drawn.
			if ((formControl.getVisible() == true) && (formControl.getHeight() > 0)
					&& (formControl.getWidth() > 0)) {
				formControl.OutputPDF(document, writer, rec);
			}

		} else {
			// Unknown control types are printed to standard output and produce a null result.
			System.out.println(componentType);
		}
		return formControl;
	}
	
	/**
	 * Public so that controls, which receive this service, can also break pages. iText applies the
	 * new size from the next page onward, so setPageSize must come before newPage.
	 */
	public void changeDocument(Document doc, Rectangle rec)
	throws SystemException
	{
		try
		{
			doc.setPageSize(rec);
			doc.newPage();
		}
		catch(Exception ex)
		{
			throw new SystemException("生成PDF新页面失败。",ex);
		}
	}
	
	/**
	 * Returns a fresh instance for each call, so no control state carries over between components;
	 * "Rectangle" maps to FormRectangle, and unmatched names return null.
	 */
	private IFormControl getControl(String controlName)
	{
		IFormControl formControl = null;
		
		if("Line".equals(controlName)) {
			formControl = new Line();
		} else if("Label".equals(controlName)) {
			formControl = new Label();
		} else if("TextBlock".equals(controlName)) {
			formControl = new TextBlock();
		} else if("Edit".equals(controlName)) {
			formControl = new Edit();
		} else if("RadioGroup".equals(controlName)) {
			formControl = new RadioGroup();
		} else if("CheckBox".equals(controlName)) {
			formControl = new CheckBox();
		} else if("ComboxBox".equals(controlName)) {
			formControl = new ComboxBox();
		}  else if("DateTimePicker".equals(controlName)) {
			formControl = new DateTimePicker();
		} else if("TreeView".equals(controlName)) {
			formControl = new TreeView();
		} else if("AutoComplete".equals(controlName)) {
			formControl = new AutoComplete();
		} else if("AuditOpinion".equals(controlName)) {
			formControl = new AuditOpinion();
		} else if("Rectangle".equals(controlName)) {
			formControl = new FormRectangle();
		} else if("ListBox".equals(controlName)) {
			formControl = new ListBox();
		}
		if(formControl!=null){
			formControl.setFormService(formService);
			formControl.setFormPDFService(this);
		}		
		return formControl;
	}
	
	/**
	 * Reads every zip entry fully into memory, keyed by entry name; entries with no bytes, such as
	 * directories, map to null.
	 */
	public Map<String, byte[]> unZipTemplateData(InputStream templateData)
			throws com.strongmvc.exception.ServiceException,
			com.strongmvc.exception.DAOException,
			com.strongmvc.exception.SystemException {
		Map<String, byte[]> mapLob = new HashMap<String, byte[]>();
		int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		ZipInputStream zipInputStream = null;

		try {
			zipInputStream = new ZipInputStream(templateData);

			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				ByteArrayOutputStream baos = null;
				int count;
				// read returns -1 at the end of each entry, which ends the inner loop.
				while ((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
					if (baos == null) {
						baos = new ByteArrayOutputStream();
					}
					baos.write(buffer, 0, count);
				}
				mapLob.put(zipEntry.getName(), baos != null ? baos.toByteArray()
						: null);
				if (baos != null) {
					baos.close();
				}
				zipInputStream.closeEntry();
			}
			// Closing the zip stream also closes the wrapped templateData stream.
			zipInputStream.close();
			// Cleared so that the finally block does not close the stream a second time.
			zipInputStream = null;

			return mapLob;
		} catch (com.strongmvc.exception.ServiceException ex) {
			throw ex;
		} catch (DAOException ex) {
			throw ex;
		} catch (SystemException ex) {
			throw ex;
		} catch (Exception ex) {
			// IOException and any other non-framework exception are wrapped in SystemException.
			throw new SystemException(ex);
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
	}
}
