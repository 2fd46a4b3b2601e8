/*
 * Holds one entry of the hot-update patch list: its md5, file name and file. The values are read
 * only through getters.
 */
package com.bg.sdk.common.hotfix;

/**
 * 补丁信息 (/v2/util/hotUpdate 的 patchs)
 */
public class Patch {
    private String md5;
    private String file_name;
    private String file;

    public String getMd5() {
        return md5;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile() {
        return file;
    }
}
