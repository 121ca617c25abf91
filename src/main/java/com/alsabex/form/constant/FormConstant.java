/*
 * Shared string constants: "ext:"-prefixed generator keywords for a GUID, a UUID, the current
 * user, the current date and today's date, plus the "succeed" and "failed" return codes.
 */
package com.alsabex.form.constant;

public class FormConstant {
    public static final String GENERATOR_GUID = "ext:GUID";// 唯一表单号GUID
    public static final String GENERATOR_UUID = "ext:UUID";// 唯一表单号UUID
    public static final String GENERATOR_USER = "ext:USER";// 现操作人
    public static final String GENERATOR_NOW = "ext:NOW";// 现日期
    public static final String GENERATOR_TODAY = "ext:TODAY";// 今天日期
    public static final String RETURN_SUCCEED = "succeed";
    public static final String RETURN_FAILED = "failed";
}
