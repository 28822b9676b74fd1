/*
 * Creates and migrates one SQLite database per user, named by joining the user id to a fixed
 * suffix. Each table is a CREATE TABLE IF NOT EXISTS string. onCreate runs all of them in one
 * transaction, and onUpgrade chains the updateDatabaseFromXToY steps from oldVersion up to
 * DB_VERSION; each step adds columns, creates tables, rewrites search text or drops and rebuilds a
 * table. Both then pass the open database to the optional DbHelperCallback. When the SQLCipher
 * helper class can be loaded, the constructor gets a password from the callback and hands it to
 * migrationToCipher, and getCipherPassword returns the same callback password later.
 */
package cn.rongcloud.rce.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteOpenHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.task.update.PolyphoneSearchTask;
import cn.rongcloud.rce.lib.utils.SearchUtils;

/**
 * Built on the adapter package's SQLiteOpenHelper, SQLiteDatabase and SQLiteStatement rather than
 * the android.database.sqlite types; only Cursor comes from the platform.
 */
public class DbHelper extends SQLiteOpenHelper {

  // 表名
  public static final String TABLE_NAME_DEPARTMENT = "t_depart";
  public static final String TABLE_NAME_DEPARTMENT_MEMBER = "t_depart_member";
  public static final String TABLE_NAME_STAFF = "t_staff";
  public static final String TABLE_NAME_GROUP = "t_group";
  public static final String TABLE_NAME_FAV_GROUP = "t_fav_group";
  public static final String TABLE_NAME_FAV_CONTACT = "t_fav_contact";
  public static final String TABLE_NAME_VERSION = "t_version";
  public static final String TABLE_NAME_ROBOT = "t_robot";

  public static final String TABLE_NAME_FRIEND_REQUEST = "t_friend_request";
  public static final String TABLE_NAME_FRIENDS = "t_friends";

  public static final String TABLE_NAME_CALL_LOG = "t_call_log";
  public static final String TABLE_NAME_CALL_LOG_DETAIL = "t_call_log_detail";

  public static final String TABLE_NAME_COMPANY = "t_company";

  // PIN
  public static final String TABLE_NAME_PIN_MESSAGE = "t_pin_message";
  public static final String TABLE_NAME_PIN_INBOX = "t_pin_inbox";
  public static final String TABLE_NAME_PIN_OUTBOX = "t_pin_outbox";
  public static final String TABLE_NAME_PIN_RECEIVER = "t_pin_receiver";
  public static final String TABLE_NAME_PIN_COMMENT = "t_pin_comment";
  public static final String TABLE_NAME_PIN_ATTACHMENT = "t_pin_attachment";

  public static final String TABLE_NAME_GROUP_MEMBER = "t_group_member";

  public static final String TABLE_NAME_CONVERSATION = "t_conversation";

  public static final String TABLE_NAME_SETTING = "t_setting";

  public static final String TABLE_NAME_SEARCH_HISTORY_RECORD = "t_search_record";

  public static final String TABLE_NAME_DEL_USER = "t_deleted_user";

  /**
   * Company rows are keyed by the UNIQUE uid. updateDatabaseFrom14To15 drops this table and
   * recreates it from this same string, so databases upgraded from 14 or lower get every column
   * listed here, while later column changes need their own ALTER step.
   */
  private static final String TABLE_COMPANY = "CREATE TABLE IF NOT EXISTS  "
      + TABLE_NAME_COMPANY
      + " (\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
      + "  `name` VARCHAR(64) NULL DEFAULT NULL ,\n"
      + "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
      + "  `address` VARCHAR(128) NULL DEFAULT NULL ,\n"
      + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
      + "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
      + "  `phone` VARCHAR(16) NULL DEFAULT NULL ,\n"
      + "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
      + "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `group_manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `level` INTEGER NULL DEFAULT NULL, \n"
      + "  `hidden` INTEGER NULL DEFAULT NULL, \n"
      + "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL \n"
      + "  );";

  /**
   * parent_id is a VARCHAR whose default is 0. name_pinyin_initial and name_pinyin_full reach
   * older databases only through updateDatabaseFrom16To17, which also fills them through
   * updatePinYin.
   */
  private static final String TABLE_DEPARTMENT =
      "CREATE TABLE IF NOT EXISTS "
      + TABLE_NAME_DEPARTMENT
      + " (\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
      + "  `name` VARCHAR(16) NOT NULL ,\n"
      + "  `parent_id` VARCHAR(36) NOT NULL DEFAULT 0,\n"
      + "  `manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
      + "  `depart_path` VARCHAR(128) NULL DEFAULT NULL ,\n"
      + "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
      + "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `member_count` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `version` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
      + "  `name_pinyin_initial` VARCHAR(160) NULL DEFAULT NULL, \n"
      + "  `name_pinyin_full` VARCHAR(256) NULL DEFAULT NULL \n"
      + "  );";

