/*
 * Monitor point data type, with the single constant UNKNOWN.
 */
package top.itembox.fbox.model.common;

/**
 * 监控点数据类型。
 */
public enum DataType {
    UNKNOWN
}
