/*
 * The program's log under the name its newer code uses; common.base.util.Log writes it.
 */
package util;

public class Log extends common.base.util.Log {
}
