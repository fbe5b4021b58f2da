/*
 * Service kinds; ordinals 1 and 2 become group-name suffixes such as "g_1".
 */
package com.huawei.distributed.file;

public enum ServiceType {
    OFFICE_COLLABORATION_SERVICE, PC_ACCESS_PHONE_SERVICE, PHONE_ACCESS_PC_SERVICE, ALL_SERVICE, PHONE_ACCESS_PC_MEDIA_LIBRARY_SERVICE;
}