  /**
   * The unique pair means a member can appear only once per department, so a second plain INSERT
   * of the same (depart_id, member_id) fails. updateDatabaseFrom11To12 rebuilds this table from
   * this string.
   */
  private static final String TABLE_DEPARTMENT_MEMBER =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_DEPARTMENT_MEMBER
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement,\n"
          + "  `depart_id` VARCHAR(36) NOT NULL,\n"
          + "  `type` TINYINT(4) NOT NULL DEFAULT 0,\n"
          + "  `member_id` VARCHAR(36) NULL DEFAULT NULL,\n"
          + "  `dorder` INTEGER NULL DEFAULT 0,\n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0, \n"
          + "    unique(depart_id, member_id) "
          + "  );";

  /**
   * Many of these columns reach older databases through ALTER steps: user_type (4 to 5),
   * supervisor_name (5 to 6), portrait_big_url (6 to 7), state (9 to 10), executive_level, int_p1,
   * int_p2 and vchar_p3 (12 to 13), and the duty pinyin columns and extra (16 to 17). ALTER
   * appends columns at the end, so column order differs between fresh and upgraded databases, and
   * readers must look columns up by name.
   */
  private static final String TABLE_STAFF =
      "CREATE TABLE IF NOT EXISTS "
      + TABLE_NAME_STAFF
      + " (\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
      + "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
      + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
      + "  `mobile` VARCHAR(16) NULL DEFAULT NULL ,\n"
      + "  `tel` VARCHAR(16) NULL ,\n"
      + "  `alias` VARCHAR(16) NULL ,\n"
      + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
      + "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
      + "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `duty` VARCHAR(16) NULL ,\n"
      + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `name_pinyin_initial` VARCHAR(160) NULL, \n"
      + "  `name_pinyin_full` VARCHAR(256) NULL, \n"
      + "  `alias_pinyin_initial` VARCHAR(160) NULL, \n"
      + "  `alias_pinyin_full` VARCHAR(256) NULL ,\n"
      + "  `supervisor_id` VARCHAR(36) NULL ,\n"
      + "  `user_type` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `supervisor_name` VARCHAR(16) NULL DEFAULT NULL ,\n"
      + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `executive_level` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `int_p1` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `int_p2` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
      + "  `duty_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
      + "  `duty_pinyin_full` VARCHAR(256) DEFAULT NULL, \n"
      + "  `extra` TEXT NULL DEFAULT NULL \n"
      + "  );";

  /**
   * Created here for fresh databases and by updateDatabaseFrom15To16 for upgraded ones.
   */
  private static final String TABLE_ROBOT =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_ROBOT
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
          + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
          + "  `user_type` INTEGER NOT NULL DEFAULT 0 \n"
          + "  );";

  /**
   * A group holds at most 10000 members unless a row sets max_count. is_mute, is_verify and
   * group_status arrive through updateDatabaseFrom15To16, and vchar_p3 through
   * updateDatabaseFrom17To18, on older databases.
   */
  private static final String TABLE_GROUP =
      "CREATE TABLE IF NOT EXISTS "
      + TABLE_NAME_GROUP
      + " (\n"
      + "  `_id` INTEGER primary key autoincrement,\n"
      + "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
      + "  `name` VARCHAR(32) NULL DEFAULT NULL ,\n"
      + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
      + "  `type` TINYINT(4) NULL DEFAULT NULL ,\n"
      + "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `creator_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `notice` TEXT NULL DEFAULT NULL ,\n"
      + "  `notice_update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
      + "  `max_count` INTEGER NOT NULL DEFAULT 10000,\n"
      + "  `company_id` VARCHAR(36) NULL ,\n"
      + "  `pinyin_initial` VARCHAR(160) NULL, \n"
      + "  `pinyin_full` VARCHAR(256) NULL, \n"
      + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
      + "  `is_mute` TINYINT(2) NOT NULL DEFAULT 0, \n"
      + "  `is_verify` TINYINT(2) NOT NULL DEFAULT 0, \n"
      + "  `group_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
      + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL \n"
      + "  );";

