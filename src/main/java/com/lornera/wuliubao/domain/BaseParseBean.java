package com.lornera.wuliubao.domain;

/**
 * Second name some callers use for BaseParserBean.
 */
public class BaseParseBean extends BaseParserBean {
}
