package com.belveria.baselibrary.util;

import java.io.Serializable;

/**
 * 错误码对照
 */
public class ErrorCodeInfo implements Serializable {

    /**
     * 错误码
     */
    public int errCode;

    /**
     * 错误提示内容
     */
    public String errMsg;

    /**
     * 错误提示解决方案
     */
    public String errSolution;
}