  /**
   * unique(group_id, staff_id) stores each staff member at most once per group. mute_status is
   * added to older databases by updateDatabaseFrom15To16.
   */
  private static final String TABLE_GROUP_MEMBER =
      "CREATE TABLE IF NOT EXISTS "
      + TABLE_NAME_GROUP_MEMBER
      + " (\n"
      + "  `_id` INTEGER primary key autoincrement ,\n"
      + "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `staff_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
      + "  `gorder` INTEGER NULL DEFAULT 0 ,\n"
      + "  `galias` VARCHAR(16) NULL DEFAULT NULL ,\n"
      + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
      + "  `status` TINYINT(4) NULL DEFAULT NULL, \n"
      + "  `mute_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
      + "   unique(group_id, staff_id) "
      + "  );";

  /**
   * At most one favourite row per group_id, enforced by UNIQUE.
   */
  private static final String TABLE_FAV_GROUP =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_FAV_GROUP
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement,\n"
          + "  `group_id` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 "
          + "  );";

  /**
   * At most one favourite row per contact_id, enforced by UNIQUE.
   */
  private static final String TABLE_FAV_CONTACT =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_FAV_CONTACT
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `contact_id` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n"
          + "   );";

  /**
   * One row per serviceType. The INSERT OR REPLACE statements in updateDatabaseFrom11To12 and
   * updateDatabaseFrom14To15 rely on this UNIQUE column, so they overwrite an existing row instead
   * of adding a second one.
   */
  private static final String TABLE_VERSION =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_VERSION
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `serviceType` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `version` INTEGER NOT NULL DEFAULT 0 \n"
          + "  );";

  /**
   * unique(cid, type) lets the same cid appear once for each type value.
   */
  private static final String TABLE_CONVERSATION =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_CONVERSATION
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `cid` VARCHAR(36) NOT NULL, \n"
          + "  `type` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `top` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `dnd` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `bg` VARCHAR(256) NULL, \n"
          + "   unique(cid, type) "
          + "  );";

  /**
   * Stores one value/extra pair per setting_type. Databases older than version 11 get it from
   * updateDatabaseFrom10To11.
   */
  private static final String TABLE_SETTING =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_SETTING
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `setting_type` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `value` VARCHAR DEFAULT NULL,\n"
          + "  `extra` VARCHAR DEFAULT NULL \n"
          + "  );";

  // -- PIN
  private static final String TABLE_PIN_MESSAGE =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_MESSAGE
          + " (\n"
          + "  `uid` VARCHAR(36) primary key ,\n"
          + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `title` VARCHAR(256) NULL ,\n"
          + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
          + "  `content` TEXT NULL DEFAULT NULL ,\n"
          + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
          + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
          + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
          + "  );";

  /**
   * Same column list as TABLE_PIN_MESSAGE and TABLE_PIN_OUTBOX. All three are keyed by the string
   * uid and have no autoincrement _id.
   */
  private static final String TABLE_PIN_INBOX =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_INBOX
          + " (\n"
          + "  `uid` VARCHAR(36) primary key ,\n"
          + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `title` VARCHAR(256) NULL,\n"
          + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
          + "  `content` TEXT NULL DEFAULT NULL ,\n"
          + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
          + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
          + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
          + "  );";

  private static final String TABLE_PIN_OUTBOX =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_OUTBOX
          + " (\n"
          + "  `uid` VARCHAR(36) primary key ,\n"
          + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `title` VARCHAR(256) NULL ,\n"
          + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
          + "  `content` TEXT NULL DEFAULT NULL ,\n"
          + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
          + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
          + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
          + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
          + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
          + "  );";

  /**
   * Has no primary key. unique(user_id, pin_uid) allows one row per receiver per pin, but user_id
   * may be NULL, and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a NULL
   * user_id never conflict.
   */
  private static final String TABLE_PIN_RECEIVER =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_RECEIVER
          + " (\n"
          + "  `user_id` VARCHAR(36) ,\n"
          + "  `pin_uid` VARCHAR(36) NOT NULL,\n"
          + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
          + "  `confirm_dt` INTEGER NULL DEFAULT 0 ,\n"
          + "   unique(user_id, pin_uid) "
          + "  );";

