/*
 * Checked exception carrying only a message, used to report file-reading failures.
 */
package com.velretix.contacts.base.excel;

/**
 * @describe 自定义 ExcelParseException 异常类
 */
public class ExcelParseException extends Exception {

    public ExcelParseException(String str) {
        super(str);  // 把参数传递给Exception的带参构造方法
    }

}
