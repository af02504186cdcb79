/*
 * Checked exception with no message or fields of its own.
 */
package cn.milalia.core.biz;

public class UploadOffsetNotFoundException extends Exception {
}
