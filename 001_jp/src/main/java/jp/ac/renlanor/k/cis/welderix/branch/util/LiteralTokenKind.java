/*
 * Token kinds for scanned literals; UNKNOWN also marks whitespace and delimiter text.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

public enum LiteralTokenKind {
    INT, LONG, FLOAT, DOUBLE, BOOLEAN, CHAR, STRING, NULL, UNKNOWN,
}
