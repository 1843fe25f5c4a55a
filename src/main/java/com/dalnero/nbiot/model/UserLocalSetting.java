package com.dalnero.nbiot.model;

/**
 * 用户本地配置
 */
public class UserLocalSetting {


    /**
     * if true, if the user exit current Activity or enter other app, this app should keep connecting in
     * background so it can performance some task like update location to web and do some action if it
     * send device information
     */
    public boolean runningBackground = false;
}
