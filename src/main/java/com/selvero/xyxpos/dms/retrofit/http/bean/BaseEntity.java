package com.selvero.xyxpos.dms.retrofit.http.bean;

/**
 * The server's answer envelope: {"code","msg","ok","total","data"}.
 */
public class BaseEntity<T> {

    private int code;
    private String msg;
    private boolean ok;
    private int total;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