  /**
   * pin_uid refers to a pin only by value. No foreign key is declared, so removing a pin leaves
   * its comment rows unless they are deleted separately.
   */
  private static final String TABLE_PIN_COMMENT =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_COMMENT
          + " (\n"
          + "  `uid` VARCHAR(36) primary key ,\n"
          + "  `user_id` VARCHAR(36) NOT NULL ,\n"
          + "  `pin_uid` VARCHAR(36) NOT NULL ,\n"
          + "  `parent_comment_id` VARCHAR(36) DEFAULT NULL ,\n"
          + "  `content` TEXT NULL DEFAULT NULL ,\n"
          + "  `create_dt` INTEGER NULL DEFAULT 0 \n"
          + "  );";

  /**
   * size is declared BIGINT(20), which SQLite stores with INTEGER affinity, so it holds a 64-bit
   * value.
   */
  private static final String TABLE_PIN_ATTACHMENT =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_PIN_ATTACHMENT
          + " (\n"
          + "  `uid` VARCHAR(36) primary key ,\n"
          + "  `pin_uid` VARCHAR(36) NOT NULL ,\n"
          + "  `name` VARCHAR(1000) NULL ,\n"
          + "  `mime_type` VARCHAR(256) NULL ,\n"
          + "  `size` BIGINT(20) NULL DEFAULT NULL ,\n"
          + "  `url` VARCHAR(1000) NULL ,\n"
          + "  `create_dt` INTEGER NULL DEFAULT 0 \n"
          + "  );";

  // -- end

  private static final String TABLE_FRIEND_REQUEST =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_FRIEND_REQUEST
          + "(\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
          + "  `requestId` VARCHAR(36) NULL DEFAULT NULL,\n"
          + "  `content` VARCHAR(128) NULL DEFAULT NULL,\n"
          + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `read_state` INTEGER NOT NULL DEFAULT 0, \n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n"
          + "   );";

