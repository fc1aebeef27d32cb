package com.selvero.xyxpos.dms.bean;

/**
 * The support partner of a device (deviceInfo.partnerInfo), shown as the support contact.
 */
public class PartnerInfoBean {

    private String companyName;
    private String mobile;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
