package com.selvero.xyxpos.dms.bean.push;

/**
 * @Package : com.selvero.xyxpos.dms.bean.push
 * @ClassName : AppActionParams
 * @Description : 应用action
 */
public enum AppActionParams {
    ACTION_APP_SELECT("APP_SELECT"),//应用列表查询
    ACTION_APP_INSERT("APP_INSERT"),//应用安装
    ACTION_APP_CLOSE("APP_CLOSE"),//应用关闭
    ACTION_APP_CLEANING("APP_CLEANING"),//应用清除数据
    ACTION_APP_UNINSTALL("APP_UNINSTALL");//应用卸载

    /**
     * getAction returns the string without the ACTION_ prefix, so compare or serialize by it, not
     * by name().
     */
    private String action;

    AppActionParams(String action){
        this.action = action;
    }
    public String getAction(){
        return action;
    }
}
