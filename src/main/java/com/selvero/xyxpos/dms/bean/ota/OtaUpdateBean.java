package com.selvero.xyxpos.dms.bean.ota;

/**
 * A firmware record (recordInfo/{id}) or an app package, with its downloadable file in
 * firmwareStore. Every field of the record is a String (the update journal refuses other types).
 */
public class OtaUpdateBean {

    private String id;
    private boolean compulsion;
    private FirmwareStoreDTO firmwareStore;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isCompulsion() {
        return compulsion;
    }

    public void setCompulsion(boolean compulsion) {
        this.compulsion = compulsion;
    }

    public FirmwareStoreDTO getFirmwareStore() {
        return firmwareStore;
    }

    public void setFirmwareStore(FirmwareStoreDTO firmwareStore) {
        this.firmwareStore = firmwareStore;
    }

    /**
     * The stored file: its URL, name, version, digest (MD5 or SHA-256 hex), size in bytes and
     * release notes.
     */
    public static class FirmwareStoreDTO {
        private String name;
        private String version;
        private String sign;
        private String file;
        private String size;
        private String remark;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }
}
