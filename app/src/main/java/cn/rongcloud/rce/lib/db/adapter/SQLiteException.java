package cn.rongcloud.rce.lib.db.adapter;

/**
 * A SQLite exception that indicates there was an error with SQL parsing or
 * execution.
 */
public class SQLiteException extends RuntimeException {
}