  /**
   * Created together with TABLE_FRIEND_REQUEST, both here and in updateDatabaseFrom4To5.
   */
  private static final String TABLE_FRIENDS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_FRIENDS
          + "(\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "   `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
          + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `forder` INTEGER NULL DEFAULT 0   "
          + " );";

  /**
   * Each call log uid appears once, and detail_id holds a plain integer with no declared
   * constraint.
   */
  private static final String TABLE_CALL_LOG =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_CALL_LOG
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR NOT NULL UNIQUE,\n"
          + "  `initiator` VARCHAR(36) DEFAULT NULL,\n"
          + "  `participant_ids` VARCHAR DEFAULT NULL,\n"
          + "  `participant_numbers` VARCHAR DEFAULT NULL,\n"
          + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
          + "  `detail_id` INTEGER \n"
          + "  );";

  /**
   * Unlike TABLE_CALL_LOG, uid is not UNIQUE here, so several detail rows can share one uid.
   */
  private static final String TABLE_CALL_LOG_DETAIL =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_CALL_LOG_DETAIL
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR NOT NULL, \n"
          + "  `call_type`  INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `call_status`  INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `start_time` INTEGER NOT NULL DEFAULT 0 ,\n"
          + "  `duration` INTEGER NOT NULL DEFAULT 0 \n"
          + "  );";

  /**
   * key_word is UNIQUE, so storing the same keyword twice conflicts. The table has no _id column.
   */
  private static final String TABLE_SEARCH_HISTORY_RECORD =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_SEARCH_HISTORY_RECORD
          + " (\n"
          + "  'key_word' VARCHAR(256) UNIQUE,\n"
          + "  'create_time' INTEGER NOT NULL DEFAULT 0\n"
          + "  );";

  /**
   * Created here for fresh databases and by updateDatabaseFrom16To17 for upgraded ones.
   */
  private static final String TABLE_DEL_USER =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME_DEL_USER
          + " (\n"
          + "  `_id` INTEGER primary key autoincrement ,\n"
          + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
          + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
          + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
          + "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL \n"
          + "  );";

  /**
   * Fixed suffix that getDatabaseName appends to the user id.
   */
  private static final String DB_NAME = "rce_db";
  /**
   * Must equal the target of the last case in onUpgrade. Raising it means adding a new
   * updateDatabaseFromXToY step and case, and updating the CREATE strings so fresh and upgraded
   * databases end with the same columns.
   */
  private static final int DB_VERSION = 18;

  /**
   * getClass() is used, so a subclass logs under its own simple name.
   */
  private final String TAG = getClass().getSimpleName();
  /**
   * May be null. Every use below checks it first, and then the helper skips the password and the
   * callback hooks.
   */
  private DbHelperCallback dbHelperCallback;

  /**
   * The per-user file name goes to the base class together with DB_VERSION. Example: uid "u1"
   * opens "u1_rce_db".
   */
  public DbHelper(Context context, String uid, DbHelperCallback callback) {
    super(context, getDatabaseName(uid), null, DB_VERSION);
    this.dbHelperCallback = callback;
    // Migration runs only when SQLCipher is available and a callback exists to supply the
    // password. Without a callback nothing is migrated, even when SQLCipher is present.
    if (!useAndroidSqLite() && callback != null) {
      String password = callback.onQueryPassword();
      // The name is rebuilt with getDatabaseName, so the migration targets the same file that was
      // passed to super.
      migrationToCipher(context, getDatabaseName(uid), password);
    }
  }

  /**
   * Returns true only when tableName exists and has columnName. A missing table makes rawQuery
   * throw, which lands in the catch and yields false, and the cursor is closed on every path.
   */
  private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
    boolean result = false;
    Cursor cursor = null;
    try {
      // query no rows, only the column layout
      String sql = "SELECT * FROM " + tableName + " LIMIT 0";
      cursor = db.rawQuery(sql, null);
      // getColumnIndex() will return the index of the column
      if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
        result = true;
      }
    } catch (Exception e) {
      // treated as not existing
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Static, so callers can find a user's database file name without creating a helper.
   */
  public static String getDatabaseName(String uid) {
    return uid + "_" + DB_NAME;
  }

  /**
   * Doubles single quotes for use inside SQL string literals, and prefixes / [ ] % _ with '/'. A
   * LIKE pattern built from the result therefore needs ESCAPE '/'. For example, "it's a_b%"
   * becomes "it''s a/_b/%". A null source throws NullPointerException.
   */
  public static String sqliteEscape(String source) {
    // The order matters. '/' is doubled before the other characters receive their '/' prefix;
    // otherwise "[" would become "/[" and then "//[". Quotes are handled first because they are
    // not part of the '/' scheme.
    source = source.replace("'", "''");
    source = source.replace("/", "//");
    source = source.replace("[", "/[");
    source = source.replace("]", "/]");
    source = source.replace("%", "/%");
    source = source.replace("_", "/_");
    return source;
  }

  /**
   * Adds only the settings table. IF NOT EXISTS in the string keeps this step harmless if the
   * table is already there.
   */
  private void updateDatabaseFrom10To11(SQLiteDatabase db) {
    db.execSQL(TABLE_SETTING);
  }

  /**
   * Throws away all department membership rows and recreates the table with the current schema,
   * including unique(depart_id, member_id).
   */
  private void updateDatabaseFrom11To12(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DEPARTMENT_MEMBER);
    // Writes -1 as the DEPARTMENT_MEMBER version, replacing any existing row through the UNIQUE
    // serviceType.
    db.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME_VERSION
               + " (serviceType, version) VALUES('DEPARTMENT_MEMBER', -1)");
    // Runs after the DROP, so the new table always uses the current TABLE_DEPARTMENT_MEMBER
    // definition.
    db.execSQL(TABLE_DEPARTMENT_MEMBER);
  }

  private void updateDatabaseFrom12To13(SQLiteDatabase db) {
    // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given, which is why
    // each NOT NULL column here carries DEFAULT 0.
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN executive_level INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN int_p1 INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN int_p2 INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN vchar_p3 VARCHAR(36) NULL DEFAULT NULL");
    db.execSQL("ALTER TABLE " + TABLE_NAME_DEPARTMENT + " ADD COLUMN int_p1 INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_DEPARTMENT + " ADD COLUMN int_p2 INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_DEPARTMENT + " ADD COLUMN vchar_p3 VARCHAR(36) NULL DEFAULT NULL");
  }

  /**
   * Rewrites the stored full-pinyin search text of every staff row and group row through
   * SearchUtils.fullSearchableString. Each table is read with one cursor and updated row by row
   * with one compiled statement.
   */
  private void updateDatabaseFrom13To14(SQLiteDatabase db) {
    RceLog.e(TAG, "updateDatabaseFrom13To14");
    // handle staff's search text
    Cursor cursor = db.rawQuery("SELECT _id, name_pinyin_full FROM " + TABLE_NAME_STAFF, null);
    SQLiteStatement statement = db.compileStatement(
        "UPDATE " + TABLE_NAME_STAFF + " set name_pinyin_full = ? WHERE _id = ?");
    while (cursor.moveToNext()) {
      String name = cursor.getString(1);
      // NULL or empty values are left unchanged.
      if (TextUtils.isEmpty(name)) {
        continue;
      }
      // Values starting with "$" are only lowercased, not reprocessed; for example "$ABC" is
      // stored as "$abc". All other values are replaced by SearchUtils.fullSearchableString.
      if (!name.startsWith("$")) {
        name = SearchUtils.fullSearchableString(name);
      } else {
        name = name.toLowerCase();
      }
      // One statement is reused for every row, so the previous row's bindings are cleared before
      // the new ones are bound.
      statement.clearBindings();
      statement.bindString(1, name);
      statement.bindLong(2, cursor.getLong(0));
      statement.executeUpdateDelete();
    }
    cursor.close();
    statement.close();
    // handle group's search text
    cursor = db.rawQuery("SELECT _id, pinyin_full FROM " + TABLE_NAME_GROUP, null);
    statement = db.compileStatement("UPDATE " + TABLE_NAME_GROUP + " set pinyin_full = ? WHERE _id = ?");
    while (cursor.moveToNext()) {
      String name = cursor.getString(1);
      if (TextUtils.isEmpty(name)) {
        continue;
      }
      if (!name.startsWith("$")) {
        name = SearchUtils.fullSearchableString(name);
      } else {
        name = name.toLowerCase();
      }
      statement.clearBindings();
      statement.bindString(1, name);
      statement.bindLong(2, cursor.getLong(0));
      statement.executeUpdateDelete();
    }
    statement.close();
    cursor.close();
  }

  /**
   * Rebuilds the company table the same way updateDatabaseFrom11To12 rebuilds department members.
   * Existing company rows are dropped, and the COMPANY_VERSION row is set to -1.
   */
  private void updateDatabaseFrom14To15(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_COMPANY);
    db.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME_VERSION
        + " (serviceType, version) VALUES('COMPANY_VERSION', -1)");
    db.execSQL(TABLE_COMPANY);
  }

  private void updateDatabaseFrom15To16(SQLiteDatabase db) {
    // Group mute, verify and status flags default to 0 on existing rows, and each group member's
    // mute_status starts at 0.
    db.execSQL("ALTER TABLE " + TABLE_NAME_GROUP + " ADD COLUMN is_mute TINYINT(2) NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_GROUP + " ADD COLUMN is_verify TINYINT(2) NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_GROUP_MEMBER +" ADD COLUMN mute_status TINYINT(2) NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE " + TABLE_NAME_GROUP + " ADD COLUMN group_status TINYINT(2) NOT NULL DEFAULT 0");
    // The robot table is created by this step because databases before version 16 do not have it.
    db.execSQL(TABLE_ROBOT);
  }

  /**
   * Creates the search history and deleted user tables, adds the duty and department pinyin
   * columns and extra, then fills the new pinyin columns.
   */
  private void updateDatabaseFrom16To17(SQLiteDatabase db) {
    db.execSQL(TABLE_SEARCH_HISTORY_RECORD);
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN duty_pinyin_initial VARCHAR(160) DEFAULT NULL");
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN duty_pinyin_full VARCHAR(256) DEFAULT NULL");
    db.execSQL("ALTER TABLE " + TABLE_NAME_DEPARTMENT + " ADD COLUMN name_pinyin_initial VARCHAR(160) DEFAULT NULL");
    db.execSQL("ALTER TABLE " + TABLE_NAME_DEPARTMENT + " ADD COLUMN name_pinyin_full VARCHAR(256) DEFAULT NULL");
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN extra TEXT NULL DEFAULT NULL");
    // Receives the same database handle, so it runs inside the transaction that onUpgrade opened.
    PolyphoneSearchTask.execute(db);
    db.execSQL(TABLE_DEL_USER);
    // Must come after the ALTER statements above, because updatePinYin compiles UPDATEs that name
    // duty_pinyin_initial, duty_pinyin_full, name_pinyin_initial and name_pinyin_full, and those
    // would fail on a database without them.
    updatePinYin(db);
  }

  /**
   * Adds vchar_p3 to t_group only when it is absent. SQLite rejects ADD COLUMN for a column name
   * that already exists, so the check lets this step run on databases that already have it.
   */
  private void updateDatabaseFrom17To18(SQLiteDatabase db) {
    if (!checkColumnExist(db, TABLE_NAME_GROUP, "vchar_p3")) {
      try {
        // A failure here is printed and swallowed, so the rest of onUpgrade and the callback still
        // run.
        db.execSQL("ALTER TABLE " + TABLE_NAME_GROUP + " ADD COLUMN vchar_p3 VARCHAR(36) NULL DEFAULT NULL");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Earliest step. It adds user_type to staff and creates both friend tables.
   */
  private void updateDatabaseFrom4To5(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN user_type INTEGER NOT NULL DEFAULT 0");
    db.execSQL(TABLE_FRIEND_REQUEST);
    db.execSQL(TABLE_FRIENDS);
  }

  private void updateDatabaseFrom5To6(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN supervisor_name VARCHAR(16) NULL DEFAULT NULL");
  }

  private void updateDatabaseFrom6To7(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN portrait_big_url VARCHAR(256) NULL DEFAULT NULL");
  }

  /**
   * Creates all six PIN tables at once. Their strings use IF NOT EXISTS, so existing PIN tables
   * are left untouched.
   */
  private void updateDatabaseFrom7To8(SQLiteDatabase db) {
    // pin tables
    db.execSQL(TABLE_PIN_MESSAGE);
    db.execSQL(TABLE_PIN_INBOX);
    db.execSQL(TABLE_PIN_OUTBOX);
    db.execSQL(TABLE_PIN_RECEIVER);
    db.execSQL(TABLE_PIN_COMMENT);
    db.execSQL(TABLE_PIN_ATTACHMENT);
  }

  /**
   * Creates the call log table and its detail table together.
   */
  private void updateDatabaseFrom8To9(SQLiteDatabase db) {
    // add call log table
    db.execSQL(TABLE_CALL_LOG);
    db.execSQL(TABLE_CALL_LOG_DETAIL);
  }

  /**
   * Existing staff rows get state 0.
   */
  private void updateDatabaseFrom9To10(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME_STAFF + " ADD COLUMN state INTEGER NOT NULL DEFAULT 0");
  }

  /**
   * Fills staff duty_pinyin_initial/duty_pinyin_full from duty, and department
   * name_pinyin_initial/name_pinyin_full from name, using SearchUtils. Unlike
   * updateDatabaseFrom13To14, it does not skip empty values, and every row's text is passed to
   * SearchUtils.
   */
  private void updatePinYin(SQLiteDatabase db) {
    String[] colIds = new String[]{"_id", "duty"};
    Cursor cursor = db.rawQuery("select " + colIds[0] + ", " + colIds[1] + " from " + TABLE_NAME_STAFF, null);
    // Columns are looked up by name here, so the indexes stay correct whatever order the SELECT
    // lists them in.
    int index0 = cursor.getColumnIndex(colIds[0]);
    int index1 = cursor.getColumnIndex(colIds[1]);
    String cursorContent;
    String pinyin;
    SQLiteStatement updateStatement = db.compileStatement("update " + TABLE_NAME_STAFF + " set duty_pinyin_initial = ?, duty_pinyin_full = ? where _id = ? ");
    // All three parameters are bound again on every row, which overwrites the previous row's
    // values without a clearBindings call.
    while (cursor.moveToNext()) {
      cursorContent = cursor.getString(index1);
      pinyin = SearchUtils.initialSearchableString(cursorContent);
      cursorContent = SearchUtils.fullSearchableString(cursorContent);
      updateStatement.bindString(1, pinyin);
      updateStatement.bindString(2, cursorContent);
      updateStatement.bindLong(3, cursor.getLong(index0));
      updateStatement.executeUpdateDelete();
    }
    cursor.close();
    updateStatement.close();

    // Same pass for departments. The cursor and statement variables are reused after the staff
    // ones have been closed.
    colIds = new String[]{"_id", "name"};
    cursor = db.rawQuery("select "
        + colIds[0] + ", " + colIds[1]
        + " from "
        + TABLE_NAME_DEPARTMENT, null);
    index0 = cursor.getColumnIndex(colIds[0]);
    index1 = cursor.getColumnIndex(colIds[1]);

    updateStatement = db.compileStatement("update " + TABLE_NAME_DEPARTMENT + " set name_pinyin_initial = ?, name_pinyin_full = ? where _id = ? ");
    while (cursor.moveToNext()) {
      cursorContent = cursor.getString(index1);
      pinyin = SearchUtils.initialSearchableString(cursorContent);
      cursorContent = SearchUtils.fullSearchableString(cursorContent);
      updateStatement.bindString(1, pinyin);
      updateStatement.bindString(2, cursorContent);
      updateStatement.bindLong(3, cursor.getLong(index0));
      updateStatement.executeUpdateDelete();
    }
    cursor.close();
    updateStatement.close();
  }

  /**
   * Asks the callback again on each call instead of caching the password. With no callback or a
   * null answer it returns "" rather than null.
   */
  @Override
  protected String getCipherPassword() {
    String sourcePassword = null;
    if (dbHelperCallback != null) {
      sourcePassword = dbHelperCallback.onQueryPassword();
    }
    if (sourcePassword == null) {
      sourcePassword = "";
    }
    return sourcePassword;
  }

  /**
   * Runs every CREATE string, including tables that older databases only get through upgrade
   * steps, so a fresh database starts at the DB_VERSION schema without running any
   * updateDatabaseFromXToY step.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // The tables and the callback's own work share one transaction, which is marked successful
    // only after the callback returns.
    db.beginTransaction();
    db.execSQL(TABLE_COMPANY);
    db.execSQL(TABLE_DEPARTMENT);
    db.execSQL(TABLE_DEPARTMENT_MEMBER);
    db.execSQL(TABLE_GROUP);
    db.execSQL(TABLE_STAFF);
    db.execSQL(TABLE_GROUP_MEMBER);
    db.execSQL(TABLE_FAV_GROUP);
    db.execSQL(TABLE_FAV_CONTACT);
    db.execSQL(TABLE_VERSION);
    db.execSQL(TABLE_CONVERSATION);
    db.execSQL(TABLE_PIN_MESSAGE);
    db.execSQL(TABLE_PIN_INBOX);
    db.execSQL(TABLE_PIN_OUTBOX);
    db.execSQL(TABLE_PIN_RECEIVER);
    db.execSQL(TABLE_PIN_COMMENT);
    db.execSQL(TABLE_PIN_ATTACHMENT);
    db.execSQL(TABLE_FRIEND_REQUEST);
    db.execSQL(TABLE_FRIENDS);
    db.execSQL(TABLE_CALL_LOG);
    db.execSQL(TABLE_CALL_LOG_DETAIL);
    db.execSQL(TABLE_SETTING);
    db.execSQL(TABLE_ROBOT);
    db.execSQL(TABLE_SEARCH_HISTORY_RECORD);
    db.execSQL(TABLE_DEL_USER);
    // The callback gets the database after all tables exist, so it can insert into any of them.
    if (dbHelperCallback != null) {
      dbHelperCallback.onCreate(db);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Logs the version change, runs the migration steps and then the callback inside one
   * transaction.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    RceLog.d("rce_db", "onUpgrade : " + oldVersion + " -> " + newVersion);
    db.beginTransaction();
    // each step falls through to the next one
    switch (oldVersion) {
      // Only oldVersion 4 through 17 match a case; for any other value no step runs and only the
      // callback sees the upgrade. Example: oldVersion 15 runs 15To16, 16To17 and 17To18 in that
      // order.
      case 4:
        updateDatabaseFrom4To5(db);
      case 5:
        updateDatabaseFrom5To6(db);
      case 6:
        updateDatabaseFrom6To7(db);
      case 7:
        updateDatabaseFrom7To8(db);
      case 8:
        updateDatabaseFrom8To9(db);
      case 9:
        updateDatabaseFrom9To10(db);
      case 10:
        updateDatabaseFrom10To11(db);
      case 11:
        updateDatabaseFrom11To12(db);
      case 12:
        updateDatabaseFrom12To13(db);
      case 13:
        updateDatabaseFrom13To14(db);
      case 14:
        updateDatabaseFrom14To15(db);
      case 15:
        updateDatabaseFrom15To16(db);
      case 16:
        updateDatabaseFrom16To17(db);
      case 17:
        updateDatabaseFrom17To18(db);
    }
    // Called after the built-in steps, with the original oldVersion and newVersion, so the
    // callback can run its own version-dependent migrations on the new schema.
    if (dbHelperCallback != null) {
      dbHelperCallback.onUpgrade(db, oldVersion, newVersion);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Decides the engine by probing the class path. The constructor uses the result to decide
   * whether to call migrationToCipher.
   */
  @Override
  protected boolean useAndroidSqLite() {
    boolean useAndroidSqLite = true; // 默认使用系统自带的 sqlite
    try {
      // Only a ClassNotFoundException is caught. It prints the stack trace and keeps the result
      // true; any successful load switches the result to false.
      Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
      useAndroidSqLite = false; // 可以使用 sqlcipher
    } catch (ClassNotFoundException notFoundException) {
      notFoundException.printStackTrace();
    }

    return useAndroidSqLite;
  }
}
