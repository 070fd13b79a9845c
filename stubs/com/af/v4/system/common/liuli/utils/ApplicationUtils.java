// Replacement of the maker's liuli module class, which can't be had: tells the operating system
// from the os.name property.
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.liuli.utils.enums.OSTypeEnum;

public class ApplicationUtils {
    public static OSTypeEnum getOSType() {
        return System.getProperty("os.name").toLowerCase().contains("linux") ? OSTypeEnum.LINUX : OSTypeEnum.OTHER;
    }
}
