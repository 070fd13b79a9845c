// Replacement of the maker's liuli module enum, which can't be had: the kinds of operating system.
package com.af.v4.system.common.liuli.utils.enums;

public enum OSTypeEnum {
    LINUX, OTHER
}
