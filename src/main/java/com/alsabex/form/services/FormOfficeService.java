package com.alsabex.form.services;

import com.strongmvc.exception.SystemException;

/**
 * The result is a boxed Boolean, so unboxing it directly throws if an implementation returns null.
 */
public interface FormOfficeService {
	
	/** 	 
	 * 检验OFFICE格式数据的效性（检查文件数据的开头合法性），
	 * @param officeData Office数据
	 * @param oleData OleCompoundFile数据
	 * @return true:合法数据，false:非法数据
	 * @throws SystemException
	 */
	public Boolean CheckOfficeValid(byte[] officeData, String oleData) throws SystemException;
}
